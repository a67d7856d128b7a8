/*
 * Converts loose values, such as quoted strings or other Number types, into requested Java types,
 * and infers from a collection's runtime contents the chain of container and element classes that
 * describes it. Each converter returns a value of the exact type unchanged, narrows or widens
 * another Number through its accessor, and otherwise parses the unquoted string form. For type
 * inference, findCommonElementsHierarchyTypes calls findCommonElementsHierarchyTypes0, which takes
 * the first class common to all non-null elements of one nesting level, records Map, List, Set,
 * Collection, an Array marker, FunctionalItem or that class, and flattens the next level with
 * addNextDepth before recursing. The outer method then folds the Array markers into array classes
 * through addArrayClass.
 */
package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.impl.services.fim.metadata.GenericTypeUtil;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TypeUtils {
  /**
   * not instance
   */
  private TypeUtils() {
  }
  
  /**
   * Null becomes FALSE, and any text other than "true" in any case gives false, e.g. "'yes'"
   * becomes "yes" and then false.
   */
  static Object convertToBoolean(Object value) {
    if (value instanceof Boolean) {
      return value;
    } else if (value == null) {
      return Boolean.FALSE;
    }
    
    if (value instanceof String) {
      value = removeQuotes((String) value);
    }
    return Boolean.valueOf(value.toString());
  }

  /**
   * A Number is narrowed with byteValue, so Integer 300 becomes 44, but the string "300" throws
   * NumberFormatException; a null value fails at toString with NullPointerException, as in the
   * other numeric converters.
   */
  static Object convertToByte(Object value) {
    if (value instanceof Byte) {
      return value;
    } else if (value instanceof Number) {
      return Byte.valueOf(((Number) value).byteValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return Byte.valueOf(value.toString());
  }
  
  /**
   * A Number becomes its char code, e.g. 65 gives 'A'. Longer strings are trimmed and read by
   * Long.decode as decimal, 0x hex or leading-zero octal ("0x41" gives 'A'), one character is used
   * as is, and "" gives '\0'; quotes are not removed here.
   */
  static Object convertToChar(Object value) {
    if (value instanceof Character) {
      return value;
    } else if (value instanceof Number) {
      return new Character((char) ((Number) value).intValue());
    }
    
    String str = value.toString();
    str = str.length() > 1 ? str.trim() : str;
    return new Character(str.length() > 1 ? (char) Long.decode(str).intValue() : 
        str.length() == 1 ? str.charAt(0) : '\0');
  }

  static Object convertToShort(Object value) {
    if (value instanceof Short) {
      return value;
    } else if (value instanceof Number) {
      return Short.valueOf(((Number) value).shortValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return Short.valueOf(value.toString());
  }
  
  /**
   * Narrowing truncates, e.g. Double 3.9 gives 3, whereas the string "3.9" throws
   * NumberFormatException.
   */
  static Object convertToInt(Object value) {
    if (value instanceof Integer) {
      return value;
    } else if (value instanceof Number) {
      return new Integer(((Number) value).intValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return Integer.valueOf(value.toString());
  }

  static Object convertToLong(Object value) {
    if (value instanceof Long) {
      return value;
    } else if (value instanceof Number) {
      return new Long(((Number) value).longValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return Long.valueOf(value.toString());
  }
  
  static Object convertToFloat(Object value) {
    if (value instanceof Float) {
      return value;
    } else if (value instanceof Number) {
      return new Float(((Number) value).floatValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return Float.valueOf(value.toString());
  }
  
  static Object convertToDouble(Object value) {
    if (value instanceof Double) {
      return value;
    } else if (value instanceof Number) {
      return new Double(((Number) value).doubleValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return Double.valueOf(value.toString());
  }

  static Object convertToBigInteger(Object value) {
    if (value instanceof BigInteger) {
      return value;
    } else if (value instanceof Number) {
      // Going through longValue drops fractions and cannot carry values beyond the long range.
      return BigInteger.valueOf(((Number) value).longValue());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return new BigInteger(value.toString());
  }

  static Object convertToBigDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return value;
    } else if (value instanceof Number) {
      // Using toString keeps the decimal form, e.g. Double 0.1 gives exactly 0.1 instead of its
      // binary expansion.
      return new BigDecimal(value.toString());
    }

    if (value instanceof String) {
      value = removeQuotes((String) value);
    }

    return new BigDecimal(value.toString());
  }
  
  /**
   * Unlike the other converters, null passes through as null.
   */
  static Object convertToString(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof String) {
      return value;
    }
    
    return value.toString();
  }
  
  /**
   * Only exactly Set.class yields a HashSet; any other type, including SortedSet, gets an
   * ArrayList, with len as the initial capacity.
   */
  static Collection<?> createCollection(Class<?> collectionType, int len) {
    if (Set.class.equals(collectionType)) {
      return new HashSet<Object>(len);
    }
    
    return new ArrayList<Object>(len);
  }
  
  /**
   * After trimming, a leading ' or " is removed, and a trailing ' or " is removed only when a
   * leading one was; the two need not match, so 'abc" gives abc while abc" stays unchanged.
   */
  static String removeQuotes(String value) {
    value = value.trim();
    if (value.length() > 0) {
      char quote = value.charAt(0);
      // only quotes
      boolean hasOpen = quote == '"' || quote == '\'';
      
      quote = value.charAt(value.length() - 1);
      // only quotes
      boolean hasClose = hasOpen && (quote == '"' || quote == '\'');
      
      if (hasOpen || hasClose) {
        value = value.substring(hasOpen ? 1 : 0, hasClose ?
            value.length() - 1 : value.length());
      }
    }
    
    return value;
  }
  
  /**
   * Serializes the value with the default JSON mapping.
   * 
   * @param initialValue the value reported if serialization fails
   * @param valueToSerialize
   * @return the serialized value
   */
  static Object toDefaultJSON(Object initialValue, Object valueToSerialize) {
    try {
      return MappingUtil.getInstance().serialize(valueToSerialize);
      
    } catch (SerializationException e) {
      // The message names initialValue and its class rather than the value actually serialized.
      throw new IllegalArgumentException("Unable to create JSON object for '" + initialValue + 
          (initialValue == null ? '\'' : "', type '" + initialValue.getClass().getName()) + '\'', e);
    }
  }
  
  /**
   * Folding example: temp [Array, Array, String] passes dims 2 with String to addArrayClass; for
   * [Array, int[].class] the component int is used and dims grows to 2.
   */
  static void findCommonElementsHierarchyTypes(Collection<?> collection,
      List<Class<?>> metadataClasses, FunctionalItemHelper helper) {
    List<Class<?>> temp = new ArrayList<Class<?>>(5);
    findCommonElementsHierarchyTypes0(collection, temp, helper);
    
    // collapse runs of Array markers into real array classes
    int dims = 0;
    for (Class<?> class1 : temp) {
      if (class1 == Array.class) {
        dims++;
        
      } else {
        if (dims == 0) {
          metadataClasses.add(class1);
          continue;
          
        } else {
          Class<?> innerType = class1.getComponentType();
          if (innerType == null) {
            addArrayClass(metadataClasses, dims, class1, null);
          } else {
            // primitive array
            dims++;
            addArrayClass(metadataClasses, dims, innerType, null);
          }
          
          dims = 0;
        }
      }
    }
  }
  
  static void findCommonElementsHierarchyTypes0(Collection<?> collection,
      List<Class<?>> metadataClasses, FunctionalItemHelper helper) {
    // An empty hierarchy, e.g. when every element is null, falls back to String.
    List<Class<?>> hierachy = findCommonElementsHierarchy(collection, helper);
    Class<?> typeToConvert = hierachy.isEmpty() ? String.class : hierachy.get(0);
    
    Collection<Object> nextDepth = new ArrayList<Object>();
    Class<?> elementsType = null;
    
    // The values of all maps on this level are pooled and examined as the next level; if elements
    // mix container kinds, addNextDepth returns Object and the walk stops with no element type
    // recorded.
    if (typeToConvert == Map.class) {
      metadataClasses.add(Map.class);
      
      for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
        Object next = iterator.next();
        elementsType = addNextDepth(nextDepth, next, elementsType);
        if (elementsType == Object.class) {
          return;
        }
      }

      findCommonElementsHierarchyTypes0(nextDepth, metadataClasses, helper);
      
    } else if (typeToConvert == List.class || typeToConvert == Set.class ||
        typeToConvert == Collection.class) {
      metadataClasses.add(typeToConvert);
      
      for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
        Object next = iterator.next();
        elementsType = addNextDepth(nextDepth, next, elementsType);
        if (elementsType == Object.class) {
          return;
        }
      }

      findCommonElementsHierarchyTypes0(nextDepth, metadataClasses, helper);
      
    } else if (typeToConvert.isArray()) {
      metadataClasses.add(Array.class);
      
      for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
        Object next = iterator.next();
        if (next != null) {
          elementsType = addNextDepth(nextDepth, next, elementsType);
          if (elementsType == Array.class) {
            findCommonElementsHierarchyTypes0(nextDepth, metadataClasses, helper);
            return;
          }
          
          metadataClasses.add(elementsType);
          return;
        }
      }
    } else if (GenericTypeUtil.isFunctionalItem(typeToConvert)) {
      // here elementsType is null
      metadataClasses.add(FunctionalItem.class);
      
    } else {
      // Any other class is recorded as the element type and ends the recursion.
      metadataClasses.add(typeToConvert);
    }
  }
  
  /**
   * Returns the kind of the elements seen so far on one level and adds their children to
   * nextDepth. Null leaves the kind unchanged, a container of another kind than earlier ones gives
   * Object, and a plain object is added itself and returns its own class without being compared to
   * earlier kinds.
   */
  static Class<?> addNextDepth(Collection<Object> nextDepth, Object next, 
      Class<?> otherElementsClass) {
    if (next == null) {
      return otherElementsClass;
    }
    
    /*
     * all non-null elements of one level must be of the same container
     * kind, otherwise Object.class is returned
     */
    if (next instanceof Map) {
      if (otherElementsClass != null && otherElementsClass != Map.class) {
        return Object.class;
      }
      
      nextDepth.addAll(((Map<?, ?>) next).values());
      
      return Map.class;
      
    } else if (next instanceof Collection) {
      if (otherElementsClass != null && otherElementsClass != Collection.class) {
        return Object.class;
      }
      
      nextDepth.addAll((Collection<?>) next);
      
      return Collection.class;
    }
    
    Class<?> compType = next.getClass().getComponentType();
    if (compType != null) {
      if (otherElementsClass != null && otherElementsClass != Array.class) {
        return Object.class;
      }
      
      // A one-dimensional array contributes only its component type, and its elements are not
      // added to nextDepth.
      if (! compType.isArray()) {
        return compType;
      }
      
      int len = Array.getLength(next);
      for (int i = 0; i < len; i++) {
        nextDepth.add(Array.get(next, i));
      }
      
      return Array.class;
    }
    
    nextDepth.add(next);
    
    return next.getClass();
  }
  
  /**
   * True for primitives and for classes that MetadataUtil reports as generic or numeric.
   */
  static boolean isPrimarySupportedElementType(Class<?> valueClass) {
    return valueClass.isPrimitive() ||
        MetadataUtil.isGeneric(valueClass) || 
        MetadataUtil.isNumeric(valueClass);
  }
  
  static void addArrayClass(List<Class<?>> types, int dims, 
      Class<?> componentClass, List<Class<?>> innerTypes) {
    // After the array class, the rest of innerTypes is appended; its first entry is removed first,
    // changing the caller's list.
    types.add(GenericTypeUtil.getRealType(componentClass, dims));
    
    if (innerTypes != null) {
      // skip the first
      innerTypes.remove(0);
      
      types.addAll(innerTypes);
    }
  }
  
  /**
   * Search for TypeMetadata classes common for all elements
   */
  static List<Class<?>> findCommonElementsHierarchy(Collection<?> in, FunctionalItemHelper helper) {
    // Distinct classes are kept in first-seen order; if every non-null element has the same class,
    // that class's hierarchy is used directly, otherwise the hierarchies are intersected.
    Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
    Class<?> type = null;
    boolean isSame = true;
    
    for (Iterator<?> iter = in.iterator(); iter.hasNext();) {
      Object object = iter.next();
      
      if (object != null) {
        Class<? extends Object> nextType = object.getClass();
        
        classes.add(nextType);
        
        if (type == null) {
          type = nextType;
        }
        
        if (isSame) {
          isSame = nextType == type;
        }
      }
    }
    
    return isSame ? new LinkedList<Class<?>>(getTypeHierarchy(type, helper)) :
      findCommonTypeHierarchy(classes, helper);
  }
  
  /**
   * Its only call in this file passes at least two classes, so commonTypes is set before use.
   * retainAll keeps the first class's order, so the caller's get(0) is the earliest of that
   * class's types that all classes share.
   */
  static List<Class<?>> findCommonTypeHierarchy(Set<Class<?>> classes, FunctionalItemHelper helper) {
    Set<Class<?>> commonTypes = null;
    
    for (Iterator<Class<?>> iter = classes.iterator(); iter.hasNext();) {
      Class<?> clazz = iter.next();
      
      if (commonTypes == null) {
        // initial
        commonTypes = new LinkedHashSet<Class<?>>(getTypeHierarchy(clazz, helper));
        
      } else {
        commonTypes.retainAll(getTypeHierarchy(clazz, helper));
      }
    }
    
    return new LinkedList<Class<?>>(commonTypes);
  }
  
  /**
   * Finds classes, interfaces, Collection-s, Map-s, etc.
   */
  static Set<Class<?>> getTypeHierarchy(Class<?> clazz, FunctionalItemHelper helper) {
    // Walks superclasses and interfaces breadth first and collects container markers or
    // helper-known classes. Example: for ArrayList, the class itself adds List and Collection,
    // then its superclass AbstractList also matches List, so the walk returns {List, Collection}.
    Set<Class<?>> types = new LinkedHashSet<Class<?>>();
    
    if (clazz != null) {
      Set<Class<?>> typesNextStep = new LinkedHashSet<Class<?>>();
      typesNextStep.add(clazz);
      
      do {
        for (Iterator<Class<?>> iterator = typesNextStep.iterator(); iterator.hasNext();) {
          Class<?> superClazz = (Class<?>) iterator.next();
          
          // The result for the starting types is ignored, so the walk goes on after them; only a
          // matching superclass ends it early.
          addContainerOrItemTypes(superClazz, types, helper);
        }
        
        Set<Class<?>> currentTypes = new LinkedHashSet<Class<?>>(typesNextStep);
        typesNextStep.clear();
        
        for (Iterator<Class<?>> iterator = currentTypes.iterator(); iterator.hasNext();) {
          Class<?> type = (Class<?>) iterator.next();
          
          Class<?> superClass = type.getSuperclass();
          if (superClass != null && superClass != Object.class) {
            if (addContainerOrItemTypes(superClass, types, helper)) {
              // container or functional item type found - this is the end
              return types;
            }
            
            typesNextStep.add(superClass);
          }
          Class<?>[] interfaces = type.getInterfaces();
          for (Class<?> iInterface : interfaces) {
            // Interfaces whose names start with "java." are not walked; the standard containers
            // are detected through isAssignableFrom instead.
            if (! iInterface.getName().startsWith("java.")) {
              typesNextStep.add(iInterface);
            }
          }
        }
      } while (! typesNextStep.isEmpty());
    }
    
    return types;
  }
  
  /**
   * Checks run in order List, Set, Collection, Map, functional item, so a class that is both a
   * List and a Set is recorded as a List. These matches return true, while a class that only
   * resolves through helper.findClass is added but returns false, letting the walk continue.
   */
  static boolean addContainerOrItemTypes(Class<?> clazz, Set<Class<?>> typesList, 
      FunctionalItemHelper helper) {
    if (clazz != null && clazz != Object.class) {
      if (List.class.isAssignableFrom(clazz)) {
        typesList.add(List.class);
        typesList.add(Collection.class);
        
        return true;
        
      } else if (Set.class.isAssignableFrom(clazz)) {
        typesList.add(Set.class);
        typesList.add(Collection.class);
        
        return true;
        
      } else if (Collection.class.isAssignableFrom(clazz)) {
        typesList.add(Collection.class);
        
        return true;
        
      } else if (Map.class.isAssignableFrom(clazz)) {
        typesList.add(Map.class);
        
        return true;
        
      } else if (GenericTypeUtil.isFunctionalItem(clazz)) {
        typesList.add(FunctionalItem.class);
        
        return true;
        
      } else {
        try {
          helper.findClass(clazz.getName());
          
          typesList.add(clazz);
          
        } catch (ClassNotFoundException e) {
          // not used as item type
        }
      }
    }
    
    return false;
  }
}
