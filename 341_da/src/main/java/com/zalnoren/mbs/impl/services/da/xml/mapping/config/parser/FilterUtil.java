/*
 * Builds an OSGi filter from the device entries of a mapping configuration. createFilter hands the
 * list to stringify, which gives one device's term directly or joins several devices under an LDAP
 * OR. A device contributes its own LDAP string if it has one; otherwise appendDeviceProperties
 * writes one equality term per property, tag and attribute value, all passed through
 * LDAPFilterUtility.encode. isMultiValue must count terms exactly as the append methods write
 * them, because it decides whether a device's terms are wrapped in an AND.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser;

import com.zalnoren.mbs.impl.services.da.common.ldap.LDAPFilterUtility;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfigDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Utility for creating an LDAP filter from a {@link List} of configuration for device filters (<
 * <i>DEVICE</i> > tags).
 * 
 */
public class FilterUtil 
{

    /**
     * XML attributes for the possible <i>DEVICE</i> properties.
     */
    private static final String TYPE = "type";
    private static final String VENDOR = "vendor";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String TAGS = "tags";

    /**
     * Returns null rather than a filter for a null or empty list. An InvalidSyntaxException from
     * FrameworkUtil.createFilter is passed on to the caller.
     */
    public static Filter createFilter(List<MappingConfigDevice> devices) throws InvalidSyntaxException
    {
        if(devices == null || devices.isEmpty())
        {
            return null;
        }
        return FrameworkUtil.createFilter(stringify(devices));
    }

    private static String stringify(List<MappingConfigDevice> devices) 
    {
        // A single device is returned without the "(|" wrapper, so one device with only type
        // "printer" gives "(type=printer)" rather than "(|(type=printer))".
        if(devices.size() == 1)
        {
        	return simpleFilter(devices.get(0));
        }
        
        StringBuilder retval = new StringBuilder();
        retval.append("(|");
        
        for(MappingConfigDevice device : devices)
        {
        	// The device's LDAP string is appended as it stands, with no encoding, so it must
        	// already be a complete parenthesized filter for the OR to parse.
        	if(device.hasLDAP())
        	{
        		retval.append(device.getLDAP());
        	}
        	else
        	{
        		appendDeviceProperties(device, retval);

        	}
        }
        
        return retval.append(')').toString();
    }
    
    private static String simpleFilter(MappingConfigDevice device)
    {
    	if(device.hasLDAP())
    	{
    		return device.getLDAP();
    	}
    	
        StringBuilder retval = new StringBuilder();
		
		appendDeviceProperties(device, retval);

        return retval.toString();
    }

    private static void appendDeviceProperties(MappingConfigDevice device, StringBuilder retval) 
    {
        // The opening "(&" is written only when isMultiValue finds a term count other than one.
        // For example, type "printer" plus vendor "acme" counts 2 and gives
        // "(&(type=printer)(vendor=acme))".
        boolean isMultiValue = isMultiValue(device);
        if(isMultiValue) 
        {
            retval.append("(&");
        }

        //Type
        {
            String type = device.getType();
            if(type != null) 
            {
                append(TYPE, type, retval);
            }
        }

        //Vendor
        {
            String vendor = device.getVendor();
            if(vendor != null) 
            {
                append(VENDOR, vendor, retval);
            }
        }

        //Version
        {
            String version = device.getVersion();
            if(version != null) 
            {
                append(VERSION, version, retval);
            }
        }

        //Name
        {
            String name = device.getName();
            if(name != null) 
            {
                append(NAME, name, retval);
            }
        }

        //Additional properties
        {
            // Additional property keys become filter attribute names directly, so a key such as
            // "type" adds a second type term next to the one from getType.
            Map<String, String> properties = device.getAdditionalDeviceProperties();
            if(properties != null && !properties.isEmpty()) 
            {
                appendAdditionalProperties(properties, retval);
            }
        }

        //Tags
        {
            Set<String> tags = device.getTags();
            if(tags != null && !tags.isEmpty()) 
            {
                appendTags(tags, retval);
            }
        }

        //Attributes
        {
            // Attribute values arrive from the parser as a String, a List or another object, and
            // each kind is handled in appendAttributeValue.
            HashMap<String,Object> attributes = device.getAttributes();
            if(attributes != null && !attributes.isEmpty()) 
            {
                appendAttributeValue(attributes, retval);
            }
        }

        if(isMultiValue) 
        {
            retval.append(')');
        }
    }

    private static void append(String name, String value, StringBuilder retval) 
    {
        // Both the name and the value are encoded before they are placed between "(" "=" and ")".
        String encodedKey = LDAPFilterUtility.encode(name);
        String encodedValue = LDAPFilterUtility.encode(value);
        retval.append('(').append(encodedKey).append('=').append(encodedValue).append(')');
    }

    private static void appendAdditionalProperties(Map<String, String> properties, StringBuilder retval) 
    {
        for(Map.Entry<String, String> property : properties.entrySet()) 
        {
            append(property.getKey(), property.getValue(), retval);
        }
    }

    private static void appendTags(Set<String> tags, StringBuilder retval) 
    {
        for(String tag : tags) 
        {
            append(TAGS, tag, retval);
        }
    }

    private static void appendAttributeValue(HashMap<String,Object> attributes, StringBuilder retval) 
    {
        for(Map.Entry<String, Object> attribute : attributes.entrySet()) 
        {
            Object value = attribute.getValue();
            
            // A String is written as is, a List gives one term per element, and any other object
            // is written through its toString.
            if(value instanceof String) {
                append(attribute.getKey(), (String)value, retval);
            } else if(value instanceof List<?>) {
                // Each element becomes its own term under the same name, so a list ["a","b"] for
                // "port" gives "(port=a)(port=b)", which the enclosing AND requires together.
                appendAttributeArrayValue(attribute.getKey(), (List)value, retval);
            } else {
                append(attribute.getKey(), value.toString(), retval);
            }
        }
    }

    private static void appendAttributeArrayValue(String name, List<Object> attributeValues, StringBuilder retval) 
    {
        int attributeValuesSize = attributeValues.size();
        for(int i = 0; i < attributeValuesSize; ++i) 
        {
            // Elements are turned into text with toString, so a nested list or map element is
            // written as its string form.
            append(name, attributeValues.get(i).toString(), retval);
        }
    }

    private static boolean isMultiValue(MappingConfigDevice device) 
    {
        int count = 0;

        if(device.getType() != null) 
        {
            count++;
        }
        if(device.getVendor() != null) 
        {
            count++;
        }
        if(device.getVersion() != null) 
        {
            count++;
        }
        if(device.getName() != null) 
        {
            count++;
        }
        Map<String, String> props = device.getAdditionalDeviceProperties();
        if(props != null && !props.isEmpty()) 
        {
            count += props.size();
        }
        Set<String> tags = device.getTags();
        if(tags != null && !tags.isEmpty()) 
        {
            count += tags.size();
        }
        HashMap<String, Object> attributes = device.getAttributes();
        if(attributes != null && !attributes.isEmpty()) 
        {
            // A list-valued attribute counts once per element, matching the one term per element
            // written by appendAttributeArrayValue.
            for(Object value : attributes.values())
            {
                count += (value instanceof List<?>) ? ((List<?>)value).size() : 1;
            }
        }
        
        // A count of zero also returns true, so a device with no properties at all is written as
        // "(&)".
        return count != 1;
    }

}
