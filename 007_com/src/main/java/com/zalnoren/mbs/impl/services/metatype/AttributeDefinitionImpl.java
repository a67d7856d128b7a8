/*
 * Presents one ADImpl as an AttributeDefinitionEx. If the ADImpl wraps another
 * AttributeDefinition, the getters delegate to it where it supports them; otherwise values come
 * from the raw fields, with names, descriptions, labels, option values and defaults passed through
 * LocalizedElement's localization. Validation checks a value against the allowed options or
 * against the minValue/maxValue properties. Values are parsed with Util.makeObject for the
 * attribute's syntax and the providing bundle, which is looked up by bundleID through
 * Activator.context. Dictionary attributes (syntax 100) are validated as key/value arrays, each
 * value against the syntax recorded for its key. Equality and hashing use only the ID.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.AttributeDefinition;

public class AttributeDefinitionImpl extends LocalizedElement implements AttributeDefinitionEx {
  
  public static final int SYNTAX_UNKNOWN = -1;

  private AttributeDefinition wrapped;
  private ADImpl rawAttr;
  private long bundleID;
  
  /**
   * Exactly one of wrapped and rawAttr is set, depending on whether raw wraps a definition; each
   * method tests one of them to pick its source.
   */
  AttributeDefinitionImpl(ADImpl raw, long bundleID) {
    if (raw.wrapped==null) {
      this.rawAttr = raw;
    } else {
      this.wrapped = raw.wrapped;
    }
    this.bundleID = bundleID;
  }

  public String getName() {
    return (wrapped != null) ? wrapped.getName()
                             : getLocalized(rawAttr.name);
  }

  public String getID() {
    return (wrapped != null) ? wrapped.getID()
                             : rawAttr.id;
  }

  public String getDescription() {
    return (wrapped != null) ? wrapped.getDescription()
                             : getLocalized(rawAttr.description);
  }

  public int getType() {
    return (wrapped != null) ? wrapped.getType()
                             : rawAttr.syntax;
  }

  /**
   * Calls getType() so that the dictionary check also covers wrapped definitions. For raw data it
   * pairs defaults[2i] with syntaxes[i], the same lookup ADImpl.getType performs.
   */
  public int getType(String key) {
    // 100: dictionary syntax
    if (getType() != 100) {
      return SYNTAX_UNKNOWN;
    }
    if (wrapped == null) {
      if (rawAttr.syntaxes == null || rawAttr.defaults == null) {
        return SYNTAX_UNKNOWN;
      }
      for (int i = 0; i < rawAttr.defaults.length / 2; i++) {
        if (key.equals(rawAttr.defaults[i*2])) {
          return rawAttr.syntaxes[i];
        }
      }
    } else if (wrapped instanceof AttributeDefinitionEx) {
      return ((AttributeDefinitionEx)wrapped).getType(key);
    }
    return SYNTAX_UNKNOWN;
  }

  public int getCardinality() {
    return (wrapped != null) ? wrapped.getCardinality()
                             : rawAttr.cardinality;
  }

  public String[] getOptionLabels() {
    return getLocalizedArray((wrapped != null) ? wrapped.getOptionLabels()
                                               : rawAttr.labels);
  }

  public String[] getOptionValues() {
    return getLocalizedArray((wrapped != null) ? wrapped.getOptionValues()
                                               : rawAttr.values);
  }

  public String[] getDefaultValue() {
    return getLocalizedArray((wrapped != null) ? wrapped.getDefaultValue()
                                               : rawAttr.defaults);
  }

  /**
   * @see AttributeDefinitionEx#getEnumType()
   */
  public String getEnumType() {
    // For a raw attribute this is the class name read for custom (101) attributes; a wrapped plain
    // AttributeDefinition gives null.
    return (wrapped != null) ? wrapped instanceof AttributeDefinitionEx ? ((AttributeDefinitionEx)wrapped).getEnumType() : null 
                             : rawAttr.className;
  }
  
  /**
   * Works on a copy so the arrays held by ADImpl or the wrapped definition are not overwritten
   * with localized text. With noLocalization the same array object is returned.
   */
  private String[] getLocalizedArray(String[] strings) {
    if (strings==null) {
      return null;
    }
    if (noLocalization) {
      return strings;
    }
    String[] stringsRes = new String[strings.length];
    System.arraycopy(strings, 0, stringsRes, 0, strings.length);
    for (int i=0; i<stringsRes.length; i++) {
      stringsRes[i] = getLocalized(stringsRes[i]);
    }
    return stringsRes;
  }

  // AttributeDefinitionEx
  public String[] getModifierKeys() {
      // Tests rawAttr first, unlike the plain getters, and gives null for a wrapped definition
      // that is not an AttributeDefinitionEx.
      return rawAttr != null ? rawAttr.getModifierKeys()
                             : wrapped instanceof AttributeDefinitionEx ? ((AttributeDefinitionEx)wrapped).getModifierKeys()
                                                                        : null;
    }

  public String getModifier(String key) {
            return rawAttr != null ? rawAttr.getModifier(key)
                                   : wrapped instanceof AttributeDefinitionEx ? ((AttributeDefinitionEx)wrapped).getModifier(key)
                                                                              : null;
    }

