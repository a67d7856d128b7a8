/*
 * Converts stored values, such as strings from older stored data, into objects of the types that
 * device class interface methods declare. The entry points use reflection to find a setter, getter
 * or operation method by name among an interface's public methods. They then pass each value, with
 * the method's parameter or return type, to getCorrectValue. That method picks a path by target
 * class: arrays go to convertToArray, primitives and wrappers to the convertTo* helpers,
 * Dictionary and Map to stringToHashtable, and other classes are built as beans whose setters are
 * called once per map entry, which recurses back into getCorrectValue. String parsing uses
 * countTokens and token, which split on commas outside double quotes and brackets and share a
 * one-element int array as a cursor.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts stored values to the types expected by device class interfaces.
 * 
 */
public final class HDMConvert14 {
    
    /** Default char value */
    private final static Character DEFAULT_CHARACTER_VALUE = new Character( ( char ) 0 );
    
    /** Default int value */
    private final static Integer DEFAULT_INTEGER_VALUE = new Integer( 0 );
    
    /** Default long value */
    private final static Long DEFAULT_LONG_VALUE = new Long( 0L );
    
    /** Default float value */
    private final static Float DEFAULT_FLOAT_VALUE = new Float( 0.0f );
    
    /** Default double value */
    private final static Double DEFAULT_DOUBLE_VALUE = new Double( 0.0 );
    
    /** Default short value */
    private final static Short DEFAULT_SHORT_VALUE = new Short( ( short ) 0 );
    
    /** Default byte value */
    private final static Byte DEFAULT_BYTE_VALUE = new Byte( ( byte ) 0 );


    /** The forbidden constructor */
    private HDMConvert14 () {
    }


    /**
     * old versions store values in Strings - this method recreate the object type using the DC interface
     */
    public static Object convertToDCOProperty( Class dcInterface, Method[] interfaceMethods, String property, Object value, ManagedLogExt log, ManagedLogObject logProperty ) throws InvocationTargetException,
                                                                                                                                                                      NoSuchMethodException,
                                                                                                                                                                      InstantiationException,
                                                                                                                                                                      IllegalAccessException {
        // A setter's parameter type is preferred as the target type, and the getter's return type
        // is used only when no setter matches. So for setSpeed(int) together with a getSpeed()
        // returning long, the value is converted to int.
        Method method = getSetterMethod( interfaceMethods, property );
        Class classProperty = null;
        if ( method != null ) {
            classProperty = method.getParameterTypes()[0]; // setter
        } else {
            method = getGetterMethod( interfaceMethods, property );
            classProperty = method == null ? null : method.getReturnType(); // getter
        }

        // The value is converted with no enclosing instance and isArray false, so a quoted
        // top-level string keeps its quotes when the target type is String.
        if ( method != null ) {

            return getCorrectValue( null, classProperty, value, false );
        } else {
            // The message is logged only when debug is enabled for the log property, but the
            // exception is thrown in both cases.
            String message = "The device class " + dcInterface.getName() + " has no getter or setter method for property " + property;
            if ( logProperty.hasDebug() ) {
                log.logDebug( logProperty, message, null );
            }
            throw new NoSuchMethodException( message );
        }
    }


    /**
     * Finds the operation by name only and converts each argument to that method's parameter
     * types; a missing method is logged at debug level and reported as NoSuchMethodException.
     */
    public static Object[] convertToDCOOperation( Class dcInterface, Method[] interfaceMethods, String operation, Object[] value, ManagedLogExt log, ManagedLogObject logPropertyObject ) throws InvocationTargetException,
                                                                                                                                                                                                      NoSuchMethodException,
                                                                                                                                                                                                      InstantiationException,
                                                                                                                                                                                                      IllegalAccessException {

        String dcName = dcInterface.getName();
        Method method = getOperationMethod( interfaceMethods, operation );
        if ( method != null ) {
            return getCorrectValues( dcName, method, operation, value, log, logPropertyObject );
        }

        String message = "The device class " + dcName + " has no method for operation " + operation;
        if ( logPropertyObject.hasDebug() ) {
            log.logDebug( logPropertyObject, message, null );
        }
        throw new NoSuchMethodException( message );
    }


