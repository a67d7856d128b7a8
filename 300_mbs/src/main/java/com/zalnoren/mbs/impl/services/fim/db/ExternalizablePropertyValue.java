package com.zalnoren.mbs.impl.services.fim.db;

import com.zalnoren.mbs.impl.services.fim.util.FunctionalItemHelperImpl;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlContext;

/**
 * Utility wrapper class to control Database value read/write operations. 
 * 
 */
public class ExternalizablePropertyValue implements Externalizable, PrivilegedDispatcher {
  private static final int READ_OBJECT  = 1;
  private static final int WRITE_OBJECT = 2;
  
  /**
   * The property value to be stored / loaded by this Externalizable.
   */
  private Object value;
  
  /**
   * The property value class if known. May be <code>null</code>.
   */
  private Class<?> clazz;

  private ClassLoader loader;
  
  private FunctionalItemHelperImpl helper;
  
  private AccessControlContext context;
  
  /**
   * Gets the property value. 
   * 
   * @return the property value
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the property value.
   *
   * @param value the new property value
   */
  public void setValue(final Object value) {
    this.value = value;
  }

  /**
   * Sets the class loader for creating the read value.
   * 
   * @param loader the class loader used for creating the read value 
   */
  public void setClassLoader(final ClassLoader loader) {
    this.loader = loader;
  }

  /**
   * Sets the functional item helper.
   * 
   * @param helper the functional item helper used for creating a FI
   */
  public void setHelper(final FunctionalItemHelperImpl helper) {
    this.helper = helper;
  }
  
  /**
   * Sets the known class of the property value if known. 
   * 
   * @param clazz the known value class
   */
  public void setClass(final Class<?> clazz) {
    this.clazz = clazz;
  }
  
  /**
   * Sets the calling context.
   * 
   * @param context security context
   */
  public void setAccessContext(final AccessControlContext context) {
    this.context = context;
  }
  
  /**
   * Reads the property value.
   * 
   * @param is the input stream to read from
   */
  @Override
  public void readObject(final InputStream is) throws Exception {
    // A null context means no security manager is in use, so the value is read directly; otherwise
    // the read runs privileged within the caller's context.
    if (context == null) {
      value = readObjectSecure(is, loader, helper);
    } else {
      // The unused fourth argument is passed as null to fit the dispatcher's four-slot signature.
      value = PrivilegedRunner.doPrivileged(context, this, READ_OBJECT, is, loader, helper, null);
    }
  }
  
  /**
   * Separated method for security safety.
   * 
   * @param is the input stream to read from
   * @param loader the class loader used for creating the read value 
   * @param helper the functional item helper used for creating a FI if the read value is a FI
   * @return the read value
   * @throws Exception if an error occurs
   */
  private static Object readObjectSecure(final InputStream is, final ClassLoader loader, final FunctionalItemHelperImpl helper) throws Exception {
    return StorageUtility.readValue(is, loader, helper);
  }
    
  /**
   * Stores the property value.
   *   
   * @param os the output stream to write to
   */
  @Override
  public void writeObject(final OutputStream os) throws Exception {
    if (context == null) {
      writeObjectSecure(os, value, clazz, helper);
    } else {
      PrivilegedRunner.doPrivileged(context, this, WRITE_OBJECT, os, value, clazz, helper);
    }
  }

  /**
   * Separated method for security safety.
   * 
   * @param os the output stream to write to
   * @param value the value that must be stored to a stream
   * @param clazz the class of the value
   * @param helper the functional item helper used for creating a FI if the read value is a FI
   * @throws Exception if an error occurs
   */
  public void writeObjectSecure(final OutputStream os, final Object value, final Class<?> clazz, final FunctionalItemHelperImpl helper) throws Exception {
    // A known class means a bean write, which serializes the value as that class rather than by
    // its runtime type.
    if (clazz == null) {
      StorageUtility.writeValue(value, helper, os);
    } else {
      StorageUtility.writeBeanValue(value, clazz, helper, os);
    }
  }

  /**
   * The type code selects the operation and fixes how the four untyped arguments are cast; the
   * order must match the doPrivileged calls above.
   */
  @Override
  public Object dispatchPrivileged(final int type, final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Exception {
    switch (type) {
      case READ_OBJECT:
        return readObjectSecure((InputStream) arg1, (ClassLoader) arg2, (FunctionalItemHelperImpl) arg3);
      case WRITE_OBJECT:
        writeObjectSecure((OutputStream) arg1, arg2, (Class<?>) arg3, (FunctionalItemHelperImpl) arg4);
    }

    return null;
  }
}
