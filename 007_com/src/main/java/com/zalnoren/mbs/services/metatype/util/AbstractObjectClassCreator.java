/*
 * Base class for parsers that read metatype XML through an XmlPullParser. It gives subclasses tag
 * checks, attribute lookup, subtree skipping and a test for enum types. Subclasses implement
 * parseXML to walk the document and expose what they build through getOcds and getConfigs. Every
 * helper reads the one shared parser, so each acts on whatever event the subclass has advanced it
 * to. assertTag and requireTag differ only in returning false or throwing on a mismatch, and both
 * accept tag names in any letter case.
 */
package com.zalnoren.mbs.services.metatype.util;

import com.zalnoren.mbs.impl.services.metatype.Activator;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractObjectClassCreator {
	
	//constants from xml
	
	protected static final String OPTION = "Option";
	protected static final String DESIGNATE = "Designate";
	protected static final String METADATA = "MetaData";
	protected static final String SIZE = "size";
	protected static final String ICON = "Icon";
	protected static final String AD = "AD";
	protected static final String NAME = "name";
	protected static final String ARRAY = "array";
	protected static final String LOAD = "load";
	protected static final String SCALAR = "scalar";
	protected static final String LABEL = "label";
	protected static final String VALUE = "value";
	protected static final String OUTPUT = "out";
	protected static final String MAX = "max";
	protected static final String ID = "id";
	protected static final String DESCRIPTION = "description";
	protected static final String RESOURCE = "resource";
	protected static final String REFID = "refid";
	protected static final String DEFAULT = "default";
	protected static final String DICTIONARY = "dictionary;";
	protected static final String ATTRIBUTE_REF = "attribute-ref";
	protected static final String LIGHT_ATTRIBUTE = "light-attribute";
	protected static final String FACTORY_PID = "factoryPid";
	protected static final String OCD = "OCD";
	protected static final String PID = "pid";
	protected static final String ADREF = "adref";
	protected static final String CONTENT = "content";
	protected static final String TYPE = "type";
	protected static final String REQUIRED = "required";
	protected static final String MODIFIER = "modifier";
	protected static final String INPUT = "in";
	protected static final String OCDREF = "ocdref";
	protected static final String MIN = "min";
	protected static final String OPTIONAL = "optional";
	protected static final String OBJECT = "Object";
	protected static final String ATTRIBUTE = "Attribute";
	protected static final String MERGE = "merge";
	protected static final String PROPERTY = "property";
	protected static final String FACTORY = "factory";
	protected static final String XMLNS_INFO_SUFF = "xmlns:metainfo";
	protected static final String XMLNS_TYPE_SUFF = "xmlns:metatype";
	protected static final String XMLNS_MD_SUFF = "xmlns:md";
	protected static final String XMLNS_TARGET_NS = "targetNamespace";
	protected static final String XMLNS_VERSION = "version";
	protected static final String CARDINALITY = "cardinality";
	protected static final String BUNDLE = "bundle";
	protected static final String STRING = "String"; 
	protected static final String LONG = "Long";
	protected static final String INTEGER = "Integer";
	protected static final String DOUBLE = "Double";
	protected static final String LIGHT_OBJECTCLASS = "light-objectclass";
	protected static final String CONFIGOBJECT = "configobject";
	protected static final String SHORT = "Short";
	protected static final String BYTE = "Byte";
	protected static final String FLOAT = "Float";
	protected static final String BOOLEAN = "Boolean";
	protected static final String CHAR = "Char";
	protected static final String CHAR_NS_130 = "Character";
	protected static final String PASSWORD = "Password";
	protected static final String PROVIDER = "metatype-provider";
	protected static final String OBJECTCLASS = "objectclass";
	protected static final String CHARACTER = "char;";
	protected static final String LOCALE = "locale";
	protected static final String SELECTED_PAIRS = "selected-pairs";
	protected static final String KEY = "key";
	protected static final String LOCALIZATION = "localization";

	
	//the xml parser
	protected XmlPullParser parser;
	
	/**
	 * The parser is kept as given and shared by the subclass and every helper; its position is the
	 * only parsing state, so the subclass must move it to the right event before calling a helper.
	 */
	protected AbstractObjectClassCreator( XmlPullParser parser ) {
		this.parser = parser;
	}
	
	/**
	 * 
	 * @throws IOException when IO error occurs.
	 * @throws XmlPullParserException when the format is not correct.
	 */
	protected abstract void parseXML() throws IOException, XmlPullParserException;
	
	/**
	 * Checks whether the parser encountered at the specified tag type name.
	 * 
	 * @param type the type of the tag which is to be searched: END_TAG or START_TAG
	 * @param tagName name of the tag which is to be searched for
	 * @return false if the search is uncessesful, true if the requested tag is found
	 */
	protected boolean assertTag( int type, String tagName ) throws IOException {
		try {
			// Passes throwExc as false, so a mismatch comes back as false, after the
			// case-insensitive retry has been tried.
			return assertTag0(type, tagName, true, false);
		} catch (XmlPullParserException e) {
			// the exception is already ignored
			return false;
		}
	}
	
	protected void requireTag( int type, String tagName ) throws XmlPullParserException, IOException {
		// Same check as assertTag, but the parser's exception propagates on a mismatch, so after a
		// normal return the parser is known to sit on the expected tag.
		assertTag0(type, tagName, true, true);
	}
	
	// if the read tagName equals tagName try assertTag0 using name parse - ignore=false, throw exc - must be the passed throw exc
	private boolean assertTag0( int type, String tagName, boolean ign, boolean throwExc ) throws XmlPullParserException, IOException  {
		try {
			// A null namespace matches any namespace, so only the event type and the exact name
			// are checked here.
			parser.require(type, null, tagName);
			return true;
		} catch (XmlPullParserException xppe) {
			// On an exact-name failure this retries once with the name the parser reports, if it
			// equals tagName ignoring case; passing ign as false stops any further recursion.
			// Asked for OCD while on a start tag named ocd, the first require fails, the retry
			// with ocd succeeds and true is returned; if the event type is wrong, the retry fails
			// the same way.
			if ( ign && tagName != null ) {
				String name = parser.getName();
				if ( tagName.equalsIgnoreCase(name) ) {
					return assertTag0(type, name, false, throwExc);
				}
			}
			// Only requireTag sets throwExc, and the exception it gets is the one from the
			// requested name.
			if ( throwExc ) {
				throw xppe;
			}
			return false;
		}
	}
	

	
	protected Map<String, String> getCurrentAttributes() {
		int cnt = parser.getAttributeCount();
		// Copies each attribute name and value of the current start tag into a new map, so later
		// moves of the parser do not change it.
		Map<String, String> crnt = new HashMap<String, String> (cnt);
		for ( int i = 0; i < cnt; i++ ) {
			crnt.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return crnt;
	}
	
	protected String getCurrentAttr( String name ) {
		// Linear scan with a case-sensitive name match; returns the first matching value, or null
		// when the tag lacks the attribute.
		for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
			if ( name.equals(parser.getAttributeName(i)) ) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}
	
	/**
	 * Subclasses return the tables their parse built; the value types are left to them.
	 */
	protected abstract Hashtable<String, ?> getOcds();
	protected abstract Hashtable<String, ?> getConfigs();
	
	/**
	 * Skips the current element together with all of its nested elements.
	 * 
	 * @param parser the parser positioned at a start tag
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Any start tag passes; on any other event the parser throws before anything is consumed.
		parser.require(XmlPullParser.START_TAG, null, null);
		int level = 1;
		// Counts nesting depth and stops when the matching end tag is read, leaving the parser on
		// it. For <a><b/></a> starting at a: the start of b raises level to 2, its end drops it to
		// 1, and the end of a drops it to 0. Text and other events leave level unchanged.
		while (level > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				--level;
			} else if (eventType == XmlPullParser.START_TAG) {
				++level;
			}
		}
	}
	
	protected boolean isEnumType(final String type, final long bid) {
		// A bundle id of -1 gives false without any lookup.
		if (bid == -1) {
			return false;
		}
			
		// With a security manager installed, the class loading runs inside doPrivileged, so it is
		// checked against this code's permissions rather than those of every caller on the stack.
		if (System.getSecurityManager() != null) {
			return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			    public Boolean run() {
		            return isEnumType0(type, bid);
			    }
        		});
		} else {
		    return isEnumType0(type, bid);
		}
	}
	
	private Boolean isEnumType0(String type, long bid) {
		
		try { // no exception must be thrown here, so we wrap the whole thing in try-catch(Throwable) block
		    // is it enum?
		    BundleContext context = Activator.context;
		    // Activator.context is a static field read at call time; while it is null no lookup
		    // happens and the result is false.
		    if (context != null) {
		        // getBundle returns null for an id with no installed bundle, which also ends in
		        // false.
		        Bundle provider = context.getBundle(bid);
		        if (provider != null) {
		            // Loads type through the provider bundle's class space, so it must be a fully
		            // qualified class name visible to that bundle.
		            Class<?> clazz = provider.loadClass(type);
		            if (clazz != null && clazz.isEnum()) {
		                return Boolean.TRUE;
		            }
		        } 
		    }
		} catch (Throwable e) {}
		
		return Boolean.FALSE;
	}
}
