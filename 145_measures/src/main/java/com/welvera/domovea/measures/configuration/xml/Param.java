package com.welvera.domovea.measures.configuration.xml;

/**
 * This interface represents a key-value pair that shall define the measure behaviour.
 *
 */
public interface Param {
    
    /**
     * 
     * @return key associated to a param 
     */
    String getKey();
    
    /**
     * 
     * @return value associated to a param 
     */
    String getValue();

}
