package com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.common.xml.AbstractParser;
import com.zalnoren.mbs.impl.services.da.common.xml.validator.Strategy;
import com.zalnoren.mbs.impl.services.da.common.xml.validator.XMLTagValidator;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfig;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfigDevice;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfiguratorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for {@link MappingConfiguratorImpl} implemented with KXML parser.
 * 
 */
public class MappingConfigParser extends AbstractParser
{
    //The file name of the current parsed file
    private String fileName;

    public MappingConfigParser(String fileName) 
    {
        this.fileName = fileName;
    }
 
    /**
     * Parses xml data from {@link InputStream} and transforms the parsed data into a
     * {@link MappingConfiguratorImpl} instance.
     * 
     * @param stream     {@link InputStream} with XML data.
     * @throws XmlPullParserException 
     */
    public MappingConfiguratorImpl parseXML(InputStream stream) throws IOException, XmlPullParserException 
    {
        // A null encoding lets the parser detect the encoding from the stream itself.
        kxmlparser.setInput(stream, null);

        return parseXML();
    }
    
    @Override
    public void stop()
    {
    	super.stop();
    }

    /**
     * Parses xml data.
     * @return {@link MappingConfiguratorImpl} instance if the data is a valid mapping configurator instantiation.
     * @throws XmlPullParserException If the the xml data is not a valid configuration.
     * @throws IOException
     */
    private MappingConfiguratorImpl parseXML() throws XmlPullParserException, IOException 
    {
        // Parses the whole document and either returns a complete configurator or throws; a
        // partial result is never returned.
        List<MappingConfig> mappingConfigs = new ArrayList<MappingConfig>(3);

        kxmlparser.require(XmlPullParser.START_DOCUMENT, null, null);
        // Moves past START_DOCUMENT so the root element can be checked; a prolog comment or
        // whitespace before the root makes the check below fail.
        kxmlparser.next();
        
        //Check the first required <MAPPING-CONFIGS> tag
        if(!assertTag(XmlPullParser.START_TAG, "mapping-configs"))
        {
        	String message = new StringBuilder()
        	    .append("Invalid XML tree in file '")
        	    .append(fileName)
        	    .append("'. The first tag in the file should be <")
        	    .append("mapping-configs")
        	    .append('>')
        	    .toString();
        	
        	//Throws XmlPullParserException
            debugLogXmlPullParserException(message);
        }
        
        // The root's "adapter" attribute becomes the configurator uid; getRequiredAttribute fails
        // the parse if it is absent.
        String uid = getRequiredAttribute(fileName, Attributes.ADAPTER, 
        		"mapping-configs" );
        
        int configCount = 0;
        
        // Each loop below reads events until its own END_TAG: comments and text are skipped, known
        // child tags are handed to a nested handler that consumes through the child's end tag, and
        // anything else throws.
        while(true)
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT)
            {
                continue;
            }
            
