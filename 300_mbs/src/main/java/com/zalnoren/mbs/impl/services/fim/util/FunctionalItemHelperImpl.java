/*
 * Reflective helper for functional items and plain beans, built on metadata from MetadataBuilder.
 * It resolves classes by name, using OSGi package exports for packages not yet loaded. It finds
 * getter, setter and operation methods and invokes them, turns beans into nested map form, and
 * hands property persistence to the DBStorage chosen per item UID. Property and operation calls
 * follow the same path: find the metadata, take its Method, invoke it reflectively, and unwrap
 * InvocationTargetException so a SecurityException passes through as-is and other causes become
 * IllegalArgumentException. The invoker and converter are built lazily, once, under the instance
 * lock, and each receives this helper.
 */
package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.framework.wiring.FrameworkWiringExt;
import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.db.DBStorage;
import com.zalnoren.mbs.impl.services.fim.metadata.MetadataBuilder;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;

public class FunctionalItemHelperImpl implements FunctionalItemAdminSpi, PrivilegedDispatcher {
  /**
   * Generic "value" field of type String whose getter is Object.toString and which has no setter,
   * used to read any bean without fields as its string form.
   */
  public static final FieldMetadata PROPERTY_VALUE_META;
  /**
   * Single-entry map returned by getFieldMeta when bean metadata has a null field map, so only the
   * "value" property resolves there.
   */
  private static final Map<String, FieldMetadata> VALUE_OF_METADATA;
  // primitive types map
  private static final Map<String, Class<?>> PRIMITIVE_TYPES;
  // the context
  private final BundleContext ctx;
  // type converter
  private TypeConverter converter;
  // functional item invoker
  private FunctionalItemInvoker invoker;
  
  static {
    // Capacity 8 with load factor 1 holds the eight primitive classes without a rehash.
    Map<String, Class<?>> prim = new HashMap<String, Class<?>>(8, 1);
    
    prim.put(byte.class.getName(), byte.class);
    prim.put(short.class.getName(), short.class);
    prim.put(int.class.getName(), int.class);
    prim.put(long.class.getName(), long.class);
    
    prim.put(float.class.getName(), float.class);
    prim.put(double.class.getName(), double.class);
    
    prim.put(char.class.getName(), char.class);
    
    prim.put(boolean.class.getName(), boolean.class);
    
    // Keyed by Class.getName of each primitive, e.g. "int" maps to int.class; findClass uses it
    // when a name carries no package.
    PRIMITIVE_TYPES = Collections.unmodifiableMap(prim);
    
    Method toString = null;
    try {
      // Looks up Object's declared toString through Dispatcher.doPrivileged; a SecurityException
      // is rethrown unchanged and any other failure is wrapped in RuntimeException, which, thrown
      // from a static initializer, stops the class from initializing.
      toString = (Method) Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_METHOD, Object.class, "toString");
    } catch (Exception e) {
      if (e instanceof SecurityException) {
        throw (SecurityException) e;
      }
      throw new RuntimeException(e.getMessage(), e);
    }
    