    /**
     * Returns the getter method for the specified property of the device class
     * object. The getter method must be public and not have argiments.
     *
     * @param dco
     *            the device class object
     * @param property
     *            the device class object property name
     *
     * @return the getter method
     */
    public static Method getGetterMethod( DeviceClassObject dco, String property ) {
        // Only the first interface declared directly by the object's class is searched. A class
        // that declares no interface makes this index throw ArrayIndexOutOfBoundsException, and
        // interfaces inherited through a superclass are not considered.
        Class dcInterface = dco.getClass().getInterfaces()[0];
        return getGetterMethod( dcInterface, property );
    }


    /**
     * getMethods returns every public method of the interface, inherited ones included, so getters
     * from super-interfaces are found too.
     */
    public static Method getGetterMethod( Class dcInterface, String property ) {
        Method[] methods = dcInterface.getMethods();
        return getGetterMethod( methods, property );
    }


    public static Method getGetterMethod( Method[] methods, String property ) {
        if ( methods != null ) {
            // Builds the bean-style name by upper-casing the first letter, e.g. speed gives
            // getSpeed. An empty property makes charAt throw StringIndexOutOfBoundsException.
            String methodName = "get" + Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
            Class[] args;
            // Scans from the end, so when several methods qualify, the one last in array order is
            // returned; getMethods gives no fixed order.
            for ( int m = methods.length; m-- > 0; ) {
                if ( methods[m].getName().equals( methodName ) ) {
                    args = methods[m].getParameterTypes();
                    // A method named getX that takes arguments or returns void is skipped, so only
                    // true no-argument getters qualify.
                    if ( ( args.length == 0 ) && ( methods[m].getReturnType() != Void.TYPE ) ) {
                        return methods[m];
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the setter method for the specified property of the device class
     * object. The setter method must be public and have one argiment.
     *
     * @param dco
     *            the device class object
     * @param property
     *            the device class object property name
     *
     * @return the setter method
     */
    public static Method getSetterMethod( DeviceClassObject dco, String property ) {
        Class dcInterface = dco.getClass().getInterfaces()[0];
        Method[] methods = dcInterface.getMethods();
        return getSetterMethod( methods, property );
    }


    private static Method getSetterMethod( Method[] methods, String property ) {
        if ( methods != null ) {
            // Same naming rule as the getter lookup, e.g. speed gives setSpeed. Only a void method
            // with exactly one parameter qualifies, so a setter that returns a value is not found.
            String methodName = "set" + Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
            Class[] args;
            for ( int m = methods.length; m-- > 0; ) {
                if ( methods[m].getName().equals( methodName ) ) {
                    args = methods[m].getParameterTypes();
                    if ( ( args.length == 1 ) && ( methods[m].getReturnType() == Void.TYPE ) ) {
                        return methods[m];
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the operation method for the specified operation of the device
     * class object.
     *
     * @param dco
     *            the device class object
     * @param operation
     *            the device class object operation name
     *
     * @return the operation method
     */
    public static Method getOperationMethod( DeviceClassObject dco, String operation ) {
        Class dcInterface = dco.getClass().getInterfaces()[0];
        Method[] methods = dcInterface.getMethods();
        return getOperationMethod( methods, operation );
    }


    private static Method getOperationMethod( Method[] methods, String operation ) {
        if ( methods != null ) {
            // Matches by name without checking parameter count or types. With overloaded
            // operations, the last one in array order is returned, and its parameter types drive
            // the conversion.
            for ( int m = methods.length; m-- > 0; ) {
                if ( methods[m].getName().equals( operation ) ) {
                    return methods[m];
                }
            }
        }
        return null;
    }


    /**
     * Converts the specified argument values to objects compatible with the
     * corresponding method parameters.
     *
     * @param dco
     *            the device class object to which the method belongs
     * @param method
     *            the method to be executed, or other non standard method
     *            (getter or setter)
     * @param operation
     *            the operation name corresponding to the method
     * @param values
     *            the argument values
     *
     * @return objects compatible with the corresponding method parameters
     */
    public static Object[] getCorrectValues( DeviceClassObject dco, Method method, String operation, Object[] values, ManagedLogExt log, ManagedLogObject logPropertyObject ) throws InvocationTargetException,
                                                                                                                                                                               IllegalAccessException,
                                                                                                                                                                               InstantiationException,
                                                                                                                                                                               NoSuchMethodException {
        // As in the getter lookup, the name comes from the first interface declared directly by
        // the object's class.
        Class dcInterface = dco.getClass().getInterfaces()[0];
        String dcName = dcInterface.getName();
        return getCorrectValues( dcName, method, operation, values, log, logPropertyObject );
    }


    private static Object[] getCorrectValues( String dcName, Method method, String operation, Object[] values, ManagedLogExt log, ManagedLogObject logPropertyObject ) throws InvocationTargetException,
                                                                                                                                                                  NoSuchMethodException,
                                                                                                                                                                  InstantiationException,
                                                                                                                                                                  IllegalAccessException {
        Class[] types = method.getParameterTypes();
        // A method without parameters yields null rather than an empty array.
        if ( ( types == null ) || ( types.length == 0 ) ) {
            return null;
        }

        int valuesCount = values == null ? 0 : values.length;
        // With no values, every parameter is passed as null, in an array sized to the method's
        // parameter count.
        if ( valuesCount == 0 ) {
            return new Object[types.length];
        }

        // Fewer values than parameters is accepted, and the trailing slots stay null. E.g. for a
        // method (int, String) with values ["5"], the result is [Integer 5, null]. More values
        // than parameters falls through to the exception.
        if ( types.length >= valuesCount ) {
            Object[] result = new Object[types.length];
            for ( int i = 0; i < valuesCount; i++ ) {
                // Each value is converted to the parameter type at the same position, with no
                // enclosing instance and isArray false.
                result[i] = getCorrectValue( null, types[i], values[i], false );
            }
            return result;
        }

        String message = "The device class " + dcName + " has no method for operation " + operation + " with " + valuesCount + " argument(s)";
        if ( logPropertyObject.hasDebug() ) {
            log.logDebug( logPropertyObject, message, null );
        }
        throw new NoSuchMethodException( message );
    }


    /**
     * Gets correct value for property with the specified
     * <code>paramClass</code> from the specified <code>value</code>.
     *
     * @param outerClassObject
     *            the enclosing instance used for inner bean classes
     * @param paramClass
     *            the property class
     * @param value
     *            the value
     * @param isArray
     *            on true the value is an array element and quotes
     *            around a string value are removed
     *
     * @return the correct value for property with the specified
     *         <code>paramClass</code>
     */
    public static Object getCorrectValue( Object outerClassObject, Class paramClass, Object value, boolean isArray ) throws InvocationTargetException,
                                                                                                                            IllegalAccessException,
                                                                                                                            InstantiationException {
        // array
        if ( paramClass.isArray() ) {
            // Array targets are converted element by element, and each element comes back into
            // this method with the component type.
            return convertToArray( outerClassObject, paramClass, value );
        }

        // scalar
        String name = paramClass.getName();
        // Primitives and their wrappers are matched by class name, so int and Integer share a
        // branch. A null value therefore yields a zero or false default, even when the target is a
        // wrapper type.
        if ( name.equals( Boolean.TYPE.getName() ) || name.equals( Boolean.class.getName() ) ) {
            return convertToBoolean( value );
        } else if ( name.equals( Byte.TYPE.getName() ) || name.equals( Byte.class.getName() ) ) {
            return convertToByte( value );
        } else if ( name.equals( Character.TYPE.getName() ) || name.equals( Character.class.getName() ) ) {
            return convertToChar( value );
        } else if ( name.equals( Short.TYPE.getName() ) || name.equals( Short.class.getName() ) ) {
            return convertToShort( value );
        } else if ( name.equals( Integer.TYPE.getName() ) || name.equals( Integer.class.getName() ) ) {
            return convertToInt( value );
        } else if ( name.equals( Long.TYPE.getName() ) || name.equals( Long.class.getName() ) ) {
            return convertToLong( value );
        } else if ( name.equals( Float.TYPE.getName() ) || name.equals( Float.class.getName() ) ) {
            return convertToFloat( value );
        } else if ( name.equals( Double.TYPE.getName() ) || name.equals( Double.class.getName() ) ) {
            return convertToDouble( value );
        } else if ( name.equals( String.class.getName() ) ) { // String
            return convertToString( value, isArray );
        } else if ( name.equals( Dictionary.class.getName() ) ) {
            // A Dictionary target keeps an existing Dictionary, copies a Map into a new Hashtable
            // and parses a string such as {a=1,b=2}; any other type is returned unconverted.
            if ( value instanceof Dictionary ) {
                return value;
            } else if ( value instanceof Map ) {
                return new Hashtable( ( Map ) value );
            } else if ( value == null ) {
                return null;
            } else if ( value instanceof String ) {
                // stringToHashtable returns null for empty text or the literal null, so those
                // become null here.
                return stringToHashtable( ( String ) value );
            }
            return value;
        } else if ( name.equals( Map.class.getName() ) ) {
            // A Map target keeps an existing Map as is; a string is parsed into a Hashtable, which
            // is also a Map.
            if ( value instanceof Map ) {
                return value;
            } else if ( value == null ) {
                return null;
            } else if ( value instanceof String ) {
                return stringToHashtable( ( String ) value );
            }
            return value;
        } else { // bean
            if ( value == null ) {
                return null;
            }

            Map hashtable;
            // Object as the target accepts anything, so the value is returned before any bean is
            // built.
            if ( paramClass == Object.class ) {
                return value;
            } else if ( value instanceof Map ) {
                hashtable = ( Map ) value;
            } else if ( value instanceof String ) {
                hashtable = stringToHashtable( ( String ) value );
            } else {
                // A value that is neither a Map nor a String, such as an already built bean, is
                // returned without a type check.
                return value;
            }

            if ( hashtable == null ) {
                return null;
            }

            // The bean is created before the map is applied. outerClassObject lets an inner,
            // non-static bean class be created with an enclosing object.
            Object bean = createBean( outerClassObject, paramClass );

            for ( Iterator entry = hashtable.entrySet().iterator(); entry.hasNext(); ) {
                Map.Entry elem = ( Map.Entry ) entry.next();
                // Keys are cast to String, so a Map with non-String keys throws
                // ClassCastException. setValue converts each value to the setter's parameter type,
                // recursing for nested beans, and entries without a matching setter change
                // nothing.
                setValue( bean, paramClass, ( String ) elem.getKey(), elem.getValue() );
            }
            return bean;
        }
    }


    /**
     * Creates paramClass through its no-argument constructor, or, for an inner class, through the
     * public constructor that takes the enclosing instance.
     */
    public static Object createBean( Object outerClassObject, Class paramClass ) throws InvocationTargetException,
                                                                                       IllegalAccessException,
                                                                                       InstantiationException {
        // Static nested classes need no enclosing object, so newInstance is used; it requires an
        // accessible no-argument constructor.
        if ( isStatic( paramClass ) ) {
            return paramClass.newInstance();
        }

        Class outerClass = paramClass.getDeclaringClass();
        // Top-level classes have no declaring class and no static modifier, so they reach this
        // branch and are created the same way.
        if ( outerClass == null ) {
            return paramClass.newInstance();
        }

        // When no suitable enclosing object is given, one is created recursively with no outer
        // object, and the same rules apply up the nesting chain.
        if ( ( outerClassObject == null ) || !outerClass.isAssignableFrom( outerClassObject.getClass() ) ) {
            outerClassObject = createBean( null, outerClass );
        }

        Constructor constructor;
        try {
            // An inner class constructor written without parameters takes the enclosing instance
            // as its first parameter through reflection, so this looks up that form.
            // getConstructor finds only public constructors.
            constructor = paramClass.getConstructor( new Class[] {outerClass} );
        } catch ( NoSuchMethodException ex ) {
            throw new InstantiationException( "No default constructor in " + paramClass.getName() );
        }
        return constructor.newInstance( new Object[] {outerClassObject} );
    }


    private static boolean isStatic( Class paramClass ) {
        int modifiers = paramClass.getModifiers();
        // Tests the STATIC bit of the class modifiers, which is set for static nested classes but
        // not for top-level classes.
        return ( modifiers & Modifier.STATIC ) == Modifier.STATIC;
    }


    private static Object convertToArray( Object outerClassObject, Class cls, Object value ) throws InvocationTargetException,
                                                                                                    IllegalAccessException,
                                                                                                    InstantiationException {
        // A null value stays null rather than becoming an empty array.
        if ( value == null ) {
            return null;
        } else if ( value instanceof String ) {
            // remove () or {} or [] around array elements
            String data = ( ( String ) value ).trim();

            // Strips one leading bracket and, only when a leading one was found, one trailing
            // bracket. E.g. [1, 2, 3] becomes 1, 2, 3, while 1,2] is unchanged because it has no
            // opening bracket. The two bracket kinds need not match, so (1,2] is stripped too.
            if ( data.length() > 0 ) {
                boolean hasOpen = false;
                boolean hasClose = false;

                char brace = data.charAt( 0 );
                hasOpen = ( brace == '(' ) || ( brace == '{' ) || ( brace == '[' );

                brace = data.charAt( data.length() - 1 );
                hasClose = hasOpen && ( ( brace == ')' ) || ( brace == '}' ) || ( brace == ']' ) );

                if ( hasOpen || hasClose ) {
                    data = data.substring( hasOpen ? 1 : 0, hasClose ? ( data.length() - 1 ) : ( data.length() ) );
                }
            }

            Class componentType = cls.getComponentType();
            // The element count is the number of commas outside quotes and brackets, plus one.
            // Empty text or [] gives zero and so an empty array, while "a,b",c gives 2.
            int n = countTokens( data, ',' );
            value = Array.newInstance( componentType, n );
            // A one-element array serves as the cursor that token advances past each token it
            // returns, so tokens must be read in order and exactly n times.
            final int[] index = new int[] {0};
            for ( int i = 0; i < n; i++ ) {
                // Elements are converted with isArray true, so a String element "x" loses its
                // quotes. Nested brackets inside a token are kept and parsed again when the
                // component type is itself an array.
                Array.set( value, i, getCorrectValue( outerClassObject, componentType, token( data, index, ',' ), true ) );
            }
            return value;
        } else if ( value instanceof Collection ) {
            Collection data = ( Collection ) value;
            Class componentType = cls.getComponentType();
            // Collection elements are converted to the component type, like string tokens.
            value = Array.newInstance( componentType, data.size() );
            int i = 0;
            for ( Iterator it = data.iterator(); it.hasNext(); ) {
                Array.set( value, i++, getCorrectValue( outerClassObject, componentType, it.next(), false ) );
            }
            return value;
        }

        // it may already be an array
        return value;

    }


    private static Object convertToBoolean( Object value ) {
        if ( value instanceof Boolean ) {
            return value;
        } else if ( value == null ) {
            // A null boolean becomes false, in line with the zero defaults of the numeric
            // converters.
            return Boolean.FALSE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Boolean.valueOf gives true only for the text true in any letter case. So 'TRUE' gives
        // true after quote removal, and any other text, such as yes or 1, gives false without an
        // error.
        return Boolean.valueOf( value.toString() );
    }


    private static Object convertToByte( Object value ) {
        if ( value instanceof Byte ) {
            return value;
        } else if ( value instanceof Number ) {
            // Other numbers are narrowed by byteValue, which keeps the low eight bits; e.g.
            // Integer 300 becomes 44.
            return new Byte( ( ( Number ) value ).byteValue() );
        } else if ( value == null ) {

            return DEFAULT_BYTE_VALUE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Integer.decode accepts decimal, hex with 0x or #, and octal with a leading zero, e.g.
        // 0x1F gives 31. The result is then narrowed, so 300 becomes 44, and non-numeric text
        // throws NumberFormatException.
        return new Byte( Integer.decode( value.toString() ).byteValue() );
    }


    private static Object convertToChar( Object value ) {
        if ( value instanceof Character ) {
            return value;
        } else if ( value instanceof Number ) {
            // A number is taken as a character code through intValue, so Integer 65 gives 'A'.
            return new Character( ( char ) ( ( Number ) value ).intValue() );
        } else if ( value == null ) {
            return DEFAULT_CHARACTER_VALUE;
        }

        String text = value.toString();
        // A single character is kept as is, even a space, so " " stays a space; only longer text
        // is trimmed and has surrounding quotes removed.
        text = ( text.length() > 1 ) ? removeQuotes( text ) : text;
        // Text still longer than one character after quote removal is decoded as a number and cast
        // to char, so 0x41 gives 'A' and ab throws NumberFormatException. A single character such
        // as 'a' after its quotes are removed is used directly, and empty text gives char 0.
        return new Character( ( text.length() > 1 ) ? //more symbols
        ( char ) Long.decode( text ).intValue()
                //one symbol
                : ( text.length() == 1 )
                ? text.charAt( 0 )
                        //empty string
                        : ( char ) 0 );
    }


    private static Object convertToShort( Object value ) {
        if ( value instanceof Short ) {
            return value;
        } else if ( value instanceof Number ) {
            // Numbers are narrowed to the low 16 bits, so 70000 becomes 4464.
            return new Short( ( ( Number ) value ).shortValue() );
        } else if ( value == null ) {

            return DEFAULT_SHORT_VALUE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Integer.decode allows hex and octal forms, and values beyond short range wrap the same
        // way, e.g. "70000" gives 4464.
        return new Short( Integer.decode( value.toString() ).shortValue() );
    }


    private static Object convertToInt( Object value ) {
        if ( value instanceof Integer ) {
            return value;
        } else if ( value instanceof Number ) {
            // Long, Double and other numbers are narrowed with intValue, so Double 3.9 gives 3.
            return new Integer( ( ( Number ) value ).intValue() );
        } else if ( value == null ) {
            return DEFAULT_INTEGER_VALUE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Decoding as a long before narrowing accepts text beyond int range without an exception
        // and keeps only the low 32 bits, e.g. 4294967297 gives 1.
        return new Integer( Long.decode( value.toString() ).intValue() );
    }


    private static Object convertToLong( Object value ) {
        if ( value instanceof Long ) {
            return value;
        } else if ( value instanceof Number ) {
            return new Long( ( ( Number ) value ).longValue() );
        } else if ( value == null ) {
            return DEFAULT_LONG_VALUE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Long.decode accepts a sign and hex or octal prefixes. Text outside long range, or text
        // that is not a number, throws NumberFormatException.
        return Long.decode( value.toString() );
    }


    private static Object convertToFloat( Object value ) {
        if ( value instanceof Float ) {
            return value;
        } else if ( value instanceof Number ) {
            return new Float( ( ( Number ) value ).floatValue() );
        } else if ( value == null ) {
            return DEFAULT_FLOAT_VALUE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Float.valueOf accepts decimal and exponent forms such as 1.5 or 1e3, but not a plain hex
        // integer such as 0x10, which the integer converters accept.
        return Float.valueOf( value.toString() );
    }


    private static Object convertToDouble( Object value ) {
        if ( value instanceof Double ) {
            return value;
        } else if ( value instanceof Number ) {
            return new Double( ( ( Number ) value ).doubleValue() );
        } else if ( value == null ) {
            return DEFAULT_DOUBLE_VALUE;
        }

        if ( value instanceof String ) {
            value = removeQuotes( ( String ) value );
        }
        // Same parsing rules as the float converter at double precision, e.g. '2.5' in quotes
        // gives 2.5.
        return Double.valueOf( value.toString() );
    }


    private static Object convertToString( Object value, boolean isArray ) {
        if ( value == null ) {
            return null;
        } else if ( value instanceof String ) {
            // Quotes are stripped only for array elements, so a top-level "abc" keeps its quotes
            // while the same token inside an array becomes abc.
            if ( isArray ) { // String
                value = removeQuotes( ( String ) value );
            }
            return value;
        } else {
            // Non-string values use toString, e.g. Integer 5 gives 5.
            return value.toString();
        }
    }


    /**
     * Gets a <code>Hashtable</code> filled with values from the specified
     * <code>value</code>.
     *
     * @param value
     *            the string value, e.g. {a=[],b=[,]}
     *
     * @return the <code>Hashtable</code> filled with values from the specified
     *         <code>value</code>
     */
    private static Hashtable stringToHashtable( String value ) {
        value = value.trim();

        // Empty text and the literal null both mean no map, and the caller turns that into a null
        // property value.
        if ( value.length() == 0 ) {
            return null;
        } else if ( value.equals( "null" ) ) {
            return null;
        }

        // remove {} or () or []
        boolean hasOpen = false;
        boolean hasClose = false;

        // Same bracket stripping as for arrays, so {a=1,b=2} becomes a=1,b=2.
        char brace = value.charAt( 0 );
        hasOpen = ( brace == '(' ) || ( brace == '{' ) || ( brace == '[' );

        brace = value.charAt( value.length() - 1 );
        hasClose = hasOpen && ( ( brace == ')' ) || ( brace == '}' ) || ( brace == ']' ) );

        if ( hasOpen || hasClose ) {
            value = value.substring( hasOpen ? 1 : 0, hasClose ? ( value.length() - 1 ) : ( value.length() ) );
        }

        //get the character separating the key - value
        char separator = ( value.indexOf( '=', value.lastIndexOf( ',' ) ) != -1 ) ? '=' : ':';

        // The separator test above looks only after the last comma, or from the start when there
        // is no comma. So a=1,b=2 gives '=', and a:1,b:2 gives ':'. The table starts at n entries
        // with load factor 1.
        int n = countTokens( value, ',' );
        Hashtable result = new Hashtable( n, 1 );
        final int[] indexToken = new int[] {0};
        for ( int i = 0; i < n; i++ ) {
            String token = token( value, indexToken, ',' );
            int index = token.indexOf( separator );
            String key;
            String keyValue;
            // A token without the separator becomes a key with an empty value, so a,b=2 maps a to
            // empty text. A repeated key keeps its last value, because put overwrites.
            if ( index == ( -1 ) ) {
                key = removeQuotes( token );
                keyValue = "";
            } else {
                // Only the first separator splits the token, so a=b=c gives key a and value b=c;
                // both parts are trimmed and unquoted.
                key = removeQuotes( token.substring( 0, index ) );
                keyValue = removeQuotes( token.substring( index + 1 ) );
            }
            result.put( key, keyValue );
        }

        return result;
    }


    /**
     * Gets the number of tokens separated by the specifed <code>char</code>
     * character.
     *
     * @param value
     *            the string value
     * @param separator
     *            the character
     *
     * @return the number of tokens separated by the <code>char</code>
     *         character
     */
    private static int countTokens( String value, char separator ) {

        final int n = value.length();
        // Non-empty text has one token more than it has top-level separators, so a trailing comma,
        // as in a, counts 2.
        if ( n == 0 ) {
            return 0;
        }

        boolean hasQuote = false;
        int braces = 0;
        int count = 1;
        // Brackets and double quotes are tracked so that separators inside them don't split, e.g.
        // a=(1,2),b="x,y" counts 2. Single quotes are not tracked, and bracket kinds are not
        // paired with each other.
        for ( int i = 0; i < n; i++ ) {
            final char ch = value.charAt( i );
            switch ( ch ) {
                case '{':
                case '[':
                case '(':
                    // Brackets inside a quoted part leave the depth unchanged.
                    if ( !hasQuote ) {
                        braces++;
                    }
                    break;
                case '}':
                case ']':
                case ')':
                    if ( !hasQuote ) {
                        braces--;
                    }
                    break;
                case '\"':
                    // Each double quote toggles the quoted state; token follows the same rules, so
                    // the count here matches the number of tokens read.
                    hasQuote = !hasQuote;
                    break;
                default:
                    if ( !hasQuote && ( braces == 0 ) && ( ch == separator ) ) {
                        count++;
                    }
                    break;
            }
        }
        return count;
    }


    /**
     * Get the next token which is ended by the specifed <code>char</code>
     * character.
     *
     * @param value
     *            the string value
     * @param index
     *            the current position, advanced past the returned token
     * @param separator
     *            the character
     *
     * @return the next token
     */
    private static String token( String value, int[] index, char separator ) {

        final int n = value.length();
        // Past the end, an empty token is returned, which then converts like empty text.
        if ( index[0] >= n ) {
            return "";
        }

        // The buffer is sized to the whole text, so appending never has to grow it.
        final StringBuffer token = new StringBuffer( n );

        boolean hasQuote = false;
        int braces = 0;
        char ch;
        for ( int i = index[0]; i < n; i++ ) {
            // The cursor advances for every character read, including the separator that ends the
            // token, so the next call starts just after it. On 1,2 the first call returns 1 with
            // the cursor at 2, and the second returns 2 with it at 3.
            index[0]++;
            ch = value.charAt( i );
            switch ( ch ) {
                case '{':
                case '[':
                case '(':
                    if ( !hasQuote ) {
                        braces++;
                    }
                    // Brackets and quotes stay in the token so that nested structure is there for
                    // later parsing.
                    token.append( ch );
                    break;
                case '}':
                case ']':
                case ')':
                    if ( !hasQuote ) {
                        braces--;
                    }
                    token.append( ch );
                    break;
                case '\"':
                    hasQuote = !hasQuote;
                    token.append( ch );
                    break;
                default:
                    if ( !hasQuote && ( braces == 0 ) ) {
                        if ( ch == separator ) {
                            return token.toString();
                        } else {
                            token.append( ch );
                        }
                    } else {
                        token.append( ch );
                    }
                    break;
            }
        }
        // The last token ends at the end of the text, with no separator.
        return token.toString();
    }


    /**
     * Removes quotes around the value.
     *
     * @param value
     *            the string value
     *
     * @return the value without quotes around
     */
    private static String removeQuotes( String value ) {
        // Trims first, so padding in tokens such as ' 2' is removed even when there are no quotes.
        value = value.trim();

        if ( value.length() > 0 ) {
            boolean hasOpen = false;
            boolean hasClose = false;

            char quote = value.charAt( 0 );
            hasOpen = ( quote == '\"' ) || ( quote == '\'' );

            quote = value.charAt( value.length() - 1 );
            // A closing quote counts only after an opening one, and the two quote kinds need not
            // match. "abc' becomes abc, "abc loses only its leading quote, and abc" stays
            // unchanged.
            hasClose = hasOpen && ( ( quote == '\"' ) || ( quote == '\'' ) );

            if ( hasOpen || hasClose ) {
                value = value.substring( hasOpen ? 1 : 0, hasClose ? ( value.length() - 1 ) : ( value.length() ) );
            }
        }
        return value;
    }


    /**
     * Applies one map entry to a bean by calling the public one-argument methods named as its
     * setter, converting the value separately for each.
     */
    private static void setValue( Object obj, Class cls, String property, Object value ) throws InvocationTargetException,
                                                                                                IllegalAccessException,
                                                                                                InstantiationException {
        Method[] methods = cls.getMethods();
        String methodName = "set" + Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
        // The loop does not stop at the first match, so overloads such as setX(int) and
        // setX(String) are all invoked, each with the value converted to its own type.
        for ( int t = 0; t < methods.length; t++ ) {
            if ( methods[t].getName().equals( methodName ) ) {
                Class[] types = methods[t].getParameterTypes();
                if ( types != null ) {
                    if ( types.length == 1 ) {
                        // The bean is passed as the enclosing object, so an inner class declared
                        // in the bean's class can be created with this bean as its outer instance.
                        Object data[] = {getCorrectValue( obj, types[0], value, false )};
                        invokeMethod( methods[t], obj, data );
                    }
                }
            }
        }
    }


    private static Object invokeMethod( Method method, Object obj, Object[] params ) throws InvocationTargetException,
                                                                                            IllegalAccessException {
        // Exceptions thrown inside the setter arrive wrapped in InvocationTargetException and are
        // passed up to the caller of the converter.
        return method.invoke( obj, params );
    }

}
