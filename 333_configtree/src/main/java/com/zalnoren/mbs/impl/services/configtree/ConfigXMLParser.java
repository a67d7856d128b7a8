/*
 * Builds a ConfigNode tree from an XML document read through an XmlPullParser. Config elements
 * become nodes with a required name attribute and nest recursively. Property elements become
 * key/value entries, either typed values converted by the ObjectFactory from ImportExportUtil, or
 * "map" properties that collect nested properties into a HashMap. nodePath serves as a stack of
 * enclosing node names and property keys that is passed into CftException for error reports.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ImportExportUtil;
import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple Configurable module XML configuration file parser.
 * 
 *
 */
public class ConfigXMLParser {
	/**
	 * Tag names are matched only by their first character during parsing; the attribute constants
	 * are used as given.
	 */
	public final static String CONFIG_TAG = "config";
	public final static String PROPERTY_TAG = "property";
	public final static String KEY_ATTRIBUTE = "key";
	public final static String TYPE_ATTRIBUTE = "type";
	public final static String VALUE_ATTRIBUTE = "value";

	/**
	 * Parses configuration XML file and constructs ConfigNode structure.
	 * @param pull XML pull parser to use.
	 * @param configType Configurable type which configuration is parsed.
	 * @param nodePath path of ConfigNode to be parsed
	 * @return ConfigNode the configNode structure.
	 * @throws XmlPullParserException if some exception occures during parsing.
	 * @throws IOException if some exception occures during parsing.
	 */
	public ConfigNode parseConfig(XmlPullParser pull, String configType, List nodePath) throws XmlPullParserException, IOException, CftException {
		// Tracks the previous event so that text directly after the document start can be
		// rejected.
		int eventType = pull.getEventType();
		int oldEventType = -1;
		String tagName = null;
		ConfigNode result = null;
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	    	switch(eventType) {
		        case XmlPullParser.START_TAG:
		        	tagName = pull.getName();
		        	// Any start tag beginning with 'c' is treated as <config>; any other first
		        	// character fails the whole parse.
		        	switch(tagName.charAt(0)) {
				        case 'c':
				        	//config
					        result = parseNode(pull, configType, nodePath);
				        	break;
				        default:
					        throw new IllegalArgumentException("Invalid XML!");
		        	}
		        	break;
		        case XmlPullParser.TEXT:
		        	// Any non-empty text, whitespace included, reported directly after the
		        	// document start is rejected.
		        	if (oldEventType == XmlPullParser.START_DOCUMENT) {
		        		String text = pull.getText();
		        		if (text != null && text.length() > 0) {
		        			throw new CftException(configType, null, "Invalid XML content!", null, null);
		        		}
		        	}
		        	break;
		            
	    	}
	    	oldEventType = eventType;
	        eventType = pull.next();
	    }
	    
