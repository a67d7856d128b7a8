/*
 * Reads a metatype XML document with a pull parser and builds object class definitions (OCDImpl)
 * holding attribute definitions (ADImpl). The static parseXML0 registers type-name entities,
 * creates an instance and runs the instance parseXML, which walks the children of
 * metatype-provider: objectclass elements go through handleOCD and configobject elements through
 * handleConfigObj. Those read attributes with readAttr or readLA, which in turn use readValue for
 * defaults and getSyntax for type codes, and classify sorts each result into one of four lists by
 * its modifier. Results collect in the ocds and configs tables, exposed through getOcds and
 * getConfigs. Every method shares the single parser field and leaves it on the end tag of the
 * element it consumed, which is what lets the next reader continue from the right place.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.util.AbstractObjectClassCreator;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An extension of AbstractObjectClassCreator that
 * converts XML {@link org.xmlpull.v1.XmlPullParser} input stream
 * to a collection of {@link OCDImpl}s. It uses the vendor specific
 * metatype XML format.
 *
 */
public class PSObjectClassCreator extends AbstractObjectClassCreator {

	/**
	 * Each type name carries a trailing ';' so getSyntax can match the "&name;" form against the
	 * whole constant from its second character, and the plain "name" form by leaving out the ';'.
	 * For INTEGER, "int;" has length 4, so the plain form must be 3 characters long and the
	 * ampersand form 5.
	 */
	private static final String INTEGER = "int;";
	private static final String BYTE = "byte;";
	private static final String BOOLEAN = "boolean;";
	private static final String STRING = "string;";
	private static final String LONG = "long;";
	private static final String SHORT = "short;";
	private static final String DOUBLE = "double;";
	private static final String FLOAT = "float;";
	
	/**
	 * REQUIRED is also the default modifier that handleOCD uses for light-attribute elements and
	 * that handleConfigObj uses for its attribute children.
	 */
	private static final String REQUIRED = "req";
	private static final String OPTIONAL = "opt";
	private static final String ICON = "icon";
	private static final String ATTRIBUTE = "attribute";
	
	/**
	 * Registered by parseXML0 as parser entities, each one replaced by its own name.
	 */
	private static final String[] ENT_REP = {
		"int", "byte", "boolean", "string", "long",
		"short", "char", "double", "float", "biginteger",
		"bigdecimal", "dictionary",
	};
	
	/**
	 * Order matters: classify sends index 0 to the required list, 1 to optional, 2 to input and 3
	 * to output, and assertDefaultTypes uses the same array as the set of allowed modifiers.
	 */
	private static final String[] ATTR_DEF_TYPES = { REQUIRED, OPTIONAL, "in", "out" };
	
	
    /**
     * The <code>ObjectClassDefinition</code>s by id.
     */
    private Hashtable<String, OCDImpl> ocds = new Hashtable<String, OCDImpl>(1);

    /**
     * The lists of config object <code>OCDs</code> by pid.
     */
    private Hashtable<String, List<OCDImpl>> configs = new Hashtable<String, List<OCDImpl>>(1);
    
    /**
     * XmlPullParser providing the XML syntax rules.
     */
    private XmlPullParser parser;
    /**
     * Appears in every error message; the constructor never leaves it null.
     */
    private String xmlName;
    /**
     * -1 when parsing starts from parseXML(InputStream); otherwise it is passed to each OCDImpl,
     * to isEnumType and into error messages.
     */
    private long bundleId;
    
    /**
     * Creates <code>PSObjectClassCreator</code> instance.
     * 
     * @param xml <code>PSObjectClassCreator</code> xml content.
     * @return new instance, or <code>null</code> if the content cannot be parsed
     */
    static PSObjectClassCreator parseXML(InputStream xml) {
    	XmlPullParser parser = null;
    	try {
			// Each call gets a new parser, so no parser state carries over between documents.
			parser = XmlPullParserFactory.newInstance().newPullParser();
			// A stream that is not already a BufferedInputStream is wrapped, so the parser always
			// reads through a buffer.
			InputStream is = xml instanceof BufferedInputStream 
				? xml
				: new BufferedInputStream(xml);
			// A null encoding makes the pull parser detect the encoding from the document itself.
			parser.setInput(is, null);
			
			// The parser must still be at document start; nextTag then moves to the root element's
			// start tag, which is the position the instance parseXML inspects first.
			parser.require(XmlPullParser.START_DOCUMENT, null, null);
			parser.nextTag();
			// throwExc is false, so I/O and parser failures inside parseXML0 are logged there and
			// come back as null; there is no resource name and the bundle id is -1.
			return parseXML0(parser, null, false, -1L);
		} catch (XmlPullParserException e) {
			//ignore
		} catch (IOException e) {
			//ignore
		}
		
    	// Reached when creating the parser or reaching the first tag fails; those exceptions are
    	// dropped without logging. IllegalArgumentException raised for invalid content is caught
    	// by neither handler and reaches the caller.
    	return null;
    }
    
    /**
     * Expects the parser on the root start tag. throwExc chooses between rethrowing IOException
     * and XmlPullParserException and logging them with a null result. IllegalArgumentException
     * from content checks is not caught here, so it propagates whatever throwExc is.
     */
    static PSObjectClassCreator parseXML0(XmlPullParser parser, String xmlName, boolean throwExc, long bundleId) 
    		throws IOException, XmlPullParserException {
    	PSObjectClassCreator posc = null;
    	try {
    		// Each type name is defined as an entity that expands to itself, so a type written as
    		// "&int;" reads as "&int". getSyntax accepts that form through its '&' branch.
    		for (int i = 0; i < ENT_REP.length; i++)
    			parser.defineEntityReplacementText(ENT_REP[i], ENT_REP[i]);
        	
			// The instance is created only after the entities are defined, because the content
			// that parseXML reads may use them.
			posc = new PSObjectClassCreator(parser, xmlName, bundleId);
			posc.parseXML();
			return posc;
			
		} catch (IOException e) {
			// When throwExc is set the caller sees the original exception and nothing is logged.
			if (throwExc)
			    throw e;
			Activator.log.error("[OSGiObjectClassCreator] Cannot parse XML.", e);
		} catch (XmlPullParserException e) {
	        if (throwExc)
	            throw e;
	        Activator.log.error("[OSGiObjectClassCreator] Cannot parse XML.", e);
        }
    	
    	return null;
    }
    
