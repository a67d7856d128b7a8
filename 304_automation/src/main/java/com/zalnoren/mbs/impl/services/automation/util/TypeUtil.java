/*
 * Validates and normalizes parameter metadata and input collections for automation definitions;
 * most checks throw IllegalArgumentException whose message names the offending parameter or
 * setting. validateMetadata is the main path: it checks that the type is set, normalizes the class
 * hierarchy through validateClasses and processLastClass, checks that pattern, options and
 * min/max/step appear only on GENERIC, ENUM and NUMERIC parameters, and then checks the numeric
 * values against the component class of the last class. Lookup tables keyed by class name supply
 * default min, max and step values and wrapper classes; the static initializer fills them and the
 * shown code only reads them afterwards. The collection helpers turn null into empty collections,
 * reject null or duplicate elements, and can copy the result or make it unmodifiable.
 */
package com.zalnoren.mbs.impl.services.automation.util;

import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.ParameterMetadata.Type;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util class for type related checks.
 */
public final class TypeUtil {
    /**
     * Lower bound per numeric class name, keyed by both the primitive name such as "int" and the
     * wrapper name such as "java.lang.Integer". Its key set also decides what counts as a built-in
     * numeric class: any class absent here is treated as a numeric bean whose values are not range
     * checked.
     */
    private static final HashMap<String, Number> MIN_DEFAULT_VALUES = new HashMap<String, Number>();
    /**
     * Upper bound per numeric class name, with the same keys as the minimum table; BigInteger and
     * BigDecimal map to positive infinity because they have no fixed limit.
     */
    private static final HashMap<String, Number> MAX_DEFAULT_VALUES;
    /**
     * Default step per numeric class name: 1 for the integral types and BigInteger, zero for
     * float, double and BigDecimal; getDefaultStep hands these out when no step is given.
     */
    private static final HashMap<String, Number> STEP_DEFAULT_VALUES;
    /**
     * Maps each primitive type name to its wrapper class, so getClassFromName can resolve names
     * such as "int" that Class.forName cannot load.
     */
    static final Map<String, Class<?>> PRIMITIVE_TYPES;