            if(next == XmlPullParser.START_TAG && assertTag(next, "mapping-config"))
            {
            	++configCount;
                MappingConfig singleConfig = handleMappingConfig();
                mappingConfigs.add(singleConfig);
            }
            else if(next == XmlPullParser.END_TAG)
            {
                // The only END_TAG reachable here is the root's own, because each child handler
                // consumes its matching end tag.
                requireTag(next, "mapping-configs");
                // At least one <mapping-config> is required; the count is checked only after the
                // closing tag.
                XMLTagValidator.check(fileName, configCount, Strategy.ONE_OR_MANY, 
                		"mapping-configs");
                
                return new MappingConfiguratorImpl(uid, mappingConfigs);
            }
            else
            {
            	String message = new StringBuilder()
            	    .append("Invalid XML tree in file '")
            	    .append(fileName)
            	    .append("'. Unknown tag was added in the <")
            	    .append("mapping-configs")
            	    .append('>')
            	    .toString();
            	
                // debugLogXmlPullParserException always throws, so this loop never continues past
                // an unknown tag.
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses {@link MappingConfig} <i>MAPPING-CONFIG</i> section.
     * Parses one <i>MAPPING-CONFIG</i> section in configuration XML file. Gets the data for <i>MAPPING</i> elements
     * and the rules for matching devices.
     * @return No-null instance of {@link MappingConfig}.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private MappingConfig handleMappingConfig() throws IOException, XmlPullParserException 
    {
        Filter filter = null;
        // Starts empty, but the MANDATORY check below rejects a config with no <mappings>, so the
        // returned config always holds parsed mappings.
        Set<MappingConfigData> configData = CommonUtility.emptySet();
        
        int filterCount = 0;
        int dataCount = 0;
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }
            
            if(next == XmlPullParser.START_TAG && assertTag(next, "devices")) 
            {
            	++filterCount;
                // A repeated <devices> overwrites the previous filter, but the ZERO_OR_ONE check
                // at the end then rejects the section.
                filter = handleDevices();
            } 
            else if(next == XmlPullParser.START_TAG && assertTag(next, "mappings")) 
            {
            	++dataCount;
                configData = handleMappings();
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "mapping-config");
                XMLTagValidator.check(fileName, filterCount, Strategy.ZERO_OR_ONE, 
                		"devices");
                XMLTagValidator.check(fileName, dataCount, Strategy.MANDATORY , 
                		"mappings");
                
                // The filter stays null when <devices> is absent.
                return new MappingConfig(filter, configData);
            } 
            else 
            {
            	String message = new StringBuilder()
            	    .append("Invalid XML tree in file '")
            	    .append(fileName)
            	    .append("'. Unknown tag was added in the <")
            	    .append("mapping-config")
            	    .append('>')
            	    .toString();
            	
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Creates {@link Filter} for uses for devices from current mapping configuration.
     * @return Filter for uses for devices from current mapping configuration
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Filter handleDevices() throws XmlPullParserException, IOException 
    {
        List<MappingConfigDevice> devices = new ArrayList<MappingConfigDevice>(3);
        
        int deviceCount = 0;
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "device")) 
            {
            	++deviceCount;
                devices.add(handleDevice());
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "devices");
                // The count of <device> tags is checked under the name "mappings", so error text
                // for an empty <devices> names the wrong tag.
                XMLTagValidator.check(fileName, deviceCount, Strategy.ONE_OR_MANY, 
                		"mappings");
                