    /**
     * Creates {@link PSObjectClassCreator} reader.
     * 
     * @param parser <code>XmlPullParser</code> instance.
     * @param xmlName <code>XML</code> resource name.
     */
    private PSObjectClassCreator(XmlPullParser parser, String xmlName, long bundleId) {
        // The superclass and this class share one parser, so reads made through either side move
        // the same position.
        super(parser);
        // Raw-stream input has no resource name, so a fixed placeholder takes its place in error
        // messages.
        this.xmlName = xmlName != null ? xmlName : "<provided from input stream>";
        this.parser = parser;
        this.bundleId = bundleId;
    }

    /**
     * @see com.zalnoren.mbs.services.metatype.util.AbstractObjectClassCreator#getOcds()
     */
    protected Hashtable<String, OCDImpl> getOcds() {
        // Returns the live table that parseXML fills, keyed by objectclass pid.
        return ocds;
    }

    /**
     * @see com.zalnoren.mbs.services.metatype.util.AbstractObjectClassCreator#getConfigs()
     */
    protected Hashtable<String, List<OCDImpl>> getConfigs() {
        // Returns the live table; each pid maps to every configobject with that pid, in document
        // order.
        return configs;
    }

    /**
     * Passes only the four modifiers in ATTR_DEF_TYPES, compared exactly and case-sensitively; any
     * other value throws with the current line number. The modifier must be non-null, so callers
     * check for null first.
     */
    private void assertDefaultTypes(String modifier) {
    	for (int i = 0; i < ATTR_DEF_TYPES.length; i++) {
    		if (modifier.equals(ATTR_DEF_TYPES[i]))
    			return;
    	}
    	
    	throw new IllegalArgumentException(NLS.fmt(
    		"Unknown '{0}' attribute value '{1}'. Line {2} in ocd {3} from bundle {4}.",
            new Object[] {"modifier", modifier, new Integer(parser.getLineNumber()), xmlName, bundleId}
        ));
    }
    
    /**
     * Called with the parser on a value start tag; returns the default values and leaves the
     * parser on the matching value end tag. A single scalar gives a one-element array, an array
     * gives its scalars in order, property children give flattened key/value pairs, and an empty
     * value gives null. Type codes found in property children are appended to syntaxes, which the
     * caller passes on to ADImpl.
     */
    private String[] readValue(List<Integer> syntaxes) throws IOException, XmlPullParserException {
        String[] value = null;
    	List<String> arrayVal = null;
    	List<String> mapVal = null;
        //first element in mapVal list is map key, second value 
    	
        while (true) {
            // nextToken, unlike nextTag, reports text and CDATA, so they are skipped here
            // explicitly.
            int next = parser.nextToken();
            if (next == XmlPullParser.CDSECT || next == XmlPullParser.TEXT)
                continue;
            // Every child branch below consumes its own end tag, so an end tag reached here closes
            // either the array or the value.
            if (next == XmlPullParser.END_TAG) {
                if (arrayVal != null) {
                    // An open array must close first, and nextTag must then land directly on
                    // </value>. For example,
                    // <value><array><scalar>a</scalar><scalar>b</scalar></array></value> yields
                    // {"a","b"}.
                    requireTag(XmlPullParser.END_TAG, "array");
                    parser.nextTag();
                    
                    value = new String[arrayVal.size()];
                    value = arrayVal.toArray(value);
                } else if (mapVal != null) {
                	// Keys and values alternate: <property key="port"> with scalar 80 yields
                	// {"port","80"}.
                	value = new String[mapVal.size()];
                    value = mapVal.toArray(value);
                }
                
                requireTag(XmlPullParser.END_TAG, "value");
                return value;
            }

            if (assertTag(XmlPullParser.START_TAG, "scalar")) {
                // nextText returns the element's text and leaves the parser on </scalar>, which
                // the check further down confirms.
                String text = parser.nextText();
                if (text == null)
                    text = "";
                
                // Outside an array, each scalar replaces the previous single value, so the last
                // one wins.
                if (arrayVal == null)
                    value = new String[] {text};
                else
                    arrayVal.add(text);
                
                requireTag(XmlPullParser.END_TAG, "scalar");
                
            } else if (assertTag(XmlPullParser.START_TAG, "array")) {
                // Scalars read after this go into the list until the array closes.
                arrayVal = new ArrayList<String>(2);
                
            } else if (assertTag(XmlPullParser.START_TAG, "property")) {
            	// All property children of one value share a single pair list.
            	if (mapVal == null)
            		mapVal = new ArrayList<String>(4);
                String key = getCurrentAttr("key");
                String text = null;
                
                // Moves to the property's first child.
                parser.nextTag();
                // Expects exactly two children, type and scalar, in either order. Each pass checks
                // the child's end tag and moves on, so after the second pass the parser sits on
                // </property>, and the outer loop's next token moves past it.
                for (int i = 0; i < 2; i++) {
                	String open = null;
                	
	                if (assertTag(XmlPullParser.START_TAG, "type")) {
	                	open = "type";
	                    String type = parser.nextText();
	                    // For example, <type>int</type> gives code 3.
	                    int synt = getSyntax(type, false, 0);
	                    // 100 is the dictionary syntax
	                    if (synt == 100)
	    	            	throw new IllegalArgumentException(NLS.fmt(
		    	            	"Illegal DICTIONARY syntax. Line {0} in ocd {1} from bundle {2}.", 
		    	                new Object[] {
		    	                	new Integer(parser.getLineNumber()),
		    	                    xmlName,
		    	                	bundleId
		    	                }
		    	            ));
	                    // Codes are collected in property order, separately from the key/value
	                    // pairs.
	                    syntaxes.add(new Integer(synt));
	                    
	                } else if (assertTag(XmlPullParser.START_TAG, "scalar")) {
	                	open = "scalar";
	                	text = parser.nextText();
	                	mapVal.add(key);
	                	mapVal.add(text);
	                	
	                } else
		            	throw new IllegalArgumentException(NLS.fmt(
		            		"Invalid '{0}' element at line {1} in ocd {2} from bundle {3}.", 
		                    new Object[] {
		                		parser.getName(), new Integer(parser.getLineNumber()),
		                        xmlName, bundleId
		                    }
		                ));
	                
	                // open is always set at this point, because any other child has already
	                // thrown.
	                requireTag(XmlPullParser.END_TAG, open);
	                parser.nextTag();
                }
                
            	if (text == null)
                    text = "";
            	
            } else
            	throw new IllegalArgumentException(NLS.fmt(
        		"Invalid '{0}' element at line {1} in ocd {2} from bundle {3}.", 
                    new Object[] {
                		parser.getName(), new Integer(parser.getLineNumber()),
                        xmlName, bundleId
                    }
                ));
        }
    }
    
