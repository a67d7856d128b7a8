/*
 * Creates instances of a class from a map of named properties and turns instances back into such
 * maps. A TypeFactory returned by Activator for the class takes precedence in create,
 * getCreationMetadata and toCreationMap, and is looked up again on every call. Without one, a lazy
 * init chooses a strategy in a fixed order: first a constructor carrying the Constructor
 * annotation, then a static valueOf(String), then a constructor whose parameter types match the
 * bean fields one-to-one. That choice fills constructor and paramNames or valueOfMethod and
 * rewrites creationData, which then decides which keys create reads and which keys
 * wrapFieldsValues writes.
 */
package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class TypeCreationWrapper<T> {

  // Raw class used both for the factory lookup and for every reflective search in init.
  private final Class clazz;

  // Shared by every wrapper whose class is built through valueOf, so the creation map has exactly
  // one key, "value".
  private static final CreationMetadata valueOfMetadata = new CreationMetadata("0.0.0", null, Collections.singletonMap("value", FunctionalItemHelperImpl.PROPERTY_VALUE_META));

  // Set by init when a static valueOf(String) is chosen; create checks it before constructor.
  private Method valueOfMethod;
  private Constructor<T> constructor;

  // Starts as the bean's fields; init may narrow it to the annotated parameters, swap it for
  // valueOfMetadata, or set it to null when no strategy fits.
  private CreationMetadata creationData;

  // named array indexed by argument position
  private String[] paramNames;
  // Set only after init returns normally, so an exception thrown from init leaves it false and the
  // next call runs init again.
  private boolean isInit;

  // Only copies version and fields from the bean metadata; all reflective work waits for the first
  // create, getCreationMetadata or toCreationMap.
  public TypeCreationWrapper(Class<T> clazz, BeanMetadata bean) {
    this.clazz = clazz;
    creationData = new CreationMetadata(bean.getVersion(), null, bean.getFields());
  }

  public synchronized T create(Map<String, ?> properties) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {

    // 1. check first for existing type factory

    TypeFactory<T> typeFactory = Activator.getTypeFactory(clazz);
    // The factory is fetched on every call and is not kept, so a factory that shows up after init
    // still takes over from the reflective path.
    if (typeFactory != null) {
      return typeFactory.create(clazz.getName(), properties);
    }
    initCreationData();

    // 2. check for valueOf
    if (valueOfMethod != null) {
      // Exactly one property is required but its key is never checked: the value of whatever
      // single entry is present is passed to valueOf.
      if (properties == null || properties.size() != 1) {
        Activator.throwIllegalArgumentException("Creation property 'value' of type String expected "
            + "invocation of " + valueOfMethod.getName(), Log.UTIL);
      }
      // Static method, so the receiver is null; a value that is not a String makes Method.invoke
      // throw IllegalArgumentException.
      return (T) valueOfMethod.invoke(null, properties.values().iterator().next());
      // 3. check for other constructor and take care to create with the constructor and descriptor that match the properties
    } else if (constructor != null) {
      return createWithConstructor(properties);
    } else {
      String message = "Could not find an appropriate constructor for class '" + clazz.getName() + "' with provided arguments.";
      Activator.throwIllegalArgumentException(message, Log.UTIL);
    }
    return null;
  }

  // Gives the factory's metadata when a factory exists, otherwise the metadata settled by init,
  // which is null when no strategy was found.
  public synchronized CreationMetadata getCreationMetadata() {
    TypeFactory<?> typeFactory = Activator.getTypeFactory(clazz);
    if (typeFactory != null) {
      return typeFactory.getCreationMetadata(clazz.getName());
    }
    return initCreationData();
  }

  /**
   * Runs the lazy init() once and gives the creation metadata it settled on.
   */
  private synchronized CreationMetadata initCreationData() {
    if (!isInit) {
      init();
      isInit = true;
    }
    return creationData;
  }

  private void init() {
    // An annotated constructor wins even when the class also declares a static valueOf.
    if (findAnnotatedConstructor()) {
      return;
    }

    try {
      Method method = (Method) Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_METHOD, clazz, "valueOf", String.class);
      // A non-static valueOf is ignored and the search goes on to the field-matching constructor.
      if (Modifier.isStatic(method.getModifiers())) {
        valueOfMethod = method;
        creationData = valueOfMetadata;
        return;
      }
    } catch (Exception e) {
      // SecurityException passes through unchanged, NoSuchMethodException just means there is no
      // valueOf, and any other failure is wrapped in RuntimeException.
      if (e instanceof SecurityException) {
        throw (SecurityException) e;
      } else if (!(e instanceof NoSuchMethodException)) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    // cannot use valueOf, try the constructor with identical arguments to the creation fields
    if (!findDefaultConstructor()) {
      // A null creationData makes getCreationMetadata return null and makes wrapFieldsValues fall
      // back to the value's toString.
      creationData = null;
    }
  }

  // Returns true only when exactly one constructor carries the annotation and every name in it is
  // a bean field with a matching type; on success constructor, paramNames and a narrowed
  // creationData are stored together.
  private boolean findAnnotatedConstructor() {
    Constructor<T>[] constructors;
    try {
      constructors = ((Constructor<T>[]) Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_CONSTRUCTORS, clazz));
      if (constructors.length == 0) {
        creationData = null;
        return false;
      }
    } catch (Exception e) {
      if (e instanceof SecurityException) {
        throw (SecurityException) e;
      } else {
        throw new IllegalArgumentException("Failed to parse metadata for '" + clazz + '\'', e);
      }
    }

    // copy the creation fields data to work with only fields about which we have valid type information
    Map<String, FieldMetadata> fields;
    // Works on a copy because fields not named by the annotation are removed below, and the bean's
    // own map must not change.
    if (creationData.getFields() == null) {
      fields = Collections.EMPTY_MAP;
    } else {
      fields = new HashMap<String, FieldMetadata>(creationData.getFields());
    }

    String[] paramNames = null;
    Constructor<T> constructor = null;
    for (int i = 0; i < constructors.length; i++) {
      com.zalnoren.mbs.services.fim.annotations.Constructor annotation;
      if ((annotation = constructors[i].getAnnotation(com.zalnoren.mbs.services.fim.annotations.Constructor.class)) != null) {

        // A second annotated constructor is reported as a duplicate.
        if (constructor != null) {
          String message = "Duplicate annotated constructors found for '" + clazz.getName() + '\'';
          Activator.throwIllegalArgumentException(message, Log.UTIL);
        }
        // check that the annotated parameters are subset of the declared fields and also check for each parameter if type matches the
        // field type
        String[] value = annotation.value();
        for (String param : value) {
          if (!fields.containsKey(param)) {
            throw new IllegalArgumentException("Failed to parse metadata for '" + clazz + "'. " + "Annotated constructor parameter '" + param + "' it's not "
                + "declared as field. No field getter found.");
          }
        }

        // check for mismatched types here. If types are not assignable, then we fail the whole bean constructor
        Type[] params = constructors[i].getGenericParameterTypes();
        // Maps each field to the constructor parameter at the same position as its name in the
        // annotation. Example: fields {x, y, z} with annotation {"y", "x"}: z is removed, y is
        // checked against parameter 0 and x against parameter 1.
        Iterator<String> bfNames = fields.keySet().iterator();
        while (bfNames.hasNext()) {
          String propName = bfNames.next();
          // no constructor parameter with such name exists
          int index = indexOf(value, propName);
          if (index < 0) {
            // remove irrelevant creation field
            bfNames.remove();
          } else {
            Type paramType = params[index];
            if (!isAssignable(paramType, MetadataUtil.getTypeClasses(fields.get(propName)), 0)) {
              throw new IllegalArgumentException("Failed to parse metadata for '" + clazz + "'. " + "Annotated constructor parameter type '" + paramType
                  + "' doesn't match declared type '" + fields.get(propName).getClasses() + "'" + "for field '" + propName + '\'');
            }
          }
        }
        constructor = constructors[i];
        paramNames = value;
      }
    }

    if (constructor != null) {
      this.constructor = constructor;
      this.paramNames = paramNames;
      // Keeps the bean version, but only the fields the annotated constructor takes, so create and
      // toCreationMap use exactly those keys.
      creationData = new CreationMetadata(creationData.getVersion(), null, fields);
      return true;
    }

    return false;
  }

  // Looks for the single constructor whose parameters can each be bound, by exact type, to a
  // distinct bean field; the bound field names become paramNames in parameter order.
  private boolean findDefaultConstructor() {
    Constructor<T>[] constructors;
    try {
      constructors = ((Constructor<T>[]) Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_CONSTRUCTORS, clazz));
      if (constructors.length == 0) {
        return false;
      }
    } catch (Exception e) {
      if (e instanceof SecurityException) {
        throw (SecurityException) e;
      } else {
        throw new IllegalArgumentException("Failed to parse metadata for '" + clazz + '\'', e);
      }
    }

    Set<FieldMetadata> fields;
    if (creationData.getFields() == null) {
      // With no fields, only a constructor with no parameters passes the arity check, and it
      // matches with an empty paramNames.
      fields = Collections.EMPTY_SET;
    } else {
      fields = new HashSet<FieldMetadata>(creationData.getFields().values());
    }

    // fail fast when the field types are ambiguous
    if (!validateUniqueFields(fields)) {
      Log.getLog().logDebug(Log.UTIL, "Default constructor detection failed for '" + clazz.getName() + "'. The fields types are not unique.", null);
      return false;
    }

    List<String> paramNamesList = new ArrayList<String>(fields.size());
    // Class lists already bound to earlier parameters of the constructor under test; it is cleared
    // for each candidate.
    Set<List<String>> matched = new HashSet<List<String>>(fields.size(), 1.0f);
    String[] paramNames = null;
    Constructor<T> constructor = null;
    for (Constructor<T> c : constructors) {
      Type[] parameterTypes = c.getGenericParameterTypes();
      if (parameterTypes.length == fields.size()) {
        matched.clear();
        paramNamesList.clear();
        boolean duplicate = false;
        // Each parameter binds to the first assignable field in set iteration order. A parameter
        // with no matching field adds nothing, so the size check below fails. Example: fields
        // name:String and age:Integer, constructor (Integer, String) gives paramNames ["age",
        // "name"].
        for (Type param : parameterTypes) {
          for (FieldMetadata field : fields) {
            if (isAssignable(param, MetadataUtil.getTypeClasses(field), 0)) {
              // Assigns duplicate and tests it at once: the name is recorded only when the field's
              // class list was not already bound, otherwise the candidate is dropped.
              if (!(duplicate = !matched.add(field.getClasses()))) {
                paramNamesList.add(field.getName());
              }
              break;
            }
          }
          if (duplicate) {
            break;
          }
        }

        // we may have found our constructor
        if (paramNamesList.size() == fields.size()) {
          // A second full match makes the choice ambiguous, so the method gives up without storing
          // either constructor.
          if (constructor != null) {
            Log.getLog().logDebug(Log.UTIL, "Duplicate default constructors matching bean fields found for '" + clazz.getName() + '\'', null);
            return false;
          }
          paramNames = paramNamesList.toArray(new String[paramNamesList.size()]);
          constructor = c;
        }
      }
    }
    if (constructor != null) {
      this.paramNames = paramNames;
      this.constructor = constructor;
      return true;
    }

    return false;
  }

  /**
   * Validates whether the nested types as a list gained by converting beans to specified type are assignable from the given list of nested
   * types from the paramType.
   */
  private boolean isAssignable(Type paramType, List<Class<?>> classes, int index) {
    // Only recurses while getTypeClasses still has nested classes beyond index. For a
    // parameterized type the raw type must equal classes[index], and its last type argument is
    // checked against the next entry. Example: List<String> against [List, String] matches; for a
    // Map the last argument, the value type, is the one compared.
    if (classes.size() > index + 1) {
      if (paramType instanceof ParameterizedType) {
        ParameterizedType pt = (ParameterizedType) paramType;
        Type[] typeParams = pt.getActualTypeArguments();
        if (!isAssignable(pt.getRawType(), classes.get(index))) {
          return false;
        }
        return isAssignable(typeParams[typeParams.length - 1], classes, index + 1);
      } else if (paramType instanceof GenericArrayType) {
        GenericArrayType genericArrayType = (GenericArrayType) paramType;
        // Compares the array's component type with the component of the next class; a class that
        // is not an array gives null here, and the overload below returns false for null.
        return isAssignable(genericArrayType.getGenericComponentType(), (classes.get(index + 1).getComponentType()));
      }
    }
    return (isAssignable(paramType, classes.get(index)));
  }

  /**
   * Validates whether the specified class matches the specified type.
   */
  private boolean isAssignable(Type paramType, Class clazz) {
    if (clazz == null) {
      return false;
    }
    if (paramType instanceof ParameterizedType) {
      return isAssignable(((ParameterizedType) paramType).getRawType(), clazz);
    } else if (paramType instanceof TypeVariable) {
      return isAssignable(((TypeVariable) paramType).getBounds()[0], clazz);
    } else if (paramType instanceof GenericArrayType && clazz.isArray()) {
      Type cmpType = ((GenericArrayType) paramType).getGenericComponentType();
      Class cmpClass = clazz.getComponentType();
      if (cmpType instanceof ParameterizedType) {
        return isAssignable(((ParameterizedType) cmpType).getRawType(), cmpClass);
      } else if (cmpType instanceof GenericArrayType) {
        return isAssignable(cmpType, cmpClass);
      } else if (cmpType instanceof TypeVariable) {
        return isAssignable(((TypeVariable) cmpType).getBounds()[0], cmpClass);
      }
    }
    return clazz.equals(paramType);
  }

  // Returns false as soon as two fields report equal class lists.
  private static boolean validateUniqueFields(Set<FieldMetadata> fields) {
    Set<List<String>> fieldTypes = new HashSet<List<String>>(fields.size());
    for (FieldMetadata fieldMeta : fields) {
      if (!fieldTypes.add(fieldMeta.getClasses())) {
        return false;
      }
    }
    return true;
  }

  // The args array is sized by the constructor's parameter count and filled in paramNames order; a
  // name missing from the map yields null, which newInstance rejects for a primitive parameter.
  private T createWithConstructor(Map<String, ?> parameters) throws InstantiationException, IllegalAccessException, InvocationTargetException {
    Object[] args = new Object[constructor.getParameterTypes().length];
    int i = 0;
    for (String paramName : paramNames) {
      args[i++] = parameters.get(paramName);
    }

    return constructor.newInstance(args);
  }

  // With a factory, the values come from its toMap, and any failure other than SecurityException
  // is wrapped in InvocationTargetException. Without one, they come from getters.
  Map<String, ?> toCreationMap(T value) throws InvocationTargetException {
    Map<String, ?> creationMap = null;
    TypeFactory<T> typeFactory = Activator.getTypeFactory(clazz);
    if (typeFactory != null) {
      try{
        creationMap = typeFactory.toMap(value);
      } catch (SecurityException e) {
        throw e;
      } catch (Throwable t) {
        throw new InvocationTargetException(t, "Error reading bean creation map from the type factory of class '" + clazz + '\'');
      }
      // The factory's own metadata decides which keys are copied from the factory's map.
      return wrapFieldsValues(value, typeFactory.getCreationMetadata(clazz.getName()), creationMap);
    }

    return wrapFieldsValues(value, initCreationData(), null);
  }

  private Map<String, ?> wrapFieldsValues(T value, CreationMetadata cmd, Map creationValues) throws InvocationTargetException {
    if (cmd == null) {
      // No metadata, as after init found no strategy, means the instance is represented by its
      // toString under the key "value".
      return Collections.singletonMap("value", value.toString());
    }
    // A null map means values have to be read through each field's getter.
    boolean invokeGetters = creationValues == null;
    Map<String, FieldMetadata> creationMeta = cmd.getFields();

    if (creationMeta == null || creationMeta.isEmpty()) {
      // no creation fields: fall back to the string form of the value
      return Collections.singletonMap("value", value.toString());
    }
    Map<String, Object> map = new HashMap<String, Object>(creationMeta.size(), 1f);
    Object propertyValue;
    for (Map.Entry<String, FieldMetadata> fieldMeta : creationMeta.entrySet()) {
      propertyValue = null;
      if (invokeGetters) {
        Method getter = MetadataUtil.getGetter(fieldMeta.getValue());
        propertyValue = FunctionalItemInvokerImpl.invokeMethod(value, getter);
      } else {
        propertyValue = creationValues.get(fieldMeta.getKey());
      }
      // Bean-typed values are wrapped so the reader knows the class to rebuild; the last of the
      // type classes is used, so a List of beans records the bean class.
      if (fieldMeta.getValue().getType() == TypeMetadata.Type.BEAN) {
        TypedValue wrapper = new TypedValue();
        List<Class<?>> classes = MetadataUtil.getTypeClasses(fieldMeta.getValue());
        wrapper.clazz = classes.get(classes.size() - 1);
        wrapper.value = propertyValue;
        propertyValue = wrapper;
      }
      map.put(fieldMeta.getKey(), propertyValue);
    }

    return map;
  }

  // Pairs a field value with the class recorded for it by wrapFieldsValues.
  public static class TypedValue {
    public Class<?> clazz;
    public Object value;
  }

  // Linear search comparing with element.equals; a null array gives -1.
  private static int indexOf(String[] array, String element) {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        if (element.equals(array[i])) {
          return i;
        }
      }
    }
    return -1;
  }

}
