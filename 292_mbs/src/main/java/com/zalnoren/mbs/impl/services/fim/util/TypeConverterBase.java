/*
 * Converts arbitrary Java values into nested maps, lists, sets, arrays and primary values, and
 * converts such values back. While converting forward it appends to a caller-supplied list the
 * classes that describe the nesting from the outermost container to the element type, for example
 * [List, Map, String]. toSupportedType dispatches on the runtime kind to toMap, toList, toSet,
 * toCollection or toArray. These call convertElements or convertEntries, which route each element
 * through convertElementsToMetadataType using common types from PrimaryTypeUtil. The reverse path,
 * getCorrectValue, walks such a class list by index: convertToArray and convertToCollection
 * descend per element, and the last class converts the leaf.
 */
package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class that converts Java objects to arrays, collections and maps
 * which contain only supported primary data types like {@link String}s and
 * {@link Number}s, and allows further conversion to a
 * {@link FunctionalItemObject} via
 * {@link #toPrimaryFunctionalItemObject(Object)}. It also converts such values
 * back to the types described by a list of metadata classes.
 * 
 * @see com.zalnoren.mbs.services.fim.metadata.TypeMetadata
 */
public class TypeConverterBase {

  /**
   * Converts with ignoreNonPrimary set, so enums become their names and functional items become
   * their UIDs. It then classifies the innermost element class as GENERIC or NUMERIC and stores
   * the converted value, its JSON text and the class path together. Any IllegalArgumentException,
   * including the one thrown here for an unsupported type, is wrapped with the input's quoted
   * class name.
   */
  public <E> FunctionalItemObject<E> toPrimaryFunctionalItemObject(Object object) {
    if (object == null) {
      throw new IllegalArgumentException("Cannot create FunctionalItemObject from 'null' value");
    }
    try {
      List<Class<?>> metadataClasses = new ArrayList<Class<?>>(3);

      Object convertedObject = toSupportedType(object, metadataClasses, true);
      Class<?> mainClassType = PrimaryTypeUtil.parseElementType(metadataClasses);

      TypeMetadata.Type convertedToType = null;

      if (MetadataUtil.isGeneric(mainClassType)) {
        convertedToType = TypeMetadata.Type.GENERIC;
      } else {
        if (MetadataUtil.isNumeric(mainClassType)) {
          convertedToType = TypeMetadata.Type.NUMERIC;
        } else {
          throw new IllegalArgumentException("Not a supported primary type " + quoteName(object.getClass()));
        }
      }

      Class<?>[] classArr = metadataClasses.toArray(new Class[metadataClasses.size()]);
      Object jsonObject = MappingUtil.getInstance().serialize(convertedObject);
      return new FunctionalItemObject<E>((E) convertedObject, jsonObject.toString(), convertedToType, classArr);
    } catch (IllegalArgumentException iae) {
      throw new IllegalArgumentException("Cannot create FunctionalItemObject for " + quoteName(object.getClass()), iae);
    } catch (SerializationException e) {
      throw new IllegalArgumentException("Cannot serialize type to JSON " + quoteName(object.getClass()), e);
    }
  }

  /**
   * Entry point of the reverse conversion; the whole class path is walked from its outermost
   * class.
   */
  protected Object getCorrectValue(Object value, TypeMetadata.Type metadataType, List<Class<?>> classes) {
    return getCorrectValue(classes, 0, value, metadataType);
  }

  /**
   * Interprets classes as a path. With [Map, List, Long], index 0 takes the map branch, each value
   * is converted at index 1 as a collection, and its elements at index 2, the last, are converted
   * as leaves. A container class in last position is not descended into, because the last-index
   * check comes before the container checks. Array classes are tested first, so an array anywhere
   * in the path goes to convertToArray.
   */
  protected Object getCorrectValue(List<Class<?>> classes, int index, Object value, TypeMetadata.Type metadataType) {
    if (classes.get(index).isArray()) {
      return convertToArray(classes, index, value, metadataType);

    }
    if (index == classes.size() - 1) {
      try {
        return getCorrectValue(classes.get(index), value, metadataType);
      } catch (IllegalArgumentException iae) {
        // A message from the leaf conversion is kept; without one, the offending value is appended
        // instead.
        String msg = iae.getMessage();
        throw new IllegalArgumentException("Illegal creation value for type '" + classes.get(index)
            + (msg != null ? "'. " + msg : ("': " + value)), iae.getCause());
      } catch (InvocationTargetException ite) {
        Throwable cause = ite.getCause();
        String msg = cause == null ? null : cause.getMessage();
        throw new IllegalArgumentException("Unable to create instance of '" + classes.get(index)
            + (msg != null ? '\'' : "': " + value), cause);
      }
    }

    if (Collection.class.isAssignableFrom(classes.get(index))) {
      return convertToCollection(classes, index, value, metadataType);

    } else if (Map.class.isAssignableFrom(classes.get(index))) {
      // Map values come back with String keys built by toString. An interface type gets a HashMap,
      // and a concrete type is created through its no-argument constructor. Any exception in this
      // block, including one from converting a value, is reported with the same "unable to create"
      // message and no cause.
      if (value == null) {
        return null;
      }
      if (!(value instanceof Map)) {
        throw new IllegalArgumentException("Value is not map type: " + value);
      }
      Set<Map.Entry> entrySet = ((Map) value).entrySet();
      Class<?> type = classes.get(index);
      try {
        Map<String, Object> res;
        if (type.isInterface()) {
          res = new HashMap<String, Object>(entrySet.size());
        } else {
          res = (Map) type.newInstance();
        }
        for (Map.Entry<?, ?> e : entrySet) {
          res.put(e.getKey().toString(), getCorrectValue(classes, index + 1, e.getValue(), metadataType));

        }
        return res;
      } catch (Exception e) {
        throw new IllegalArgumentException("Unable to create instance of container type: " + type);
      }
    }
    throw new IllegalArgumentException("Unrecognized container type: " + classes.get(index));
  }

  /**
   * Converts a single leaf value to clazz. Object returns the value as is. For primitive targets a
   * null value yields the zero or false default, so primitive array slots never receive null. For
   * other targets null stays null. Classes not listed below also return the value unchanged.
   */
  protected Object getCorrectValue(Class<?> clazz, Object value, TypeMetadata.Type metadataType)
      throws InvocationTargetException {
    if (clazz == Object.class) {
      return value;
    }
    if (clazz.isPrimitive()) {
      if (clazz == int.class) {
        return value != null ? PrimaryTypeUtil.convertToInt(value) : Integer.valueOf(0);
      }
      if (clazz == long.class) {
        return value != null ? PrimaryTypeUtil.convertToLong(value) : Long.valueOf(0);
      }
      if (clazz == short.class) {
        return value != null ? PrimaryTypeUtil.convertToShort(value) : Short.valueOf((short) 0);
      }
      if (clazz == byte.class) {
        return value != null ? PrimaryTypeUtil.convertToByte(value) : Byte.valueOf((byte) 0);
      }
      if (clazz == float.class) {
        return value != null ? PrimaryTypeUtil.convertToFloat(value) : Float.valueOf(0);
      }
      if (clazz == double.class) {
        return value != null ? PrimaryTypeUtil.convertToDouble(value) : Double.valueOf(0);
      }
      if (clazz == boolean.class) {
        return value != null ? PrimaryTypeUtil.convertToBoolean(value) : Boolean.FALSE;
      }
      if (clazz == char.class) {
        return value != null ? PrimaryTypeUtil.convertToChar(value) : Character.valueOf((char) 0);
      }
    }
    if (value == null) {
      return null;
    }
    if (clazz == String.class) {
      return PrimaryTypeUtil.convertToString(value);
    }
    if (clazz.isEnum()) {
      // An enum value of the right class is returned directly; anything else is looked up by its
      // toString text as a constant name, which throws IllegalArgumentException for an unknown
      // name.
      if (clazz.equals(value.getClass())) {
        return value;
      } else {
        return Enum.valueOf((Class<? extends Enum>) clazz, value.toString());
      }
    }
    if (clazz == Integer.class) {
      return PrimaryTypeUtil.convertToInt(value);
    }
    if (clazz == Long.class) {
      return PrimaryTypeUtil.convertToLong(value);
    }
    if (clazz == Short.class) {
      return PrimaryTypeUtil.convertToShort(value);
    }
    if (clazz == Byte.class) {
      return PrimaryTypeUtil.convertToByte(value);
    }
    if (clazz == Float.class) {
      return PrimaryTypeUtil.convertToFloat(value);
    }
    if (clazz == Double.class) {
      return PrimaryTypeUtil.convertToDouble(value);
    }
    if (clazz == Boolean.class) {
      return PrimaryTypeUtil.convertToBoolean(value);
    }
    if (clazz == Character.class) {
      return PrimaryTypeUtil.convertToChar(value);
    }
    if (clazz == BigInteger.class) {
      return PrimaryTypeUtil.convertToBigInteger(value);
    }
    if (clazz == BigDecimal.class) {
      return PrimaryTypeUtil.convertToBigDecimal(value);
    }
    return value;
  }

  /**
   * Returns a copy of classes with the last class replaced by elementType, keeping any array
   * dimension. For example, [List, String[][]] with Integer yields [List, Integer[][]]. If the
   * innermost class is Object, the entry is left unchanged. The input list must not be empty.
   */
  protected Class<?>[] toFIMConverterTypes(Class<?> elementType, List<Class<?>> classes) {
    List<Class<?>> result = new ArrayList<Class<?>>(classes.size());
    result.addAll(classes);

    int lastIndex = result.size() - 1;
    Class<?> metadataClass = result.get(lastIndex);

    if (metadataClass.isArray()) {
      int dimention = 0;

      while (metadataClass.isArray()) {
        ++dimention;
        metadataClass = metadataClass.getComponentType();
      }

      if (metadataClass != Object.class) {
        // A zero-length array of the counted dimension (new int[2] gives Integer[0][0]) exists
        // only to obtain the matching array class.
        result.set(lastIndex, Array.newInstance(elementType, new int[dimention]).getClass());
      }
    } else {
      if (metadataClass != Object.class) {
        result.set(lastIndex, elementType);
      }
    }

    return result.toArray(new Class[result.size()]);
  }

  /**
   * List and Set are tested before the general Collection, so the more specific marker class is
   * recorded. Top-level calls start with no precomputed element types and index 0. A value of no
   * supported kind yields null with nothing appended.
   */
  protected Object toSupportedType(Object object, List<Class<?>> metadataClasses, boolean ignoreNonPrimary) {
    if (object == null) {
      throw new IllegalArgumentException("Unable to find the type of 'null' object");
    }

    if (object instanceof Map) {
      return toMap(object, metadataClasses, null, 0, ignoreNonPrimary);
    }
    if (object instanceof List) {
      return toList(object, metadataClasses, null, 0, ignoreNonPrimary);
    }
    if (object instanceof Set) {
      return toSet(object, metadataClasses, null, 0, ignoreNonPrimary);
    }
    if (object instanceof Collection) {
      return toCollection(object, metadataClasses, null, 0, ignoreNonPrimary);
    }

    if (object.getClass().isArray()) {
      return toArray(object, metadataClasses, null, 0, ignoreNonPrimary);
    }

    Class<?> typeToConvert = object.getClass();

    return convertNonBeanValue(object, metadataClasses, ignoreNonPrimary, typeToConvert);
  }

  protected Object toCollection(Object object, List<Class<?>> metadataClasses, List<Class<?>> rootTypesToConvert,
      int index, boolean ignoreNonPrimary) {
    // Appends the marker before the element classes, so the path stays ordered outermost first.
    // Elements are collected into an ArrayList.
    metadataClasses.add(Collection.class);

    Collection<Object> in = (Collection<Object>) object;
    List<Object> out = new ArrayList<Object>(in.size());

    return findCommonTypesAndConvert(metadataClasses, rootTypesToConvert, index, ignoreNonPrimary, in, out);
  }

  protected Object toSet(Object object, List<Class<?>> metadataClasses, List<Class<?>> rootTypesToConvert, int index,
      boolean ignoreNonPrimary) {
    // Converted elements go into a HashSet, so elements whose converted values are equal collapse
    // into one.
    metadataClasses.add(Set.class);

    Set<Object> in = (Set<Object>) object;
    Set<Object> out = new HashSet<Object>(in.size());

    return findCommonTypesAndConvert(metadataClasses, rootTypesToConvert, index, ignoreNonPrimary, in, out);
  }

  protected Object toList(Object object, List<Class<?>> metadataClasses, List<Class<?>> rootTypesToConvert, int index,
      boolean ignoreNonPrimary) {
    metadataClasses.add(List.class);

    List<Object> in = (List<Object>) object;
    List<Object> out = new ArrayList<Object>(in.size());

    return findCommonTypesAndConvert(metadataClasses, rootTypesToConvert, index, ignoreNonPrimary, in, out);
  }

  protected Object toMap(Object object, List<Class<?>> metadataClasses, List<Class<?>> rootTypesToConvert, int index,
      boolean ignoreNonPrimary) {
    // The output map is sized to the input with load factor 1. Keys become strings through
    // getStringValue, so different keys with the same string form overwrite each other. An empty
    // map, or one with only null values, records String as its element type.
    metadataClasses.add(Map.class);

    Map<Object, Object> in = (Map<Object, Object>) object;
    Map<String, Object> out = new HashMap<String, Object>(in.size(), 1);

    if (in.isEmpty()) {
      metadataClasses.add(String.class);
    } else {
      List<Class<?>> elemTypes = convertEntries(in, out, rootTypesToConvert, index, ignoreNonPrimary);
      if (elemTypes == null) {
        metadataClasses.add(String.class);
      } else {
        metadataClasses.addAll(elemTypes);
      }
    }
    return out;
  }

  /**
   * Only object arrays are converted; primitive arrays, and object arrays whose elements yield no
   * types, are returned unchanged with their own class recorded. At top level (typeToConvert null)
   * the new array uses the first element's first recorded class, for example String for a String[]
   * input. A nested call converts against the component of typeToConvert, then records the
   * resulting array class in place of that component.
   */
  protected Object toArray(Object object, List<Class<?>> metadataClasses, Class<?> typeToConvert, int index,
      boolean ignoreNonPrimary) {
    if (object instanceof Object[]) {
      Object[] in = (Object[]) object;
      ArrayList<Object> temp = new ArrayList<Object>(in.length);

      if (typeToConvert == null) {
        List<Class<?>> elementTypes = convertElements(Arrays.asList(in), temp, null, 0, ignoreNonPrimary);

        if (elementTypes != null && !elementTypes.isEmpty()) {
          Object[] out = temp.toArray((Object[]) Array.newInstance(elementTypes.get(0), temp.size()));

          // parseTypeArray turns the array class into the recorded path, looking inside collection
          // and map components.
          metadataClasses.addAll(parseTypeArray(out, elementTypes, 0, ignoreNonPrimary));

          return out;
        }
      } else {
        List<Class<?>> convertedClasses = convertElements(Arrays.asList(in), temp,
            Collections.singletonList(typeToConvert.getComponentType()), 0, ignoreNonPrimary);

        if (convertedClasses != null && !convertedClasses.isEmpty()) {
          Class<?> componentType = convertedClasses.get(0);
          Object out = Array.newInstance(componentType, temp.size());

          int i = 0;
          for (Object elem : temp) {

            Array.set(out, i, elem);

            ++i;
          }

          convertedClasses.set(0, out.getClass());

          metadataClasses.addAll(parseTypeArray(out, convertedClasses, index, ignoreNonPrimary));

          return out;
        }
      }
    }
    metadataClasses.add(object.getClass());

    return object;
  }

  /**
   * Builds a collection of the kind at classes[index] through PrimaryTypeUtil and converts each
   * element at index + 1. Arrays are accepted as a source as well as collections; null returns
   * null.
   */
  protected Collection convertToCollection(List<Class<?>> classes, int index, Object value,
      TypeMetadata.Type metadataType) {
    if (value == null) {
      return null;
    }
    if (value.getClass().isArray()) {
      int len = Array.getLength(value);
      Collection res = PrimaryTypeUtil.createCollection(classes.get(index), len);
      for (int i = 0; i < len; ++i) {
        res.add(getCorrectValue(classes, index + 1, Array.get(value, i), metadataType));

      }
      return res;
    }
    if (!(value instanceof Collection)) {
      throw new IllegalArgumentException("Value is not collection type: " + value);
    }
    Collection collection = (Collection) value;
    Collection res = PrimaryTypeUtil.createCollection(classes.get(index), collection.size());
    for (Object elem : collection) {
      res.add(getCorrectValue(classes, index + 1, elem, metadataType));
    }
    return res;
  }

  /**
   * An array that already has the only class in the path is returned as is, without a copy.
   * Otherwise the source elements are gathered into a collection, and each is converted at the
   * same index against the component type. For Integer[][] each element is converted as Integer[],
   * and that array's elements as leaves. Array.set unboxes the leaf results when the component is
   * primitive.
   */
  protected Object convertToArray(List<Class<?>> classes, int index, Object value, TypeMetadata.Type metadataType) {
    if (value == null) {
      return null;
    }

    Collection<Object> data;
    if (value.getClass().isArray()) {
      if (classes.size() == 1 && value.getClass().equals(classes.get(0))) {
        return value;
      } else {
        int len = Array.getLength(value);
        data = new ArrayList<Object>(len);
        for (int i = 0; i < len; ++i) {
          data.add(Array.get(value, i));
        }
      }

    } else if (value instanceof Collection) {
      data = (Collection) value;
    } else {
      throw new IllegalArgumentException("Value is not collection type: " + value);
    }
    ArrayList<Class<?>> params = new ArrayList<Class<?>>();
    params.addAll(classes);

    // elements are converted with the component type in place of the array type
    Class component = classes.get(index).getComponentType();
    value = Array.newInstance(component, data.size());
    Class arrType = classes.get(index);
    // params is a local copy, so swapping in the component type never alters the caller's list.
    params.set(index, component);

    int i = 0;
    for (Iterator<Object> it = data.iterator(); it.hasNext(); ++i) {
      Array.set(value, i, getCorrectValue(params, index, it.next(), metadataType));
    }
    params.set(index, arrType);
    return value;
  }

  /**
   * Enums and functional items are flattened to strings only when ignoreNonPrimary is set.
   * Otherwise they are kept, with FunctionalItem.class rather than the concrete class recorded for
   * items. Unsupported types return null and record nothing; callers detect this from the null
   * result or the empty type list.
   */
  protected Object convertNonBeanValue(Object object, List<Class<?>> metadataClasses, boolean ignoreNonPrimary,
      Class<?> typeToConvert) {
    if (typeToConvert.isEnum()) {
      if (ignoreNonPrimary) {
        metadataClasses.add(String.class);
        return ((Enum<?>) object).name();
      } else {
        metadataClasses.add(typeToConvert);
        return object;
      }
    } else if (FunctionalItem.class.isAssignableFrom(typeToConvert)) {
      if (ignoreNonPrimary) {
        metadataClasses.add(String.class);
        return ((FunctionalItem) object).getUID();
      } else {
        metadataClasses.add(FunctionalItem.class);
        return object;
      }
    } else if (PrimaryTypeUtil.isPrimarySupportedElementType(typeToConvert)) {
      metadataClasses.add(typeToConvert);
      if (typeToConvert == String.class) {
        return PrimaryTypeUtil.convertToString(object);
      }
      return object;
    }
    return null;
  }

  /**
   * Chooses the conversion from the precomputed common type at index rather than from the
   * element's own class; an empty list means String. Container kinds move on to index + 1, while
   * arrays keep the index because toArray works on their component type.
   */
  protected Object convertElementsToMetadataType(Object object, List<Class<?>> metadataClasses,
      List<Class<?>> rootTypesToConvert, int index, boolean ignoreNonPrimary) {
    Class<?> typeToConvert = rootTypesToConvert.isEmpty() ? String.class : rootTypesToConvert.get(index);

    if (typeToConvert == Map.class) {
      return toMap(object, metadataClasses, rootTypesToConvert, index + 1, ignoreNonPrimary);
    }
    if (typeToConvert == List.class) {
      return toList(object, metadataClasses, rootTypesToConvert, index + 1, ignoreNonPrimary);
    }
    if (typeToConvert == Set.class) {
      return toSet(object, metadataClasses, rootTypesToConvert, index + 1, ignoreNonPrimary);
    }
    if (typeToConvert == Collection.class) {
      return toCollection(object, metadataClasses, rootTypesToConvert, index + 1, ignoreNonPrimary);
    }
    if (typeToConvert.isArray()) {
      return toArray(object, metadataClasses, typeToConvert, index, ignoreNonPrimary);
    }

    return convertNonBeanValue(object, metadataClasses, ignoreNonPrimary, typeToConvert);
  }

  /**
   * Common value types are computed once over all values when the caller supplies none. Null
   * values are stored as null and contribute no type. The returned types come only from the first
   * non-null value, and later values are not compared with them. The method returns null when
   * every value is null.
   */
  protected List<Class<?>> convertEntries(Map<?, ?> in, Map<String, Object> out, List<Class<?>> rootTypesToConvert,
      int index, boolean ignoreNonPrimary) {
    if (in.isEmpty()) {
      return Collections.singletonList(String.class);
    }

    if (rootTypesToConvert == null) {
      rootTypesToConvert = new ArrayList<Class<?>>(2);

      PrimaryTypeUtil.findCommonElementsHierarchyTypes(in.values(), rootTypesToConvert);

    }

    String key = null;
    Object convertedValue = null;
    List<Class<?>> elementTypes = null;
    for (Map.Entry<?, ?> entry : in.entrySet()) {
      // Keys are converted with tryConvert, so a null key raises IllegalArgumentException from
      // toSupportedType.
      key = getStringValue(entry.getKey(), true);
      if (entry.getValue() == null) {
        out.put(key, null);
        continue;
      }
      List<Class<?>> eTypes = new ArrayList<Class<?>>(3);
      convertedValue = convertElementsToMetadataType(entry.getValue(), eTypes, rootTypesToConvert, index,
          ignoreNonPrimary);
      if (elementTypes == null) {
        elementTypes = eTypes;
      }
      out.put(key, convertedValue);
    }
    return elementTypes;
  }

  /**
   * Same scheme as convertEntries for collection elements. The elements are copied into a list for
   * the common-type search, nulls are passed through, and the first non-null element decides the
   * returned types.
   */
  protected List<Class<?>> convertElements(Collection<Object> in, Collection<Object> out,
      List<Class<?>> rootTypesToConvert, int index, boolean ignoreNonPrimary) {

    if (rootTypesToConvert == null) {
      rootTypesToConvert = new ArrayList<Class<?>>(2);
      List<?> toFind = new ArrayList<Object>(in);
      PrimaryTypeUtil.findCommonElementsHierarchyTypes(toFind, rootTypesToConvert);

    }

    List<Class<?>> elementsTypes = null;
    Object convertedElement = null;
    for (Object element : in) {
      if (element == null) {
        out.add(null);
        continue;
      }
      List<Class<?>> eTypes = new ArrayList<Class<?>>(3);
      convertedElement = convertElementsToMetadataType(element, eTypes, rootTypesToConvert, index, ignoreNonPrimary);
      if (elementsTypes == null) {
        elementsTypes = eTypes;
      }
      out.add(convertedElement);
    }

    return elementsTypes;
  }

  /**
   * Converts each non-null element only to learn its types, discarding the converted values. It
   * requires every element's types to be a leading part of the first element's types, otherwise
   * throwing. For example, [List, String] followed by [List] passes, but [Map, String] does not.
   * When rootTypesToConvert is given, it is modified in place, and each non-null element peels one
   * array level off the entry at index.
   */
  protected List<Class<?>> getArrayElementsType(Object[] array, List<Class<?>> rootTypesToConvert, int index,
      boolean ignoreNonPrimary) {
    List<Class<?>> elementTypes = null;
    for (int i = 0; i < array.length; ++i) {
      Object element = array[i];

      if (element != null) {
        if (rootTypesToConvert == null) { // TODO: how to reduce several dimension types to one
                                          // type?
          rootTypesToConvert = PrimaryTypeUtil.findCommonElementsHierarchy(Arrays.asList(array));
        } else {
          Class<?> type = rootTypesToConvert.get(index).getComponentType();
          if (type != null) {
            rootTypesToConvert.set(index, type);
          }
        }
        List<Class<?>> nextElementTypes = new ArrayList<Class<?>>(3);
        convertElementsToMetadataType(element, nextElementTypes, rootTypesToConvert, index, ignoreNonPrimary);
        if (elementTypes == null) {
          elementTypes = nextElementTypes;
        } else if (elementTypes.size() < nextElementTypes.size()
            || !elementTypes.subList(0, nextElementTypes.size()).equals(nextElementTypes)) {
          throw new IllegalArgumentException(
              "Only array with values of same type are supported " + quoteName(array.getClass()));
        }
      }
    }
    return elementTypes;
  }

  /**
   * Strings pass through unchanged. With tryConvert, the value is first converted with
   * ignoreNonPrimary off, so enums stay enums, and then rendered by the second call. The second
   * call serializes to JSON text, falling back to toString when serialization fails. An
   * unsupported value raises IllegalArgumentException naming its class.
   */
  protected String getStringValue(Object object, boolean tryConvert) {
    String result;
    if (object instanceof String) {
      result = (String) object;
    } else {
      if (tryConvert) {
        Object convertedObject = toSupportedType(object, new ArrayList<Class<?>>(3), false);

        if (object != null && convertedObject == null) {
          throw new IllegalArgumentException("Not a supported primary type " + quoteName(object.getClass()));
        }

        result = getStringValue(convertedObject, false);

        if (result == null && convertedObject != null) {
          throw new IllegalArgumentException("Not a supported primary type " + quoteName(object.getClass()));
        }
      } else {
        try {
          result = MappingUtil.getInstance().serialize(object).toString();
        } catch (SerializationException e) {
          result = object.toString();
        }
      }
    }

    return result;
  }

  /**
   * Counts array dimensions, starting at 1 for the outermost level; String[][] gives 2 with
   * component String. A non-array records its own class, and primitive components record the whole
   * array class. Only collection or map components need the per-element scan for inner types,
   * which PrimaryTypeUtil combines with the dimension and component.
   */
  protected List<Class<?>> parseTypeArray(Object object, List<Class<?>> rootTypesToConvert, int index,
      boolean ignoreNonPrimary) {
    Class<?> clazz = object.getClass();
    int dims = 1;
    List<Class<?>> types = new ArrayList<Class<?>>(2);

    Class<?> compType = clazz.getComponentType();

    if (compType == null) {
      types.add(clazz);
      return types;
    }
    while (compType.isArray()) {
      ++dims;
      compType = compType.getComponentType();
    }

    Class<?> componentClass = compType;
    if (componentClass.isPrimitive()) {
      types.add(object.getClass());
      return types;
    }
    List<Class<?>> innerTypes = null;

    if (Collection.class.isAssignableFrom(componentClass) || Map.class.isAssignableFrom(componentClass)) {
      innerTypes = getArrayElementsType((Object[]) object, rootTypesToConvert, index, ignoreNonPrimary);
    }
    PrimaryTypeUtil.addArrayClass(types, dims, componentClass, innerTypes);

    return types;
  }

  /**
   * Shared tail of the three collection converters. An empty input, or one whose elements are all
   * null, records String as its element type; otherwise the first non-null element's types are
   * appended after the marker already added.
   */
  protected Collection<Object> findCommonTypesAndConvert(List<Class<?>> metadataClasses,
      List<Class<?>> rootTypesToConvert, int index, boolean ignoreNonPrimary, Collection<Object> in,
      Collection<Object> out) {
    if (in.isEmpty()) {
      metadataClasses.add(String.class);
    } else {
      List<Class<?>> elemTypes = convertElements(in, out, rootTypesToConvert, index, ignoreNonPrimary);
      if (elemTypes == null) {
        metadataClasses.add(String.class);
      } else {
        metadataClasses.addAll(elemTypes);
      }
    }
    return out;
  }

  protected static String quoteName(Class<?> clazz) {
    return quoteName(clazz.getName());
  }

  /**
   * Wraps the name in single quotes, for example 'java.lang.String', for error messages.
   */
  protected static String quoteName(String name) {
    return new StringBuilder().append('\'').append(name).append('\'').toString();
  }

}