    /**
     * Called with the parser on an attribute start tag; returns the ADImpl and leaves the parser
     * on </attribute>. adOrder is the position counter that handleOCD supplies.
     */
    private ADImpl readAttr(int adOrder) throws IOException, XmlPullParserException {
    	String loadStr = getCurrentAttr("load");
        // A missing load attribute means "true"; Boolean.valueOf turns any text other than "true"
        // (in any case) into "false".
        String loadModifier = (loadStr != null ? Boolean.valueOf(loadStr) : Boolean.TRUE).toString();
    	
    	String id = null;
        String name = null;
        String desc = null;
        String card = null;
        String type = null;
        // Stays 0 when there is no cardinality element.
        int cardinality = 0;
        ExternalizableDictionary properties = null;
        List<Integer> syntaxes = new ArrayList<Integer>(2);
        List<String> labels = null;
        List<String> values = null;
        String[] def = null;
        
        while (true) {
        	int next = parser.nextToken();
        	if (next == XmlPullParser.CDSECT || next == XmlPullParser.TEXT)
        		continue;
        	if (next == XmlPullParser.END_TAG) {
        		requireTag(XmlPullParser.END_TAG, ATTRIBUTE);
        		try {
        			// Cardinality is converted only at the end, so the children may come in any
        			// order; non-integer text such as "many" throws.
        			if (card != null)
        				cardinality = Integer.parseInt(card);
        		} catch (NumberFormatException nfe) {
        			throw new IllegalArgumentException(NLS.fmt(
				    		"Illegal cardinality value '{0}'. Line {1} in ocd {2} from bundle {3}.",
				            new Object[] {card, new Integer(parser.getLineNumber()), xmlName, bundleId}
				        ));
        		}
        		
    			Dictionary<String, String> modifiers = new Hashtable<String, String>(1, 1);
                modifiers.put("load", loadModifier);
                // The type is resolved after all children are read, so a type element must have
                // appeared somewhere inside the attribute.
                int syntax = getSyntax(type, false, 0);
                // 101 is the enum syntax, which keeps the type name
        		return new ADImpl(
	        		name, id, desc, syntax, cardinality, values, labels, 
	        		def, syntaxes, modifiers, properties, syntax != 101 ? null : type, adOrder
	        	);
        	}

            if (assertTag(XmlPullParser.START_TAG, "id")) {
            	// Only id is trimmed; name and description keep their whitespace.
            	id = parser.nextText().trim();
            	requireTag(XmlPullParser.END_TAG, "id");
            	
            } else if (assertTag(XmlPullParser.START_TAG, "name")) {
            	name = parser.nextText();
            	requireTag(XmlPullParser.END_TAG, "name");
            	
            } else if (assertTag(XmlPullParser.START_TAG, "description")) {
            	desc = parser.nextText();
            	requireTag(XmlPullParser.END_TAG, "description");
            	
            } else if (assertTag(XmlPullParser.START_TAG, "cardinality")) {
            	// trim guarantees non-null, so the check effectively rejects empty or
            	// whitespace-only content.
            	card = parser.nextText().trim();
            	if (card == null || card.length() == 0)
            		throw new IllegalArgumentException(NLS.fmt(
            			"Empty '{0}' element content. Line {1} in ocd {2} from bundle {3}.",
            		    new Object[] {"cardinality", new Integer(parser.getLineNumber()),
                				xmlName, bundleId}
				    ));
            	requireTag(XmlPullParser.END_TAG, "cardinality");

            } else if (assertTag(XmlPullParser.START_TAG, "type")) {
            	// Trimming lets " int " resolve to the same code as "int".
            	type = parser.nextText().trim();
            	if (type == null)
                    throw new IllegalArgumentException(NLS.fmt(
                		"Empty '{0}' element content. Line {1} in ocd {2} from bundle {3}.",
            		    new Object[] {"type", new Integer(parser.getLineNumber()),
                				xmlName, bundleId}
				    ));
                    
            	requireTag(XmlPullParser.END_TAG, "type");

            } else if (assertTag(XmlPullParser.START_TAG, "key")) {
	    		// Both name and value are required on a key element.
	    		String aName = getCurrentAttr("name");
                String aValue = getCurrentAttr("value");
                if (aName == null || aValue == null)
                    throw new IllegalArgumentException(NLS.fmt(
                	"Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.",
                	new Object[] {
                    	"name", new Integer(parser.getLineNumber()),
                        xmlName, bundleId
                    }
            	));
                if (properties == null)
                	properties = new ExternalizableDictionary();
                
                // Repeated names accumulate: the first value is stored as a String, a second value
                // with the same name turns the entry into the List ["1","2"], and later values are
                // appended to that list.
                Object val = properties.get(aName);
                if (val == null)
                	properties.put(aName, aValue);
                else {
                	List<String> list = null;
                	if (val instanceof List<?>)
                		list = (List<String>)val;
                	else {
                		list = new ArrayList<String>(2);
                		list.add((String)val);
                	}
                	list.add(aValue);
                	properties.put(aName, list);
                }
	    		// A key element must be empty: nextTag has to reach </key> directly.
	    		parser.nextTag();
				requireTag(XmlPullParser.END_TAG, "key");

			} else if (assertTag(XmlPullParser.START_TAG, "value"))
            	def = readValue(syntaxes);

            else if (assertTag(XmlPullParser.START_TAG, "selected-pairs")) {
                // A later selected-pairs element replaces the options from an earlier one.
                labels = new ArrayList<String>(1);
                values = new ArrayList<String>(1);
                // Scalar children alternate label and value: even positions go to labels and odd
                // positions to values. Low, 1, High, 2 gives labels [Low, High] and values [1, 2].
                // The loop stops when nextTag reaches </selected-pairs>.
                for (int iter = 0; parser.nextTag() != XmlPullParser.END_TAG; iter++) {
                    requireTag(XmlPullParser.START_TAG, "scalar");
                    if (iter % 2 == 0)
                        labels.add(parser.nextText());
                    else
                        values.add(parser.nextText());
                } // for
                // At least one scalar is required.
                if (labels.size() == 0)              
                	throw new IllegalArgumentException(NLS.fmt(
                			"Child elements required. Line {0} in ocd {1} from bundle {2}.",
                			new Object[] {new Integer(parser.getLineNumber()), xmlName, bundleId}
                	));
                requireTag(XmlPullParser.END_TAG, "selected-pairs");
                // An odd count leaves one label too many; for example, three scalars give 2 labels
                // and 1 value, and the error names the last label.
                if (labels.size() > values.size())
                    throw new IllegalArgumentException(NLS.fmt(
                		"Non-paired element '{0}' at line {1} in ocd {2} from bundle {3}.",
                		new Object[] {
                    		labels.get(labels.size() - 1), new Integer(parser.getLineNumber()),
                            xmlName, bundleId
                        }));
                requireTag(XmlPullParser.END_TAG, "selected-pairs");
            }
        }
    }
    
