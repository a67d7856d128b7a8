/*
 * Pairs an attribute value of any type with a list of class names, storing and returning both
 * references exactly as given, with no copy or check.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

import java.util.List;

public class AttributeValueImpl {
    private Object value;

    private List<String> classes;
    
    public AttributeValueImpl( Object value, List<String> classes )
    {
        this.value = value;
        this.classes = classes;
    }
    
    public Object getValue()
    {
        return value;
    }
    
    public List<String> getClasses()
    {
        return classes;
    }
    
}
