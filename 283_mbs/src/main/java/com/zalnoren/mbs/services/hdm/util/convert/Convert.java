package com.zalnoren.mbs.services.hdm.util.convert;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The <code>Convert</code> class contains methods for converting values
 * from one format to another. The typical usage of the class is with
 * invoking method/setter on a device class object.
 * <p>The class makes possible converting the passed parameter to represent
 * the desired type.
 */
public class Convert {

    /** The Boolean class reference. */
    static Class booleanClass = null;
    /** The Byte class reference. */
    static Class byteClass = null;
    /** The Character class reference. */
    static Class characterClass = null;
    /** The Short class reference. */
    static Class shortClass = null;
    /** The Integer class reference. */
    static Class integerClass = null;
    /** The Long class reference. */
    static Class longClass = null;
    /** The Float class reference. */
    static Class floatClass = null;
    /** The Double class reference. */
    static Class doubleClass = null;
    /** The String class reference. */
    static Class stringClass = null;
    /** The Dictionary class reference. */
    static Class dictionaryClass = null;
    /** The Map class reference. */
    static Class mapClass = null;

    /**
     * Private constructor. This class cannot be instantiated.
     */
    private Convert() {
    }

    /**
     * Sets the value on a given DCO property.
     * The <code>dco</code> must be a non-<code>null</code> instance of the
     * <code>DeviceClassObject</code> interface.
     * The <code>propertyName</code> parameter must not be <code>null</code>.
     * The first public single-argument setter named after the property is
     * used; the <code>value</code> is converted to the setter parameter type
     * before the invocation. For details about converting values see
     * {@link #getCorrectValue}.
     *
     * @param dco
     *            a home device class object
     * @param propertyName
     *            a DCO property name
     * @param value
     *            a value to set
     * @throws NoSuchMethodException if there is no setter for this property in the supplied DCO
     * @throws IllegalAccessException if the underlying method is inaccessible
     * @throws InstantiationException if an object value cannot be instantiated
     * @throws InvocationTargetException if the underlying method throws an exception
     */
    public static void setDCOProperty(DeviceClassObject dco, String propertyName, Object value)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

