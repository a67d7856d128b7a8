package com.zalnoren.mbs.impl.services.fim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util class with several helpful methods for functional items.
 * 
 */

public final class FIMUtility {

    /**
     * Name of the functional item interface.
     */
    public static final String FI_INTERFACE = "com.zalnoren.mbs.services.fim.FunctionalItem";

    /**
     * Shared zero <code>Long</code> value.
     */
    public static final Long LONG_0 = new Long(0L);

    /**
     * private constructor
     */
    private FIMUtility() {
    };

    /**
     * Converts strings to lower case.
     * 
     * @param strings array of strings
     * @return array of lower case string or null if the input array is null
     */
    public static String[] convertStringArrayToLowerCase(String[] strings) {
        if (strings == null) {
            return null;
        }

        String[] stringsLC = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // Every element must be non-null, or toLowerCase throws. The result is a new array of
            // the same length.
            stringsLC[i] = strings[i].toLowerCase();
        }

        return stringsLC;
    }

    /**
     * Checks for existence of a specified string in a string array.
     * 
     * @param array string array to check for string
     * @param what string to check for
     * @return true if the string was found in the array and false otherwise
     */
    public static boolean containsString(String[] array, String what) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // Calling equals on what lets null elements in the array be compared without
                // error, but what itself must not be null.
                if (what.equals(array[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks for existence of a specified object in an ArrayList.
     * 
     * @param list ArrayList to check for the object
     * @param what object to check for
     * @return true if the object was found in the list and false otherwise
     */
    public static boolean containsString(ArrayList list, String what) {
        // Walks the list backwards. Order does not matter for a yes/no answer, but list must not
        // be null.
        int i = list.size();
        while (i-- > 0) {
            if (what.equals(list.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a string is not present in the specified string array.
     * 
     * @param array array to check for present string
     * @param name string to check for
     * @return true if the string is not present and false otherwise
     */
    public static boolean notContainsString(String[] array, String name) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (name.equals(array[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes all occurrences of the specified string from the specified array
     * and returns the resulting array.
     * 
     * @param array string array from which repeating elements will be removed
     * @param what string that must be removed from the array
     * @return new string array without the removed string, if the string to be
     *      removed is found, or null if the arrays becomes empty
     */
    public static String[] removeString(String[] array, String what) {
        if (array == null) {
            return null;
        }

        // elements that remain and will be returned within the array
        List list = new ArrayList(array.length);

        // add elements that should remain to the list
        for (int i = 0; i < array.length; i++) {
            // Every occurrence is removed, not just the first. Null elements are kept because
            // what.equals(null) is false.
            if (!what.equals(array[i])) {
                list.add(array[i]);
            }
        }

        int size = list.size();
        // An empty result is reported as null, not an empty array. For example, {"a","a"} with "a"
        // removed gives null.
        if (size == 0) {
            return null;
        }

        String[] result = new String[size];
        // The target array has exactly size slots, so toArray fills it and returns it typed as
        // String[].
        return (String[])list.toArray(result);
    }

    /**
     * Compares elements of an array and ArrayList.
     * 
     * @param list ArrayList to be compared with the array
     * @param array array to be compared with the list
     * @return true if both arrays have same elements and false otherwise
     */
    public static boolean arrayEqualsToList(ArrayList list, String[] array) {
        int listSize = list.size();
        if (array.length == listSize) {
            for (int i = 0; i < listSize; i++) {
                // -1 means the element is not in the list
                if (list.indexOf(array[i]) == -1) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares two string arrays.
     * 
     * @param array1
     *            the first array to be compared
     * @param array2
     *            the second array to be compared
     * 
     * @return true if both arrays are the same reference or they are with same
     *         length and values in the same positions are equal (the standard
     *         method equals for String objects is used for comparison)
     *         <code>false</code> otherwise.
     */
    public static boolean arrayEquals(String[] array1, String[] array2) {
        // Covers the same array passed twice and also two nulls.
        if (array1 == array2) {
            return true;
        }

        if (array1 == null || array2 == null || array1.length != array2.length) {
            return false;
        }

        int i = array1.length;
        while (i-- > 0) {
            // Elements of array1 must be non-null. Elements of array2 may be null and simply
            // compare unequal.
            if (!array1[i].equals(array2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts array to its set representation.
     * <p>
     * Notice that the returned set cannot be modified later by invoking functions
     * on the set like "add", "put", "remove", etc.
     * 
     * @param array array to be converted
     * @return unmodifiable set representation of given array or null in case of null or empty array
     */
    public static Set<String> arrayToSet(String[] array) {
        // Both null and empty input give null rather than an empty set, so callers must check for
        // null.
        if (array == null || array.length == 0) {
            return null;
        }

        if (array.length == 1) {
            // A one-element array becomes a singleton set, which is already unmodifiable.
            return Collections.singleton(array[0]);
        }

        // Duplicates collapse, so the set can be smaller than the array. For example,
        // {"a","a","b"} gives 2 entries.
        HashSet<String> result = new HashSet<String>(array.length);
        for (String element : array) {
            result.add(element);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Array string formatter. Elements in the array are separated by commas.
     * 
     * @param values arrays to be represented as string
     * @return string representation of the array
     */
    public static String arrayToString(Object[] values) {
        if (values == null) {
            // A null array is rendered as the text "null", not as "[]".
            return "null";
        }

        StringBuffer valueStr = new StringBuffer(16);
        valueStr.append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                valueStr.append(',');
            }
            // Null elements appear as "null". For example, {"a", null} becomes "[a,null]".
            valueStr.append(values[i]);
        }
        valueStr.append(']');
        return valueStr.toString();
    }

    /**
     * List string formatter. Elements in the list are separated by commas.
     * 
     * @param values list to be represented as string
     * @return string representation of the list
     * @see #arrayToString(Object[])
     */
    public static String listToString(List<?> values) {
        if (values == null) {
            return "null";
        }

        StringBuffer valueStr = new StringBuffer(16);
        valueStr.append('[');
        int size = values.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                valueStr.append(',');
            }
            valueStr.append(values.get(i));
        }
        valueStr.append(']');
        return valueStr.toString();
    }

    /**
     * Searches for an object in supplied array.
     * 
     * @param array array to be examined
     * @param element wanted element
     * @return position in array or -1 if the element is not found in the array
     */
    public static int indexOf(String[] array, String element) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // element must not be null. Null entries in the array are skipped without error.
                if (element.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Method check if given map contains null keys or values.
     * 
     * @param map to be examined
     * @return true if some key or value is null
     */
    public static boolean containsNull(Map<String, ?> map) {
        // A null or empty map counts as containing no nulls.
        if (null == map || map.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Stops at the first entry with a null key or value.
            if (null == entry.getKey() || null == entry.getValue()) {
                return true;
            }
        }

        return false;
    }
}
