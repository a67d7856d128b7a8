package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Represents OCD and implements ObjectClassDefinitionEx interface.
 * Provides localization if available.
 */
public class ObjectClassDefinitionImpl extends LocalizedElement implements ObjectClassDefinitionEx {

  /** OCD structure with no localization information. */
  OCDImpl rawOcd;

  /**
   * Creates ObjectClassDefinitionImpl.
   * @param rawOcd OCD structure with no localization information.
   */
  ObjectClassDefinitionImpl(OCDImpl rawOcd) {
    this.rawOcd = rawOcd;
  }

  /**
   *
   * @return Localized PID; null if not set.
   */
  public String getPID() {
    return getLocalized(rawOcd.pid);
  }

  /**
   * Returns the ID.
   * @return ID of the ObjectClassDefinition.
   */
  public String getID() {
    return rawOcd.id;
  }

   /**
    *
    * @return Localized name; null if not set.
    */
  public String getName() {
    return getLocalized(rawOcd.name);
  }

  /**
   *
   * @return Localized description; null if not set.
   */
  public String getDescription() {
    return getLocalized(rawOcd.description);
  }

  /**
   *
   * @see org.osgi.service.metatype.ObjectClassDefinition#getIcon(int)
   */
  public InputStream getIcon(int size) throws IOException{
    if ( rawOcd.icons != null ) {
      String location = (String) rawOcd.icons.get( size );
      // When no icon is registered for the requested size, the first non-null entry of the icon
      // table is used, whatever its size.
      if ( location == null && rawOcd.icons.size() > 0 ) {
        // no icon for this size, fall back to the first available one
        int i = 0;
        // This scan relies on the non-empty table holding at least one non-null value; otherwise
        // the index runs past the end.
        while ( rawOcd.icons.values[ i ] == null ) {
          i++;
        }
        location = (String) rawOcd.icons.values[ i ];
      }
      location = getLocalized( location );
      if ( location != null ) {
        // A colon is taken to mean an absolute URL, which is opened directly instead of being
        // resolved inside the bundle.
        if( location.indexOf(':') > -1 ) {
          return new URL(location).openStream();
        }
        // Icon paths without a scheme are resolved only against a known bundle with an id above
        // zero. Any other id falls through and returns null.
        if ( rawOcd.bundleID != -1 && rawOcd.bundleID > 0 ) {
          Bundle b = Activator.context.getBundle( rawOcd.bundleID );
          if ( b != null ) {
            // The framework access helper is preferred when present; otherwise the bundle's own
            // resource lookup is used, and a missing resource gives null.
            if ( Activator.fwAccess != null ) {
              return Activator.fwAccess.getResource( b, location );
            } else {
              URL resource = b.getResource( location );
              return resource != null ? resource.openStream() : null ;
            }
          }
        }
      }
    }
    return null;
  }

  public AttributeDefinition[] getAttributeDefinitions( int filter ) {
    switch ( filter ) {
      case OPTIONAL :
        return localize( rawOcd.optional );
      case REQUIRED :
        return localize( rawOcd.required );
      case ALL :
        // The combined list is built lazily, once, under this object's monitor. The read after the
        // block sees the stored array.
        synchronized ( this ) {
          if ( rawOcd.all == null ) {
            rawOcd.all = rawOcd.generateAll();
          }
        }
        return localize( rawOcd.all );
        // Filters 3 and 4 select the input and output lists. Any other value outside the standard
        // constants returns null.
        case 3 : // input attributes
          return localize( rawOcd.input );
        case 4 : // output attributes
          return localize( rawOcd.output );
      default :
        return null;
    }
  }

  /**
   * Returns list of AttributeDefinitions with localization information.
   * @param ads Default AttributeDefinitions.
   * @return Localized AttributeDefinitions array.
   */
  private AttributeDefinition[] localize( ADImpl[] ads ) {
    if ( ads == null ) {
      return null;
    }

    // A fresh localized wrapper is created for each raw definition on every call, so callers never
    // share instances. Each wrapper receives this OCD's resource bundle and localization flag.
    AttributeDefinition[] localizedAds = new AttributeDefinition[ ads.length ];
    for ( int i = 0; i < ads.length; i++ ) {
      localizedAds[ i ] = new AttributeDefinitionImpl( ads[ i ], rawOcd.bundleID );
            ( (AttributeDefinitionImpl)localizedAds[ i ] ).rBundle = rBundle;
      ( (AttributeDefinitionImpl)localizedAds[ i ] ).noLocalization = noLocalization;
    }

    return localizedAds;
  }

  /**
   * @return Modifier keys. OSGi MetaTypeImplementations own additions.
   */
  public String[] getModifierKeys() {
    Dictionary modifiers = rawOcd.modifiers;
    if (modifiers != null) {
      // The key array is sized from size() before the enumeration runs, so the dictionary must not
      // change while it is being copied.
      int i = modifiers.size();
      if (i > 0) {
        String[] keys = new String[i];
        i = 0;
        for (Enumeration e = modifiers.keys(); e.hasMoreElements();) {
          keys[i ++] = e.nextElement().toString();
        }
        return keys;
      }
    }
    return null;
  }