    /**
     * Reads the light form of an attribute; openTag names the element whose end tag closes it.
     * Only id and value children are read, and any other child is skipped whole. The result has an
     * empty name and description, syntax and cardinality of -1, and no options, properties or enum
     * type name.
     */
    private ADImpl readLA(String openTag, int adOrder) throws IOException, XmlPullParserException {
    	// The modifier attribute is read from the current start tag itself and must be present and
    	// one of the four allowed values.
    	String modifier = getCurrentAttr("modifier");
		if (modifier == null)
			throw new IllegalArgumentException(NLS.fmt(
		    		"Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.",
		    		new Object[] {
		        		"modifier", new Integer(parser.getLineNumber()),
		                xmlName, bundleId
		            }
		        ));
		assertDefaultTypes(modifier);
		
    	String loadStr = getCurrentAttr("load");
        String loadModifier = (loadStr != null ? Boolean.valueOf(loadStr) : Boolean.TRUE).toString();
            
    	String id = null;
    	// hasId records that an id element was seen, even if its text is empty.
    	boolean hasId = false;
        String[] def = null;
        ArrayList<Integer> syntaxes = new ArrayList<Integer>(1);
        
        while (true) {
        	int next = parser.nextToken();
        	if (next == XmlPullParser.CDSECT || next == XmlPullParser.TEXT)
        		continue;
        	if (next == XmlPullParser.END_TAG) {
        		// Child elements consume their own end tags, so this end tag must be openTag's.
        		requireTag(XmlPullParser.END_TAG, openTag);
				if (!hasId)
				    throw new IllegalArgumentException(NLS.fmt(
                	    "Empty '{0}' element content. Line {1} in ocd {2} from bundle {3}.",
                	    new Object[] {
                    	    parser.getName(), new Integer(parser.getLineNumber()),
                            xmlName, bundleId
                        }));
				
        		Dictionary<String, String> modifiers = new Hashtable<String, String>(1, 1);
                modifiers.put("load", loadModifier);
                return new ADImpl(
                	"", id, "", -1, -1, null, null,
                	def, syntaxes, modifiers, null, null, adOrder
                );
        	}
        	
            if (assertTag(XmlPullParser.START_TAG, "id")) {
            	// Unlike readAttr, this id is not trimmed.
            	id = parser.nextText();
            	hasId = true;
            	requireTag(XmlPullParser.END_TAG, "id");
            	
            } else if (assertTag(XmlPullParser.START_TAG, "value"))
            	def = readValue(syntaxes);
            
            else
            	skipSubTree(parser);
        }
    }
    
