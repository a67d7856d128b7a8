/*
 * Stores one attribute definition for the metatype service, either as raw fields or as a reference
 * to an existing AttributeDefinition passed with its order. Raw fields are filled by one of three
 * constructors: from arrays, from lists, or from a versioned binary stream whose optional parts
 * depend on the negative version number and on the syntax. Dictionary attributes (syntax 100) keep
 * their defaults as alternating key/value entries, and syntaxes holds one type per key pair, which
 * getType(String) looks up. Modifiers and properties are optional dictionaries read through
 * null-safe accessors, and setRange adds minValue/maxValue properties on demand.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.osgi.service.metatype.AttributeDefinition;

/**
* Holds either the raw internal attribute definition data (name, id, description,
* syntax, defaults, ...) or a <em>wrapped</em>
* <tt>org.osgi.service.metatype.AttributeDefinition</tt>.
*/
class ADImpl {
	/**
	 * The public metadata.
	 */
	String 	id;
	String 	name;
	String 	description;
	int		syntax;
	/**
	 * The -1 default only survives in the wrapping constructor, because every raw constructor
	 * assigns cardinality.
	 */
	int		cardinality = -1;
	
	String[] labels;
	String[] values;
	String[] defaults;
	
	/**
	 * For dictionary attributes, entry i is the syntax of the key stored at defaults[2*i].
	 */
	int[] 	 syntaxes;
	Dictionary<String, String> modifiers;
	ExternalizableDictionary properties;
	/**
	 * No constructor here assigns required, so every instance starts with true.
	 */
	boolean	required = true;
	/**
	 * When non-null, AttributeDefinitionImpl delegates to this object and ignores the raw fields.
	 */
	AttributeDefinition wrapped;
	String  className;

  /** Legacy syntax value of dictionary attributes. */
  static final int DICTIONARY_LEGACY = 12;
	
  /** Order of attribute definition in XML. */
  private int order;
	
	/**
	 * Sets only the wrapped definition and its position; all raw fields keep their defaults.
	 */
	ADImpl(AttributeDefinition attrDef, int order) {
		this.wrapped = attrDef;
		this.order = order;
	}

	ADImpl(String    NAME,
		   String    ID,
           String    DESC,
		   int	     TYPE,
		   int       CARDINALITY,
		   String[]  vAlues,
	       String[]  lAbels,
           String[]  _defaults,
		   int[]     lengths,
		   Dictionary<String, String>sets,
           ExternalizableDictionary props,
           String    cn,
           int    order) {
		name = NAME;
		id = ID;
		description = DESC;
		cardinality = CARDINALITY;
		syntax = TYPE;
		values = vAlues;
		labels = lAbels;
		defaults = _defaults;
		syntaxes = lengths;
		properties = props;
		modifiers = sets;
		className = cn;
        this.order = order;
	}

	/**
	 * A null list leaves the matching array field null, and lengths is unboxed element by element
	 * into syntaxes.
	 */
	ADImpl(String    NAME,
		   String    ID,
           String    DESC,
		   int	     TYPE,
		   int       CARDINALITY,
		   List<String>  vAlues,
	       List<String>  lAbels,
           String[]  _defaults,
		   List<Integer>     lengths,
		   Dictionary<String, String>sets,
           ExternalizableDictionary props,
           String    cn,
           int    order) {
		name = NAME;
		id = ID;
		description = DESC;
		cardinality = CARDINALITY;
		syntax = TYPE;
		this.className = cn;
		this.order = order;
		if (null != vAlues) {
		  values  = vAlues.toArray(new String[vAlues.size()]);
		}
      if (null != lAbels) {
		    labels  = lAbels.toArray(new String[lAbels.size()]);
      }
		defaults = _defaults;
		if (null != lengths) {
		  syntaxes = new int[lengths.size()];
		  for (int i=0; i<lengths.size(); i++) {
		    syntaxes[i] = lengths.get(i).intValue();
		  }
		}
		properties = props;
		modifiers = sets;
	}
	
