/*
 * Collects interface names of generated classes by walking their interface hierarchy, and offers
 * small helpers for string arrays and lists plus a copier that rebuilds collections and maps as
 * read-only copies. getClassInterfaces walks depth-first, skips four fixed interface names and
 * interfaces already collected, and throws for three others; getFullClassesAsArrayList starts that
 * walk from each direct interface of a class. deepCopyOfPrimaryType dispatches on the runtime type
 * and recurses through the array, list, set, collection and map copiers, so nested containers are
 * copied at every level. The class holds only constants and cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.da.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CommonUtility is utility class for common methods.
 *
 */
public final class CommonUtility {

    /**
     * Interfaces are matched by these names as strings; the first four are skipped during the walk
     * and the last three cause an IllegalArgumentException.
     */
    public static final String ACTUATOR = "com.zalnoren.mbs.services.hdm.Actuator";
    public static final String SENSOR = "com.zalnoren.mbs.services.hdm.Sensor";
    public static final String FI = "com.zalnoren.mbs.services.fim.FunctionalItem";
    public static final String FI_FACTORY = "com.zalnoren.mbs.services.fim.FunctionalItemFactory";
    public static final String DCO_SPI = "com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi";
    public static final String DCO_DEFAULT_SPI = "com.zalnoren.mbs.services.hdm.spi.DefaultDeviceClassObject";
    public static final String DCO_PERSISTABLE_SPI = "com.zalnoren.mbs.services.hdm.spi.PersistableDeviceClassObject";

    private CommonUtility(){
    }

    public static <T> Set<T> emptySet() {
        return Collections.EMPTY_SET;
    }
    public static <K, V> Map<K, V> emptyMap() {
        return Collections.EMPTY_MAP;
    }
    public static <T> List<T> emptyList() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Collects recursively (i.e. deep) the passed class and all interfaces
     * inherited by it or by its parent interfaces.
     * @param clazz the class where to look implemented interfaces
     * @param classArray keeps the classes when isClass is true
     * @param list keeps the interface names when isClass is false
     * @param isClass type of result
     */
    public static void getClassInterfaces(Class clazz, ClassArray classArray, ArrayList<String> list,  boolean isClass){
        // The class or interface itself is recorded first, without duplicates; classArray may be
        // null when isClass is false and list may be null when isClass is true, since each is only
        // touched in its own mode.
        if(isClass){
            if(classArray.indexOf(clazz) == -1){
                classArray.add(clazz);
            }
        } else{
            String name = clazz.getName();
            if(list.indexOf(name) == -1){
                list.add(name);
            }
        }

        Class[] interfaces = clazz.getInterfaces();
        int length = interfaces.length;
        for(int i=0; i < length; i++){
            String name = interfaces[i].getName();

            // Skipped names are neither recorded nor descended into, and an interface already
            // collected is not walked again, so a shared parent reached by two paths is visited
            // once.
            if(name.equals(ACTUATOR)
                    || name.equals(SENSOR)
                    || name.equals(FI)
                    || name.equals(FI_FACTORY)
                    || (!isClass && list.contains(name))
                    || (isClass && classArray.contains(interfaces[i]))){
                continue;
            }

            if (name.equals(DCO_SPI)){
                // The message names the interface or class whose direct parent is the forbidden
                // one, not the class the walk started from.
                throw new IllegalArgumentException("The class " + clazz.getName() + " must not extend " + DCO_SPI);
            }
            if(name.equals(DCO_DEFAULT_SPI)){
                throw new IllegalArgumentException("The class " + clazz.getName() + " must not extend " + DCO_DEFAULT_SPI);
            }
            if(name.equals(DCO_PERSISTABLE_SPI)){
                throw new IllegalArgumentException("The class " + clazz.getName() + " must not extend " + DCO_PERSISTABLE_SPI);
            }

            // Depth-first order: for interface A extending B and Sensor, A is recorded, then B,
            // and Sensor is skipped.
            getClassInterfaces(interfaces[i], classArray, list, isClass);
        }
    }

    public static String[] getFullClassesAsStringArray(Class generatedClass){
        ArrayList<String> result = getFullClassesAsArrayList(generatedClass);
        // A null list means nothing was collected and is passed on as null instead of an empty
        // array.
        if(result == null){
            return null;
        }
        return toStringArray(result);
    }

    public static ArrayList<String> getFullClassesAsArrayList(Class generatedClass){
        // The class itself is not recorded, but each direct interface is, even one of the four
        // skipped names, because the skip applies only to parents; the result is null only when
        // the class has no interfaces.
        ArrayList<String> result = new ArrayList<String>(4);
        Class[] interfaces = generatedClass.getInterfaces();
        int length = interfaces.length;
        for(int i = 0; i < length; i++){
            getClassInterfaces(interfaces[i], null, result, false);
        }
        if(result.isEmpty()){
            result = null;
        }
        return result;
    }