    /**
     * Adds the element to the given collection, creating an <code>ArrayList</code>
     * if the given one is <code>null</code>. Returns the collection if it has been
     * created, otherwise <code>null</code>.
     */
    private List<ADImpl> addEl(List<ADImpl> ads, ADImpl ad) {
    	boolean isNull = ads == null;
	    if (isNull)
	    	ads = new ArrayList<ADImpl>(2);
	    
	    ads.add(ad);
        // Callers take null to mean that they already hold the list, and reassign their own
        // variable only when a new list was created.
        return isNull ? ads : null;
    }
    
    /**
     * AD elements classificator. Searches the right collection to store the element,
     * creates <code>ArrayList</code> if given one is <code>null</code> and puts the given
     * element. AD type is stored into the given <code>int[]</code> parameter.
     * @return non-<code>null</code> value if a collection has been created.
     */
    private List<ADImpl> classify(List<ADImpl> adReq, List<ADImpl> adOpt, List<ADImpl> adInp, 
    		List<ADImpl> adOut, String modifier, ADImpl ad, int[] retArr) {
    	List<ADImpl> ret = null;
    	for (int i = 0; i < ATTR_DEF_TYPES.length; i++) {
    		// equals is called on the array element, so a null modifier simply matches nothing.
    		if (ATTR_DEF_TYPES[i].equals(modifier)) {
    			if (i == 0)
    				ret = addEl(adReq, ad);
    			else if (i == 1)
    				ret = addEl(adOpt, ad);
    			else if (i == 2)
    				ret = addEl(adInp, ad);
    			else if (i == 3)
    				ret = addEl(adOut, ad);
    			
    			// retArr[0] is set only when a list was created. Example: the first "opt"
    			// attribute finds adOpt null, gets a new list and sets retArr[0] to 1; the second
    			// "opt" finds the list already there, gets null back and leaves retArr[0] at the
    			// caller's -1.
    			if (ret != null)
    				retArr[0] = i;
    			return ret;
    		}
    	}
    	// A modifier outside the four allowed values stores the AD nowhere.
    	return null;
    }
    