	/**
	 * Fields must be read in exactly the order the writer stored them, because each optional field
	 * shifts every later one.
	 */
	ADImpl(InputStream  in,
    int     version) throws IOException
  {
    //version:
    //             -2 -> legacy dictionary syntax (12) is converted to dictionary (100)
    //            <=-3 -> per-key syntaxes are stored for dictionary attributes
    //             -4, -6 -> class name is stored for custom (101) attributes
    //             -5, -6 -> order of the attribute is stored
    
    name          = PDataStream.readString(in);
    id            = PDataStream.readString(in);
    description   = PDataStream.readString(in);
    cardinality   = PDataStream.readInt(in);
    syntax        = PDataStream.readInt(in);
    // Order comes right after syntax only in versions -5 and -6; reading it in any other version
    // would misalign all following fields.
    if (version==-5 || version==-6) {
        order = PDataStream.readInt(in);
    }
    // The class name exists only for custom attributes (syntax 101) in versions -4 and -6, so
    // syntax must already be read.
    if ((version == -4 || version == -6) && syntax==101) {
        className = PDataStream.readString(in);
    }
    values        = MetatypeStorage.readStringArray(in);
    labels        = MetatypeStorage.readStringArray(in);
    defaults      = MetatypeStorage.readStringArray(in);
    properties    = MetatypeStorage.readExternDict(in, version);
    // Versions -3 and below read syntaxes only for syntax 100. Versions above -2 read neither
    // syntaxes nor modifiers, so both stay null.
    if (version<=-3) {
      if (syntax==100) {
        syntaxes = MetatypeStorage.readInts(in);
      }
      modifiers     = MetatypeStorage.readDictionary(in);
    } else if (version==-2) {
      // Legacy syntax 12 is rewritten to 100 after its per-key syntaxes are read, so callers only
      // see the dictionary syntax. A version -2 record with syntax 100 leaves syntaxes null.
      if (syntax==DICTIONARY_LEGACY) {
        syntaxes = MetatypeStorage.readInts(in);
        syntax = 100;
      }
      modifiers     = MetatypeStorage.readDictionary(in);
    }
  }
	
  /**
   * Returns the order of attribute definition in XML in MTD.
   * @return the order in XML
   */
  int getOrder() {
    return this.order;
  }
  
	/**
	 * Only defaults.length/2 keys are scanned because defaults alternate key and value. Example:
	 * defaults {"a","x","b","y"} with syntaxes {s0,s1} and id "b" matches at i=1 and returns s1.
	 * It returns -1 for a non-dictionary attribute, missing data, or an absent key.
	 */
	int getType(String id) {
      if (syntax!=100 || syntaxes==null || defaults==null) {
        return -1;
      }
      for (int i=0; i<defaults.length/2; i++) {
        if (id.equals(defaults[i*2])) {
          return syntaxes[i];
        }
      }
      return -1;		
	}

	/**
	 * Returns null rather than an empty array when there are no modifiers; keys follow the
	 * dictionary's enumeration order.
	 */
	String[] getModifierKeys() {
      if (modifiers!=null) {
      	int i = modifiers.size();
      	if (i>0) {
      		String[]keys = new String[i];
      		i = 0;
      		for (Enumeration<String> e = modifiers.keys(); e.hasMoreElements();)
      			keys[i++] = e.nextElement().toString();
      		return keys;
      	}
      }
      return null;
    }
    
	/**
	 * Gives null both when no modifiers dictionary exists and when the key is absent.
	 */
	String getModifier(String key) {
        if (modifiers != null)  {
            Object obj = modifiers.get(key);
            return obj==null ? null : obj.toString();
        }
        return null;
    }

	String getProperty(String name) {
      if (properties!=null) {
      	Object obj = properties.get(name);
      	return obj==null ? null : obj.toString();
      }
      return null;
  }
  /**
   * Creates properties lazily with capacity 3. A null bound leaves any existing value for that
   * bound untouched, so setRange(null, "10") keeps an earlier minValue.
   */
  void setRange(String min, String max) {
  	if (properties==null) {
  	  properties = new ExternalizableDictionary(3);
  	}
  	if (min!=null) {
    properties.put("minValue",  min);
    }
  	if (max!=null) {
    properties.put("maxValue",  max);
    }
  }
}