                try 
                {
                    // At least one device is guaranteed by the check above, so createFilter does
                    // not return null here.
                    Filter filter = FilterUtil.createFilter(devices);
                    return filter;
                } 
                catch(InvalidSyntaxException e) 
                {
                	String message = new StringBuilder()
                	    .append("In XML tag <")
                	    .append("devices")
                	    .append("> in the file '")
                	    .append(fileName)
                	    .append("' the filer is not correct. ")
                	    .append(e.getMessage())
                	    .toString();
                	
                    // The syntax error is rethrown as XmlPullParserException; since this call
                    // always throws, the loop does not continue.
                    debugLogXmlPullParserException(message);
                    
                }
            } 
            else 
            {
            	String message = new StringBuilder()
            	    .append("Invalid XML tree in file '")
            	    .append(fileName)
            	    .append("'. Unknown tag was added in the <")
            	    .append("devices")
            	    .append('>')
            	    .toString();
            	
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses a {@link MappingConfigDevice} value.
     * @return {@link MappingConfigDevice} for uses for device
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private MappingConfigDevice handleDevice() throws XmlPullParserException, IOException 
    {
        // Attributes absent on the tag are null; FilterUtil skips null values and uses a non-null
        // ldap value in place of all other properties.
        String type = getCurrentAttr(Attributes.TYPE);
        String vendor = getCurrentAttr(Attributes.VENDOR);
        String version = getCurrentAttr(Attributes.VERSION);
        String name = getCurrentAttr(Attributes.NAME);
        String ldap = getCurrentAttr(Attributes.LDAP);
        
        Map<String, String> deviceProperties = null;
        Set<String> tags = null;
        HashMap<String, Object> attributes = null;
        
        int devicePropCount = 0;
        int tagsCount = 0;
        int attributesCount = 0;
        
        while(true) {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "device-properties")) 
            {
            	++devicePropCount;
                deviceProperties = handleDeviceProperties();
            } 
            else if(next == XmlPullParser.START_TAG && assertTag(next, "tags")) 
            {
            	++tagsCount;
                // Several <tags> sections are allowed, but each one replaces the earlier set
                // rather than merging; the same holds for <attributes>.
                tags = handleTags();
            } 
            else if(next == XmlPullParser.START_TAG && assertTag(next, "attributes")) 
            {
            	++attributesCount;
                attributes = handleAttributes();
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "device");
                
                XMLTagValidator.check(fileName, devicePropCount, Strategy.ZERO_OR_ONE, 
                		"device-properties");
                XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_MANY, 
                		"tags");
                XMLTagValidator.check(fileName, attributesCount, Strategy.ZERO_OR_MANY, 
                		"attributes");
                
                return MappingConfigDevice.create(type, vendor, version, name, 
                		deviceProperties, tags, attributes, ldap);
            } 
            else 
            {
            	String message = new StringBuilder()
            	    .append("Invalid XML tree in file '")
            	    .append(fileName)
            	    .append("'. Unknown tag was added in the <")
            	    .append("device")
            	    .append('>')
            	    .toString();
            	
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses a {@link MappingConfigDevice} device properties value. Every property is put in
     * returned {@link Map}.
     * @return {@link Map} for uses for device properties
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Map<String, String> handleDeviceProperties() throws XmlPullParserException, IOException 
    {
        Map<String, String> deviceProps = new HashMap<String, String>(16, 0.75f);
        
        int propsCount = 0;

        while(true)
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT)
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "device-property")) 
            {
                ++propsCount;
                // A repeated property name overwrites the earlier value; the last one wins.
                putProperty(deviceProps, "device-property");
                
            }
            else if(next == XmlPullParser.END_TAG)
            {
                requireTag(next, "device-properties");
                XMLTagValidator.check(fileName, propsCount, Strategy.ONE_OR_MANY, 
                		"device-property");

                return deviceProps;
            }
            else 
            {
            	String message = new StringBuilder()
            	    .append("Invalid XML tree in file '")
            	    .append(fileName)
            	    .append("'. Unknown tag was added in the <")
            	    .append("device-properties")
            	    .append('>')
            	    .toString();
            	
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses a {@link MappingConfigDevice} tags value. Every tag is put in
     * returned {@link Set}.
     * @return {@link Set} for uses for that tags.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Set<String> handleTags() throws XmlPullParserException, IOException 
    {
        Set<String> tags = new HashSet<String>(8, 0.75f);
        
        int tagCounter = 0;
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }
            
            if(next == XmlPullParser.START_TAG && assertTag(next, "tag")) 
            {
                ++tagCounter;
                // Tags go into a set, so duplicates collapse, while tagCounter still counts every
                // <tag>.
                tags.add(getTagValue());
            }
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "tags");
                XMLTagValidator.check(fileName, tagCounter, Strategy.ONE_OR_MANY, 
                		"tag");

                return tags;
            } 
            else 
            {
            	String message = new StringBuilder()
        		    .append("Invalid XML tree in file '")
        		    .append(fileName)
        		    .append(". Unknown tag was added in the <")
        		    .append("tags")
        		    .append('>')
        		    .toString();
        		
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Gets <i>VALUE</i> attribute from device <i>TAG</i> tag.
     * @return {@link String} representation value of device tag
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private String getTagValue() throws XmlPullParserException, IOException 
    {
        // The value attribute is read before advancing, while the parser still points at the <tag>
        // start tag.
        String retval = getRequiredAttribute(fileName, Attributes.VALUE, 
        		"tag");
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "tag");
                return retval;
            }
            
            debugLogXmlPullParserException(
                	new StringBuilder()
                    	.append("Invalid XML tree in file '")
                    	.append(fileName)
                    	.append("'. Unknown atribute was added in the <")
                    	.append("tag")
                    	.append('>')
                    	.toString()
            	);
        }
    }

    /**
     * Parses a {@link MappingConfigDevice} attributes value. Every attribute is put in
     * returned {@link HashMap}.
     * @return {@link HashMap} for uses for that attributes.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private HashMap<String, Object> handleAttributes() throws XmlPullParserException, IOException 
    {
        HashMap<String, Object> attributes = new HashMap<String, Object>(8, 0.75f);
        
        int attributeCount = 0;
        
        while(true)
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) {
                continue;
            }
            
            if(next == XmlPullParser.START_TAG && assertTag(next, "attribute")) 
            {
            	++attributeCount;
                // A repeated attribute name overwrites the earlier value.
                putAttribute(attributes);
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "attributes");
                XMLTagValidator.check(fileName, attributeCount, Strategy.ONE_OR_MANY, 
                		"attribute");

                return attributes;
            }
            else 
            {
            	debugLogXmlPullParserException(
                	new StringBuilder()
                    	.append("Invalid XML tree in file '")
                    	.append(fileName)
                    	.append("'. Unknown tag was added in the <")
                    	.append("attributes")
                    	.append('>')
                    	.toString()
            	);
    	   
            }
        }
    }

    /**
     * Parses one <i>ATTRIBUTE</i> tag and puts its name and value in the given {@link Map}.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private void putAttribute(Map<String, Object> attributes) throws XmlPullParserException, IOException 
    {
        String name = getRequiredAttribute(fileName, Attributes.NAME, 
        		"attribute");

        Object value = handleAttributeValue("attribute");

        attributes.put(name, value);
    }

    /**
     * Parses one attribute value.
     * @param tagName The parsed XML tag name.
     * @return String, {@link List} or {@link Map} value in depends of attribute type.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Object handleAttributeValue(String tagName) throws XmlPullParserException, IOException 
    {
        // The value can come from the "value" attribute or from one nested <array-value> or
        // <map-value>, but never from two of them; supplying none also fails.
        String strValue = getCurrentAttr(Attributes.VALUE);
        
        Object result = null;
        
        if(strValue != null) 
        {
            result = strValue;
        }
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "array-value")) 
            {
                if(result != null) 
                {
                    // Supplying both a value attribute and a nested value, or two nested values,
                    // is rejected.
                    debugLogXmlPullParserException("Invalid XML tag <array-value> in file '" + fileName + "'. The value is already presented. The value is '" + result + '\'');
                }
                result = handleListValue();
            } 
            else if(next == XmlPullParser.START_TAG && assertTag(next, "map-value")) 
            {
                if(result != null) 
                {
                    debugLogXmlPullParserException("Invalid XML tag <map-value> in file '" + fileName + "'. The value is already presented. The value is '" + result + '\'');
                }
                result = handleMapValue();
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                // The tag name is passed in so the same routine closes both <attribute> and nested
                // <element> tags; values may nest to any depth.
                requireTag(next, tagName);
                if(result == null) 
                {
                	String message = "Invalid XML tag <" + tagName + "> in file '" 
                			+ fileName + "'. The value shoud be represented by XML attribute".concat(" '") 
                			+ Attributes.VALUE + 	"' or by XML tag <" + tagName 
                			+ ">. The value must not be null." ;
                	debugLogXmlPullParserException(message);
                }
                return result;
            } 
            else 
            {
                debugLogXmlPullParserException("Invalid XML tree in file '" + fileName + ". Unknown tag was added in the <" + tagName + '>');
            }
        }
    }

    /**
     * Parses array <i>ARRAY VALUE</i> value.
     * @return {@link List} filled with one elements for the value.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private List<Object> handleListValue() throws XmlPullParserException, IOException 
    {
        List<Object> listValue = new ArrayList<Object>(4);
        
        int elementCount = 0;

        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "element")) 
            {
            	++elementCount;
                // Array elements must not carry a key; getKey enforces this and only the value is
                // kept.
                listValue.add(handleElement(false).getValue());
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "array-value");
                XMLTagValidator.check(fileName, elementCount, Strategy.ZERO_OR_MANY, 
                		"element");
                
                // An empty <array-value> is returned as the shared empty list from CommonUtility
                // instead of the fresh ArrayList.
                if(elementCount == 0)
                {
                	listValue = CommonUtility.emptyList();
                }
                
                return listValue;
            }
            else 
            {
            	debugLogXmlPullParserException(
                	new StringBuilder()
                    	.append("Invalid XML tree in file '")
                    	.append(fileName)
                    	.append("'. Unknown tag was added in the <")
                    	.append("array-value")
                    	.append('>')
                    	.toString()
            	);
            }
        }
    }

    /**
     * Parses array <i>MAP VALUE</i> value.
     * @return {@link Map} filled with one elements for map value.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException 
     */
    private Map<String, Object> handleMapValue() throws XmlPullParserException, IOException 
    {
        Map<String, Object> mapValue = new HashMap<String, Object>(4, 0.75f);
        
        int elementCount = 0;

        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT)
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "element")) 
            {
            	++elementCount;
                Entry element = handleElement(true);
                // A repeated key overwrites the earlier element; the last one wins.
                mapValue.put(element.getKey(), element.getValue());
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "map-value");
                
                if(elementCount == 0)
                {
                	mapValue = CommonUtility.emptyMap();
                }
                
                // An empty <map-value> is returned as the shared empty map; a zero count is
                // allowed here as in arrays.
                return elementCount == 0 ? CommonUtility.emptyMap() : mapValue;
            } 
            else 
            {
            	debugLogXmlPullParserException(
                	new StringBuilder()
                    	.append("Invalid XML tree in file '")
                    	.append(fileName)
                    	.append("'. Unknown tag was added in the <")
                    	.append("map-value")
                    	.append('>')
                    	.toString()
            	);
            }
        }
    }

    /**
     * Parses one <i>ELEMENT</i> value.
     * @param hasKey Array value or map value.
     * @return {@link Entry} value. If is ARRAY VALUE, {@link Entry} has <code>null</code> key.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Entry handleElement(boolean hasKey) throws XmlPullParserException, IOException 
    {
        // The key is read before handleAttributeValue advances the parser, while the current event
        // is still the <element> start tag.
        String key = getKey(hasKey);
        Object value = handleAttributeValue("element");

        return new Entry(key, value);
    }

    /**
     * Gets <i>KEY</i> attribute from <i>ELEMENT</i> tag.
     * @param hasKey Is the element in map (if <code>hasKey == true</code>) or in array (<code>hasKey == false</code>).
     * @return {@link String} value of the key attribute.
     * @throws XmlPullParserException If the key attribute is missing in a <b>map</b> element or present in an <b>array</b> element.
     */
    private String getKey(boolean hasKey) throws XmlPullParserException 
    {
        String key = getCurrentAttr(Attributes.KEY);
        
        boolean keyPresent = false;
        
        if(key != null)
        {
        	keyPresent = true;
        }
        
        // Fails when a map element lacks a key or an array element has one; array elements
        // therefore always return a null key.
        if(keyPresent != hasKey) 
        {
        	String message = keyPresent ? "not expexted." : "expected."; 
        	
            debugLogXmlPullParserException(
                	new StringBuilder()
                    	.append("Invalid XML tag <")
                    	.append("element")
                    	.append("> in file '")
                    	.append(fileName)
                    	.append(". The XML attribute ")
                    	.append(Attributes.KEY)
                    	.append("is ")
                    	.append(message)
                    	.toString()
            	);
        }
        
        return key;
    }

    /**
     * Parses <i>MAPPINGS</i> tag.
     * @return {@link Set} with {@link MappingConfigData} elements for one mapping configuration.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Set<MappingConfigData> handleMappings() throws XmlPullParserException, IOException 
    {
        Set<MappingConfigData> mappings = new HashSet<MappingConfigData>(16, 0.75f);

        int mappingCount = 0;
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "mapping")) 
            {
            	++mappingCount;
                // Mappings go into a set, so entries that MappingConfigData treats as equal
                // collapse, while mappingCount still counts each tag.
                mappings.add(handleMapping());

            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "mappings");
                // The count of <mapping> tags is checked under the name "mappings" in error
                // messages.
                XMLTagValidator.check(fileName, mappingCount, Strategy.ONE_OR_MANY, 
                		"mappings");
                
                return mappings;
            }
            else 
            {
            	String message = new StringBuilder()
        		    .append("Invalid XML tree in file '")
        		    .append(fileName)
        		    .append("'. Unknown tag was added in the <")
        		    .append("mappings")
        		    .append('>')
        		    .toString();
        		
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses one <i>MAPPING</i> tag.
     * @return No-null instance of {@link MappingConfigData}.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private MappingConfigData handleMapping() throws XmlPullParserException, IOException 
    {
        Map<String, String> mappingPorps = null;
        
        String uid = getRequiredAttribute(fileName, Attributes.UID, 
        		"mapping");
        
        int propsCount = 0;
        
        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "mapping-properties")) 
            {
            	++propsCount;
                // Several <mapping-properties> sections are allowed, but each replaces the
                // previous map; with none, the properties stay null.
                mappingPorps = handleMappingProperties();
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "mapping");
                
                XMLTagValidator.check(fileName, propsCount, Strategy.ZERO_OR_MANY, 
                		"mapping-properties");
                
                return new MappingConfigData(uid, mappingPorps);
            } 
            else 
            {
            	String message = new StringBuilder()
        		    .append("Invalid XML tree in file '")
        		    .append(fileName)
        		    .append("'. Unknown tag was added in the <")
        		    .append("mapping")
        		    .append('>')
        		    .toString();
        		
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses mapping properties.
     * @return {@link Map} with mapping proeprties. Every property has own {@link Map} entry.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private Map<String, String> handleMappingProperties() throws XmlPullParserException, IOException 
    {
        Map<String, String> mappingProps = new HashMap<String, String>(16, 0.75f);
        
        int propsCount = 0;

        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.START_TAG && assertTag(next, "mapping-property")) 
            {
            	++propsCount;
                putProperty(mappingProps, "mapping-property");
            } 
            else if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, "mapping-properties");
                XMLTagValidator.check(fileName, propsCount, Strategy.ONE_OR_MANY, 
                		"mapping-property");
                
                return mappingProps;
            }
            else 
            {
            	String message = new StringBuilder()
        		    .append("Invalid XML tree in file '")
        		    .append(fileName)
        		    .append("'. Unknown tag was added in the <")
        		    .append("mapping-properties")
        		    .append('>')
        		    .toString();
        		
                debugLogXmlPullParserException(message);
            }
        }
    }

    /**
     * Parses <i>PROPERTY</i> tag.
     * @param properties {@link Map} which the property is added in.
     * @param tagName The <i>PROPERTY</i> tag element.
     * @throws XmlPullParserException If the XML in mapping configuration file is not valid.
     * @throws IOException
     */
    private void putProperty(Map<String, String> properties, String tagName) throws XmlPullParserException, IOException 
    {
        // Both attributes are read before advancing, while the parser is still on the property
        // start tag.
        String name = getRequiredAttribute(fileName, Attributes.NAME, tagName);
        String value = getRequiredAttribute(fileName, Attributes.VALUE, tagName);

        while(true) 
        {
            int next = kxmlparser.next();
            if(next == XmlPullParser.COMMENT || next == XmlPullParser.TEXT) 
            {
                continue;
            }

            if(next == XmlPullParser.END_TAG) 
            {
                requireTag(next, tagName);
                // The property is stored only after its end tag is confirmed, so a malformed
                // property never reaches the map.
                properties.put(name, value);
                return;
            } 
            else 
            {
            	String message = "Invalid XML tree in file '" 
        		        + fileName + "'. Unknown tag was added in the <" 
        		        + tagName + '>';
        		
                debugLogXmlPullParserException(message);
            }
        }
    }
    
    //Logs the message if parser debugging is on and always throws a new
    //XmlPullParserException with that message
    private static void debugLogXmlPullParserException(String message) throws XmlPullParserException
    {
    	// Logging is optional, but the throw below always happens, so callers can treat this
    	// method as never returning.
    	if(Log.hasDebugParser())
    	{
    		Log.debugParser(message);
    	}

        throw new XmlPullParserException(message);
    }
}