    /**
     * Reads an <code>objectclass</code> element, including nested object classes.
     */
    private OCDImpl handleOCD() throws IOException, XmlPullParserException {
        String name = null;
        String id = null;
        String description = null;
        Dictionary<String, String> modifiers = new Hashtable<String, String>(1);
        HashIntObjNS icons = null;
        //icons format: size_in_pixels -> icon_resource_path
        
        String load = getCurrentAttr("load");
        // Same load rule as for attributes: absent means "true".
        modifiers.put("load", (load != null ? Boolean.valueOf(load) : Boolean.TRUE).toString());
        
        List<ADImpl> adReq = null;
        List<ADImpl> adOpt = null;
        List<ADImpl> adInp = null;
        List<ADImpl> adOut = null;
        List<OCDImpl> nested = null;
        // Attributes by id, used both to detect duplicates and to resolve attribute-ref. The map
        // is local to this call, so a nested objectclass resolves references only against its own
        // attributes.
        Map<String, ADImpl> currentAttrDefs = new HashMap<String, ADImpl>();
        //attribute-ref entries: refid, modifier, load
        List<String> refAttributes = null;
        // The order counter is shared by attribute and light-attribute; attribute-ref entries
        // reuse the order of the attribute they reference.
        int adOrder = 0;
        
        while (true) {
        	int next = parser.nextToken();
        	if (next == XmlPullParser.CDSECT || next == XmlPullParser.TEXT)
        		continue;
        	if (next == XmlPullParser.END_TAG) {
        		// References are resolved only here, after all children are read, so an
        		// attribute-ref may come before the attribute it names.
        		requireTag(XmlPullParser.END_TAG, "objectclass");
        		// handle attributes refs
                for (int i = 0; refAttributes != null && i < refAttributes.size(); i += 3) {
                    String refId = refAttributes.get(i);
                    ADImpl referenced = currentAttrDefs.get(refId);
                    if (referenced == null)
                        throw new IllegalArgumentException(NLS.fmt(
                            "Unresolved reference '{0}'. Line {1} in ocd {2} from bundle {3}.",
                            refId, new Integer(parser.getLineNumber()), xmlName, bundleId
                        ));
                    Dictionary<String, String> refMods = new Hashtable<String, String>(1);
                    refMods.put("load", refAttributes.get(i + 2));
                    // The new AD takes the referenced attribute's fields but gets the reference's
                    // own load modifier, no properties and no enum type name.
                    ADImpl refAD = new ADImpl(referenced.name, referenced.id, referenced.description,
                        referenced.syntax, referenced.cardinality, referenced.values, referenced.labels,
                        referenced.defaults, referenced.syntaxes, refMods, null, null,
                        referenced.getOrder());
                    int[] res = new int[] {-1};
                    // A reference's modifier is not passed through assertDefaultTypes; a value
                    // outside the four allowed ones makes classify store nothing, so the reference
                    // is left out.
                    List<ADImpl> ret = classify(adReq, adOpt, adInp, adOut, refAttributes.get(i + 1), refAD, res);
                    if (res[0] == 0)
    					adReq = ret;
    				else if (res[0] == 1)
    					adOpt = ret;
    				else if (res[0] == 2)
    					adInp = ret;
    				else if (res[0] == 3)
    					adOut = ret;
                }
                // The id is checked only after the references, so an objectclass without an id
                // fails even when all its attributes are valid.
                if (id == null)
            		throw new IllegalArgumentException(NLS.fmt(
                	"OCD id not found in metatype {0} from bundle {1}.",
                	new Object[] {xmlName, bundleId}
            		));
                
				return new OCDImpl(
					name, id, description, adReq, adOpt, adInp, adOut, icons, 
					nested != null ? nested.toArray(new OCDImpl[nested.size()]) : null, null, 
					modifiers, bundleId
				);
        	}
        	
        	if (assertTag(XmlPullParser.START_TAG, "locale")) {
                // Non-empty locale text only logs a warning; the content is not used.
                String loc = parser.nextText();
                if (loc != null && loc.length() > 0)
                    Activator.log.warning(NLS.fmt(
                        "[PSObjectClassCreator] Unsupported old locales format in Example Vendor's metatype {0} XML in bundle {1}.", xmlName, bundleId
                    ), null);
                requireTag(XmlPullParser.END_TAG, "locale");
            
			} else if (assertTag(XmlPullParser.START_TAG, "name")) {
                name = parser.nextText();
                requireTag(XmlPullParser.END_TAG, "name");
                
            } else if (assertTag(XmlPullParser.START_TAG, "description")) {
                description = parser.nextText();
                requireTag(XmlPullParser.END_TAG, "description");
                
            } else if (assertTag(XmlPullParser.START_TAG, "id")) {
                id = parser.nextText();
                requireTag(XmlPullParser.END_TAG, "id");
            
            } else if (assertTag(XmlPullParser.START_TAG, ICON)) {
            	// size must be an integer attribute, and the icon's text, its path, must be
            	// non-empty.
            	String iSize = getCurrentAttr("size");
                if (iSize == null)
                    throw new IllegalArgumentException(NLS.fmt(
                	    "Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.",
                	    new Object[] { "size", new Integer(parser.getLineNumber()),
                	    		xmlName, bundleId }
                    ));
                int size;
                try {
                    size = Integer.parseInt(iSize);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(NLS.fmt(
                	    "Illegal '{0}' attribute value '{1}'. Line {2} in ocd {3} from bundle {4}.",
			            new Object[] { "size", iSize, new Integer(parser.getLineNumber()), 
                    			xmlName, new Long(bundleId) }
		            ));
                }
                
                String iPath = parser.nextText();
                if (iPath == null || iPath.length() == 0)
                    throw new IllegalArgumentException(NLS.fmt(
                	"Empty valued '{0}' element. Line {1} in ocd {2} from bundle {3}.",
                	new Object[] {
                    	ICON, new Integer(parser.getLineNumber()),
                        xmlName, new Long(bundleId)
                    }
		    ));
                if (icons == null)
                	icons = new HashIntObjNS(1, 1.0);
                icons.put(size, iPath);
                requireTag(XmlPullParser.END_TAG, ICON);
                
            } else if (assertTag(XmlPullParser.START_TAG, ATTRIBUTE)) {
            	// The modifier is required and checked before the attribute body is read.
            	String modifier = getCurrentAttr("modifier");
				if (modifier == null)
					throw new IllegalArgumentException(NLS.fmt(
				    		"Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.",
				    		new Object[] {
				        		"modifier", new Integer(parser.getLineNumber()),
				                xmlName, bundleId
				            }
				        ));
				assertDefaultTypes(modifier);
            	
                // Post-increment: the first attribute gets order 0 and the next one 1.
                ADImpl ad = readAttr(adOrder++);
                // Attribute ids must be unique within one objectclass.
                if (currentAttrDefs.containsKey(ad.id))
                    throw new IllegalArgumentException(NLS.fmt(
                	    "Duplicate attribute id '{0}'. Line {1} in ocd {2} from bundle {3}.",
	            		new Object[] {
                    		ad.id, new Integer(parser.getLineNumber()),
                            xmlName, new Long(bundleId)
                        }
		            ));
                currentAttrDefs.put(ad.id, ad);
                
                int[] res = new int[] {-1};
                List<ADImpl> ret = classify(adReq, adOpt, adInp, adOut, modifier, ad, res);
                if (res[0] == 0)
					adReq = ret;
				else if (res[0] == 1)
					adOpt = ret;
				else if (res[0] == 2)
					adInp = ret;
				else if (res[0] == 3)
					adOut = ret;
            
            } else if (assertTag(XmlPullParser.START_TAG, "attribute-ref")) {
                if (refAttributes == null)
                    refAttributes = new ArrayList<String>(3);

                // attribute-ref must be an empty element carrying a modifier and a non-empty
                // refid.
                String refId = getCurrentAttr("refid");
				String modifier = getCurrentAttr("modifier");
				if (modifier == null)
					throw new IllegalArgumentException(NLS.fmt(
				    		"Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.",
				    		new Object[] {
				        		"modifier", new Integer(parser.getLineNumber()),
				                xmlName, bundleId
				            }));
                if (refId == null || refId.length() == 0)
				    throw new IllegalArgumentException(NLS.fmt(
				    	"Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.",
				        new Object[] {"refid", new Integer(parser.getLineNumber()), 
                			    xmlName, bundleId}
				    ));
                String refLoad = getCurrentAttr("load");
                refAttributes.add(refId);
                refAttributes.add(modifier);
                // Load is stored as the text "true" or "false", the same as for other elements.
                refAttributes.add((refLoad != null ? Boolean.valueOf(refLoad) : Boolean.TRUE).toString());
				parser.nextTag();
                requireTag(XmlPullParser.END_TAG, "attribute-ref");
                
            } else if (assertTag(XmlPullParser.START_TAG, "light-attribute")) {
            	String modifier = getCurrentAttr("modifier");
				if (modifier == null)
					modifier = REQUIRED;
				
				// Light attributes are not entered in currentAttrDefs, so attribute-ref cannot
				// name them and their ids are not checked for duplicates.
				ADImpl ad = readLA("light-attribute", adOrder++);
				int[] res = new int[] {-1};
				List<ADImpl> ret = classify(adReq, adOpt, adInp, adOut, modifier, ad, res);
				if (res[0] == 0)
					adReq = ret;
				else if (res[0] == 1)
					adOpt = ret;
				else if (res[0] == 2)
					adInp = ret;
				else if (res[0] == 3)
					adOut = ret;
                
            } else if (assertTag(XmlPullParser.START_TAG, "light-objectclass")) {
                // light-objectclass must contain exactly one id element and nothing else.
                parser.nextTag();
                requireTag(XmlPullParser.START_TAG, "id");
                String locId = parser.nextText();
                if (locId == null)
				    throw new IllegalArgumentException(NLS.fmt(
                	    "Empty '{0}' element content. Line {1} in ocd {2} from bundle {3}.",
                	    new Object[] {
                        	name, new Integer(parser.getLineNumber()),
                            xmlName, new Long(bundleId)
                        }
		            ));
                // Yields an OCDImpl built from the id alone, with the bundle id set afterwards.
                OCDImpl toAdd = new OCDImpl(locId);
                toAdd.bundleID = bundleId;
                if (nested == null)
                    nested = new ArrayList<OCDImpl>(1);
                nested.add(toAdd);
                requireTag(XmlPullParser.END_TAG, "id");
                parser.nextTag();
                requireTag(XmlPullParser.END_TAG, "light-objectclass");
            
			} else if (assertTag(XmlPullParser.START_TAG, "objectclass")) {
				if (nested == null)
				    nested = new ArrayList<OCDImpl>(1);
				// Recursion parses the whole nested objectclass and leaves the parser on its end
				// tag.
				nested.add(handleOCD());
			}
        }
    }
    
