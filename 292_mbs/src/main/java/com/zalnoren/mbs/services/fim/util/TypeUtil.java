package com.zalnoren.mbs.services.fim.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Common use utility methods.
 * 
 * In the functional item model, values of a single parameter must have the same type. This utility
 * class provides operations on types and values.
 * 
 */
public final class TypeUtil {
  private TypeUtil() {
    // Not instantiable class
  }

  /**
   * Value equality method that is more sophisticated than the object 'equals' method one.
   * 
   * Behaves the same as the equals method unless the values are of composite type and/or numeric
   * types.
   * 
   * For composite type the method is called for each of the elements or values in case of
   * Map. Values of a map are equal only if values of a map are equal
   * and keys are equal.
   * 
   * For numeric types values are compared independent of the type when different types are
   * involved.
   * The method returns false for all combinations of null and non-null arguments.
   * 
   * null and null argument inputs results in true.
   * 
   * @param <T> manifest type of the values
   * 
   * @param o1 value object
   * @param o2 value object
   * @return true if the values/objects are equals based on the described algorithm
   */
  public static <T> boolean deepEquals(T o1, T o2) {
    // Identity covers both-null and same-instance, so the null checks below only see at least one
    // non-null side.
    if (o1 == o2)
      return true;

    if ((o1 == null) || (o2 == null))
      return false;

    // A FunctionalItem is equal only to another FunctionalItem with the same non-null UID; two
    // items that both have a null UID are unequal unless they are the same instance.
    if (o1 instanceof FunctionalItem) {
      String uid1 = ((FunctionalItem) o1).getUID();
      return (uid1 != null) && (o2 instanceof FunctionalItem)
          && uid1.equals(((FunctionalItem) o2).getUID());
    } else if (o1 instanceof Map) {
      // Dispatch is on the type of o1 only. A Map compared with a non-Map is false here even when
      // o2's own equals would say otherwise.
      return (o2 instanceof Map)
          && deepEquals((Map) o1, ((Map) o2));
    } else if (o1 instanceof Collection) {
      return (o2 instanceof Collection)
          && deepEquals((Collection) o1, (Collection) o2);
    } else if (o1.getClass().isArray()) {
      // Arrays of different component types, for example int[] against long[], fall through
      // arrayEquals and compare as false.
      return o2.getClass().isArray() && arrayEquals(o1, o2);
    } else if ((o1 instanceof Number) && (o2 instanceof Number)) {
      // Numbers of different types are compared by value
      return numberEquals((Number) o1, (Number) o2);
    }

    // Mixed types such as Integer against String reach this line, and the result is whatever
    // o1.equals decides.
    return o1.equals(o2);
  }

  /**
   * Array type not known
   */
  private static boolean arrayEquals(Object array1, Object array2) {
    // Stays false when the two arrays have different primitive component types, or when one array
    // is primitive and the other holds objects.
    boolean result = false;
    if ((array1 instanceof Object[]) && (array2 instanceof Object[]))
      result = deepEquals((Object[]) array1, (Object[]) array2);
    else if ((array1 instanceof boolean[]) && (array2 instanceof boolean[]))
      result = Arrays.equals((boolean[]) array1, (boolean[]) array2);
    else if ((array1 instanceof byte[]) && (array2 instanceof byte[]))
      result = Arrays.equals((byte[]) array1, (byte[]) array2);
    else if ((array1 instanceof int[]) && (array2 instanceof int[]))
      result = Arrays.equals((int[]) array1, (int[]) array2);
    else if ((array1 instanceof long[]) && (array2 instanceof long[]))
      result = Arrays.equals((long[]) array1, (long[]) array2);
    else if ((array1 instanceof char[]) && (array2 instanceof char[]))
      result = Arrays.equals((char[]) array1, (char[]) array2);
    else if ((array1 instanceof short[]) && (array2 instanceof short[]))
      result = Arrays.equals((short[]) array1, (short[]) array2);
    else if ((array1 instanceof float[]) && (array2 instanceof float[]))
      result = Arrays.equals((float[]) array1, (float[]) array2);
    else if ((array1 instanceof double[]) && (array2 instanceof double[]))
      result = Arrays.equals((double[]) array1, (double[]) array2);
    return result;
  }