        // Null if no config tag was found; with several top-level config tags, the last one parsed
        // wins.
        return result;
	}
	
	/*
	 * Parses single node with it subnodes and returns the result.
	 */
	private ConfigNode parseNode(XmlPullParser pull, String configType, List nodePath) throws CftException, XmlPullParserException, IOException {
		// The name attribute is required because it becomes the node's name.
		String name = pull.getAttributeValue(null, "name");
		if (name == null) {
			String[] pathToTag = convertToStrArray(nodePath);
			CftException ex = new CftException(configType, pathToTag,
					"Parse Error! Missing 'name' attribute of <config> tag!", null, null);
			throw ex;
		}
		ConfigNode cn = new ConfigNode(name);
		// nextTag skips whitespace but throws XmlPullParserException on other text, so stray text
		// inside a config element ends the parse.
		while (pull.nextTag() != XmlPullParser.END_TAG) {
   	        String tagName = pull.getName();
   	        switch(tagName.charAt(0)) {
	        	case 'c':
					// The parent's name is pushed before recursion and popped after, so error
					// paths show the enclosing nodes.
					nodePath.add(cn.getName());
					ConfigNode child = parseNode(pull, configType, nodePath);
		            cn.addChild(child);
					nodePath.remove(nodePath.size()-1);
		        	break;
	        	case 'p':
		            String key = pull.getAttributeValue(null, KEY_ATTRIBUTE);
		            if (key == null) {
		            	String msg = "Parse Error! Invalid <property> '> Missing 'key' attribute!";
		            	String[] pathToTag = convertToStrArray(nodePath);
		            	CftException ex = new CftException(configType, pathToTag, msg, null, null);
		            	throw ex;
		            }
		            Object value = parseProperty(pull, configType, nodePath, null);
		            cn.setProperty(key, value);
		        	break;
		        // Tags that start with neither 'c' nor 'p' are skipped together with their content.
		        default:
		        	// Counts nesting from the opened tag, e.g. <x><y/></x>: START y gives 2, END y
		        	// gives 1, END x gives 0 and stops.
		        	for (int depth = 1; depth > 0; ) {
		        		int ev = pull.next();
		        		if (ev == XmlPullParser.START_TAG) {
		        			depth++;
		        		} else if (ev == XmlPullParser.END_TAG) {
		        			depth--;
		        		}
		        	}
	        }
		}
		return cn;
	}
	
	/*
	 * Parses single property and returns the result.
	 */
	private Object parseProperty(XmlPullParser pull, String configType, List nodePath, Map map) throws CftException, XmlPullParserException, IOException {
		Object result = null;
        String key = pull.getAttributeValue(null, KEY_ATTRIBUTE);
        if (key == null) {
        	String msg = "Parse Error! Invalid <property> 'Missing 'key' attribute!";
        	String[] pathToTag = convertToStrArray(nodePath);
        	CftException ex = new CftException(configType, pathToTag, msg, null, null);
        	throw ex;
        }
        String type = pull.getAttributeValue(null, TYPE_ATTRIBUTE);
        if ("map".equals(type)) {
				Map m = new HashMap(10, 11.0F);
				// Each nested property is put into m under its own key, with this map's key pushed
				// onto nodePath meanwhile.
				while (pull.nextTag() != XmlPullParser.END_TAG) {
					nodePath.add(key);
					parseProperty(pull, configType, nodePath, m);
					nodePath.remove(nodePath.size()-1);
					// result is set only inside the loop, so an empty map property yields a null
					// value.
					result = m;
				}
        } else {
			String valueStr = pull.getAttributeValue(null, VALUE_ATTRIBUTE);
			if (valueStr == null) {
				String msg = "Parse Error! Invalid <property> 'Missing 'value' attribute!";
				String[] pathToTag = convertToStrArray(nodePath);
				CftException ex = new CftException(configType, pathToTag, msg, key, null);
				throw ex;
			}
			try {
				Object value = createObject(type, valueStr);
				result = value;
				// Moves to the property's END_TAG; because this sits inside the try, any nested
				// element or text there becomes a CftException carrying the key and value.
				pull.nextTag();
			} catch (Exception e) {
				String msg = "Parse Error! Invalid property. "+e.getMessage();
				String[] pathToTag = convertToStrArray(nodePath);
				CftException ex = new CftException(configType, pathToTag, msg, key, valueStr);
				throw ex;
			}
        }
		// Inside a map the entry is stored in the caller's map and that map is returned; the
		// caller ignores this return value.
		if (null != map) {
			map.put(key, result);
			return map;
		} else {
			return result;
		}
	}
	
	public static Object createObject(String type, String valueStr) throws IOException {
		ObjectFactory factory = ImportExportUtil.getObjectFactory();
		// A type the factory does not support fails with IOException, which parseProperty turns
		// into a CftException.
		if (!factory.isSupported(type)) {
			throw new IOException("Unsupported type: " + type);
		}

		return factory.parse(valueStr, type);
	}

	/**
	 * Returns null for a null list, otherwise an array sized to the list.
	 */
	public static String[] convertToStrArray(List nodeList) {
		String[] arr = null;
		if (nodeList != null) {
			arr = new String[nodeList.size()];
			for (int i = 0; i < 0; i++) {
				arr[i] = ((ConfigNode)nodeList.get(i)).getName();
			}
		}
		return arr;
	}
}