    /**
     * Reads a <code>configobject</code> element.
     */
    private OCDImpl handleConfigObj() throws IOException, XmlPullParserException {
    	String id = null;
        List<ADImpl> adReq = null;
        List<ADImpl> adOpt = null;
        List<ADImpl> adInp = null;
        List<ADImpl> adOut = null;
        Dictionary<String, String> modifiers = new Hashtable<String, String>(1);
        
        String load = getCurrentAttr("load");
        // Same load rule as for objectclass.
        modifiers.put("load", (load != null ? Boolean.valueOf(load) : Boolean.TRUE).toString());
        
        int adOrder = 0;
        while (true) {
        	int next = parser.nextToken();
        	if (next == XmlPullParser.CDSECT || next == XmlPullParser.TEXT)
        		continue;
        	if (next == XmlPullParser.END_TAG) {
        		requireTag(XmlPullParser.END_TAG, "configobject");
				// A config object has an empty name and description and no icons or nested
				// classes; id stays null when no id element appears.
				return new OCDImpl("", id, "", adReq, adOpt, adInp, adOut, null, null, null, modifiers, bundleId);
        	}
        	
            if (assertTag(XmlPullParser.START_TAG, "id")) {
            	id = parser.nextText();
            	requireTag(XmlPullParser.END_TAG, "id");
				
            } else if (assertTag(XmlPullParser.START_TAG, ATTRIBUTE) 
            		|| assertTag(XmlPullParser.START_TAG, "light-attribute")) {
            	String modifier = getCurrentAttr("modifier");
				if (modifier == null)
					modifier = REQUIRED;
				assertDefaultTypes(modifier);

				// getName returns the current start tag's name, so readLA waits for the matching
				// end tag.
				ADImpl ad = readLA(parser.getName(), adOrder++);
                int[] res = new int[] {-1};
                List<ADImpl> ret = classify(adReq, adOpt, adInp, adOut, modifier, ad, res);
                if (res[0] == 0)
					adReq = ret;
				else if (res[0] == 1)
					adOpt = ret;
				else if (res[0] == 2)
					adInp = ret;
				else if (res[0] == 3)
					adOut = ret;
            }
        }
    }
    
    /**
     * Handles xml content of a whole metatype.
     * 
     * @throws IOException if something IO problematic occurs
     * @throws XmlPullParserException if badly parsed
     */
    protected void parseXML() throws IOException, XmlPullParserException {
		// skip everything before the <metatype-provider> tag
    	while (!assertTag(XmlPullParser.START_TAG, "metatype-provider"))
    		skipSubTree(parser);

    	// Holds the pid of the first objectclass; every later top-level objectclass must have the
    	// same pid.
    	String objectID = null;
        
    	while (true) {
    		// handle objectclass and configobject tags
    		if (parser.nextTag() == XmlPullParser.END_TAG) {
        		// An end tag at this level must close metatype-provider, and the parser is left on
        		// it.
        		requireTag(XmlPullParser.END_TAG, "metatype-provider");
        		return;
        	}
        	
            if (assertTag(XmlPullParser.START_TAG, "objectclass")) {
            	OCDImpl ocd = handleOCD();
            	ocd.bundleID = bundleId;
                if (objectID == null)
                    objectID = ocd.pid;
                else if (!objectID.equals(ocd.pid))
                    throw new IllegalArgumentException(NLS.fmt(
	            		"Object classes with different ids found in bundle {0}.",
	            		new Long(bundleId)
	            	));
                
                // Every objectclass uses the same key, so a later objectclass replaces an earlier
                // one in ocds.
                ocds.put(objectID, ocd);
                
            } else if (assertTag(XmlPullParser.START_TAG, "configobject")) {
                OCDImpl config = handleConfigObj();
                // Several configobject elements with one pid are all kept, in document order.
                List<OCDImpl> pidList = configs.get(config.pid);
                if (pidList == null) {
                    pidList = new ArrayList<OCDImpl>(1);
                    pidList.add(config);
                    configs.put(config.pid, pidList);
                } else
                    pidList.add(config);
			} else
				skipSubTree(parser);
        }
    }
    