        // Retrieves the class object
        Class dc = dco.getClass();
        // Gets the all methods for a class
        Method methods[] = dc.getMethods();
        // Finds the requested method
        String methodName = new StringBuffer().append("set").append(Character.toUpperCase(propertyName.charAt(0))).
                append(propertyName.substring(1)).toString();
        // The first public setter with one parameter and the derived name wins; for "power" that
        // is setPower, and overloads after it are never tried.
        for (int m = 0; m < methods.length; m++) {
            if (methods[m].getName().equals(methodName)) {
                Class types[] = methods[m].getParameterTypes();
                if (types != null && types.length == 1) {
                    // The value is converted to the setter's declared parameter type before the
                    // call, so "5" becomes an Integer for an int setter.
                    Object[] data = new Object[] {getCorrectValue(types[0], value, false)};
                    invokeMethod(methods[m], dco, data);
                    return;
                }
            }
        }
        String message = new StringBuffer().append("The device class ")
                .append(dco.getDeviceClass()).append(" has no setter method for property ").
                append(propertyName).toString();
        if (Log.getDebugConvert()) {
            Log.debugConvert(message);
        }
        // Reached only when no single-argument setter matched.
        Activator.throwNoSuchMethodException(message, "convert");
    }

    /**
     * Converts the value for a given property.
     * The <code>dc</code> must be a non-<code>null</code> instance of the
     * <code>Class</code> class; if it is not an interface, it must implement
     * exactly one interface, which is then used as the device class.
     * The <code>propertyName</code> parameter must not be <code>null</code>.
     * A <code>null</code> value results in <code>null</code>. For details
     * about converting values see {@link #getCorrectValue}.
     *
     * @param dc
     *            a class representing a device class or device class object
     * @param propertyName
     *            a DCO property name
     * @param value
     *            a value to set
     * @return the constructed object (the correct value)
     * @throws NoSuchMethodException if there is no setter for this property in the device class
     * @throws IllegalAccessException if the underlying method is inaccessible
     * @throws InstantiationException if an object value cannot be instantiated
     * @throws InvocationTargetException if the underlying method throws an exception
     */
    public static Object convertToDCOProperty(Class dc, String propertyName, Object value)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        if (value == null) {
            return null;
        }
        // A concrete class must implement exactly one interface, which stands for the device
        // class; zero or several are rejected.
        if (!dc.isInterface()) {
            Class[] interfaces = dc.getInterfaces();
            if (interfaces == null || interfaces.length != 1) {
                Activator.throwIllegalArgumentException("The class " + dc.getName()
                        + " must be device class or device class object", "convert");
            }
            dc = interfaces[0];
        }
        // Constructs the name
        String dcName = dc.getName();
        // The name is computed once here and passed on so error messages need not call getName
        // again.
        return convertToDCOProperty(dcName, dc, propertyName, value);
    }

    /**
     * <b>To avoid calling <code>getName()</code>, its result is get once and this
     * method is called instead of the other <code>convertToDCOProperty()</code> method.</b>
     *
     * @param   dcName
     *              the name of the class passed as second parameter
     */
    private static Object convertToDCOProperty(String dcName, Class dc, String propertyName, Object value)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Gets the all methods for a class
        Method methods[] = dc.getMethods();
        // Finds the requested method
        String methodName = new StringBuffer().append("set").append(Character.toUpperCase(propertyName.charAt(0))).
                append(propertyName.substring(1)).toString();
        for (int m = 0; m < methods.length; m++) {
            if (methods[m].getName().equals(methodName)) {
                Class types[] = methods[m].getParameterTypes();
                if (types != null && types.length == 1) {
                    return getCorrectValue(types[0], value, false);
                }
            }
        }
        String message = new StringBuffer().append("The device class ").append(dcName).
                append(" has no setter method for property ").append(propertyName).toString();
        if (Log.getDebugConvert()) {
            Log.debugConvert(message);
        }
        Activator.throwNoSuchMethodException(message, "convert");
        // Unreachable if the throw helper always throws; kept so the method compiles.
        return null;
    }

    /**
     * Invokes an operation on the given DCO and returns the invocation result.
     * The <code>dco</code> must be a non-<code>null</code> instance of the
     * <code>DeviceClassObject</code> interface.
     * The <code>operationName</code> parameter must not be <code>null</code>.
     * The first public method with the operation name and the same number of
     * parameters is invoked; every element of <code>parameters</code> is
     * converted to the data type of the method parameter with the same index.
     * For details about converting values see {@link #getCorrectValue}.
     *
     * @param dco
     *            a DCO instance
     * @param operationName
     *            the operation name
     * @param parameters
     *            a method call arguments
     * @return the invocation result
     * @throws NoSuchMethodException if there is no such operation in the supplied DCO
     * @throws IllegalAccessException if the underlying method is inaccessible
     * @throws InstantiationException if an object value cannot be instantiated
     * @throws InvocationTargetException if the underlying method throws an exception
     */
    public static Object invokeDCOOperation(DeviceClassObject dco, String operationName, Object[] parameters)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // A null argument array is treated as zero arguments.
        int parametersCount = parameters == null ? 0 : parameters.length;
        // Retrieves the class object
        Class dc = dco.getClass();
        // Gets the all methods for a class
        Method methods[] = dc.getMethods();
        // Finds the requested method
        for (int t = 0; t < methods.length; t++)
            if (methods[t].getName().equals(operationName)) {
                Class types[] = methods[t].getParameterTypes();
                // Only the argument count is compared; the first same-named method with that count
                // is used even if its types would reject the conversion.
                if ((parametersCount == 0 && (types == null || types.length == 0)) ||
                        (parametersCount > 0 && types != null && types.length == parametersCount)) {
                    Object[] arguments = null;
                    if (parametersCount > 0) {
                        arguments = new Object[parametersCount];
                        for (int oo = 0; oo < parameters.length; oo++) {
                            // Each argument is converted to the parameter type at the same
                            // position.
                            arguments [oo] = getCorrectValue(types[oo], parameters[oo], false);
                        }
                    }
                    return invokeMethod(methods[t], dco, arguments);
                }
            }
        String message = new StringBuffer().append("The device class ").append(dco.getDeviceClass()).
                append(" has no method for operation ").append(operationName).append(" with ").
                append(parametersCount).append(" argument(s)").toString();
        if (Log.getDebugConvert()) {
            Log.debugConvert(message);
        }
        Activator.throwNoSuchMethodException(message, "convert");
        // Unreachable if the throw helper always throws; kept so the method compiles.
        return null;
    }

    /**
     * Converts the arguments of an operation of an interface representing a
     * device class or device class object.
     * The <code>dc</code> must be a non-<code>null</code> instance of the
     * <code>Class</code> class; if it is not an interface, it must implement
     * exactly one interface, which is then used as the device class.
     * The <code>operationName</code> parameter must not be <code>null</code>.
     * The first public method with the operation name and the same number of
     * parameters is used; every element of <code>arguments</code> is
     * converted to the data type of the method parameter with the same index.
     * A <code>null</code> argument array results in <code>null</code>.
     * For details about converting values see {@link #getCorrectValue}.
     *
     * @param dc
     *            a class representing a device class or device class object
     * @param operationName
     *            the operation name
     * @param arguments
     *            a method call arguments
     * @return the converted arguments
     * @throws NoSuchMethodException if there is no such operation in the device class
     * @throws IllegalAccessException if the underlying method is inaccessible
     * @throws InstantiationException it's thrown when it tries to create a new instance of a class and it can't do it
     * @throws InvocationTargetException if the underlying method throws an exception
     */
    public static Object[] convertToDCOOperation(Class dc, String operationName, Object[] arguments)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // A null argument array passes through as null, while an empty one returns an empty array
        // below.
        if (arguments == null) {
            return null;
        }
        if (!dc.isInterface()) {
            Class[] interfaces = dc.getInterfaces();
            if (interfaces == null || interfaces.length != 1) {
                Activator.throwIllegalArgumentException("The class " + dc.getName()
                        + " must be device class or device class object", "convert");
            }
            dc = interfaces[0];
        }
        // Constructs the name
        String dcName = dc.getName();
        return convertToDCOOperation(dcName, dc, operationName, arguments);
    }

    /**
     * <b>To avoid calling <code>getName()</code>, its result is get once and this
     * method is called instead of the other <code>convertToDCOOperation()</code> method.</b>
     *
     * @param   dcName
     *              the name of the class passed as second parameter
     */
    private static Object[] convertToDCOOperation(String dcName, Class dc, String operationName, Object[] arguments)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        int parametersCount = arguments.length;
        Object[] result = new Object[parametersCount];
        // With no arguments the method lookup is skipped, so a zero-argument operation that does
        // not exist is not reported.
        if (parametersCount == 0) {
            return result;
        }
        // Gets the all methods for a class
        Method methods[] = dc.getMethods();
        // Finds the requested method
        for (int m = 0; m < methods.length; m++)
            if (methods[m].getName().equals(operationName)) {
                Class types[] = methods[m].getParameterTypes();
                // Matching is by name and count only, as in invokeDCOOperation.
                if (types != null && types.length == parametersCount) {
                    for (int oo = 0; oo < parametersCount; oo++) {
                        result[oo] = getCorrectValue(types[oo], arguments[oo], false);
                    }
                    return result;
                }
            }
        String message = new StringBuffer().append("The device class ").append(dcName).
                append(" has no method for operation ").append(operationName).append(" with ").
                append(parametersCount).append(" argument(s)").toString();
        if (Log.getDebugConvert()) {
            Log.debugConvert(message);
        }
        Activator.throwNoSuchMethodException(message, "convert");
        return null;
    }

    /**
     * Retrieves the class of the device class object for the specified device
     * class from the devices in the given zone.
     * If <code>zone</code> or <code>dcoClassName</code> is <code>null</code>,
     * <code>null</code> is returned. The devices of the zone (and of its child
     * zones if <code>includeChildZones</code> is <code>true</code>) that have
     * the device class are looked up; the class of the device class object of
     * the first found device is returned, or <code>null</code> if none is found.
     *
     * @param zone
     *            an instance of home zone
     * @param dcoClassName
     *            the name of the device class
     * @param includeChildZones
     *            specifies whether the child zones should be searched
     * @return the class of the found device class object, or <code>null</code>
     * @see
     *    com.zalnoren.mbs.services.hdm.zones.HomeZone#getDevices methods
     */
    public static Class getClass(HomeZone zone, String dcoClassName, boolean includeChildZones) {
        if (zone == null || dcoClassName == null) {
            return null;
        }
        // The class name is inserted into the filter unescaped; for "a.B" the filter is
        // (device.classes=a.B).
        String filter = new StringBuffer().append("(device.classes=").
                append(dcoClassName).append(')').toString();
        HomeDevice[] device = null;
        try {
            // An invalid filter leaves the array null, so the method returns null.
            device = zone.getDevices(filter, includeChildZones);
        } catch (InvalidSyntaxException ise) {
            // An invalid filter is treated as no matching devices
        }
        if (device != null && device.length > 0) {
            // Only the first matching device is consulted.
            DeviceClassObject dco = device[0].getDeviceClassObject(dcoClassName);
            return dco == null ? null : dco.getClass();
        }
        return null;
    }

    /**
     * Corrects the value for a given parameter type and returns the properly created object.
     * If <code>isArrayElement</code> is set, quotes around a <code>String</code> value
     * are removed.
     * The following kinds of conversions are applied
     * (listed as the requested class and kinds of the value as accepted):<ul>
     * <li><i>Array</i>
     * <ul><li><code>Collection</code> - creation of array containing the elements
     *          of the container (each element converted to the component type)
     *      <li><code>String</code> - a set of comma separated elements represented as string
     *     </ul> if the value is null then result is also null. The string can be
     *            enclosed by brackets.
     * <li><i>Boolean</i> - <code>Boolean</code> or any <code>Object</code> or absent (then false is used)
     * <li><i>Byte</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>Character</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>Short</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>Integer</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>Long</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>Float</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>Double</i> - <code>Number</code> or any <code>Object</code> or absent (then zero is used)
     * <li><i>String</i> - any <code>Object</code> or absent
     * <li><i>Dictionary</i>
     * <ul><li><code>Dictionary</code> - itself is returned
     *     <li><code>Map</code> - a new hashtable is created from the map
     *     <li><code>String</code> - a comma separated pairs of key/value
     *         (separated with '=' or ':')
     *     </ul></li>
     * <li><i>Map</i>
     * <ul><li><code>Map</code> - itself is returned
     *     <li><code>String</code> - a comma separated pairs of key/value
     *         (separated with '=' or ':')
     *     </ul></li>
     * <li><i>Object</i> - the value itself
     * <li><i>Any other class</i> - a <code>Map</code> or its string representation;
     *     a new instance is created and each entry is set through the respective setter
     * </ul>
     * Values of any other kind are returned as they are.
     *
     * @param parameter a parameter of the method
     * @param value  a value to set
     * @param isArrayElement an identification whether the value represent an array element
     * @return the constructed object (the correct value)
     * @throws IllegalAccessException if a setter or constructor is inaccessible
     * @throws InstantiationException if an object value cannot be instantiated
     * @throws InvocationTargetException if a setter throws an exception
     */
    private static Object getCorrectValue(Class parameter, Object value, boolean isArrayElement)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {
        // If is array should try creating an array with the parameter component type as a type
        if (parameter.isArray()) {
            // If the value is null then the result is null
            if (value == null) {
                return null;
            }
            // If the value is String then string should be parsed in order to be built
            // array of tokens divided by comma
            if (value instanceof String) {
                // Surrounding brackets are stripped: "[1,2]" becomes "1,2" and yields a
                // two-element array.
                String data = ((String)value).trim();
                if (data.length() > 0) {
                    char brace = data.charAt(0);
                    boolean hasOpen = (brace == '(' || brace == '{' || brace == '[');
                    brace = data.charAt(data.length() - 1);
                    // A closing bracket counts only when there is also an opening one, so "1,2]"
                    // keeps its trailing bracket.
                    boolean hasClose = hasOpen && (brace == ')' || brace == '}' || brace == ']');
                    if (hasOpen || hasClose) {
                        data = data.substring(hasOpen ? 1 : 0, hasClose ? data.length() - 1 : data.length());
                    }
                }
                Class componentType = parameter.getComponentType();
                // Empty tokens are skipped by StringTokenizer, so "1,,2" gives two elements.
                StringTokenizer tokenizer = new StringTokenizer(data, ",", false);
                int i = 0;
                value = Array.newInstance(componentType, tokenizer.countTokens());
                while (tokenizer.hasMoreTokens()) {
                    // Elements are converted with isArrayElement set, so quotes are removed around
                    // String elements.
                    Array.set(value, i, getCorrectValue(componentType, tokenizer.nextToken(), true));
                    i++;
                }
                return value;
            }
            // But if it is some collection type then each element of it should be added to the array
            else if (value instanceof Collection) {
                Collection data = (Collection)value;
                int i = 0;
                Class componentType = parameter.getComponentType();
                value = Array.newInstance(componentType, data.size());
                for (Iterator it = data.iterator(); it.hasNext();) {
                    // Collection elements are converted to the component type, like string tokens.
                    Array.set(value, i++, getCorrectValue(componentType, it.next(), false));
                }
                return value;
            }
            // Values that are neither String nor Collection are returned unchanged, even if not
            // arrays.
            return value;
        }
        String name = parameter.getName();
        // If this is Boolean then check what is the value kind and use it to retrieve boolean value
        if (name.equals("boolean") || name.equals((booleanClass == null ?
            (booleanClass = classForName("java.lang.Boolean")) : booleanClass).getName())) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value == null) {
                return Boolean.FALSE;
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            // Anything other than "true" (case-insensitive) gives false.
            return Boolean.valueOf(value.toString());
        }
        // If this is Byte then check what is the value kind and use it to retrieve byte value
        if (name.equals("byte") || name.equals((byteClass == null ?
            (byteClass = classForName("java.lang.Byte")) : byteClass).getName())) {
            if (value instanceof Byte) {
                return value;
            }
            if (value instanceof Number) {
                // Numbers are narrowed by truncation: 300 becomes 44.
                return new Byte(((Number)value).byteValue());
            }
            if (value == null) {
                return new Byte((byte)0);
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            // decode accepts hex and octal forms such as "0x1F", and throws NumberFormatException
            // on bad text.
            return new Byte(Integer.decode(value.toString()).byteValue());
        }
        // If this is Character then check what is the value kind and use it to retrieve
        // character value; a longer string is decoded as a number
        if (name.equals("char") || name.equals((characterClass == null ?
            (characterClass = classForName("java.lang.Character")) : characterClass).getName())) {
            if (value instanceof Character) {
                return value;
            }
            if (value instanceof Number) {
                return new Character((char)((Number)value).intValue());
            }
            if (value == null) {
                return new Character((char)0);
            }
            String text = value.toString();
            // A one-character string is kept as is, even a space; longer text is trimmed and
            // unquoted, and decoded as a number if still longer, so "65" gives 'A' and "'x'" 'x'.
            text = text.length() > 1 ? removeQuotes(text) : text;
            return new Character(text.length() > 1 ? (char)Long.decode(text).intValue() :
                    text.length() == 1 ? text.charAt(0) : (char)0);
        }
        // If this is Short then check what is the value kind and use it to retrieve short value
        if (name.equals("short") || name.equals((shortClass == null ?
            (shortClass = classForName("java.lang.Short")) : shortClass).getName())) {
            if (value instanceof Short) {
                return value;
            }
            if (value instanceof Number) {
                return new Short(((Number)value).shortValue());
            }
            if (value == null) {
                return new Short((short)0);
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            return new Short(Integer.decode(value.toString()).shortValue());
        }
        // If this is Integer then check what is the value kind and use it to retrieve int value
        if (name.equals("int") || name.equals((integerClass == null ?
            (integerClass = classForName("java.lang.Integer")) : integerClass).getName())) {
            if (value instanceof Integer) {
                return value;
            }
            if (value instanceof Number) {
                return new Integer(((Number)value).intValue());
            }
            if (value == null) {
                return new Integer(0);
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            // Decoded as a long and then narrowed, so values beyond the int range wrap instead of
            // failing.
            return new Integer(Long.decode(value.toString()).intValue());
        }
        // If this is Long then check what is the value kind and use it to retrieve long value
        if (name.equals("long") || name.equals((longClass == null ?
            (longClass = classForName("java.lang.Long")) : longClass).getName())) {
            if (value instanceof Long) {
                return value;
            }
            if (value instanceof Number) {
                return new Long(((Number)value).longValue());
            }
            if (value == null) {
                return new Long(0);
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            // Out-of-range text throws NumberFormatException rather than wrapping.
            return Long.decode(value.toString());
        }
        // If this is Float then check what is the value kind and use it to retrieve float value
        if (name.equals("float") || name.equals((floatClass == null ?
            (floatClass = classForName("java.lang.Float")) : floatClass).getName())) {
            if (value instanceof Float) {
                return value;
            }
            if (value instanceof Number) {
                return new Float(((Number)value).floatValue());
            }
            if (value == null) {
                return new Float(0);
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            return Float.valueOf(value.toString());
        }
        // If this is Double then check what is the value kind and use it to retrieve double value
        if (name.equals("double") || name.equals((doubleClass == null ?
            (doubleClass = classForName("java.lang.Double")) : doubleClass).getName())) {
            if (value instanceof Double) {
                return value;
            }
            if (value instanceof Number) {
                return new Double(((Number)value).doubleValue());
            }
            if (value == null) {
                return new Double(0);
            }
            if (value instanceof String) {
                value = removeQuotes((String)value);
            }
            return Double.valueOf(value.toString());
        }
        // If this is String then check what is the value kind and use it to retrieve String value
        if (name.equals((stringClass == null ?
            (stringClass = classForName("java.lang.String")) : stringClass).getName())) {
            if (value == null) {
                return null;
            }
            if (value instanceof String) {
                // Quotes are stripped only for array elements; a plain string keeps its quotes.
                if (isArrayElement) {
                    value = removeQuotes((String)value);
                }
                return value;
            }
            return value.toString();
        }
        // If this is Dictionary then check what is the value kind and use it to retrieve Hashtable value
        if (name.equals((dictionaryClass == null ?
            (dictionaryClass = classForName("java.util.Dictionary")) : dictionaryClass).getName())) {
            // If the value is dictionary then it should be returned as is
            if (value instanceof Dictionary) {
                return value;
            }
            // Else if the value is a map then a new hash table is created
            else if (value instanceof Map) {
                // A Hashtable cannot hold null keys or values, so such a map throws here.
                return new Hashtable((Map)value);
            }
            else if (value == null) {
                return null;
            }
            // Else if it is string it should be parsed in order to be built hash table
            else if (value instanceof String) {
                // Other Dictionary-typed values fall through to the bean handling below.
                return stringToHashtable((String)value);
            }
        }
        // If this is Map then check what is the value kind and use it to retrieve Map value
        else if (name.equals((mapClass == null ?
                (mapClass = classForName("java.util.Map")) : mapClass).getName())) {
            // If the value is a map then it should be returned as is
            if (value instanceof Map) {
                return value;
            }
            else if (value == null) {
                return null;
            }
            // Else if it is string it should be parsed in order to be built hash table
            else if (value instanceof String) {
                return stringToHashtable((String)value);
            }
            // A value of another kind is returned unchanged for a Map parameter.
            return value;
        }
        // Otherwise the parameter is a bean class whose instance is created and filled from a map
        else if (value == null) {
            return null;
        }
        // An Object parameter takes the value as it is
        else if (parameter == Object.class) {
            return value;
        }
        // The entries to set on the new instance
        Map data;
        if (value instanceof Map) {
            data = (Map)value;
        }
        // Else if it is string it should be parsed in order to be built hash table
        else if (value instanceof String) {
            // A null result from the parse, for empty text or "null", makes the whole value null.
            data = stringToHashtable((String)value);
        }
        else return value;
        // If no data is return then set null
        if (data == null) {
            return null;
        }
        // A new empty object
        Object result = parameter.newInstance();
        // Process all entries in the map
        for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String property = (String)entry.getKey();
            // Keys must be Strings; each entry goes through the matching setter and is converted
            // recursively.
            setValue(result, parameter, property, entry.getValue());
        }
        return result;
    }

    /**
     * Converts a comma separated list of key/value pairs to a Hashtable. The
     * key/value separator is '=' if it appears after the last comma, else ':'.
     *
     * @param value a string to convert to a dictionary
     * @return a dictionary created from the string, or <code>null</code> if
     *         the string is empty or "null"
     */
    private static Hashtable stringToHashtable(String value) {
        value = value.trim();
        if (value.length() == 0) {
            return null;
        }
        if (value.equals("null")) {
            return null;
        }
        char brace = value.charAt(0);
        boolean hasOpen = (brace == '(' || brace == '{' || brace == '[');
        brace = value.charAt(value.length() - 1);
        boolean hasClose = hasOpen && (brace == ')' || brace == '}' || brace == ']');
        if (hasOpen || hasClose) {
            value = value.substring(hasOpen ? 1 : 0, hasClose ? value.length() - 1 : value.length());
        }
        // The separator is '=' only if one occurs after the last comma: "a:1,b=2" uses '=',
        // "a=1,b:2" uses ':'.
        char separator = value.indexOf('=', value.lastIndexOf(',')) != -1 ? '=' : ':';
        StringTokenizer tokenizer = new StringTokenizer(value, ",", false);
        // Sized so that all tokens fit without growing the table
        Hashtable result = new Hashtable(tokenizer.countTokens(), 1.0f);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            String key;
            int index = token.indexOf(separator);
            // A token with no separator maps its key to an empty string.
            if (index == -1) {
                key = removeQuotes(token);
                value = "";
            }
            else {
                key = removeQuotes(token.substring(0, index));
                value = removeQuotes(token.substring(index + 1));
            }
            // A repeated key keeps the later value.
            result.put(key, value);
        }
        return result;
    }

    /**
     * Trims a string and removes the quote ('"' or '\'') characters from its
     * beginning and ending.
     *
     * @param value a string value
     * @return a string where from the right an left it is removed a quote
     *         character (if present)
     */
    private static String removeQuotes(String value) {
        value = value.trim();
        if (value.length() > 0) {
            char quote = value.charAt(0);
            boolean hasOpen = (quote == '"' || quote == '\'');
            quote = value.charAt(value.length() - 1);
            boolean hasClose = hasOpen && (quote == '"' || quote == '\'');
            if (hasOpen || hasClose) {
                // An opening and closing quote are removed independently of each other matching,
                // so "'abc\"" becomes abc.
                value = value.substring(hasOpen ? 1 : 0, hasClose ? value.length() - 1 : value.length());
            }
        }
        return value;
    }

    /**
     * Sets a value for a property on a given instance.
     *
     * @param obj  a class instance for which property to set a value
     * @param cls  the type of the <code>obj</code>
     * @param property an object property which to be set its value
     * @param value the object value for the property
     * @throws IllegalAccessException
     *                                if the caller does not have access to the property accessor method
     * @throws IllegalArgumentException
     *                                 if the property accessor method is passed an illegal object type
     * @throws InvocationTargetException
     *                                  if the property accessor method throws an exception
     * @throws InstantiationException
     *                               if an object value cannot be instantiated
     */
    private static void setValue(Object obj, Class cls, String property, Object value)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {
        Method methods[] = cls.getMethods();
        // Finds the requested method
        String methodName = new StringBuffer().append("set").append(Character.toUpperCase(property.charAt(0))).
                append(property.substring(1)).toString();
        for (int t = 0; t < methods.length; t++)
            if (methods[t].getName().equals(methodName)) {
                Class types[] = methods[t].getParameterTypes();
                // Unlike setDCOProperty, every matching one-argument setter is invoked, and a
                // property with no setter is silently ignored.
                if (types != null && types.length == 1) {
                    Object[] data = new Object[] {getCorrectValue(types[0], value, false)};
                    invokeMethod(methods[t], obj, data);
                }
            }
    }


    /**
     * Invokes a method on an object. This method only performs the invocation
     * without checking for the appropriateness of the method to the object
     * or its parameters.
     *
     * @param method a method or a property setter
     * @param obj an object on which to invoke the method
     * @param params method or setter parameters
     * @return the possible to be returned method value
     * @throws IllegalAccessException
     *                                if this <code>Method</code> object enforces
     *                                Java language access control and the underlying method is inaccessible
     * @throws IllegalArgumentException
     *                                 if the method is an instance method and the specified
     *                                 object argument is not an instance of the class or interface
     *                                 declaring the underlying method (or of a subclass or implementor thereof)
     * @throws InvocationTargetException
     *                                  if the underlying method throws an exception
     */
    private static Object invokeMethod(Method method, Object obj, Object[] params)
            throws InvocationTargetException, IllegalAccessException {
        return method.invoke(obj, params);
    }


    /**
     * Returns the <code>Class</code> object associated with the class or
     * interface with the given string name.
     *
     * @param className the fully qualified name of the class
     * @return the <code>Class</code> object for the class with the specified
     *         name
     * @throws NoClassDefFoundError
     *             if the class cannot be located
     */
    static Class classForName(String className) {
        Class type = null;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing core class is treated as fatal, so callers need not handle a checked
            // exception.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
        return type;
    }
}
