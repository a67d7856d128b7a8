package com.welvera.domovea.measures.configuration.xml;

import java.util.List;

/**
 * This interface groups adapter details (type and measure). 
 * Single device adapter type may have more devices with similar measures.
 *
 */
public interface Adapter {
    
    /**
     * 
     * @return Adapter type
     */
    String getAdapterType();

    /**
     * 
     * @return a list of MeasureConfiguration available by the adapter 
     */
    List<MeasureConfiguration> getMeasures();

}