    /**
     * Returns the attribute definition syntax code of the given type name;
     * 100 stands for dictionary and 101 for an enum type.
     */
    private int getSyntax(String type, boolean amp, int pos) throws IllegalArgumentException {
        // Plain names arrive with amp false and pos 0; the '&' case re-enters with pos 1. The type
        // must be non-empty.
        switch (type.charAt(pos)) {
        	case 'i':
        		// In the ampersand form the whole string is '&' + name + ';': "&int;" has length
        		// 5, INTEGER.length() + 1, and its characters from index 2 match "nt;". In the
        		// plain form "int" has length 3 and its characters 1 to 2 match "nt".
        		if (amp) {
        			if (type.length() == (INTEGER.length() + 1)
        			&& type.regionMatches(false, 2, INTEGER, 1, INTEGER.length() - 1))
        				return 3;
        		} else if (type.length() == INTEGER.length() - 1
        		&& type.regionMatches(false, 1, INTEGER, 1, INTEGER.length() - 2))
        			return 3;
        		break;
        		
        	case 'l':
        		// "long" gives 2.
        		if (amp) {
	        		if (type.length() == (LONG.length() + 1)
	        		&& type.regionMatches(false, 2, LONG, 1, LONG.length() - 1))
	        			return 2;
        		} else if (type.length() == LONG.length() - 1
        		&& type.regionMatches(false, 1, LONG, 1, LONG.length() - 2))
        			return 2;
        		break;
        		
        	case 's':
        		// 's' is shared by short (code 4) and string (code 1); the length check, 5 against
        		// 6 in the plain form, tells them apart before the region comparison.
        		if (amp) {
	        		if (type.length() == (SHORT.length() + 1)
	        		&& type.regionMatches(false, 2, SHORT, 1, SHORT.length() - 1))
	        			return 4;
	        		if (type.length() == (STRING.length() + 1)
	        		&& type.regionMatches(false, 2, STRING, 1, STRING.length() - 1))
	        			return 1;
        		} else {
	        		if (type.length() == SHORT.length() - 1
	        		&& type.regionMatches(false, 1, SHORT, 1, SHORT.length() - 2))
	        			return 4;
	        		if (type.length() == STRING.length() - 1
	        		&& type.regionMatches(false, 1, STRING, 1, STRING.length() - 2))
	        			return 1;
        		}
    			break;
        			
        	case 'd':
        		// "double" gives 7 and "dictionary" gives 100; "dictionary;" has length 11, so the
        		// ampersand form must be 12 characters and the plain form 10.
        		if (amp) {
	        		if (type.length() == (DOUBLE.length() + 1)
	        		&& type.regionMatches(false, 2, DOUBLE, 1, DOUBLE.length() - 1))
	        			return 7;
	        		if (type.length() == 12
	        		&& type.regionMatches(false, 2, "dictionary;", 1, 10))
	        			return 100;
        		} else {
	        		if (type.length() == DOUBLE.length() - 1
	        		&& type.regionMatches(false, 1, DOUBLE, 1, DOUBLE.length() - 2))
	        			return 7;
	        		if (type.length() == 10
	        		&& type.regionMatches(false, 1, "dictionary;", 1, 9))
	        			return 100;
        		}
    			break;
        			
        	case 'f':
        		// "float" gives 8.
        		if (amp) {
	        		if (type.length() == (FLOAT.length() + 1)
	        		&& type.regionMatches(false, 2, FLOAT, 1, FLOAT.length() - 1))
	        			return 8;
        		} else if (type.length() == FLOAT.length() - 1
        		&& type.regionMatches(false, 1, FLOAT, 1, FLOAT.length() - 2))
        			return 8;
        		break;
        		
        	case 'c':
        		// "char" gives 5; "char;" has length 5, so the ampersand form is 6 characters and
        		// the plain form 4.
        		if (amp) {
	        		if (type.length() == 6
	        		&& type.regionMatches(false, 2, "char;", 1, 4))
	        			return 5;
        		} else if (type.length() == 4
        		&& type.regionMatches(false, 1, "char;", 1, 3))
        			return 5;
        		break;
        		
        	case 'b':
        		// "byte" gives 6 and "boolean" gives 11.
        		if (amp) {
	        		if (type.length() == (BYTE.length() + 1)
	        		&& type.regionMatches(false, 2, BYTE, 1, BYTE.length() - 1))
	        			return 6;
	        		if (type.length() == (BOOLEAN.length() + 1)
	        		&& type.regionMatches(false, 2, BOOLEAN, 1, BOOLEAN.length() - 1))
	        			return 11;
        		} else {
	        		if (type.length() == BYTE.length() - 1
	        		&& type.regionMatches(false, 1, BYTE, 1, BYTE.length() - 2))
	        			return 6;
	        		if (type.length() == BOOLEAN.length() - 1
	        		&& type.regionMatches(false, 1, BOOLEAN, 1, BOOLEAN.length() - 2))
	        			return 11;
        		}
    			break;
        		
        	case '&':
        		// A second '&' right after the first is rejected.
        		if (amp)
	            	throw new IllegalArgumentException(NLS.fmt(
	            		"Illegal type '{0}' at line {1} in ocd {2} from bundle {3}.",
	                    new Object[] {
	                		type, new Integer(parser.getLineNumber()),
	                        xmlName, new Long(bundleId)}
	                ));
        		return getSyntax(type, true, 1);
        }
        
        // A name that matches no built-in type, including an ampersand form with an unknown name,
        // is checked as an enum type for this bundle and gets code 101; otherwise it throws.
        if (isEnumType(type, bundleId))
        	return 101;
        
    	throw new IllegalArgumentException(NLS.fmt(
    		"Illegal type '{0}' at line {1} in ocd {2} from bundle {3}.",
            new Object[] {
        		type, new Integer(parser.getLineNumber()),
                xmlName, new Long(bundleId)}
        ));
    }
}