// AttributeDefinitionEx
    /**
     * {@inheritDoc}
     */
    public Dictionary<String, ?>  getProperties() {
      // Returns the stored dictionary object itself, not a copy.
      return rawAttr != null ? rawAttr.properties
                             : wrapped instanceof AttributeDefinitionEx ? ((AttributeDefinitionEx)wrapped).getProperties()
                                                                        : null;
    }
  // Range-checks the values and returns null, or an error message for each problem found.

  public String[] validate(String[] valueToCheck) {
    // multi-element
    Bundle provider = null;
    // provider stays null when Activator.context is unset; Util.makeObject receives that null.
    BundleContext context = Activator.context;
    if (context != null) {
      provider = context.getBundle(bundleID);
    }
    if (rawAttr != null) {
      if (rawAttr.syntax == 100) {
        // Dictionary input alternates key and value, so an odd length is rejected. Example:
        // {"a","1","b","2"} checks "1" against the syntax of key a and "2" against that of key b.
        // Keys with unknown syntax are skipped, and failures are returned as key/message pairs, or
        // null when all pass.
        if ((valueToCheck.length % 2) == 1) {
          throw new IllegalArgumentException("Length of array is not even.");
        }
        List<String> validity = null;
        for (int i = 0; i < valueToCheck.length;) {
          String key = valueToCheck[i++];
          String val = valueToCheck[i++];
          int syntax = getType(key);
          String err = null;
          if (syntax != SYNTAX_UNKNOWN) {
            // Null options means only the minValue/maxValue checks can apply to each dictionary
            // value.
            err = validate(null, val, syntax, rawAttr.cardinality, provider);
          }
          if (err != null && err.length() > 0) {
            if (validity == null) {
              validity = new ArrayList<String>(valueToCheck.length - i + 2);
            }
            validity.add(key);
            validity.add(err);
          }
        }
        if (validity != null) {
          return validity.toArray(new String[validity.size()]);
        } else {
          return null;
        }
      }
      // Cardinality 0 means a single value, which callers must check with validate(String)
      // instead.
      if (rawAttr.cardinality == 0) {
        throw new IllegalArgumentException("Not applicable for this attribute.");
      }
    } else if (wrapped instanceof AttributeDefinitionEx) {
      return ((AttributeDefinitionEx)wrapped).validate(valueToCheck);
    } else {
      return null;
    }
    // The result has a message at each failing index and null elsewhere, or is itself null when
    // everything passes.
    String[] validity = null;
    for (int i=0; i<valueToCheck.length; i++) {
      String valid = validate(valueToCheck[i]);
      // Parsing runs only when validate(String) returned null, meaning neither options nor an
      // interval applied. An empty string means checks ran and passed, so parsing is skipped.
      if (valid == null) {
        // check syntax validity:
        try {
        Util.makeObject(valueToCheck[i], rawAttr.syntax, rawAttr.className, provider);
        } catch (IllegalArgumentException iae) {            
            valid = iae.getMessage();
        }
      }
      if (valid != null && valid.length() > 0) { // non-valid - keep it:
          if (validity==null) {
            validity = new String[valueToCheck.length];
          }
          validity[i] = valid;
      }
    }
    return validity;
  }

  /**
   * Returns null when nothing was checked, an empty string when the value passed, and a message
   * otherwise.
   */
  public String validate(String value) {
    Bundle provider = null;
    BundleContext context = Activator.context;
    if (context != null) {
      provider = context.getBundle(bundleID);
    }
    return (wrapped != null) ? wrapped.validate(value)
                             : validate(rawAttr.values, value, rawAttr.syntax, rawAttr.cardinality, provider);
  }
  /**
   * For a non-zero cardinality the value is split into elements with Util.stringToArray, and their
   * count is compared with the absolute cardinality: negative means Vector, positive means Array.
   * Example: cardinality -3 with four elements returns "Vector has too many (more than 3)
   * elements".
   */
  private String validate(String[] values, String value, int syntax, int cardinality, Bundle provider) {
    if (cardinality != 0) { // multi-element
       String[] tmp = Util.stringToArray(value);
       // Integer.MIN_VALUE and MAX_VALUE mean no size limit. Excluding MIN_VALUE also keeps
       // Math.abs from overflowing to a negative number.
       if (cardinality != Integer.MIN_VALUE && cardinality != Integer.MAX_VALUE && tmp.length > Math.abs(cardinality)) {
         return NLS.fmt("{0} has too many (more than {1}) elements", cardinality < 0 ? "Vector" : "Array", Integer.toString(Math.abs(cardinality)));
       }
       if (values == null) {
         if (!hasInterval()) { // no standard common checks
        	 return null;
         } else { // minValue/maxValue only <=> only check these for each element since all elements are of the same type:
           for (int i = 0; i < tmp.length; i++) {
             String correct = correct(tmp[i], syntax, provider);
             if (!"".equals(correct)) {
                 return correct; // first non-valid
             }
           }
           return ""; // by now all are ok
         }
       } else { // values != null
         for (int i = 0; i < tmp.length; i++) {
           if (!matches(tmp[i], values)) {
             // The message quotes the whole value, not just the element that failed to match.
             return "No such option:".concat(" ").concat(value == null ? "NULL" : value);
           }
         }
         return ""; // everything matched
       }
    }
    // value 'value'
    if (values == null) {
      // A single value is range-checked only when an interval exists; with neither options nor
      // interval the result is null, meaning nothing was checked.
      return hasInterval() ? correct(value, syntax, provider) : null;
    } else {
      return matches(value, values) ?
         "" : "No such option:".concat(" ").concat(value == null ? "" : value);
    }
  }

  /**
   * Only ordered syntaxes are range-checked. The bounds and the value are parsed with the same
   * syntax and enum type, then compared with Util.compareObjects. Example: minValue "1", maxValue
   * "10" and value "12" with an integer syntax yields the "exceeds its possible maximum" message.
   * Any parse failure returns the exception's message instead of throwing.
   */
  private String correct(String value, int syntax, Bundle provider) {
    // check with minValue/maxValue
    Object min = null, max = null;
    try { // single element:
      if (!isCounting(syntax)) {
        return "";        
      }
      if (min == null || max == null) {
        String str = rawAttr.getProperty("minValue");
        if (str != null) {
          min = Util.makeObject(str, syntax, getEnumType(), provider);
        }
        str = rawAttr.getProperty("maxValue");
        if (str != null) {
          max = Util.makeObject(str, syntax, getEnumType(), provider);
        }
      }
      Object obj = Util.makeObject(value, syntax, getEnumType(), provider);      
      if (min != null) {
        if (Util.compareObjects(obj, min, syntax) < 0) {
          // For STRING and PASSWORD the messages speak of length rather than magnitude.
          return (syntax == AttributeDefinition.STRING || syntax == AttributeDefinition.PASSWORD) ?
            NLS.fmt("String '{0}' is shorter than defined: {1}", obj, min) :
            NLS.fmt("Value {0} is lower than its possible minimum: {1}",obj, min);
        }
      }
      if (max != null) {
        if (Util.compareObjects(obj, max, syntax) > 0) {
            return (syntax == AttributeDefinition.STRING || syntax == AttributeDefinition.PASSWORD) ?
                NLS.fmt("String '{0}' is longer than defined: {1}", obj, max) :
                NLS.fmt("Value {0} exceeds its possible maximum: {1}", obj, max);
        }
      }
    } catch(Exception exc) {
      return exc.getMessage();
    }
    return "";
  }
  private boolean hasInterval() {
    // Both bounds are read from the raw properties, so this is only meaningful for unwrapped
    // attributes.
    return rawAttr.properties != null &&
        (rawAttr.getProperty("minValue") != null || rawAttr.getProperty("maxValue") != null);
  }
  private boolean isCounting(int syntax) {
    return (syntax == AttributeDefinition.LONG || syntax == AttributeDefinition.STRING ||
            syntax == AttributeDefinition.INTEGER || syntax == AttributeDefinition.SHORT ||
            syntax == AttributeDefinition.BYTE || syntax == AttributeDefinition.DOUBLE ||
            syntax == AttributeDefinition.FLOAT || syntax == AttributeDefinition.BIGINTEGER ||
            syntax == AttributeDefinition.BIGDECIMAL || syntax == AttributeDefinition.CHARACTER ||
            syntax == AttributeDefinition.PASSWORD);
  }

  /**
   * The match is exact and case-sensitive against each option value.
   */
  private boolean matches(String obj, String[] array) {
    for (int i = 0; i < array.length; i++) {
      if (obj.equals(array[i])) {
        return true;
      }
    }
    return false;
  }
    
  public String toString () {
      StringBuffer buffer = new StringBuffer(300);
      buffer.append ("AttributeDefinitionImpl {");
      if (wrapped != null) {
          buffer.append ("wrapped=").append(wrapped);
      } else {
          buffer.append ("id=").append(rawAttr.id);
          buffer.append (", name=").append(rawAttr.name);
          buffer.append (", desc=").append(rawAttr.description);
          buffer.append (", cardinality=").append(rawAttr.cardinality);
          buffer.append (", type=").append(rawAttr.syntax);
          buffer.append (", labels=");
          append (buffer, rawAttr.labels);
          buffer.append (", values=");
          append (buffer, rawAttr.values);
          buffer.append (", defaults=");
          append (buffer, rawAttr.defaults);
          buffer.append (", modifiers=").append(rawAttr.modifiers);
          buffer.append (", properties=").append(rawAttr.properties);
      }
      buffer.append ('}');
      return buffer.toString();
  }

  /**  
   * The hash code returned by calling {@link #getID} is used.
   * 
   * @see java.lang.Object#hashCode() 
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + getID().hashCode();
    return result;
  }

  /**  
   * Two attributes are equal if they have the same IDs.
   * 
   * @see java.lang.Object#equals(Object) 
   */
  public boolean equals(Object obj) {
      if (this == obj)
          return true;
      if (obj == null)
          return false;
      if (getClass() != obj.getClass())
          return false;
      AttributeDefinitionImpl other = (AttributeDefinitionImpl) obj;
      if (getID() == null) {
          if (other.getID() != null)
              return false;
      } else if (!getID().equals(other.getID()))
          return false;
      return true;
  }

  /**
   * The loop breaks right after the last element, so no trailing separator is written. Example:
   * {"a","b"} gives [a, b], and null gives <NULL>.
   */
  private void append (StringBuffer buffer, Object[] array) {
      if (array == null) buffer.append ("<NULL>");
      else {
	      buffer.append ('[');
	      if (array.length > 0) {
	         for (int i = 0;;) {
	            buffer.append(array[i]);
	            if (++i == array.length) break;
	            buffer.append (", ");
	         }
	      }
	      buffer.append (']');
      }
  }
}