    PROPERTY_VALUE_META = FieldMetadata.createGenericFieldMetadata("value", new Class[] { String.class }, null, null, toString, null);
    VALUE_OF_METADATA = Collections.singletonMap("value", PROPERTY_VALUE_META);
  }
  
  /**
   * The context is kept only so dispatchPrivileged can reach the system bundle (id 0).
   */
  public FunctionalItemHelperImpl(BundleContext ctx) {
    this.ctx = ctx;
  }
  
  public List<Class<?>> getItemInterfaces(Class<?> clazz) {
    return MetadataBuilder.getItemInterfaces(clazz);
  }
  
  @Override
  public <T> ItemMetadata getItemMetadata(Class<T> clazz) {
    return MetadataBuilder.getItemMetadata(clazz);
  }
  
  @Override
  public <T> BeanMetadata getBeanMetadata(Class<T> clazz) {
    return MetadataBuilder.getBeanMetadata(clazz);
  }
  
  /**
   * Returns null when MetadataBuilder has no creation wrapper for the class.
   */
  public <T> CreationMetadata getCreationMetadata(Class<T> clazz) {
    TypeCreationWrapper<T> wrapper = MetadataBuilder.getCreationWrapper(clazz);
    return wrapper == null? null : wrapper.getCreationMetadata();
  }
  
  @Override
  public Class<?> findClass(String className) throws ClassNotFoundException {
    // Works on the name returned by MetadataUtil.getClassSignatureName, peeling array brackets and
    // an 'L' prefix before resolving the element type.
    String name = MetadataUtil.getClassSignatureName(className);
    
    // check class name
    if (name == null || name.length() == 0) {
      Activator.throwIllegalArgumentException("Class name not specified", Log.UTIL);
    }
    
    // Index just past the last '[', which is also the array depth; e.g. "[[Ljava.lang.String;"
    // gives 2 and name0 "Ljava.lang.String;".
    int lastArrChar = name.lastIndexOf('[') + 1;
    String name0 = name.substring(lastArrChar);
    
    // A single character after the brackets is a primitive descriptor, e.g. "[I", which
    // Class.forName resolves directly to int[].
    if (name0.length() == 1) {
      return Class.forName(name); // primitive type descriptor
    }
    
    boolean isBeanArray = false;
    
    // 'L' marks an object element type; the trailing ';' is dropped later, when the element name
    // is built for the recursive lookup.
    if (name0.charAt(0) == 'L') {
      name0 = name0.substring(1, name0.length());
      isBeanArray = true;
    }

    // check package name
    int index = name0.lastIndexOf('.');
    String packageName = index == -1? null : name0.substring(0, index);
    
    // A name without a package is accepted only if it names a primitive such as "int"; anything
    // else is reported as an IllegalArgumentException through Activator.
    if (packageName == null || packageName.length() == 0) {
      Class<?> primitive = PRIMITIVE_TYPES.get(name);
      if (primitive != null) {
        return primitive;
      }
      Activator.throwIllegalArgumentException("The package of class '" + name + "' not specified", Log.UTIL);
    } else if (isBeanArray) {
      // Trace for "[[Ljava.lang.String;": recurse on "java.lang.String", then Array.newInstance
      // with a dimensions array {0, 0} creates an empty String[][] whose class is returned.
      return Array.newInstance(findClass(name0.substring(0, name0.length() - 1)), new int[lastArrChar]).getClass();
    }
    
    // check the packages already known to this class loader
    for (Package p : Package.getPackages()) {
      if (packageName.equals(p.getName())) {
        return Class.forName(name);
      }
    }

    // package not loaded - load it through the bundle exporting it
    Bundle expBundle = getPackageExportingBundle(packageName);
    // No bundle exports the package, so the name cannot be resolved and a ClassNotFoundException
    // is reported through Activator.
    if (expBundle == null) {
      Activator.throwClassNotFoundException("The package '" + packageName + "' of class '" + name + "' not found", Log.UTIL);
    }
    
    // Loads through the exporting bundle's class space rather than this class's loader.
    return expBundle.loadClass(name);
  }
  
  /**
   * Resolves the getter from property metadata; a missing property or getter is reported, not
   * returned as null.
   */
  public Method findGetter(Object object, String property) {
    return getPropertyAccessor(object, property, false);
  }
  
  public Method findSetter(Object object, String property) {
    return getPropertyAccessor(object, property, true);
  }

  /**
   * Looks up the operation's metadata, then its Method, without invoking it.
   */
  public Method findOperation(FunctionalItem fi, String operation) {
    if (fi == null) {
      throw new IllegalArgumentException("FunctionalItem object expected");
    }
    
    OperationMetadata metadata = getOperationMetadata(fi, operation);
    return getOperationMethod(fi, operation, metadata);
  }
  
  /**
   * The getter is invoked with no arguments; a failure thrown by the getter is unwrapped by
   * invokeMethod.
   */
  public Object getProperty(FunctionalItem fi, String property) {
    return invokeMethod(fi, getPropertyAccessor(fi, property, false));
  }
  
  public void setProperty(FunctionalItem fi, String property, Object value) {
    invokeMethod(fi, getPropertyAccessor(fi, property, true), value);
  }
  
  public Object invokeOperation(FunctionalItem fi, String operation, Object... values) {
    if (fi == null) {
      throw new IllegalArgumentException("FunctionalItem object expected");
    }
    
    OperationMetadata metadata = getOperationMetadata(fi, operation);
    Method method = getOperationMethod(fi, operation, metadata);
    // Checks the argument count against the metadata and copies the values into a fresh array.
    Object[] args = getOperationArguments(metadata, values);
    
    // For a factory's "create" operation with two arguments, the first is taken as a String
    // creation type and the second as a Map, which is converted to that type's bean parameter
    // types before the call; the replacement goes into the copied array, not the caller's.
    if (args != null && args.length == 2 && fi instanceof FunctionalItemFactory && "create".equals(operation)) {
      // create operation
      args[1] = getConverter().
          convertToBeanParametersTypes(((FunctionalItemFactory) fi).getCreationMetadata((String) args[0]), (Map<String, Object>) args[1]);
    }
    
    return invokeMethod(fi, method, args);
  }
  
  /**
   * Builds an instance through the class's creation wrapper and maps every reflective failure to
   * IllegalArgumentException, except a SecurityException thrown by the creation code, which is
   * rethrown as-is.
   */
  public <T> T createInstance(Class<T> clazz, Map<String, ?> parameters) {
    try {
      TypeCreationWrapper<T> wrapper = MetadataBuilder.getCreationWrapper(clazz);
      if (wrapper == null) {
        throw new IllegalArgumentException("No creation metadata for " + MetadataBuilder.quoteName(clazz));
      }
      return wrapper.create(parameters);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    } catch (InvocationTargetException e) {
      Throwable c = e.getCause();
      if (c instanceof SecurityException) {
        throw (SecurityException) c;
      }
      throw new IllegalArgumentException(c);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(e);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Returns null for a null value or when no creation wrapper exists; a TypedValue is unwrapped
   * and its own class is used, and a functional item reduces to {"uid": its UID}.
   */
  public <T> Map<String, ?> toCreationMap(T value, Class clazz) throws InvocationTargetException {
    if (value == null) {
      return null;
    }
    
    if (value instanceof TypeCreationWrapper.TypedValue) {
      return toCreationMap(((TypeCreationWrapper.TypedValue) value).value, ((TypeCreationWrapper.TypedValue) value).clazz);
    }
    
    if (value instanceof FunctionalItem) {
      return Collections.singletonMap("uid", ((FunctionalItem) value).getUID());
    }
    
    // With no class given, the value's runtime class is used; either way it passes through
    // MetadataUtil.getComponentType before the wrapper lookup.
    clazz = MetadataUtil.getComponentType(clazz == null? value.getClass() : clazz);

    // convert the object
    TypeCreationWrapper<T> wrapper = MetadataBuilder.getCreationWrapper(clazz);
    return wrapper == null? null : wrapper.toCreationMap(value);
  }
  
  public void storeProperty(String bundleId, FunctionalItem functionalItem, String propertyName, Object propertyValue) throws IOException {
    // Both the item and the property name are required; the bundle id and value are passed on
    // unchecked.
    if (functionalItem == null || propertyName == null) {
      Activator.throwIllegalArgumentException("Functional item and property expected. Failed to store property '" + propertyName + "' of item '" + functionalItem + '\'', Log.STORAGE);
    }
    
    DBStorage storage = Activator.getStorage(functionalItem.getUID());
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("Store property value started for '" + propertyName + "' of '" + functionalItem.getUID() + "'. Value: " + propertyValue + '\'');
    }
    
    // This helper is passed along so the storage can call back into it while writing the value.
    storage.storeProperty(bundleId, functionalItem, propertyName, propertyValue, this);
  }
  
  @Override
  public <T> T loadProperty(String functionalItemUID, String propertyName, ClassLoader classLoader) throws IOException {
    if (functionalItemUID == null || propertyName == null) {
      Activator.throwIllegalArgumentException("Functional item and property expected. Failed to load property '" + propertyName + "' of item '" + functionalItemUID + '\'', Log.STORAGE);
    }
    
    DBStorage storage = Activator.getStorage(functionalItemUID);
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("Load property started for '" + propertyName + "' of '" + functionalItemUID + '\'');
    }
    
    return (T) storage.loadProperty(functionalItemUID, propertyName, classLoader, this);
  }
  
  /**
   * Unlike store and load, no null check is made before the storage lookup.
   */
  public void deleteProperty(String functionalItemUID, String propertyName) throws IOException {
    DBStorage storage = Activator.getStorage(functionalItemUID);
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("Delete property started for '" + propertyName + "' of '" + functionalItemUID + '\'');
    }
    
    storage.deleteProperty(functionalItemUID, propertyName);
  }
  
  public void clearData(String functionalItemUID) throws IOException {
    DBStorage storage = Activator.getStorage(functionalItemUID);
    
    if (Log.getDebugStorage()) {
      Log.debugStorage("Clear data started for '" + functionalItemUID + '\'');
    }
    
    storage.cleanFunctionalItemData(functionalItemUID);
  }
  
  <T> Object containerToMap0(Object value, TypeMetadata.Type type, Class<T> clazz, Map<Object, Boolean> visited) {
    if (value == null) {
      return null;
    }
    
    if (value.getClass().isArray()) { // array
      int len = 0;
      Object[] res = new Object[len = Array.getLength(value)];
      // Array elements are mapped using the array's runtime component class, e.g. Foo[] gives Foo,
      // instead of the class passed in.
      Class<?> componentClass = value.getClass().getComponentType();
      for (int i = 0; i < len; i++) {
        res[i] = containerToMap0(Array.get(value, i), type, componentClass, visited);
      }
      
      return res;
    }
    
    if (value instanceof Collection<?>) {
      Collection<?> valueCollection = (Collection<?>) value;
      ArrayList<Object> res = new ArrayList<Object>(valueCollection.size());
        
      for (Object i : valueCollection) {
        res.add(containerToMap0(i, type, clazz, visited));
      }
      return res;
    }

    if (value instanceof Map<?, ?>) {
      // The cast assumes String keys; entries are copied key for key with converted values.
      Map<String, Object> valueMap = (Map<String, Object>) value;
      Map<String, Object> res = new HashMap<String, Object>(valueMap.size(), 1);

      for (Map.Entry<String, Object> e : valueMap.entrySet()) {
        res.put(e.getKey(), containerToMap0(e.getValue(), type, clazz, visited));
      }
      return res;
    }
    
    return toMap0(value, type, clazz, visited);
  }
  
  private <T> Map<String, ?> toMap0(Object value, TypeMetadata.Type type, Class<T> clazz, Map<Object, Boolean> visited) {
    // Item-typed values reduce to a UID reference instead of being expanded; the value must be a
    // FunctionalItem here.
    if (type == TypeMetadata.Type.ITEM) {
      return Collections.singletonMap("uid", ((FunctionalItem) value).getUID());
    }
    
    // Metadata objects have no map form and are rejected with their name and type in the message.
    if (TypeMetadata.class.isAssignableFrom(clazz)) {
      TypeMetadata metadata = (TypeMetadata) value;
      Activator.throwIllegalArgumentException("Map representations of metadata objects are not supported: name " + metadata.getName() + ", type " + metadata.getType(), Log.UTIL);
    }
    
    BeanMetadata bmd = getBeanMetadata(clazz);

    // Without bean metadata, or without fields, the value is represented by its toString under
    // "value".
    if (bmd == null) {
      return Collections.singletonMap("value", value.toString());
    }
    
    Map<String, FieldMetadata> beanMeta = bmd.getFields();
    
    if (beanMeta == null || beanMeta.isEmpty()) {
      // no fields - represent the value as string
      return Collections.singletonMap("value", value.toString());
    }
    
    try {
      // Sized to the field count with load factor 1, so a map for every field fits without a
      // rehash.
      Map<String, Object> map = new HashMap<String, Object>(beanMeta.size(), 1);
      
      for (Map.Entry<String, FieldMetadata> e : beanMeta.entrySet()) {
        FieldMetadata fieldMeta = e.getValue();
        Method getter = MetadataUtil.getGetter(fieldMeta);
        
        // Fields without a getter are left out of the map.
        if (getter != null) {
          Object fieldValue = getter.invoke(value);
          
          // handle beans
          if (fieldMeta.getType() == TypeMetadata.Type.BEAN || fieldMeta.getType() == TypeMetadata.Type.ITEM) {
            // The bean is registered through FunctionalItemInvokerImpl.traceVisitedBeans before
            // its nested values are converted and removed afterwards, so the entry lasts only
            // while this bean's fields are being descended.
            visited = FunctionalItemInvokerImpl.traceVisitedBeans(value, visited);
            fieldValue = containerToMap0(fieldValue, fieldMeta.getType(), 
                MetadataUtil.getComponentType(fieldMeta), visited);
            visited.remove(value);
          }
          
          map.put(e.getKey(), fieldValue);
        }
      }
      
      return map;
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    } catch (InvocationTargetException e) {
      Throwable c = e.getCause();
      if (c instanceof SecurityException) {
        throw (SecurityException) c;
      }
      throw new IllegalArgumentException(c);
    }
  }
  
  Method getPropertyAccessor(Object object, String property, boolean isSetter) {
    // A null object throws NullPointerException here, before any metadata lookup.
    Class<?> clazz = object.getClass();

    FieldMetadata fieldMeta = getFieldMeta(object, clazz, property);
    Method method = null;
    
    if (fieldMeta != null) {
      method = isSetter? MetadataUtil.getSetter(fieldMeta) : MetadataUtil.getGetter(fieldMeta);
    }
    
    if (method != null) {
      return method;
    }
    
    // Items are named by UID in the error, other objects by class name.
    String objectName = object instanceof FunctionalItem? 
        "Functional Item '" + ((FunctionalItem) object).getUID() + '\'' : 
        '\'' + clazz.getName() + '\'';
    
    Activator.throwIllegalArgumentException(objectName + " has no " + (isSetter? "setter" : "getter") + " method for '" + property + '\'', Log.UTIL);
    // Reached only if the Activator helper returns; it gives the method a return value on every
    // path.
    return null;
  }
  
  private static Method getOperationMethod(FunctionalItem fi, String operation, OperationMetadata operationMetadata) {
    // Null metadata or metadata without a Method ends in the same reported error.
    if (operationMetadata != null) {
      Method method = MetadataUtil.getOperationMethod(operationMetadata);
      if (method != null) {
        return method;
      }
    }
    
    Activator.throwIllegalArgumentException("The functional item '" + fi + "' has no method for operation '" + operation + '\'', Log.UTIL);
    return null;
  }
  
  OperationMetadata getOperationMetadata(FunctionalItem fi, String operation) {
    // Metadata held by the instance wins; the class-level metadata is only a fallback when the
    // instance has none.
    ItemMetadata itemMetadata = fi.getItemMetadata();
    if (itemMetadata == null) {
      itemMetadata = getItemMetadata(fi.getClass());
    }
  
    OperationMetadata metadata = itemMetadata != null? itemMetadata.getOperations().get(operation) : null;
    if (metadata == null) {
      Activator.throwIllegalArgumentException("The functional item '" + fi.getUID() + "' has no method for operation '" + operation + '\'', Log.UTIL);
    }
    
    return metadata;
  }
  
  private static Object[] getOperationArguments(OperationMetadata metadata, Object[] values) {
    // Example: an operation with two parameters called with null values gives valuesCount 0, which
    // is reported as a mismatch with "expected: 2".
    int paramsCount = metadata.getParametersMetadata().size();
    int valuesCount = values == null? 0 : values.length;
    
    if (paramsCount != valuesCount) {
      Activator.throwIllegalArgumentException("Incorrect number of arguments for operation '" + 
          metadata.getName() + "':" + valuesCount + "; expected: " + paramsCount, Log.UTIL);
    }

    // No parameters yields null, so Method.invoke receives an empty argument list.
    if (paramsCount == 0) {
      return null;
    }
    
    // process arguments
    if (values == null) {
      return new Object[paramsCount];
    }
    
    // Copying keeps the caller's array unchanged when invokeOperation replaces the converted
    // "create" argument.
    Object[] res = new Object[paramsCount];
    System.arraycopy(values, 0, res, 0, values.length);
    return res;
  }
  
  private static Object invokeMethod(Object object, Method method, Object... args) {
    try {
      // A SecurityException raised inside the target method is rethrown as-is; any other cause,
      // and access failures, become IllegalArgumentException.
      return method.invoke(object, args);
    } catch (InvocationTargetException ite) {
      Throwable e = ite.getCause();
      if (e instanceof SecurityException) {
        throw (SecurityException) e;
      }
      throw new IllegalArgumentException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  private FieldMetadata getFieldMeta(Object object, Class<?> clazz, String property) {
    // For items only the instance's own metadata is consulted; there is no class fallback here,
    // unlike getOperationMetadata.
    if (object instanceof FunctionalItem) {
      ItemMetadata meta = ((FunctionalItem) object).getItemMetadata();
      return meta == null ? null : (FieldMetadata) meta.getProperties().get(property);
    }
    
    return getFieldMeta(clazz, property);
  }
  
  private FieldMetadata getFieldMeta(Class<?> clazz, String property) {
    // Item classes are resolved through item metadata and other classes through bean metadata; a
    // bean whose field map is null exposes only "value".
    if (FunctionalItem.class.isAssignableFrom(clazz)) {
      ItemMetadata meta = getItemMetadata(clazz);
      return meta != null ? (FieldMetadata) meta.getProperties().get(property) : null;
    }
    
    // other type
    BeanMetadata bmd = getBeanMetadata(clazz);
    
    if (bmd == null) {
      return null;
    }
    
    Map<String, FieldMetadata> beanMetadata = bmd.getFields();
    if (beanMetadata == null) {
      beanMetadata = VALUE_OF_METADATA;
    }
    
    return beanMetadata.get(property);
  }
  
  private Bundle getPackageExportingBundle(String packageName) {
    try {
      // Runs dispatchPrivileged through PrivilegedRunner with type -1; any exception yields null,
      // which findClass reports as class-not-found.
      return (Bundle) PrivilegedRunner.doPrivileged(null, this, -1, packageName);
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * The type and last three arguments are ignored; arg1 must be the package name.
   */
  public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
    String packageName = (String) arg1;
    
    // Adapts the system bundle to FrameworkWiringExt; a null at this step or any later step yields
    // null, meaning no exporter.
    FrameworkWiringExt wiring = ctx.getBundle(0).adapt(FrameworkWiringExt.class);
    
    if (wiring == null) {
      return null;
    }
    
    BundleCapability exportedPackage = wiring.getExportedPackage(packageName);
    if (exportedPackage == null) {
      return null;
    }
    
    BundleRevision revision = exportedPackage.getRevision();
    
    return revision != null ? revision.getBundle() : null;
  }
  
  @Override
  public synchronized FunctionalItemInvoker getInvoker() {
    if (invoker != null) {
      return invoker;
    }
    return invoker = new FunctionalItemInvokerImpl(this);
  }

  @Override
  public synchronized TypeConverter getConverter() {
    if (converter != null) {
      return converter;
    }
    return converter = new TypeConverterImpl(this);
  }
}