    static {
        // Primitive and wrapper names get the same bounds, so a hierarchy may use either form and
        // still find a default.
        MIN_DEFAULT_VALUES.put(byte.class.getName(), Byte.MIN_VALUE);
        MIN_DEFAULT_VALUES.put(short.class.getName(), Short.MIN_VALUE);
        MIN_DEFAULT_VALUES.put(int.class.getName(), Integer.MIN_VALUE);
        MIN_DEFAULT_VALUES.put(long.class.getName(), Long.MIN_VALUE);
        // The float and double lower bounds are the negated MAX_VALUE, because MIN_VALUE for these
        // types is the smallest positive value, not the most negative one.
        MIN_DEFAULT_VALUES.put(float.class.getName(), -Float.MAX_VALUE);
        MIN_DEFAULT_VALUES.put(double.class.getName(), -Double.MAX_VALUE);

        MIN_DEFAULT_VALUES.put(java.lang.Byte.class.getName(), Byte.MIN_VALUE);
        MIN_DEFAULT_VALUES.put(java.lang.Short.class.getName(), Short.MIN_VALUE);
        MIN_DEFAULT_VALUES.put(java.lang.Integer.class.getName(), new Integer(Integer.MIN_VALUE));
        MIN_DEFAULT_VALUES.put(java.lang.Long.class.getName(), new Long(Long.MIN_VALUE));
        MIN_DEFAULT_VALUES.put(java.lang.Float.class.getName(), new Float(-Float.MAX_VALUE));
        MIN_DEFAULT_VALUES.put(java.lang.Double.class.getName(), new Double(-Double.MAX_VALUE));

        // BigInteger and BigDecimal get Double infinities as bounds. compareTo and isValidStep
        // test for infinity before any numeric comparison, so these entries leave the range open.
        MIN_DEFAULT_VALUES.put(java.math.BigInteger.class.getName(), Double.NEGATIVE_INFINITY);
        MIN_DEFAULT_VALUES.put(java.math.BigDecimal.class.getName(), Double.NEGATIVE_INFINITY);

        MAX_DEFAULT_VALUES = new HashMap<String, Number>();
        MAX_DEFAULT_VALUES.put(byte.class.getName(), Byte.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(short.class.getName(), Short.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(int.class.getName(), Integer.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(long.class.getName(), Long.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(float.class.getName(), Float.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(double.class.getName(), Double.MAX_VALUE);

        MAX_DEFAULT_VALUES.put(java.lang.Byte.class.getName(), Byte.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(java.lang.Short.class.getName(), Short.MAX_VALUE);
        MAX_DEFAULT_VALUES.put(java.lang.Integer.class.getName(), new Integer(Integer.MAX_VALUE));
        MAX_DEFAULT_VALUES.put(java.lang.Long.class.getName(), new Long(Long.MAX_VALUE));
        MAX_DEFAULT_VALUES.put(java.lang.Float.class.getName(), new Float(Float.MAX_VALUE));
        MAX_DEFAULT_VALUES.put(java.lang.Double.class.getName(), new Double(Double.MAX_VALUE));

        MAX_DEFAULT_VALUES.put(java.math.BigInteger.class.getName(), Double.POSITIVE_INFINITY);
        MAX_DEFAULT_VALUES.put(java.math.BigDecimal.class.getName(), Double.POSITIVE_INFINITY);

        STEP_DEFAULT_VALUES = new HashMap<String, Number>();
        STEP_DEFAULT_VALUES.put(byte.class.getName(), (byte)1);
        STEP_DEFAULT_VALUES.put(short.class.getName(), (short)1);
        STEP_DEFAULT_VALUES.put(int.class.getName(), 1);
        STEP_DEFAULT_VALUES.put(long.class.getName(), 1L);
        STEP_DEFAULT_VALUES.put(float.class.getName(), 0.0f);
        STEP_DEFAULT_VALUES.put(double.class.getName(), 0.0d);

        STEP_DEFAULT_VALUES.put(java.lang.Byte.class.getName(), java.lang.Byte.valueOf((byte)1));
        STEP_DEFAULT_VALUES.put(java.lang.Short.class.getName(), java.lang.Short.valueOf((short)1));
        STEP_DEFAULT_VALUES.put(java.lang.Integer.class.getName(), new Integer(1));
        STEP_DEFAULT_VALUES.put(java.lang.Long.class.getName(), new Long(1L));
        STEP_DEFAULT_VALUES.put(java.lang.Float.class.getName(), new Float(0.0f));
        STEP_DEFAULT_VALUES.put(java.lang.Double.class.getName(), new Double(0.0d));

        // BigInteger steps default to 1 while BigDecimal steps default to zero, following the same
        // integral versus fractional split used for the primitive types.
        STEP_DEFAULT_VALUES.put(java.math.BigInteger.class.getName(), BigInteger.valueOf(1L));
        STEP_DEFAULT_VALUES.put(java.math.BigDecimal.class.getName(), BigDecimal.ZERO);

        PRIMITIVE_TYPES = new HashMap<String, Class<?>>();
        PRIMITIVE_TYPES.put(byte.class.getName(), Byte.class);
        PRIMITIVE_TYPES.put(short.class.getName(), Short.class);
        PRIMITIVE_TYPES.put(int.class.getName(), Integer.class);
        PRIMITIVE_TYPES.put(long.class.getName(), Long.class);
        PRIMITIVE_TYPES.put(float.class.getName(), Float.class);
        PRIMITIVE_TYPES.put(double.class.getName(), Double.class);
        PRIMITIVE_TYPES.put(boolean.class.getName(), Boolean.class);
        PRIMITIVE_TYPES.put(char.class.getName(), Character.class);
    }

    /**
     * No instances: every member is static.
     */
    private TypeUtil() {
    }

    /**
     * Returns the default value for min of the specified parameter, if provided metadata is with type <tt>NUMERIC</tt>.
     */
    public static Number getDefaultMin(Type type, List<String> classes, Number min) {
        // An explicit min always wins; only a missing min on a NUMERIC parameter gets a default,
        // looked up from the last entry of the class hierarchy, so classes must then be non-empty.
        // For classes [java.util.List, int[]] the last entry strips to int and the result is
        // Integer.MIN_VALUE; a class not in the table yields null.
        return min == null && type == Type.NUMERIC ? getDefaultMin(classes.get(classes.size() - 1)) : min;
    }

    /**
     * Returns the default value for min range value of the specified class.
     */
    public static Number getDefaultMin(String clazz) {
        // Array suffixes are stripped first, so "long[][]" returns Long.MIN_VALUE; names outside
        // the table, such as numeric beans, give null.
        return MIN_DEFAULT_VALUES.get(getComponentClass(clazz));
    }

    /**
     * Returns the default value for max of the specified parameter, if provided metadata is with type <tt>NUMERIC</tt>.
     */
    public static Number getDefaultMax(Type type, List<String> classes, Number max) {
        // Same rule as getDefaultMin: a given max is returned unchanged, and a default is only
        // looked up for NUMERIC, from the last class.
        return max == null && type == Type.NUMERIC ? getDefaultMax(classes.get(classes.size() - 1)) : max;
    }

    /**
     * Returns the default value for max range value of the specified class.
     */
    public static Number getDefaultMax(String clazz) {
        // Array suffixes are stripped before the lookup; unknown names give null.
        return MAX_DEFAULT_VALUES.get(getComponentClass(clazz));
    }

    /**
     * Returns the default value for step of the specified parameter, if provided metadata is with type <tt>NUMERIC</tt>.
     */
    public static Number getDefaultStep(Type type, List<String> classes, Number step) {
        // Same rule as the min and max variants; for a hierarchy ending in double the default is
        // 0.0, and for int it is 1.
        return step == null && type == Type.NUMERIC ? getDefaultStep(classes.get(classes.size() - 1)) : step;
    }

    /**
     * Returns the default value for step range value of the specified class.
     */
    public static Number getDefaultStep(String clazz) {
        return STEP_DEFAULT_VALUES.get(getComponentClass(clazz));
    }

    /**
     * Returns either the same set or new empty set if the specified set is <tt>null</tt>. Throws exception
     * on <tt>null</tt> elements.
     */
    @SuppressWarnings("unchecked")
    public static <E> Set<E> nonNullElements(Set<E> set, String name) {
        // A null set is replaced by a new empty HashSet rather than rejected, so callers always
        // get a usable set; a non-null set is returned as is, not copied.
        if (set == null) {
            return new HashSet<E>();
        }
        // Null detection is delegated to the shared contains helper in the fim TypeUtil; when it
        // reports a null element, the whole setting is rejected with its name in the message.
        if (com.zalnoren.mbs.services.fim.util.TypeUtil.contains(set, null)) {
            throw new IllegalArgumentException("Null elements not allowed on setting " + name);
        }
        return set;
    }

    /**
     * Validates specified instructions.
     */
    public static Set<Instruction> validateTriggers(Set<Instruction> triggers, boolean isTemplate) {
        // A null trigger set becomes a new empty set. Otherwise each trigger is checked in turn,
        // the first bad one throws, and the caller's set is returned unchanged.
        if (triggers == null) {
            return new HashSet<Instruction>();
        }
        for (Instruction instruction : triggers) {
            validateTrigger(instruction, isTemplate);
        }
        return triggers;
    }

    /**
     * Validates specified instruction.
     */
    public static void validateTrigger(Instruction instruction, boolean isTemplate) {
        // A null trigger is rejected here rather than in the caller's loop, so both entry points
        // produce the same message.
        if (instruction == null) {
            throw new IllegalArgumentException("Null elements not allowed on setting triggers");
        }
        Set<InputBinding> bindings = instruction.getBindings();
        for (InputBinding inputBinding : bindings) {
            InputBinding.Type type = inputBinding.getType();
            // Triggers may only bind constants, and template triggers may also bind variables; any
            // other binding type, including null, fails with the binding and trigger ids. For
            // example, a VARIABLE binding passes when isTemplate is true and throws when it is
            // false.
            if (!(InputBinding.Type.CONSTANT.equals(type) ||
                (isTemplate && InputBinding.Type.VARIABLE.equals(type)))) {
                throw new IllegalArgumentException(
                    "Binding '" + inputBinding.getId() + "' of type " + type + " not allowed on defining trigger '" +
                        instruction.getId() + '\'');
            }
        }
    }

    /**
     * Copies the provided set and returns the copy. Throws exception on <tt>null</tt> elements.
     */
    public static <E> Set<E> nonNullElementsCopy(Set<E> set, String name) {
        // The check runs before copying, so null input yields a fresh empty set and null elements
        // still throw. The returned HashSet is a separate set: later additions or removals on
        // either side do not affect the other.
        return new HashSet<E>(nonNullElements(set, name));
    }

    /**
     * Returns either the same list or new empty list if the specified list is <tt>null</tt>. Throws exception
     * on <tt>null</tt> elements.
     */
    @SuppressWarnings("unchecked")
    public static <E> List<E> nonNullElements(List<E> list, String name) {
        // Same contract as the set variant: null becomes a new empty ArrayList, and a valid list
        // is returned without copying.
        if (list == null) {
            return new ArrayList<E>();
        }
        if (com.zalnoren.mbs.services.fim.util.TypeUtil.contains(list, null)) {
            throw new IllegalArgumentException("Null elements not allowed on setting " + name);
        }
        return list;
    }

    /**
     * Returns either the same list if the specified list if not <tt>null</tt> and not empty. Throws exception
     * on <tt>null</tt> elements or empty or <tt>null</tt> list.
     */
    public static <E> List<E> nonEmpty(List<E> list, String name) {
        // Null and empty both fail with a "Missing" message before the null-element check runs.
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return nonNullElements(list, name);
    }

    /**
     * Returns either the copy of list if the specified list if not <tt>null</tt> and not empty.
     * Throws exception on <tt>null</tt> elements or empty or <tt>null</tt> list.
     */
    public static <E> List<E> nonEmptyCopy(List<E> list, String name) {
        // The copy is taken from the already validated list, so it is a mutable ArrayList separate
        // from the caller's list.
        return new ArrayList<E>(nonEmpty(list, name));
    }

    /**
     * Copies the provided set and returns the copy or new empty set if the specified set is <tt>null</tt> or empty.
     */
    public static <E> Set<E> copy(Set<E> set) {
        // Always returns a new mutable HashSet, even for empty input, so callers may modify the
        // result freely.
        return set == null || set.isEmpty() ? new HashSet<E>() : new HashSet<E>(set);
    }

    /**
     * Copies the provided list and returns the copy or new empty list if the specified list is <tt>null</tt> or empty.
     */
    public static <E> List<E> copy(List<E> list) {
        // Always returns a new mutable ArrayList that keeps the input order.
        return list == null || list.isEmpty() ? new ArrayList<E>() : new ArrayList<E>(list);
    }

    /**
     * Converts array to set.
     */
    public static <E> Set<E> toSet(E[] array, String name) {
        // Not required: a null or empty array gives an empty set, but null or duplicate elements
        // still throw.
        return toSet(array, name, false);
    }

    /**
     * Converts array to list.
     */
    public static <E> List<E> toList(E[] array, String name) {
        // Same leniency as toSet: only null or empty arrays are tolerated.
        return toList(array, name, false);
    }

    /**
     * Returns unmodifiable set of converted array, depending on <tt>required</tt> flag it will throw
     * exception for <tt>null</tt> or empty array.
     */
    public static <E> Set<E> toUnmodifiableSet(E[] array, String name, boolean required) {
        // The wrapper blocks changes through the returned view; the set underneath is newly built
        // by toSet and not shared with the caller.
        return Collections.unmodifiableSet(toSet(array, name, required));
    }

    /**
     * Returns unmodifiable list of converted array, depending on <tt>required</tt> flag it will throw
     * exception for <tt>null</tt> or empty array.
     */
    public static <E> List<E> toUnmodifiableList(E[] array, String name, boolean required) {
        // The list underneath is newly built by toList, keeps the array order and cannot be
        // changed through the returned view.
        return Collections.unmodifiableList(toList(array, name, required));
    }

    private static <E> List<E> toList(E[] array, String name, boolean required) {
        // Null and zero-length arrays are handled alike: an error when required, otherwise a new
        // empty list.
        if (array == null || array.length == 0) {
            if (required) {
                throw new IllegalArgumentException("Array with non-null elements expected on setting " + name);
            }
            return new ArrayList<E>();
        }
        // Presized to the array length, since at most that many elements are added.
        ArrayList<E> list = new ArrayList<E>(array.length);
        for (E element : array) {
            if (element == null) {
                throw new IllegalArgumentException("Array with null elements is not allowed on setting " + name);
            }
            // Duplicates are found through equals with a linear scan, so the array order is kept
            // and the first repeated element is reported; for ["a", "b", "a"] the message names
            // element 'a'.
            if (list.contains(element)) {
                throw new IllegalArgumentException("Duplicated " + elementInfo(element) + " found on setting " + name);
            }
            list.add(element);
        }
        if (required && list.isEmpty()) {
            throw new IllegalArgumentException("Non-null elements expected for " + name);
        }
        return list;
    }

    private static <E> Set<E> toSet(E[] array, String name, boolean required) {
        if (array == null || array.length == 0) {
            if (required) {
                throw new IllegalArgumentException("Array with non-null elements expected on setting " + name);
            }
            return new HashSet<E>();
        }
        // Duplicates are caught by the false return of add, which relies on equals and hashCode of
        // the elements; the resulting set does not keep the array order.
        HashSet<E> set = new HashSet<E>(array.length);
        for (E element : array) {
            if (element == null) {
                throw new IllegalArgumentException("Array with null elements is not permitted on setting " + name);
            }
            if (!set.add(element)) {
                throw new IllegalArgumentException("Duplicated " + elementInfo(element) + " found on setting " + name);
            }
        }
        if (required && set.isEmpty()) {
            throw new IllegalArgumentException("Non-null elements expected for " + name);
        }
        return set;
    }

    /**
     * Builds the label used in duplicate messages: strings show their value; instructions, inputs
     * and parameters show their id; any other type is just called element.
     */
    private static String elementInfo(Object object) {
        if (object instanceof String) {
            return "element '" + object + "'";
        }
        else if (object instanceof Instruction) {
            return "instruction '" + ((Instruction)object).getId() + "'";
        }
        else if (object instanceof InputBinding) {
            return "input '" + ((InputBinding)object).getId() + "'";
        }
        else if (object instanceof ParameterMetadata) {
            return "parameter '" + ((ParameterMetadata)object).getId() + "'";
        }
        return "element";
    }

    /**
     * Returns component class of the specified class - for example for java.lang.Object[] will return java.lang.Object.
     */
    public static String getComponentClass(String clazz) {
        // Strips every trailing "[]" pair in turn, so "java.lang.Object[][]" becomes
        // "java.lang.Object". A name made only of "[]" pairs, such as "[]", becomes the empty
        // string, which processLastClass relies on.
        for (; clazz.endsWith("[]"); clazz = clazz.substring(0, clazz.length() - 2)) ;
        return clazz;
    }

    /**
     * Returns the corresponding class, including support for primitive type and type name.
     */
    public static Class<?> getClassFromName(String className) throws ClassNotFoundException {
        // Primitive names resolve to the wrapper class, so "int" returns Integer.class, not
        // int.class.
        if (PRIMITIVE_TYPES.containsKey(className)) {
            return PRIMITIVE_TYPES.get(className);
        }
        // Other names first pass through MetadataUtil.getClassSignatureName; Class.forName then
        // throws ClassNotFoundException if the resulting name cannot be loaded.
        className = MetadataUtil.getClassSignatureName(className);
        return Class.forName(className);
    }

    /**
     * Returns converted and validated class hierarchy for the provided parameter.
     */
    public static List<String> validateClasses(String id, Type type, List<String> classes) {
        // Only ENUM and ANY have a default class. For them a missing hierarchy becomes the single
        // default, so ENUM with null gives [java.lang.String]; every other type must list its
        // classes.
        String defaultClass = getDefaultClass(type);
        if (classes == null || classes.isEmpty()) {
            if (defaultClass == null) {
                throw new IllegalArgumentException("Non-null elements expected on defining classes of parameter '" + id + "'");
            }
            return Collections.singletonList(defaultClass);
        }
        // Every entry before the last is a container level and must name one of the four
        // collection interfaces; the last entry is the element class and is handled separately.
        ArrayList<String> list = new ArrayList<String>(classes.size());
        for (int i = 0; i < classes.size() - 1; i++) {
            list.add(validateClass(id, type, classes.get(i), true));
        }
        return processLastClass(id, type, defaultClass, classes.get(classes.size() - 1), list);
    }

    /**
     * Builds the final, unmodifiable hierarchy from the validated container levels and the last
     * entry. Without a default class, the last entry must be a plain element class that also
     * passes the type-specific checks in validateClass. With a default, the last entry is the
     * default itself, array markers to append to it, or one more container after which the default
     * is added as the element class.
     */
    private static List<String> processLastClass(String id, Type type, String defaultClass, String clazz,
            ArrayList<String> list) {
        if (defaultClass == null) {
            list.add(validateClass(id, type, clazz, false));
        }
        else {
            if (clazz == null) {
                throw new IllegalArgumentException("Array with null elements is not allowed on defining classes of parameter '" +
                    id + "'");
            }
            String component = getComponentClass(clazz);
            // An empty component means the entry held only array markers, which are appended to
            // the default: for ENUM, "[]" becomes "java.lang.String[]".
            if (component.isEmpty()) {
                list.add(defaultClass + clazz);
            }
            else {
                // The entry already names the default element class, possibly as an array, so it
                // is kept unchanged.
                if (defaultClass.equals(component)) {
                    list.add(clazz);
                }
                else {
                    // Any other component must be a container; it is kept and the default is
                    // appended. So ENUM with [java.util.List] becomes [java.util.List,
                    // java.lang.String], while ENUM with [java.lang.Integer] throws.
                    checkForContainer(id, component, true);
                    list.add(clazz);
                    list.add(defaultClass);
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns converted and validated class hierarchy for the provided parameter.
     */
    public static List<String> validateClasses(String id, Type type, String... classes) {
        // A null varargs array is passed on as null, so it gets the same default-class handling as
        // a null list.
        return validateClasses(id, type, classes == null ? null : Arrays.asList(classes));
    }

    /**
     * ANY uses the marker "*", which validateClass refuses as the element class of NUMERIC and
     * BEAN parameters.
     */
    private static String getDefaultClass(Type type) {
        if (type == Type.ENUM) {
            return String.class.getName();
        }
        else if (type == Type.ANY) {
            return "*";
        }
        return null;
    }

    /**
     * Checks one hierarchy entry: containerRequired is true for container levels and false for the
     * element class, and only the element class gets the type-specific checks.
     */
    private static String validateClass(String id, Type type, String clazz, boolean containerRequired) {
        // Rejects null and names starting with '[' such as "[I"; array levels are expressed with
        // "[]" suffixes, which getComponentClass strips.
        validateClass(id, clazz);

        // Container and type checks look at the name without array suffixes, so "java.util.List[]"
        // still counts as a container.
        String componentClass = getComponentClass(clazz);
        checkForContainer(id, componentClass, containerRequired);

        if (!containerRequired) {
            switch (type) {
                case ENUM: {
                    if (!componentClass.equals(String.class.getName())) {
                        throw new IllegalArgumentException("Parameter '" + id + "' has unsupported enum class name " +
                            clazz);
                    }
                    break;
                }
                case GENERIC: {
                    // GENERIC element classes are limited to String, Boolean, Character and their
                    // primitive forms, as listed in isGenericClass.
                    if (!isGenericClass(componentClass)) {
                        throw new IllegalArgumentException("Parameter '" + id + "' has unsupported generic class name " +
                            clazz);
                    }
                    break;
                }
                case NUMERIC:
                case BEAN: {
                    // NUMERIC and BEAN element classes may be anything except the ANY marker and
                    // the generic classes, so "java.lang.String" is refused here; other types skip
                    // these checks.
                    if ("*".equals(componentClass) || isGenericClass(componentClass)) {
                        throw new IllegalArgumentException("Parameter '" + id + "' has unsupported class name " +
                            clazz + " for type " + type);
                    }
                    break;
                }
            }
        }
        return clazz;
    }

    /**
     * Checks if specified component class supported by generic metadata.
     */
    static boolean isGenericClass(String componentClass) {
        // Compares exact names, so the primitive forms are accepted only as "char" and "boolean",
        // and the wrappers only with their full java.lang names.
        return (componentClass.equals(String.class.getName()) || componentClass.equals(Boolean.class.getName()) ||
            componentClass.equals(Character.class.getName()) || componentClass.equals(char.class.getName()) ||
            componentClass.equals(boolean.class.getName()));
    }

    private static void validateClass(String id, String clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Array with null elements is not allowed on defining classes of parameter '" +
                id + "'");
        }
        if (clazz.charAt(0) == '[') {
            throw new IllegalArgumentException("Parameter '" + id + "' has unsupported class name " + clazz);
        }
    }

    /**
     * Only the exact interface names java.util.List, Set, Collection and Map count as containers;
     * implementation classes such as java.util.ArrayList do not.
     */
    private static void checkForContainer(String id, String className, boolean containerRequired) {
        boolean isContainer = List.class.getName().equals(className) || Set.class.getName().equals(className) ||
            Collection.class.getName().equals(className) || Map.class.getName().equals(className);
        // Throws only on a mismatch: a required container that is not one gets the
        // unsupported-container message, and a container where an element class is expected gets
        // the non-container message.
        if (containerRequired != isContainer) {
            if (!isContainer) {
                throw new IllegalArgumentException("Parameter '" + id + "' has unsupported container '" + className +
                    "'. Only Collection, Set, List or Map containers allowed");
            }
            throw new IllegalArgumentException("Non-container class expected as last element on defining classes of parameter '" +
                id + "' instead of " + className);
        }
    }

    /**
     * Validates the metadata data for the specified parameter, and returns normalized classes.
     */
    public static List<String> validateMetadata(String id, Type type, List<String> classes, String pattern,
            Number min, Number max, Number step, List<String> options) {
        // The type is checked first because the class checks switch on it and the data checks
        // compare against it.
        if (type == null) {
            throw new IllegalArgumentException("Metadata type of parameter '" + id + "' cannot be null");
        }
        // Class validation runs before the data checks so the numeric check below always has a
        // last class to read; validateClasses never returns an empty list.
        List<String> validatedClasses = validateClasses(id, type, classes);
        validateGenericData(id, type, pattern);
        validateEnumData(id, type, options);
        // Numeric values are checked against the element class without array markers, so a
        // hierarchy ending in int[] is checked against the int bounds.
        validateNumericData(id, type, getComponentClass(validatedClasses.get(validatedClasses.size() - 1)), min, max, step);
        return validatedClasses;
    }

    /**
     * Validates generic data of the specified metadata - checks if provided data is corresponding to the metadata type.
     */
    public static void validateGenericData(String id, Type type, String pattern) {
        // A pattern is allowed only on GENERIC parameters; a null pattern is never checked.
        if (pattern != null) {
            requireType(id, Type.GENERIC, type, "pattern");
        }
    }

    /**
     * Validates list of enum options of the specified metadata - checks if provided data is corresponding to the metadata type.
     */
    public static void validateEnumData(String id, Type type, List<String> options) {
        // Options are only checked when non-empty, so an empty list is accepted for any type,
        // while a filled list requires ENUM.
        if (options != null && !options.isEmpty()) {
            requireType(id, Type.ENUM, type, "options");
        }
    }

    /**
     * Validates numeric data of the specified metadata - checks if provided data is corresponding to the metadata type.
     */
    public static void validateNumericData(String id, Type type, String clazz, Number min, Number max, Number step) {
        // Nothing is checked when all three values are null; once any of them is given, the
        // parameter must be NUMERIC.
        if (min != null || max != null || step != null) {
            requireType(id, Type.NUMERIC, type, "minimum, maximum or step");
            // A class outside the numeric default table, such as a custom number bean, skips the
            // range and step checks below, leaving only the NaN test and the test that min is not
            // above max.
            boolean numericBean = !MIN_DEFAULT_VALUES.containsKey(clazz);
            // A min of 200 for "byte" fails because Byte.valueOf cannot parse it; NaN is rejected
            // up front for every class.
            if (min != null && (isNaN(min) || !isValidNumber(clazz, min, numericBean))) {
                throw new IllegalArgumentException("Parameter '" + id + "' has invalid minimum " + min + " for " + clazz);
            }
            // The max must also not lie below min; since compareTo treats values it cannot compare
            // as equal, such pairs pass this test.
            if (max != null && (isNaN(max) || !isValidNumber(clazz, max, numericBean) || compareTo(min, max) > 0)) {
                throw new IllegalArgumentException("Parameter '" + id + "' has invalid maximum " + max + " for " + clazz +
                    " and minimum " + min);
            }
            // The step is only tested when given; isValidStep fills a missing min or max from the
            // class defaults.
            if (step != null && !isValidStep(clazz, min, max, step, numericBean)) {
                throw new IllegalArgumentException("Parameter '" + id + "' has invalid step " + step + " for " + clazz +
                    ", minimum " + min + " and maximum " + max);
            }
        }
    }

    /**
     * Checks if the provided numeric metadata range properties are correct, valid and support the range - min, step
     * and max properties.
     */
    public static boolean isValidNumericRange(String clazz, Number min, Number max, Number step) {
        // Same checks in the same order as validateNumericData, but it returns false instead of
        // throwing and does not check the metadata type.
        if (min != null || max != null || step != null) {
            boolean numericBean = !MIN_DEFAULT_VALUES.containsKey(clazz);
            if (min != null && (isNaN(min) || !isValidNumber(clazz, min, numericBean))) {
                return false;
            }
            if (max != null && (isNaN(max) || !isValidNumber(clazz, max, numericBean) || compareTo(min, max) > 0)) {
                return false;
            }
            if (step != null && !isValidStep(clazz, min, max, step, numericBean)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if passed number is valid value for specified class.
     */
    public static boolean isValidNumber(String clazz, Number number, boolean numericBean) {
        // Only the built-in fixed-size numeric classes are range checked; numeric beans,
        // BigInteger and BigDecimal accept any value here.
        if (!numericBean && !clazz.equals(BigInteger.class.getName()) && !clazz.equals(BigDecimal.class.getName())) {
            try {
                // Conversion goes through the decimal string, so a Double 1.0 given for "int"
                // fails because "1.0" is not an integer literal, and 3000000000 fails for "int" as
                // out of range.
                number = convertNumber(clazz, number);
            }
            catch (NumberFormatException e) {
                return false;
            }
            // The converted value is then held to the class limits. For "float", a Double of 1e300
            // converts to Float infinity, compareTo ranks it above Float.MAX_VALUE, and the value
            // is rejected.
            return compareTo(getDefaultMin(clazz), number) <= 0 && compareTo(number, getDefaultMax(clazz)) <= 0;
        }
        return true;
    }

    public static boolean isNaN(Number number) {
        // Only Double and Float can hold NaN; every other Number type, including BigDecimal, is
        // reported as not NaN.
        return (number instanceof Double && Double.isNaN(number.doubleValue())) ||
            (number instanceof Float && Float.isNaN(number.floatValue()));
    }

    /**
     * Null and non-floating types count as finite.
     */
    public static boolean isInfinite(Number number) {
        return number != null &&
            ((number instanceof Double && Double.isInfinite(number.doubleValue())) ||
                (number instanceof Float && Float.isInfinite(number.floatValue())));
    }

    /**
     * As with isInfinite, only Double and Float instances can match, and null gives false.
     */
    public static boolean isPositiveInfinity(Number number) {
        return number != null &&
            (((number instanceof Double) && number.doubleValue() == Double.POSITIVE_INFINITY) ||
                ((number instanceof Float) && number.floatValue() == Float.POSITIVE_INFINITY));
    }

    public static boolean isNegativeInfinity(Number number) {
        return number != null &&
            (((number instanceof Double) && number.doubleValue() == Double.NEGATIVE_INFINITY) ||
                ((number instanceof Float) && number.floatValue() == Float.NEGATIVE_INFINITY));
    }

    /**
     * Compares two Number values, handles null, infinities.
     */
    public static int compareTo(Number number1, Number number2) {
        // Infinities are ordered here before delegation, so they compare against any Number type:
        // negative infinity is below everything but itself, and positive infinity is above
        // everything but itself. For example, compareTo(Double.NEGATIVE_INFINITY, BigInteger.ONE)
        // is -1, and a Float and a Double positive infinity compare as 0.
        if (isInfinite(number1)) {
            if (isNegativeInfinity(number1)) {
                return isNegativeInfinity(number2) ? 0: -1;
            }
            else {
                return isPositiveInfinity(number2) ? 0 : 1;
            }
        }
        else if (isInfinite(number2)) {
            if (isNegativeInfinity(number2)) {
                return isNegativeInfinity(number1) ? 0 : 1;
            }
            else {
                return isPositiveInfinity(number1) ? 0 : -1;
            }
        }
        // Finite values go to the shared fim comparison; only an IllegalArgumentException from it
        // is caught.
        try {
            return com.zalnoren.mbs.services.fim.util.TypeUtil.compareTo(number1, number2);
        }
        catch (IllegalArgumentException e) {
            // values that cannot be compared are treated as equal
        }
        return 0;
    }

    /**
     * Checks if passed step is a valid for the specified min and max values, and the passed class type.
     */
    private static boolean isValidStep(String clazz, Number min, Number max, Number step, boolean numericBean) {
        // Numeric beans accept any step, since no default range or conversion exists for them.
        if (numericBean) {
            return true;
        }
        // A step must be finite; NaN and infinities are refused before conversion.
        if (isNaN(step) || isInfinite(step)) {
            return false;
        }
        try {
            // The step is converted to the parameter class first, so a fractional step such as 2.5
            // fails for "int" or BigInteger through NumberFormatException, and a negative step is
            // refused.
            if (com.zalnoren.mbs.services.fim.util.TypeUtil.compareTo(convertNumber(clazz, step), 0) < 0) {
                return false;
            }
        }
        catch (NumberFormatException e) {
            return false;
        }
        // Missing bounds fall back to the class defaults; the step itself is non-null on every
        // path that reaches here, because both callers test it first.
        Number minimum = min == null ? getDefaultMin(clazz) : min;
        Number maximum = max == null ? getDefaultMax(clazz) : max;
        Number stepSize = step == null ? getDefaultStep(clazz) : step;
        // An infinite bound, as BigInteger and BigDecimal have by default, leaves the range open,
        // so any finite non-negative step is accepted.
        if (isNegativeInfinity(minimum) || isPositiveInfinity(maximum)) {
            return true;
        }
        if (minimum == null || maximum == null || stepSize == null) {
            return false;
        }

        // BigDecimal arithmetic avoids the overflow and rounding of long or double subtraction,
        // for example Long.MAX_VALUE minus Long.MIN_VALUE.
        BigDecimal bigMin = toBigDecimal(minimum);
        BigDecimal bigMax = toBigDecimal(maximum);
        BigDecimal bigStep = toBigDecimal(stepSize);

        try {
            // A zero step is accepted for any range; zero is also the default step of float,
            // double and BigDecimal.
            if (bigStep.compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }
            // Otherwise the range must be non-empty and an exact multiple of the step: for "int"
            // with min 0 and max 10, step 2 gives remainder 0 and passes, step 3 gives remainder 1
            // and fails, and min equal to max fails for any non-zero step. With no bounds given
            // for "int", the range is 4294967295, so step 2 fails while steps 1, 3 and 5 pass.
            BigDecimal eq = bigMax.subtract(bigMin);
            return eq.compareTo(BigDecimal.ZERO) != 0 &&
                eq.remainder(bigStep).compareTo(BigDecimal.ZERO) == 0;
        }
        catch (ArithmeticException e) {
            // a range that cannot be computed is treated as invalid
        }
        return false;
    }

    /**
     * Integral wrappers convert exactly through longValue, and BigInteger converts exactly through
     * its constructor. Any other type goes through toString, so a Double 0.1 becomes exactly 0.1
     * rather than the longer binary value that new BigDecimal(double) would give.
     */
    private static BigDecimal toBigDecimal(Number number) {
        BigDecimal result;
        if (number instanceof BigDecimal) {
            result = (BigDecimal)number;
        }
        else if (number instanceof Integer || number instanceof java.lang.Long || number instanceof Byte || number instanceof java.lang.Short) {
            result = BigDecimal.valueOf(number.longValue());
        }
        else if (number instanceof BigInteger) {
            result = new BigDecimal((BigInteger)number);
        }
        else {
            result = new BigDecimal(number.toString());
        }
        return result;
    }

    /**
     * Shared guard for the data checks; the message names the offending property and the actual
     * type.
     */
    private static void requireType(String id, Type expectedType, Type type, String property) {
        if (type != expectedType) {
            throw new IllegalArgumentException("Parameter '" + id + "' metadata " + property + " value is not allowed for type " + type);
        }
    }

    /**
     * Validates the provided metadata context.
     */
    public static String validateContext(String context) {
        // A null context is returned as null without checking; any other value goes to
        // ReferenceUtil.validate with a label for its messages and the allowed character pattern.
        return context == null ? null
            : ReferenceUtil.validate(context, "metadata context", "[a-zA-Z0-9._-]+");
    }

    /**
     * Re-parses the value's decimal string as the target class, so integral targets reject
     * fractions and out-of-range values with NumberFormatException, which every caller turns into
     * false. Names not listed, such as numeric beans, get the value back unchanged.
     */
    private static Number convertNumber(String typeName, Number val) {
        if (int.class.getName().equals(typeName) || Integer.class.getName().equals(typeName)) {
            return Integer.valueOf(val.toString());
        }
        if (long.class.getName().equals(typeName) || java.lang.Long.class.getName().equals(typeName)) {
            return Long.valueOf(val.toString());
        }
        if (short.class.getName().equals(typeName) || java.lang.Short.class.getName().equals(typeName)) {
            return Short.valueOf(val.toString());
        }
        if (byte.class.getName().equals(typeName) || java.lang.Byte.class.getName().equals(typeName)) {
            return Byte.valueOf(val.toString());
        }
        if (float.class.getName().equals(typeName) || java.lang.Float.class.getName().equals(typeName)) {
            // Float parsing does not throw on overflow: a Double of 1e300 becomes Float infinity
            // instead.
            return Float.valueOf(val.toString());
        }
        if (double.class.getName().equals(typeName) || java.lang.Double.class.getName().equals(typeName)) {
            return Double.valueOf(val.toString());
        }
        if (java.math.BigDecimal.class.getName().equals(typeName)) {
            return new BigDecimal(val.toString());
        }
        if (java.math.BigInteger.class.getName().equals(typeName)) {
            return new BigInteger(val.toString());
        }
        return val;
    }
}