  /**
   * Object array type
   * 
   * @param <E> array component type
   */
  public static <E> boolean deepEquals(E[] array1, E[] array2) {
    if (array1 == array2)
      return true;

    if (array1 == null || array2 == null)
      return false;

    int length = array1.length;

    if (array2.length != length)
      return false;

    for (int i = 0; i < length; i++) {
      E elem1 = array1[i];
      E elem2 = array2[i];

      // A null element matches only a null at the same index; both-null pairs pass the identity
      // test.
      if (elem1 != elem2
          && (elem1 == null || !deepEquals(elem1, elem2)))
        return false;
    }

    return true;
  }

  /**
   * Method comparing maps of strings.
   */
  public static <V> boolean deepEquals(Map<String, V> map1, Map<String, V> map2) {
    if (map1 == map2)
      return true;

    if ((map1 == null) || (map2 == null))
      return false;

    if (map1.size() != map2.size())
      return false;

    // The sizes already match, so checking every key of map1 is enough to prove equality. An extra
    // key in map2 would need a missing key in map1.
    for (Iterator<?> i = map1.entrySet().iterator(); i.hasNext();) {
      Map.Entry<?, V> entry = (Map.Entry<?, V>) i.next();
      Object key = entry.getKey();
      V value = entry.getValue();

      if (value == null) {
        // A null value in map1 matches only a key present in map2 that also maps to null. A plain
        // get would not tell an absent key from a null value.
        if ((map2.get(key) != null) || !(map2.containsKey(key))) {
          return false;
        }
      } else {
        if (!deepEquals(value, map2.get(key)))
          return false;
      }
    }

    return true;
  }

  /**
   * Method comparing collections.
   * List collections get extra check for the element order.
   */
  public static <E> boolean deepEquals(Collection<E> collection1,
      Collection<E> collection2) {
    if (collection1 == collection2)
      return true;

    if ((collection1 == null) || (collection2 == null))
      return false;

    if (collection1.size() != collection2.size())
      return false;

    // Ordered comparison is used only when both sides are Lists. A List against a Set goes through
    // the unordered containment loop.
    if ((collection1 instanceof List) && (collection2 instanceof List)) {
      return deepEquals((List<E>) collection1,
          (List<E>) collection2);
    } else {
      // The unordered check is one-way containment with equal sizes. Duplicates are not counted,
      // so [a, a, b] and [a, b, b] compare equal.
      for (Iterator<E> e1 = collection1.iterator(); e1.hasNext();) {
        E elem1 = e1.next();
        if (!contains(collection2, elem1))
          return false;
      }
      return true;
    }
  }

  /**
   * List comparison
   * 
   * @param <E> list component type
   */
  private static <E> boolean deepEquals(List<E> list1, List<E> list2) {
    // The callers compare sizes first, so stopping at the shorter list here never hides a length
    // difference.
    ListIterator<E> e1 = list1.listIterator();
    ListIterator<E> e2 = list2.listIterator();
    while (e1.hasNext() && e2.hasNext()) {
      E elem1 = e1.next();
      E elem2 = e2.next();
      if (!deepEquals(elem1, elem2))
        return false;
    }
    return true;
  }

  private static boolean numberEquals(Number number1, Number number2) {
    // The fast path runs only for same-class equal values. Anything else goes to compareTo, which
    // can throw IllegalArgumentException for number types it cannot convert.
    if (number1.getClass().equals(number2.getClass()) && number1.equals(number2)) {
      return true;
    }
    return compareTo(number1, number2) == 0;
  }

