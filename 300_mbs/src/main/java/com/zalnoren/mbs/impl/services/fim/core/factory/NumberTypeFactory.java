/*
 * Turns Number values into a map with their string form under "value", and back again. Values
 * whose exact class is Integer, Long, Short, Byte, Float, Double, BigDecimal or BigInteger are
 * stored without a class name. On create, parseNumber re-derives them from the text alone as int,
 * long, BigInteger, double or BigDecimal, so a Short 5 comes back as an Integer and a Float 1.5f
 * as a Double. Any other Number subclass is stored with its name under "className" and rebuilt by
 * reflectively calling that class's static valueOf(String).
 */
package com.zalnoren.mbs.impl.services.fim.core.factory;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * <p> Factory which is responsible for serialization of
 * {@link java.lang.Number} subclasses.</p>
 * 
 * <p> Numbers without an explicit class name are parsed through the
 * {@link java.math.BigDecimal} class and narrowed to the smallest fitting
 * fundamental type.</p>
 * 
 */
public class NumberTypeFactory
		implements
			TypeFactory<Number> {

	/**
	 * Narrowing bounds for parseNumber; comparing as BigDecimal means values far outside the long
	 * range compare without overflow.
	 */
	private final static BigDecimal MAX_INT = BigDecimal
			.valueOf(Integer.MAX_VALUE);
	private final static BigDecimal MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);
	private final static BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
	private final static BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
	private final static BigDecimal MAX_DOUBLE = BigDecimal.valueOf(Double.MAX_VALUE);
	/**
	 * The lower bound is the negated largest double, because Double.MIN_VALUE is the smallest
	 * positive double, not the most negative one.
	 */
	private final static BigDecimal MIN_DOUBLE = BigDecimal.valueOf(-Double.MAX_VALUE);

	public static final String FACTORY_UID = "fim:number:factory";

	public static final String PROPERTY_CLASS_NAME = "className";

	private static final String VALUE_OF = "valueOf";

	private static final Set<String> CLASSES = Collections.singleton(Number.class
			.getName());

	// Special double values
	private static final String NAN = "NaN";
	/**
	 * These strings match what Double.toString prints for the infinities and NaN, so toMap output
	 * for such Doubles parses back to the same special values.
	 */
	private static final String NEGATIVE_INFINITY = "-Infinity";
	private static final String POSITIVE_INFINITY = "Infinity";

	public static final CreationMetadata META;
	static {
		// Object.toString and Object.getClass are looked up and attached to the "value" and
		// "className" field metadata. If any step throws, the error is logged and META stays null,
		// so getCreationMetadata then returns null.
		CreationMetadata meta = null;
		Method toString = null;
		Method getClass = null;
		try {
			toString = (Method) Dispatcher.doPrivileged(
					Dispatcher.GET_DECLARED_METHOD,
					Object.class, "toString");
			getClass = (Method) Dispatcher.doPrivileged(
					Dispatcher.GET_DECLARED_METHOD,
					Object.class, "getClass");
			Map<String, FieldMetadata> fields = new HashMap<String, FieldMetadata>(2, 1);
			fields.put(
					"value",
					FieldMetadata.createGenericFieldMetadata("value", new Class<?>[] { String.class },
					"The number string representation.",
					null, toString, null));
			fields.put(
					PROPERTY_CLASS_NAME,
					FieldMetadata.createGenericFieldMetadata(PROPERTY_CLASS_NAME, new Class<?>[] { String.class },
					"The class qualified name if the expected number type is not one of the java fundamental types.",
					null, getClass, null));
			meta = new CreationMetadata("1.1.0", FACTORY_UID, fields);
		} catch (Exception e) {
			Log.errorUtil(
					"Error creating Number creation metadata for factory '" + FACTORY_UID
							+ '\'', e);
		}
		META = meta;
	}

	private final FunctionalItemHelper helper; /*mandatory parameter*/

	public NumberTypeFactory(FunctionalItemHelper helper) {
		this.helper = helper;
	}

	public Set<String> getSupportedClasses() {
		return CLASSES;
	}

	public Dictionary<String, Object> getRegistrationProperties() {
		Dictionary<String, Object> props = new Hashtable<String, Object>(2, 1f);
		props.put("uid", FACTORY_UID);
		props.put("supportedClasses", CLASSES);
		return props;
	}

	public CreationMetadata getCreationMetadata(String className) {
		if (!Number.class.getName().equals(className)) {
			Activator.throwIllegalArgumentException("The '" + className
					+ "' is not supported by factory '" + FACTORY_UID + '\'', Log.UTIL);
		}
		return META;
	}

	public Number create(String className, Map<String, ?> properties) {
		if (!Number.class.getName().equals(className)) {
			Activator.throwIllegalArgumentException("The '" + className
					+ "' is not supported by factory '" + FACTORY_UID + '\'', Log.UTIL);
		}
		// A null map or a missing "value" is reported as a missing property; "className" is
		// optional and chooses between parsing and valueOf.
		String value = properties == null ? null : (String) properties.get("value");
		if (value == null) {
			Activator.throwIllegalArgumentException("Unable to create '" + className
					+ "' instance by factory '" + NumberTypeFactory.FACTORY_UID
					+ "'. The required property '" + "value" + "' is missing (null).",
					Log.UTIL);
		}
		String numberClassName = properties == null ? null : (String) properties.get(PROPERTY_CLASS_NAME);
		if (numberClassName == null) {
			return parseNumber(value);
		} else {
			return numberValueOf(value, numberClassName);
		}
	}

	private static Number parseNumber(String numberString) {
		if (NEGATIVE_INFINITY.equals(numberString)) {
			return Double.NEGATIVE_INFINITY;
		}
		if (POSITIVE_INFINITY.equals(numberString)) {
			return Double.POSITIVE_INFINITY;
		}
		if (NAN.equals(numberString)) {
			return Double.NaN;
		}
		// Text that is not a valid decimal makes the BigDecimal constructor throw
		// NumberFormatException. Stripping trailing zeros lets "2.0" become 2 with scale 0, and
		// "100" become 1E+2 with scale -2, so both are treated as integers: "2.0" yields Integer
		// 2.
		BigDecimal bd = new BigDecimal(numberString);
		bd = bd.stripTrailingZeros();
		if (bd.scale() <= 0) {
			// integer
			if (bd.compareTo(MAX_INT) <= 0 && bd.compareTo(MIN_INT) >= 0) {
				return bd.intValue();
			}
			if (bd.compareTo(MAX_LONG) <= 0 && bd.compareTo(MIN_LONG) >= 0) {
				return bd.longValue();
			}
			return bd.toBigInteger();
		}
		if (bd.compareTo(MAX_DOUBLE) <= 0 && bd.compareTo(MIN_DOUBLE) >= 0) {
			// A double is returned only when Double.toString reproduces the input text, ignoring
			// case. "0.1" gives Double 0.1, but "1.50" (printed "1.5") and "1e-5" (printed
			// "1.0E-5") stay BigDecimal.
			double d = bd.doubleValue();
			String strNew = Double.toString(d);
			if (numberString.equalsIgnoreCase(strNew)) {
				return d;
			}
		}
		return bd;
	}

	private Number numberValueOf(String value, String className) {
		Class<?> numericType = null;
		try {
			numericType = helper.findClass(className);
			// Fundamental types are refused because toMap never writes their class name; they are
			// always recovered by parseNumber.
			if (isJavaLanguageFundamentalNumber(numericType)) {
				Activator.throwIllegalArgumentException(
						"Additional defining of the java fundamental number type as '"
								+ className
								+ "' is not supported by '"
								+ NumberTypeFactory.FACTORY_UID
								+ "' factory. Such types have default creation class name depending of the provided string value",
						Log.UTIL);
			}
		} catch (ClassNotFoundException cnfe) {
			Activator.throwIllegalArgumentException("Unable to create number of type '"
					+ className + "' using factory '" + NumberTypeFactory.FACTORY_UID
					+ "'. The provided class could not be loaded.", Log.UTIL);
		}

		try {
			// valueOf(String) is looked up through Dispatcher.doPrivileged and must be static,
			// since it is invoked with no target instance.
			Method valueOfMethod = (Method) Dispatcher.doPrivileged(
					Dispatcher.GET_DECLARED_METHOD,
					numericType, VALUE_OF, String.class);
			if (Modifier.isStatic(valueOfMethod.getModifiers())) {
				return (Number) valueOfMethod.invoke(null, new Object[] { value });
			}
			Activator.throwIllegalArgumentException("Unable to create number of type '"
					+ className + "' using factory '" + NumberTypeFactory.FACTORY_UID
					+ "'. No static 'valueOf' method available.", Log.UTIL);
		} catch (InvocationTargetException ite) {
			// The wrapped exception is unwrapped, so the error carries the cause thrown inside
			// valueOf itself.
			Activator.throwIllegalArgumentException("Unable to create number of type '"
					+ className + "' and value '" + value + "' using factory '"
					+ NumberTypeFactory.FACTORY_UID + "'.'", ite.getCause(), Log.UTIL);
		} catch (Exception e) {
			Activator.throwIllegalArgumentException("Unable to create number of type '"
					+ className + "' and value '" + value + "' using factory '"
					+ NumberTypeFactory.FACTORY_UID + "'. The provided class could not be loaded.", e, Log.UTIL);
		}
		// Reached only if the Activator calls above return instead of throwing.
		return null;
	}

	public Map<String, ?> toMap(Number value) {
		if (value == null) {
			throw new IllegalArgumentException("Value is not provided");
		}
		Class<? extends Number> numericType = value.getClass();
		// The check uses the exact class, so a subclass of BigDecimal or BigInteger is stored with
		// its class name and rebuilt through its own valueOf.
		if (isJavaLanguageFundamentalNumber(numericType)) {
			return Collections.singletonMap("value", value.toString());
		}
		Map<String, String> toMap = new HashMap<String, String>(2, 1.0f);
		toMap.put(PROPERTY_CLASS_NAME, numericType.getName());
		toMap.put("value", value.toString());
		return toMap;
	}

	private static boolean isJavaLanguageFundamentalNumber(Class<?> type) {
		return type == Integer.class || type == Long.class || type == Short.class
				|| type == Byte.class || type == Float.class || type == Double.class
				|| type == BigDecimal.class || type == BigInteger.class;
	}
}
