/*
 * Holds the data of one configured item: its name, a set of tags, attributes keyed by String, and
 * arrays of property and operation configurations. Tags and attributes are stored as read-only
 * views, while both arrays are stored and returned as the same array objects.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ItemConfigurationDataImpl {
    private String name;

    private Set<String> tags;
    private Map<String, AttributeValueImpl> attributes;	
    
    private PropertyConfigurationDataImpl[] propertyConfigurations;
    private OperationConfigurationDataImpl[] operationConfigurations;
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public Set<String> getTags()
    {
        return tags;
    }
    
    public void setTags(Set<String> tags)
    {
        // The unmodifiable view blocks writes through this object but still reflects later changes
        // the caller makes to the original set; null stays null.
        this.tags = tags == null ? null : Collections.unmodifiableSet(tags);
    }
    
    public Map<String, AttributeValueImpl> getAttributes()
    {
        return attributes;
    }
    
    public void setAttributes(Map<String, AttributeValueImpl> attributes)
    {
        this.attributes = attributes == null ? null : Collections.unmodifiableMap(attributes);
    }
    
    public PropertyConfigurationDataImpl[] getPropertyConfigurations()
    {
        return propertyConfigurations;
    }
    
    public void setItemPropertyConfiguration(PropertyConfigurationDataImpl itemPropertyConfiguration, int index)
    {
        // Needs the array from setItemPropertyConfigurations first: before that it throws
        // NullPointerException, and an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        propertyConfigurations[index] = itemPropertyConfiguration;
    }
    
    public void setItemPropertyConfigurations(PropertyConfigurationDataImpl[] itemPropertyConfigurations)
    {
        propertyConfigurations = itemPropertyConfigurations;
    }

    public OperationConfigurationDataImpl[] getOperationConfigurations()
    {
        return operationConfigurations;
    }
    
    public void setItemOperationConfiguration(OperationConfigurationDataImpl itemOperationConfiguration, int index)
    {
        // Same precondition as the property variant: setItemOperationConfigurations must already
        // have supplied an array long enough for index.
        operationConfigurations[index] = itemOperationConfiguration;
    }
    
    public void setItemOperationConfigurations(OperationConfigurationDataImpl[] itemOperationConfigurations)
    {
        operationConfigurations = itemOperationConfigurations;
    }

}
