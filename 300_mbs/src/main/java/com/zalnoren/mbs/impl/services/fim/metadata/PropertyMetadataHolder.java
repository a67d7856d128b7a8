/*
 * Accumulates the metadata of one property as it is discovered: its name, backing field, access
 * letters, value type, getter and setter. Access is a case-insensitive string of letters, R for
 * readable, W for writable and E for eventable. When no access string is given, the flags come
 * from the default of the Property annotation's access element, read once in the static
 * initializer. Each call to setGetter or setSetter also replaces the stored type, and setSetter
 * records an async status property parsed from the setter.
 */
package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.services.fim.annotations.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class PropertyMetadataHolder {
  private static final char READABLE_CHAR = 'R';
  private static final char WRITABLE_CHAR = 'W';
  private static final char EVENTABLE_CHAR = 'E';
  
  /**
   * Filled once by the static initializer below and used whenever an instance has no access string
   * of its own.
   */
  private static boolean EVENTABLE_DEFAULT;
  private static boolean READABLE_DEFAULT;
  private static boolean WRITABLE_DEFAULT;
  
  static {
    String defAccess;
    try {
      // resolves the "access" method of the Property annotation
      Method m = (Method) Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_METHOD, 
          Property.class, "access");
      // getDefaultValue returns null when the annotation element declares no default, which leads
      // to the all-false branch below.
      defAccess = (String) m.getDefaultValue();
    } catch (Exception e) {
      // A SecurityException is rethrown unchanged and any other failure is wrapped, either way
      // failing initialization of this class.
      if (e instanceof SecurityException) {
        throw (SecurityException) e;
      }
      throw new RuntimeException(e.getMessage(), e);
    }
    
    if (defAccess != null) {
      defAccess = defAccess.toUpperCase();
      
      EVENTABLE_DEFAULT = defAccess.indexOf(EVENTABLE_CHAR) != -1;
      READABLE_DEFAULT = defAccess.indexOf(READABLE_CHAR) != -1;
      WRITABLE_DEFAULT = defAccess.indexOf(WRITABLE_CHAR) != -1;
      
    } else {
      EVENTABLE_DEFAULT = false;
      READABLE_DEFAULT = false;
      WRITABLE_DEFAULT = false;
    }
  }
  
  private final String name;
  private final Field field;
  private final String access;
  
  private Class<?>[] type;
  private Method getter;
  private Method setter;
  private String asyncStatusProp;

  public PropertyMetadataHolder(String name, Field field, Class<?>[] type, String access) {
    this.name = name;
    this.field = field;
    // Upper-casing here lets the flag checks search only for upper-case letters, so "rw" works
    // like "RW".
    if (access != null) {
      access = access.toUpperCase();
    }
    this.access = access;
    updateType(type);
  }

  public void setGetter(Method getter, Class<?>[] rawTypes) {
    updateType(rawTypes);
    this.getter = getter;
  }
  
  public void setSetter(Method setter, Class<?>[] rawTypes) {
    updateType(rawTypes);
    this.setter = setter;
    // The status property is parsed from each new setter, so a later setSetter call replaces it.
    asyncStatusProp = GenericTypeUtil.parseStatus(setter);
  }
  
  public Method getGetter() {
    return getter != null ? getter : null;
  }

  public Method getSetter() {
    return setter != null ? setter : null;
  }
  
  public String getAsyncStatusProp() {
    return asyncStatusProp;
  }

  public Field getField() {
    return field;
  }

  public String getName() {
    return name;
  }

  public Class<?>[] getType() {
    return type;
  }
  
  public boolean isEventable() {
    return this.access != null ? this.access.indexOf(EVENTABLE_CHAR) != -1 : EVENTABLE_DEFAULT;
  }

  public boolean isReadable() {
    return this.access != null ? this.access.indexOf(READABLE_CHAR) != -1 : READABLE_DEFAULT;
  }
  
  public boolean isWritable() {
    return this.access != null ? this.access.indexOf(WRITABLE_CHAR) != -1 : WRITABLE_DEFAULT;
  }
  
  private void updateType(Class<?>[] type) {
    // Only the last entry is tested; if it is void the whole type becomes null, and type must be
    // non-null and non-empty. Since every setter call goes through here, the last call decides the
    // type.
    if (GenericTypeUtil.isVoid(type[type.length - 1])) {
      type = null;
    }
    
    this.type = type;
  }
}