  /**
   * Gets the natural order of two objects.
   * 
   * The order of null is always smaller than of anything else.
   * 
   * A negative value is returned if the 1st argument is less than the 2nd one.
   * 
   * 0 is returned if the arguments are equal.
   * 
   * A positive value is returned if the 2nd argument is less than the 1st one.
   * 
   * @throws IllegalArgumentException if the types of the arguments cannot be compared
   */
  public static <T> int compareTo(T o1, T o2) {
    // Null sorts first against Comparables, Lists and arrays. Against any other type it throws
    // instead of ordering.
    if (o1 == null) {
      if (o2 == null)
        return 0;
      else if ((o2 instanceof Comparable) || (o2 instanceof List)
          || o2.getClass().isArray())
        return -1;
      else
        throw new IllegalArgumentException(o2
                                                      + " is not a supported comparable type");
    } else {
      // Numbers are routed before Comparable so that mixed types such as Integer and Double
      // compare by value rather than failing a cast.
      if ((o1 instanceof Number) && (o2 instanceof Number)) {
        return compareTo((Number) o1, (Number) o2);
      }
      Class<? extends Object> class1 = o1.getClass();
      Class<? extends Object> class2 = (o2 == null) ? null : o2.getClass();
      
      if (o1 instanceof Comparable<?>) {
        try {
          // A Comparable against a foreign type usually throws ClassCastException, which is
          // rethrown as IllegalArgumentException as documented.
          return (o2 == null) ? 1 : ((Comparable<T>) o1).compareTo(o2);
        } catch (ClassCastException e) {
          throw new IllegalArgumentException(
              "Object types comparison not supported. Argument 1 type " + class1
                                        + ", argument 2 type " + class2);
        }
      } else if (o1 instanceof List) {
        if (o2 == null)
          return 1;
        else if (o2 instanceof List) {
          // Special handling of arbitrary collection types not implementing
          // Comparable.
          return compareTo((List) o1,
              (List) o2);
        }
      }

      // After the Comparable and List cases, only same-class arrays or a non-null value against
      // null can still be ordered.
      if ((o2 == null) || class1.equals(class2)) {
        if (class1.isArray()) {
          // Arrays do not implement Comparable
          return (o2 == null) ? 1 : arrayCompareTo(o1, o2);
        } else
          throw new IllegalArgumentException(
              "Object types comparison not supported. Argument 1 type " + class1
                                        + ", argument 2 type " + class2);
      } else
        throw new IllegalArgumentException(
            "Object types comparison not supported. Argument 1 type " + class1
                                      + ", argument 2 type " + class2);
    }
  }

  private static <E> int compareTo(List<E> list1, List<E> list2) {
    ListIterator<E> e1 = list1.listIterator();
    ListIterator<E> e2 = list2.listIterator();
    while (e1.hasNext() && e2.hasNext()) {
      E elem1 = e1.next();
      E elem2 = e2.next();
      int result = compareTo(elem1, elem2);
      if (result != 0)
        return result;
    }

    // Equal prefixes leave the shorter list first, for example [1, 2] before [1, 2, 3].
    return compareInt(list1.size(), list2.size());
  }

  /**
   * Note that natural order of arrays exists, but it requires implementation
   * of a comparator.
   */
  private static int arrayCompareTo(Object array1, Object array2) {
    // Not known array types
    int result = -1;
    // Mismatched component types throw here rather than return the preset -1.
    if ((array1 instanceof Object[]) && (array2 instanceof Object[]))
      result = compareTo((Object[]) array1, (Object[]) array2);
    else if ((array1 instanceof boolean[]) && (array2 instanceof boolean[]))
      result = compareTo((boolean[]) array1, (boolean[]) array2);
    else if ((array1 instanceof byte[]) && (array2 instanceof byte[]))
      result = compareTo((byte[]) array1, (byte[]) array2);
    else if ((array1 instanceof int[]) && (array2 instanceof int[]))
      result = compareTo((int[]) array1, (int[]) array2);
    else if ((array1 instanceof long[]) && (array2 instanceof long[]))
      result = compareTo((long[]) array1, (long[]) array2);
    else if ((array1 instanceof char[]) && (array2 instanceof char[]))
      result = compareTo((char[]) array1, (char[]) array2);
    else if ((array1 instanceof short[]) && (array2 instanceof short[]))
      result = compareTo((short[]) array1, (short[]) array2);
    else if ((array1 instanceof float[]) && (array2 instanceof float[]))
      result = compareTo((float[]) array1, (float[]) array2);
    else if ((array1 instanceof double[]) && (array2 instanceof double[]))
      result = compareTo((double[]) array1, (double[]) array2);
    else
      throw new IllegalArgumentException(
          "Object types comparison not supported. Argument 1 type "
                             + array1.getClass() + ", argument 2 type "
                             + array2.getClass());
    return result;
  }