    public static String[] toStringArray(ArrayList<String> list){
        String[] array = new String[list.size()];
        list.toArray(array);
        return array;
    }

    /**
     * Returns a new array and leaves the input unchanged; lowering uses the default locale, and
     * elements must not be null.
     */
    public static String[] convertStringArrayToLowerCase(String[] arr) {
        if (arr == null) {
            return null;
        }
        String[] lowerArr = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            lowerArr[i] = arr[i].toLowerCase();
        }
        return lowerArr;
    }

    /**
     * A null array counts as not containing the string; what must not be null, while null elements
     * are allowed and never match.
     */
    public static boolean containsString(String[] array, String what){
        if(array != null){
            for(int i=0;i<array.length;i++){
                if(what.equals(array[i]))
                    return true;
            }
        }
        return false;
    }

    public static boolean containsString(ArrayList<String> list, String what){
        for(int i = list.size(); --i >= 0;){
            if(what.equals(list.get(i)))
                return true;
        }
        return false;
    }

    public static boolean notContainsString(String[] array, String what){
        return array == null || notContainsStringNotNull(array, what);
    }

    public static boolean notContainsStringNotNull(String[] array, String what){
        for(int i=0;i < array.length;i++){
            if(what.equals(array[i])){
                return false;
            }
        }
        return true;
    }

    /**
     * True when the sizes match and every array element occurs somewhere in the list; occurrences
     * are not counted, so list [a, b] against array [a, a] gives true.
     */
    public static boolean arrayEqualsToList(ArrayList<String> list, String[] arr){
        int listSize = list.size();
        if(arr.length == listSize){
            for(int i=0; i < listSize; i++){
                if(list.indexOf(arr[i]) == -1){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Compares as multisets, ignoring order: each element of array1 claims one unclaimed equal
     * slot of array2 through isChecked. For [a, a, b] against [a, b, b] the second a finds slot 0
     * taken and no other a, giving false, while [a, b, a] against [a, a, b] gives true. Elements
     * of array1 must not be null.
     */
    public static boolean arrayEquals(String[] array1, String[] array2){
        if(array1 == array2){
            return true;
        }
        if(array1 == null || array2 == null || array1.length != array2.length){
            return false;
        }
        int length = array1.length;

        boolean[] isChecked = new boolean[length];
        outer:
        for(int i = 0; i < length;){
            for(int j = 0; j < length; j++){
                if(!isChecked[j] && array1[i].equals(array2[j])){
                    isChecked[j] = true;
                    // i advances only on a match, and continue outer restarts the inner scan for
                    // the next element; an element with no free match falls through to return
                    // false.
                    i++;
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    public static String arrayToString(Object[] values) {
        if (values == null) {
            return "null";
        }
        // Elements are joined with commas and no spaces, and null elements print as null, so {x,
        // null} gives [x,null].
        StringBuffer valueStr = new StringBuffer(16);
        valueStr.append('[');
        for (int i = 0; i < values.length; i++) {
            // separate if needed
            if (i > 0) {
                valueStr.append(',');
            }
            valueStr.append(values[i]);
        }
        valueStr.append(']');
        return valueStr.toString();
    }

    public static String arrayListToString(ArrayList values) {
        if (values == null) {
            return "null";
        }
        StringBuffer valueStr = new StringBuffer(16);
        valueStr.append('[');
        int size = values.size();
        for (int i = 0; i < size; i++) {
            // separate if needed
            if (i > 0) {
                valueStr.append(',');
            }
            valueStr.append(values.get(i));
        }
        valueStr.append(']');
        return valueStr.toString();
    }

    public static int indexOf_Null(String[] array, String element){
        return array == null? -1 : indexOf(array, element) ;
    }

    public static int indexOf(String[] array, String element){
        for(int i=0; i<array.length; i++){
            if(element.equals(array[i])){
                return i;
            }
        }
        return -1;
    }

    /**
     * Zero is boxed to this one shared instance; any other value gets a new Long on each call.
     */
    public static final Long LONG_0 = new Long(0);
    public static Long getLong(long data){
        return data == 0? LONG_0 : new Long(data);
    }
    
    /**
     * Makes deep copy of primary type oject if it is mutable.
     * Returns the same object if it is immutable.
     */
    public static Object deepCopyOfPrimaryType(Object value){
        if(value == null){ // null is immutable
            return null;
        }

        Class<?> clazz = value.getClass();
        if(clazz.isArray()){
            return copyArray(value, clazz);
        }

        //simple type copy
        if(value instanceof List) {
            // List and Set are tested before Collection because both are Collections and would
            // otherwise lose their list or set form in the copy.
            return deepCopyOfList(value);

        } else if(value instanceof Set) {
            return deepCopyOfSet(value);

        } else if(value instanceof Collection) {
            return deepCopyOfCollection(value);

        } else if(value instanceof Map) {
            return deepCopyOfMap(value);
        }
        //for all primitives - their wrappers and strings as are immutable
        return value;
    }

    private static Object copyArray(Object value, Class<?> valueClass){
        int dimensions = 0;
        Class<?> componentClass = valueClass;
        // Counts the nesting and finds the innermost type, so List[][] gives dimensions 2 and
        // component List.
        while(componentClass.isArray()){
            dimensions++;
            componentClass = componentClass.getComponentType();
        }
        // Arrays of any other element type, including primitives and Object, are returned as the
        // same instance.
        if(!Map.class.isAssignableFrom(componentClass) && !Collection.class.isAssignableFrom(componentClass)){
            return value;
        }
        return deepCopyOfArray(value, dimensions);
    }

    private static Object deepCopyOfArray(Object value, int dimensions)
    {
        int size = Array.getLength(value);
        if (size == 0) {
            return value;
        }
        Class<?> componentType = value.getClass().getComponentType();
        // The new array keeps the component type, so a copy of a List[][] is still a List[][];
        // slots skipped by the null check stay null.
        Object newArr = Array.newInstance(componentType, size);
        for (int i = 0; i < size; i++) {
            Object oldValue = Array.get(value, i);
            if (oldValue == null) { // null is immutable
                continue;
            }
            Object newValue;
            // At the innermost level each element is copied as a value; above it each element is
            // itself an array one level shallower.
            if (dimensions == 1) {
                newValue = deepCopyOfPrimaryType(oldValue);
            } else {
                newValue = deepCopyOfArray(oldValue, dimensions - 1);
            }
            // A copy that the element type cannot hold (e.g. a concrete list class) keeps the original.
            Array.set(newArr, i, componentType.isInstance(newValue) ? newValue : oldValue);
        }
        return newArr;
    }

    private static Object deepCopyOfList(Object value) {
        List<?> oldListValue = (List<?>)value;
        int size  = oldListValue.size();
        if(size == 0){
            // Empty lists become the shared immutable empty list; others become an unmodifiable
            // ArrayList of copied elements in the same order.
            return emptyList();
        }
        List<Object> newListValue = new ArrayList<Object>(size);
        for(Object val : oldListValue){
            newListValue.add(deepCopyOfPrimaryType(val));
        }
        return Collections.unmodifiableList(newListValue);
    }

    private static Object deepCopyOfSet(Object value){
        Set<?> oldSetValue = (Set<?>)value;
        int size  = oldSetValue.size();
        if(size == 0){
            return emptySet();
        }
        // A capacity of size with load factor 1.0 lets every element fit without a resize.
        Set<Object> newSetValue = new HashSet<Object>(size, 1.0f);
        for(Object val: oldSetValue){
            newSetValue.add(deepCopyOfPrimaryType(val));
        }
        return Collections.unmodifiableSet(newSetValue);
    }

    private static Object deepCopyOfCollection(Object value){
        Collection<?> oldCollectionValue = (Collection<?>)value;
        // Any other collection, such as a queue, comes back as an unmodifiable list-backed
        // collection in iteration order; unlike the list and set copiers, empty input still gets a
        // new empty copy.
        ArrayList<Object> newCollectionValue = new ArrayList<Object>(oldCollectionValue.size());
        for(Object val: oldCollectionValue){
            newCollectionValue.add(deepCopyOfPrimaryType(val));
        }
        return Collections.unmodifiableCollection(newCollectionValue);
    }

    private static Object deepCopyOfMap(Object value){
        Map<?, ?> oldMapValue = (Map<?, ?>)value;
        int size = oldMapValue.size();
        if(size == 0){
            return emptyMap();
        }
        HashMap<Object, Object> newMapValue = new HashMap<Object, Object>(size, 1.0f);
        for(Map.Entry<?, ?> entry : oldMapValue.entrySet()){
            // Keys are reused as they are and only values are deep copied; the copy is a HashMap,
            // so a sorted or ordered source loses its order.
            newMapValue.put(entry.getKey(), deepCopyOfPrimaryType(entry.getValue()));
        }
        return Collections.unmodifiableMap(newMapValue);
    }

}
