/*
 * Converts values between Java types described by functional-item metadata and the forms a control
 * unit exchanges: primitives and their wrappers, String, Dictionary, and arrays of these. The
 * toCUValue path dispatches on the runtime class of a value (array, Collection, Map or other
 * object) and carries a list of declared type classes with an index, where a container at index
 * takes its element or value type from index + 1. Beans become Dictionaries of their getter
 * values, FunctionalItems a dictionary holding only their uid, enums their names and other Numbers
 * strings. The fromCUValue path reverses this, using the declared class at each depth to rebuild
 * enums, numbers, maps, collections, arrays, beans created by the helper, and items looked up by
 * uid through the admin.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.convert;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.FunctionalItemAdmin;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FI2CUConvertUtils {

  /**
   * Key under which a lone value is wrapped when it has no field structure of its own: an empty
   * bean, a non-numeric simple object, or a nested array produced by arrayToCUValue.
   */
  private static final String VALUE_PROPERTY = "value";

  /**
   * Supplies bean and creation metadata, and builds bean instances from field maps in the from-CU
   * direction.
   */
  private final FunctionalItemHelper helper;
  /**
   * Resolves FunctionalItems by uid when a dictionary is converted back into an item.
   */
  private final FunctionalItemAdmin admin;
  /**
   * Used only for debug messages about map entries dropped for a null value.
   */
  private final Logger logger;

  public FI2CUConvertUtils(FunctionalItemHelper helper, FunctionalItemAdmin admin, Logger logger) {
    this.helper = helper;
    this.admin = admin;
    this.logger = logger;
  }

  /**
   * The class is first reduced by toCUType and then looked up, so an enum yields the String code
   * 1, a HashMap or any bean class yields DICTIONARY, and Integer and int both yield 3.
   */
  public static int getType(Class<?> clazz) {
    Class type = toCUType(clazz);

    return TYPES_MAP.get(type);
  }

  /**
   * A bean type whose metadata lists no fields is sent as a dictionary holding its toString under
   * "value"; every other value goes through the recursive conversion, starting at depth 0 with no
   * visited set.
   */
  public Object toCUValue(Object value, TypeMetadata metadata) {
    if (metadata != null
        && metadata.getType() == TypeMetadata.Type.BEAN
        && isEmptyBean(metadata)) return value != null ? singleElementDictionary(VALUE_PROPERTY, value.toString()) : null;

    return toCUValue(value, MetadataUtil.getTypeClasses(metadata), 0, null);
  }

  /**
   * Lookup is by exact class, so enums, arrays, collections and Map implementations such as
   * HashMap all count as beans here.
   */
  public static boolean isBean(Class<?> clazz) {
    return !TYPES_MAP.containsKey(clazz);
  }

  // ***********************************************************************************************
  // Private implementation

  public static final int DICTIONARY = 100;

  /**
   * Keyed by exact class, so only the listed primitives, wrappers, String, Map and Dictionary
   * match, never their subclasses or implementations.
   */
  private static final Map<Class<?>, Integer> TYPES_MAP = initTypesMap();

  /**
   * True when the type has no bean metadata or that metadata lists no fields.
   */
  private static boolean isEmptyBean(TypeMetadata metadata) {
    BeanMetadata beanMeta = metadata.getBean();
    Map<String, FieldMetadata> fields = beanMeta != null ? beanMeta.getFields() : null;

    return fields == null || fields.size() == 0;
  }

  /**
   * Copies the class list because the array branches temporarily overwrite entries while
   * recursing, so the metadata's own list is never modified.
   */
  public Object fromCUValue(Object value, TypeMetadata metadata) throws Exception {
    List<Class<?>> classes = new ArrayList<Class<?>>(MetadataUtil.getTypeClasses(metadata));

    return fromCUValue(value, classes, 0);
  }

  /**
   * Entry point for values already known to be arrays; the list is copied for the same reason as
   * in fromCUValue.
   */
  public Object fromArrayCUValue(Object value, TypeMetadata metadata) throws Exception {
    List<Class<?>> classes = new ArrayList<Class<?>>(MetadataUtil.getTypeClasses(metadata));

    return fromArrayCUValue(value, classes, 0);
  }

  /**
   * Reads each field through its getter and stores the converted non-null values in a Dictionary
   * under the field name. For a bean field the current object is added to visited during the
   * nested conversion and removed afterwards, so the set holds the chain of enclosing beans: if A
   * holds B and B holds A, the inner A finds itself in the set when it reaches its bean field and
   * an IllegalArgumentException is thrown.
   */
  public Object beanToCUValue(Object object, Class<?> clazz, Set<Object> visited) {
    if (object == null) return null;
    BeanMetadata beanMeta = helper.getBeanMetadata(clazz);
    Map<String, FieldMetadata> fields = beanMeta != null ? beanMeta.getFields() : null;

    // With no field metadata the object is handled as a plain value by simpleToCUValue.
    if (fields == null || fields.isEmpty()) return simpleToCUValue(clazz, object);

    try {
      Dictionary<String, Object> result = new Hashtable<String, Object>(fields.size(), 1.0F);

      for (Map.Entry<String, FieldMetadata> e : fields.entrySet()) {
        FieldMetadata fieldMeta = e.getValue();
        Method getter = MetadataUtil.getGetter(fieldMeta);

        // Fields without a getter are skipped and never appear in the dictionary.
        if (getter != null) {
          Object fieldValue = getter.invoke(object);

          // Bean fields recurse with the loop guard, item fields shrink to a uid dictionary,
          // collections, enums and maps are converted directly, and any other value is stored
          // exactly as the getter returned it.
          if (fieldMeta.getType() == TypeMetadata.Type.BEAN) {
            if (visited == null) visited = new HashSet<Object>();
            else if (visited.contains(object))
              throw new IllegalArgumentException("Loop detected in bean " + object);

            visited.add(object);
            fieldValue = toCUValue(fieldValue, MetadataUtil.getTypeClasses(fieldMeta), 0, visited);
            visited.remove(object);
          } else if (fieldMeta.getType() == TypeMetadata.Type.ITEM)
            fieldValue = convertFunctionalItem((FunctionalItem) fieldValue);
          else if (fieldValue instanceof Collection)
            fieldValue = collectionToCUValue((Collection) fieldValue, MetadataUtil.getTypeClasses(fieldMeta), 0, visited);
          else if (fieldValue instanceof Enum) fieldValue = ((Enum) fieldValue).name();
          else if (fieldValue instanceof Map)
            fieldValue = mapToCUValue((Map) fieldValue, MetadataUtil.getTypeClasses(fieldMeta), 0, visited);

          // Null results are left out, because a Hashtable rejects null values.
          if (fieldValue != null) result.put(e.getKey(), fieldValue);
        }
      }

      return result;
    } catch (IllegalAccessException e) {
      // Reflection failures surface as IllegalArgumentException, except that a SecurityException
      // thrown inside a getter is rethrown unchanged.
      throw new IllegalArgumentException(e);
    } catch (InvocationTargetException e) {
      Throwable c = e.getCause();

      if (c instanceof SecurityException) throw (SecurityException) c;
      throw new IllegalArgumentException(c);
    }
  }

  /**
   * The "uid" key written here is the one beanFromCUDictionary reads to look the item up again.
   */
  public static Object convertFunctionalItem(FunctionalItem fi) {
    return fi != null ? singleElementDictionary("uid", fi.getUID()) : null;
  }

  /**
   * A null value gives an empty dictionary rather than null, since a Hashtable cannot store a null
   * value.
   */
  private static Dictionary<String, Object> singleElementDictionary(String name, Object value) {
    Dictionary<String, Object> result = new Hashtable<String, Object>(1, 1.0F);
    if (value != null) result.put(name, value);

    return result;
  }

  // ****************************************************************************************
  // ****************************************************************************************
  // to CU value

  private Object toCUValue(Object value, List<Class<?>> classes, int index, Set<Object> visited) {
    // The branch is chosen by the runtime class of the value; the declared classes only guide
    // element types and bean metadata further down.
    if (value == null) return null;

    if (value.getClass().isArray()) { // primitive arrays puts here too
      return arrayToCUValue(value, classes, index, visited);
    } else if (value instanceof Collection) {
      return collectionToCUValue((Collection) value, classes, index, visited);
    } else if (value instanceof Map) {
      return mapToCUValue((Map) value, classes, index, visited);
    } else {
      return objectToCUValue(value, classes, index, visited);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  // from CU value

  private Object fromCUValue(Object value, List<Class<?>> classes, int index) throws Exception {
    if (value == null) return null;

    // A String is read against the declared class at this depth, and a Dictionary becomes a map,
    // an array, a bean or an item depending on that class.
    if (value instanceof String) return fromStringCUValue((String) value, classes.get(index));
    else if (value instanceof Dictionary) return fromDictionaryCUValue((Dictionary) value, classes, index);

    if (value.getClass().isArray()) { // primitive arrays puts here too
      return fromArrayCUValue(value, classes, index);
    } else if (value instanceof Collection) {
      return fromCollectionCUValue(value, classes, index);
    }

    // Anything else, such as a wrapper value, is returned unchanged.
    return value;
  }

  private Object fromDictionaryCUValue(Dictionary<String, Object> value, List<Class<?>> classes, int index) throws Exception {
    Class<?> clazz = classes.get(index);

    if (Map.class.isAssignableFrom(clazz)) {
      return mapFromCUDictionary(value, classes, index);
    } else if (clazz.isArray()) {
      // A dictionary declared as an array is the wrapper arrayToCUValue builds for a nested array,
      // so its "value" entry is unwrapped and converted at the same depth.
      return fromCUValue(value.get(VALUE_PROPERTY), classes, index);
    }

    return beanFromCUDictionary(value, classes, index);
  }

  private Object beanFromCUDictionary(Dictionary<String, Object> values, List<Class<?>> classes, int index)
      throws Exception {
    Class<?> clazz = classes.get(index);

    // Items are never rebuilt: the uid is looked up through the admin, and a missing uid or an
    // unknown item throws IllegalArgumentException.
    if (FunctionalItem.class.isAssignableFrom(clazz)) {
      String uid = (String) values.get("uid");
      if (uid == null) throw new IllegalArgumentException("No 'uid' property specified for FunctionalItem!");

      FunctionalItem fi = admin.getFunctionalItem(uid);
      if (fi == null) throw new IllegalArgumentException("No FunctionalItem with UID '" + uid + "' found!");

      return fi;
    }

    // Other beans are created by the helper from a field map converted according to the creation
    // metadata.
    CreationMetadata metadata = helper.getCreationMetadata(clazz);
    if (metadata == null) throw new IllegalArgumentException("Creation metadata for class " + clazz + " not found!");

    Map<String, Object> parameters = beanMapFromDictionary(values, metadata.getFields());

    return parameters != null ? helper.createInstance(clazz, parameters) : null;
  }

  /**
   * Only fields named in the metadata are read, so extra dictionary keys are ignored, and fields
   * whose converted value is null are left out of the map.
   */
  public Map<String, Object> beanMapFromDictionary(
      Dictionary<String, Object> values, Map<String, FieldMetadata> metadata) throws Exception {
    if (values == null) return null;

    Map<String, Object> result = new HashMap<String, Object>();

    for (String field : metadata.keySet()) {
      Object value = fromCUValue(values.get(field), metadata.get(field));

      if (value != null) result.put(field, value);
    }

    return result;
  }

  private Object mapFromCUDictionary(Dictionary<String, Object> dictionary, List<Class<?>> classes, int index)
      throws Exception {
    Map<String, Object> result = new HashMap<String, Object>();
    Enumeration<String> keys = dictionary.keys();

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      // Values use the class at index + 1, the map's value type; null results are kept, since a
      // HashMap allows them.
      Object value = fromCUValue(dictionary.get(key), classes, index + 1);

      result.put(key, value);
    }

    return result;
  }

  /**
   * For a declared array class, the entry at index is replaced by its component type while the
   * elements are converted at the same index, so nested arrays shed one dimension per level, and
   * the finally block restores it for later siblings. Example: declared int[][] with two inner
   * arrays gives an int[2][], each inner array converted with the entry briefly set to int[] and
   * then int, then restored to int[][].
   */
  private Object fromArrayCUValue(Object values, List<Class<?>> classes, int index) throws Exception {
    Class<?> clazz = classes.get(index);
    Class<?> componentType = clazz.getComponentType();
    classes.set(index, componentType);

    try {
      int length = Array.getLength(values);

      if (clazz.isArray()) {
        Object result = Array.newInstance(clazz.getComponentType(), length);

        for (int i = 0; i < length; ++i) {
          Object converted = fromCUValue(Array.get(values, i), classes, index);

          Array.set(result, i, converted);
        }

        return result;
      } else {
        @SuppressWarnings("unchecked")
        Collection<Object> collection =
            Set.class.isAssignableFrom(clazz) ? new HashSet<Object>() : new ArrayList<Object>();

        for (int i = 0; i < length; ++i) {
          Object converted = fromCUValue(Array.get(values, i), classes, index + 1);

          collection.add(converted);
        }

        return collection;
      }
    } finally {
      classes.set(index, clazz);
    }
  }

  private Object fromCollectionCUValue(Object values, List<Class<?>> classes, int index) throws Exception {
    Collection<Object> collection = (Collection<Object>) values;
    Class<?> clazz = classes.get(index);

    // A collection arriving for a declared array type is copied into a new array, shedding one
    // dimension in the same way as fromArrayCUValue.
    if (clazz.isArray()) {
      Class<?> componentType = clazz.getComponentType();
      classes.set(index, componentType);

      try {
        Object result = Array.newInstance(componentType, collection.size());
        int arrayIndex = 0;

        for (Object element : collection) {
          Object converted = fromCUValue(element, classes, index);

          Array.set(result, arrayIndex++, converted);
        }

        return result;
      } finally {
        classes.set(index, clazz);
      }
    }

    // For a declared collection type the element class comes from index + 1; Set types get a
    // HashSet, any other type an ArrayList.
    @SuppressWarnings("unchecked")
    Collection<Object> result =
        Set.class.isAssignableFrom(clazz) ? new HashSet<Object>() : new ArrayList<Object>();

    for (Object element : collection) {
      Object converted = fromCUValue(element, classes, index + 1);

      result.add(converted);
    }

    return result;
  }

  private static Object fromStringCUValue(String value, Class clazz) throws Exception {
    // Enum.valueOf throws IllegalArgumentException for a name that is not a constant of the
    // declared enum.
    if (Enum.class.isAssignableFrom(clazz)) return Enum.valueOf(clazz, value);
    else if (Number.class.isAssignableFrom(clazz)) return numberFromString(clazz, value);

    return value;
  }

  /**
   * Tries a public String constructor first, then a static valueOf(String); for Integer and "42"
   * the constructor succeeds. A Number class with neither throws IllegalArgumentException, and a
   * parse failure inside either call propagates wrapped in InvocationTargetException.
   */
  private static Object numberFromString(Class<?> clazz, String value) throws Exception {
    try {
      Constructor<?> constructor = clazz.getConstructor(String.class);

      return constructor.newInstance(value);
    } catch (NoSuchMethodException e) {}

    try {
      Method method = clazz.getMethod("valueOf", String.class);

      if (Modifier.isStatic(method.getModifiers())) return method.invoke(null, value);
    } catch (NoSuchMethodException e) {}

    throw new IllegalArgumentException(
        "No valid constructor or valueOf method found for Number class " + clazz);
  }

  /**
   * FunctionalItems and enums are recognised by their runtime class; any other object looks up
   * bean metadata with the declared class at index, stripped of all array dimensions.
   */
  private Object objectToCUValue(Object object, List<Class<?>> classes, int index, Set<Object> visited) {
    if (object instanceof FunctionalItem) return convertFunctionalItem((FunctionalItem) object);
    else if (object instanceof Enum) return ((Enum) object).name();

    Class<?> clazz = classes.get(index);

    while (clazz.isArray()) clazz = clazz.getComponentType();

    return beanToCUValue(object, clazz, visited);
  }

  private Object mapToCUValue(Map<String, Object> map, List<Class<?>> classes, int index, Set<Object> visited) {
    Dictionary<String, Object> result = new Hashtable<String, Object>(map.size(), 1.0F);

    for (Map.Entry<String, Object> e : map.entrySet()) {
      String key = e.getKey();
      // Values use the map's value type at index + 1; entries that convert to null are dropped,
      // since the result is a Hashtable.
      Object value = toCUValue(e.getValue(), classes, index + 1, visited);

      if (value != null) result.put(key, value);
      else if (logger.isDebugON()) logger.debug("Null value for key:" + key);
    }

    return result;
  }

  private Object collectionToCUValue(Collection<?> collection, List<Class<?>> classes, int index, Set<Object> visited) {
    // The array component comes from the declared element class at index + 1, mapped by toCUType,
    // so a List of enums becomes a String[] and a List of beans a Dictionary[].
    Class<?> componentType = toCUType(classes.get(index + 1));
    Object result = Array.newInstance(componentType, collection.size());
    int arrayIndex = 0;

    for (Object value : collection) {
      Object current = toCUValue(value, classes, index + 1, visited);

      Array.set(result, arrayIndex++, current);
    }

    return result;
  }

  private Object arrayToCUValue(Object array, List<Class<?>> classes, int index, Set<Object> visited) {
    // Unlike the collection case, the component type comes from the runtime array class and
    // elements are converted at the same index.
    Class<?> componentType = toCUType(array.getClass().getComponentType());
    int lenght = Array.getLength(array);
    Object result = Array.newInstance(componentType, lenght);

    for (int i = 0; i < lenght; ++i) {
      Object value = toCUValue(Array.get(array, i), classes, index, visited);

      // A nested array becomes a dictionary holding it under "value", which matches toCUType
      // turning an array component into Dictionary: an int[][] becomes a Dictionary[] whose
      // entries each hold an int[].
      if (value != null && value.getClass().isArray())
        value = singleElementDictionary(VALUE_PROPERTY, value);

      Array.set(result, i, value);
    }

    return result;
  }

  private static Object simpleToCUValue(Class<?> clazz, Object value) {
    // Enums become names, exactly mapped types pass through, other Numbers become their toString
    // text, and any other object is wrapped as its toString under "value".
    if (value instanceof Enum) return ((Enum) value).name();
    else if (TYPES_MAP.containsKey(clazz)) return value;
    else if (value instanceof Number) return value.toString();

    return value != null ? singleElementDictionary(VALUE_PROPERTY, value.toString()) : null;
  }

  // ****************************************************************************************
  // ****************************************************************************************
  // Utilities

  private static Class<?> toCUType(Class<?> type) {
    // Order matters: Map and enum are tested before the exact lookup, and Number only after it, so
    // wrapper types keep their own class while other Numbers map to String; arrays, beans and
    // everything else map to Dictionary.
    if (Map.class.isAssignableFrom(type)) return Dictionary.class;
    else if (Enum.class.isAssignableFrom(type)) return String.class;
    else if (TYPES_MAP.containsKey(type)) return type;
    else if (Number.class.isAssignableFrom(type)) return String.class;
    else return Dictionary.class;
  }

  /**
   * Each primitive shares its code with its wrapper, and Map and Dictionary share DICTIONARY, so
   * getType treats each pair alike.
   */
  private static Map<Class<?>, Integer> initTypesMap() {
    Map<Class<?>, Integer> typesMap = new HashMap<Class<?>, Integer>();

    addMapping(typesMap, byte.class, Byte.class, 6);
    addMapping(typesMap, short.class, Short.class, 4);
    addMapping(typesMap, int.class, Integer.class, 3);
    addMapping(typesMap, long.class, Long.class, 2);
    addMapping(typesMap, float.class, Float.class, 8);
    addMapping(typesMap, double.class, Double.class, 7);
    addMapping(typesMap, char.class, Character.class, 5);
    addMapping(typesMap, boolean.class, Boolean.class, 11);
    addMapping(typesMap, String.class, 1);
    addMapping(typesMap, Map.class, DICTIONARY);
    addMapping(typesMap, Dictionary.class, DICTIONARY);

    return typesMap;
  }

  /**
   * Stores one boxed code under both classes of a primitive and wrapper pair.
   */
  private static void addMapping(
      Map<Class<?>, Integer> typesMap, Class<?> first, Class<?> second, int type) {
    Integer typeValue = new Integer(type);

    typesMap.put(first, typeValue);
    typesMap.put(second, typeValue);
  }

  private static void addMapping(Map<Class<?>, Integer> typesMap, Class<?> clazz, int type) {
    typesMap.put(clazz, new Integer(type));
  }
}
