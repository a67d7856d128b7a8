package com.welvera.domovea.measures.configuration.xml;

import java.util.List;
import java.util.Map;

/**
 * One measure an adapter can provide. Its params and creation properties are kept separate: params
 * tune the measure, creation properties build the matching item.
 */
public interface MeasureConfiguration {
    
    String getMeasureType();

    List<Param> getParams();

    /**
     * 
     * @return creation properties needed to create an item matching the measure configuration
     */
    Map<String, String> getCreationProperties();

}