  /**
   * Returns modifier value for provided key.
   * @param key Modifier key.
   * @return Modifier value for provided key or <code>null</code>.
   */
  public String getModifier(String key) {
    Dictionary modifiers = rawOcd.modifiers;
    if(modifiers != null) {
      Object obj = modifiers.get(key);
      return obj == null ? null : obj.toString();
    }
    return null;
  }

  /**
   * Returns AttributeDefinition with provided id.
   * @param id Attribute's id.
   * @return AttributeDefinition with provided id.
   */
  public AttributeDefinition getAttributeDefinition(String id) {
    // The lookup goes through the ALL list, which may trigger the lazy generation of that list. A
    // null id throws NullPointerException once any attribute exists.
    AttributeDefinition[] attributes = getAttributeDefinitions( ALL );
    if ( attributes != null ) {
      for (int i = 0; i < attributes.length; i++) {
        if ( id.equals( attributes[ i ].getID() ) ) {
          if ( attributes[ i ] instanceof AttributeDefinitionImpl ) {
            ( (AttributeDefinitionImpl)attributes[ i ] ).rBundle = rBundle;
          }
          return attributes[ i ];
        }
      }
    }
    return null;
  }

  /**
   * Returns nested ocd with specific pid.
   * @param id nested ocd pid.
   * @return ObjectClassDefinition or null if not found.
   */
  public ObjectClassDefinition getObjectClassDefinition(String id) {

    // Raw nested OCDs take precedence and are matched by pid. Prebuilt definitions are searched
    // only afterwards and are matched by ID.
    OCDImpl[] nestedOCDs = rawOcd.nestedRawOCD;
        if(nestedOCDs != null) {
          for (int i = 0; i < nestedOCDs.length; i++ ) {
      if(id.equals(nestedOCDs[i].pid)) {
        return  new ObjectClassDefinitionImpl(nestedOCDs[i]);
      }
          }
        }

        ObjectClassDefinition[] ocdArr = rawOcd.nestedDef;
        if(ocdArr != null) {
      for (int i = 0; i < ocdArr.length; i++ ) {
        if(id.equals(ocdArr[i].getID())) {
          return ocdArr[i];
        }
      }
        }
        return null;
  }

  /**
   * Returns an array of nested ObjectClassDefinitions or null if no nested OCDs are defined.
   * @return ObjectClassDefinition[] or null if no nested OCDs are defined.
   */
  public ObjectClassDefinition[] getObjectClassDefinitions() {

    OCDImpl[] nestedOCDs = rawOcd.nestedRawOCD;
        if(nestedOCDs != null) {
          ObjectClassDefinition[] nested = new ObjectClassDefinition[nestedOCDs.length];
          for (int i = 0; i < nestedOCDs.length; i++ ) {
            nested[i] = new ObjectClassDefinitionImpl(nestedOCDs[i]);
          }
          return nested;
        }

        // Raw nested OCDs, when present, hide the prebuilt nested definitions entirely.
        return rawOcd.nestedDef;
  }

  /**
   * Returns a string representation of this OCD.
   *
   * @return OCD in format: ObjectClassDefinitionImpl {id=&lt;id&gt;, bID=&lt;bundleID&gt;,
   * name=&lt;name&gt;, desc=&lt;description&gt;, attributes=[&lt;attributes&gt;],
   * modifiers=&lt;modifiers&gt;, icons=&lt;icons&gt;, nested=[&lt;nested ocds&gt;]}
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(300);
    buffer.append("ObjectClassDefinitionImpl {");
    buffer.append("id=").append(rawOcd.id);
    buffer.append(", bID=").append(rawOcd.bundleID);
    buffer.append(", name=").append(rawOcd.name);
    buffer.append(", desc=").append(rawOcd.description);
    buffer.append(", attributes=");
    append(buffer, getAttributeDefinitions(ALL));
    buffer.append(", modifiers=").append(rawOcd.modifiers);
    buffer.append(", icons=").append(rawOcd.icons);
    buffer.append(", nested=");
    append(buffer, rawOcd.nestedRawOCD == null ? rawOcd.nestedDef : rawOcd.nestedRawOCD);
    buffer.append('}');
    return buffer.toString();
  }

  private void append(StringBuffer buffer, Object[] array) {
    if(array == null) {
      buffer.append("<NULL>");
    } else {
      buffer.append('[');
      // Elements are separated by ", " with no trailing separator; for example, three elements
      // give "[a, b, c]".
      if(array.length > 0) {
        int i = 0;
        while(true) {
          buffer.append(array[i]);
          i ++;
          if(i == array.length) {
            break;
          }
          buffer.append(", ");
        }
      }
      buffer.append(']');
    }
  }

  /**
   * Method returns designate object.
   * @return DesignateObject or null if <code>rawOcd.dobj</code> is null.
   */
  public DesignateObject getObject() {
    return rawOcd.dobj;
  }
}
