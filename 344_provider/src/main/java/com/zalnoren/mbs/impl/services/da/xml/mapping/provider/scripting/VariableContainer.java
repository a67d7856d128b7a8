package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting;

import java.util.HashMap;
import java.util.Map;

/**
* Variable container for storing variable names and their values, used in scripting and is in reality a wrapper of
* a hash map. 
* 
*
*/
public class VariableContainer {
    
    /**
     * Only the map reference is final; getContainer exposes this map itself, so callers can change
     * its contents.
     */
    private final Map<String, Object> container = new HashMap<String, Object>(5, 0.75f);
    
    public void putVariable(String name, Object value) {
        container.put(name, value);
    }
    
    /**
     * Simplified get - used only in our code.
     */
    public Object getVariableValue(String name) {
        return container.get(name);
    }
    
    public Map<String, Object> getContainer() {
        return container;
    }

}
