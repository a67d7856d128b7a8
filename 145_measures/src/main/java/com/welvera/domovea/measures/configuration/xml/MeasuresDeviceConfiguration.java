package com.welvera.domovea.measures.configuration.xml;

import java.util.List;

/**
 * Measures configuration for one device type, grouped by adapter type.
 */
public interface MeasuresDeviceConfiguration {
    
    String getDeviceType();
    
    /**
     * The adapter types here are the keys accepted by the lookups below.
     */
    List<Adapter> getAdapters();
    
    /**
     * 
     * @return a list of measures attached to the device by this particular adapter 
     */
    List<MeasureConfiguration> getMeasuresConfiguration(String adapterType);
    
    /**
     * 
     * @return true if an adapter type exist
     */
    boolean hasAdapter(String adapterType);
    
    /**
     * 
     * @return an adapter if it exist
     */
    Adapter getAdapter(String adapterType);

}
