package com.zalnoren.mbs.impl.services.da.daapi.config.data;

import java.util.Map;
import java.util.Set;

/**
 * Configuration data of a device: the name, tags and attributes to set on it. A null value is not applied.
 */
public class DeviceConfigurationDataImpl {
    private String name;
    private Set<String> tags;
    private Map<String, AttributeValueImpl> attributes;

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

    /**
     * The set is stored as given, not copied, so later changes by the caller show through.
     */
    public void setTags(Set<String> tags)
    {
        this.tags = tags;
    }

    public Map<String, AttributeValueImpl> getAttributes()
    {
        return attributes;
    }

    /**
     * The map is stored by reference, like the tags, and is not copied.
     */
    public void setAttributes(Map<String, AttributeValueImpl> attributes)
    {
        this.attributes = attributes;
    }
}