  private static <E> int compareTo(E[] array1, E[] array2) {
    if (array1 == array2)
      return 0;
    // The length order decides only when the common prefix is equal, so [1, 9] sorts before [2].
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      E elem1 = array1[i];
      E elem2 = array2[i];

      int result = compareTo(elem1, elem2);
      if (result != 0)
        return result;
    }

    return lenDiff;
  }

  private static int compareTo(boolean[] array1, boolean[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      if (array1[i] != array2[i])
        return array1[i] ? 1 : -1;
    }

    return lenDiff;
  }

  private static int compareTo(char[] array1, char[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      // Differences of char, byte and short values fit in an int without overflow, so subtraction
      // gives the sign. For example 3 - 250 = -247.
      if (array1[i] != array2[i])
        return array1[i] - array2[i];
    }

    return lenDiff;
  }

  private static int compareTo(byte[] array1, byte[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      if (array1[i] != array2[i])
        return array1[i] - array2[i];
    }

    return lenDiff;
  }

  private static int compareTo(int[] array1, int[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      // ints use compareInt rather than subtraction because, for example, MIN_VALUE - 1 overflows
      // to a positive value.
      if (array1[i] != array2[i])
        return compareInt(array1[i], array2[i]);
    }

    return lenDiff;
  }

  private static int compareTo(long[] array1, long[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      if (array1[i] != array2[i])
        return (array1[i] > array2[i]) ? 1 : -1;
    }

    return lenDiff;
  }

  private static int compareTo(short[] array1, short[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      if (array1[i] != array2[i])
        return array1[i] - array2[i];
    }

    return lenDiff;
  }

  private static int compareTo(float[] array1, float[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      // Float.compare orders NaN above every other value and -0.0 below 0.0, unlike the ==
      // operator.
      int result = Float.compare(array1[i], array2[i]);
      if (result != 0)
        return result;
    }

    return lenDiff;
  }

  private static int compareTo(double[] array1, double[] array2) {
    int lenDiff = compareInt(array1.length, array2.length);
    int lenMin = lenDiff < 0 ? array1.length : array2.length;

    for (int i = 0; i < lenMin; i++) {
      int result = Double.compare(array1[i], array2[i]);
      if (result != 0)
        return result;
    }

    return lenDiff;
  }

  private static int compareInt(int int1, int int2) {
    if (int1 == int2)
      return 0;
    return (int1 > int2) ? 1 : -1;
  }

  private static int compareTo(Number number1, Number number2) {
    if ((number1 instanceof Comparable<?>)
        && number1.getClass().equals(number2.getClass())) {
      Comparable<Object> comparable = (Comparable<Object>) number1;
      return comparable.compareTo(number2);
    }
    try {
      // Mixed types go through an exact decimal form, so Integer 1 equals Double 1.0 and Long 2 is
      // below BigInteger 3.
      return compareAsBigDecimal(number1, number2);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
          "The comparison of these numeric types is not supported. Argument 1 type "
                            + number1.getClass() + ", argument 2 type "
                            + number2.getClass());
    }
  }

  private static int compareAsBigDecimal(Number number1, Number number2) {
    BigDecimal bigValue = toBigDecimal(number1);
    BigDecimal otherBigValue = toBigDecimal(number2);
    return bigValue.compareTo(otherBigValue);
  }

  private static BigDecimal toBigDecimal(Number number) {
    BigDecimal result;
    if (number instanceof BigDecimal) {
      result = (BigDecimal) number;
    } else if (number instanceof Integer ||
               number instanceof Long ||
               number instanceof Byte ||
               number instanceof Short) {
      
      // longValue is exact for these four types, so no precision is lost.
      result = BigDecimal.valueOf(number.longValue());
    } else if (number instanceof BigInteger) {
      result = new BigDecimal((BigInteger) number);
    } else {
      // Float and Double go through their decimal string, so 0.1f becomes 0.1 and not its binary
      // expansion. NaN and Infinity throw NumberFormatException, which the caller turns into
      // IllegalArgumentException.
      result = new BigDecimal(number.toString());
    }
    return result;
  }

  /**
   * Map membership test.
   * 
   * This method can be used to determine if an arbitrary object is
   * one of the map elements.
   * 
   * Should be used by map clients unless elements can only be equal if their
   * hash codes are equal and the contains method is properly redefined.
   * 
   * Pass an empty map or null (undefined) to indicate that nothing belongs to
   * the map.
   * 
   * @param <E> map elements type
   */
  public static <E> boolean contains(Map<String, E> map, E element) {
    if (map == null || map.isEmpty())
      return false;
    
    // The search is linear over the values with deepEquals, and keys are ignored.
    for (Map.Entry<String, E> entry : map.entrySet()) {
      if (deepEquals(element, entry.getValue()))
        return true;
    }
    return false;
  }

  /**
   * Collection containment test.
   * 
   * Should be used by clients unless the collection implementation uses deep
   * equality checking instead of just relying on the object
   * identity/hashcode.
   * 
   * Pass an empty collection or null (undefined) to indicate that nothing
   * belongs to it.
   * 
   * @param <E> collection elements type
   */
  public static <E> boolean contains(Collection<E> collection,
      E element) {
    if (collection == null || collection.isEmpty())
      return false;
    
    // The search is linear and deliberately avoids collection.contains, so numeric and nested
    // values match by deep equality.
    for (Iterator<?> i = collection.iterator(); i.hasNext();) {
      E entry = (E) i.next();
      if (deepEquals(element, entry))
        return true;
    }
    return false;
  }

  /**
   * Array containment test.
   * 
   * Pass an empty array or null (undefined) to indicate that nothing belongs
   * to it.
   * 
   * @param <E> array elements type
   */
  public static <E> boolean contains(E[] array, E element) {
    // An empty array needs no separate check; the loop simply finds nothing.
    if (array == null)
      return false;
    
    for (int i = 0; i < array.length; i++) {
      if (deepEquals(element, array[i]))
        return true;
    }
    return false;
  }

  /**
   * Converts an array to unmodifiable set.
   * 
   * Returns null if the source array is null or of zero length.
   * No duplicates inside will be accepted. References to the same elements will
   * be added only once.
   * 
   * @param <E> the type of the array elements
   * 
   * @param array array to convert to unmodifiable set
   * @return collection containing the array elements
   */
  public static <E> Set<E> arrayToUnmodifiableSet(E[] array) {
    return arrayToUnmodifiableSet(array, false);
  }

  /**
   * Converts an array to unmodifiable list.
   * 
   * Returns the Collections#EMPTY_LIST instance if the source array is null or 
   * of zero length.
   * 
   * @param <E> the type of the array elements
   * 
   * @param array array to convert to unmodifiable list
   * @return collection containing the array elements
   */
  public static <E> List<E> arrayToUnmodifiableList(E[] array) {
    if (array == null || array.length == 0)
      return Collections.EMPTY_LIST;
    else if (array.length == 1) {
      // The singleton is unmodifiable and holds a null element unchanged.
      return Collections.singletonList(array[0]);
    }

    ArrayList<E> list = new ArrayList<E>(array.length);
    for (E elem : array) {
      list.add(elem);
    }

    // The wrapper is over a private copy, so later writes to the array do not show in the list.
    return Collections.unmodifiableList(list);
  }
  
  /**
   * Converts an array to unmodifiable set.
   * Returns the Collections#EMPTY_SET instance if the source array is null or
   * of zero length.
   * No duplicates inside will be accepted. References to the same elements will
   * be added only once.
   * 
   * @param <E> the type of the array elements
   * 
   * @param array array to convert to unmodifiable set
   * @return collection containing the array elements
   */
  public static <E> Set<E> arrayToUnmodifiableNonNullSet(E[] array) {
    return arrayToUnmodifiableSet(array, true);
  }
  
  private static <E> Set<E> arrayToUnmodifiableSet(E[] array, boolean nonNull) {
    // The public set variant returns null on empty input, while the NonNull variant returns the
    // shared empty set.
    if (array == null || array.length == 0)
      return nonNull ? Collections.EMPTY_SET : null;
    else if (array.length == 1) {
      // For one element, the given element is kept as is, null included.
      return Collections.singleton(array[0]);
    }

    HashSet<E> set = new HashSet<E>(array.length);
    for (E elem : array) {
      // Duplicates are removed by equals and hashCode, not by deepEquals. Arrays inside are
      // therefore kept per instance.
      set.add(elem);
    }

    return Collections.unmodifiableSet(set);
  }
}
