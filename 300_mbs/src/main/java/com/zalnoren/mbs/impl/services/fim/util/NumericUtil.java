/*
 * Parses numeric text into Number values for the six primitive numeric types, their wrappers,
 * BigInteger and BigDecimal. The min, max and step variants return fixed defaults when the text is
 * null or empty. Each String overload looks the type name up in NUMBER_TYPES and throws
 * IllegalArgumentException for an unknown name before delegating to the Class overload. A
 * primitive class and its wrapper always give the same boxed result.
 */
package com.zalnoren.mbs.impl.services.fim.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class NumericUtil{

	private NumericUtil(){
	}

    /** Numeric types as a map - value type's name to wrapped or primitive class */
	private static final Map<String, Class<?>> NUMBER_TYPES;

	/**
	 * Integral minimums are the type's own MIN_VALUE. The float and double minimums are negative
	 * infinity, because Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values.
	 */
	private static final Short MIN_S = Short.MIN_VALUE;
	private static final Integer MIN_I = new Integer(Integer.MIN_VALUE);
	private static final Long MIN_L = new Long(Long.MIN_VALUE);
	private static final Float MIN_F = new Float(Float.NEGATIVE_INFINITY);
	private static final Double MIN_D = new Double(Double.NEGATIVE_INFINITY);
	/**
	 * BigInteger and BigDecimal have no natural bound, so their defaults are limited to the long
	 * range.
	 */
	private static final BigInteger MIN_BI = BigInteger.valueOf(Long.MIN_VALUE);
	private static final BigDecimal MIN_BD = new BigDecimal(Long.MIN_VALUE);

	/**
	 * These mirror the minimums: integral types use MAX_VALUE, floating types use positive
	 * infinity and the big types use Long.MAX_VALUE.
	 */
	private static final Short MAX_S = Short.MAX_VALUE;
	private static final Integer MAX_I = new Integer(Integer.MAX_VALUE);
	private static final Long MAX_L = new Long(Long.MAX_VALUE);
	private static final Float MAX_F = new Float(Float.POSITIVE_INFINITY);
	private static final Double MAX_D = new Double(Double.POSITIVE_INFINITY);
	private static final BigInteger MAX_BI = BigInteger.valueOf(Long.MAX_VALUE);
	private static final BigDecimal MAX_BD = new BigDecimal(Long.MAX_VALUE);

	/**
	 * The default floating step is 0.1. The BigDecimal step is built from a string so that it is
	 * exactly 0.1, whereas the float and double constants are binary approximations.
	 */
	private static final Float STEP_F = new Float(0.1f);
	private static final Double STEP_D = new Double(0.1d);
	private static final BigDecimal STEP_BD = new BigDecimal("0.1");

	/**
	 * Matching is by exact, case-sensitive class name, so "Integer" without its package is not
	 * found. char and boolean are never numeric here.
	 */
	public static boolean isNumeric(String numberClass){
		return NUMBER_TYPES.get(numberClass) != null;
	}

	/**
	 * Returns null for a name that is not in the table.
	 */
	public static Class<?> getNumericClass(String numberClass){
		return NUMBER_TYPES.get(numberClass);
	}

	public static Number parseNumber(String numberClass, String val){
        Class<?> numberType = getNumericClass(numberClass);
        if (numberType == null) {
            throw new IllegalArgumentException("Unsupported numeric type " + numberClass);
        }
		return parseNumber(numberType, val);
	}

	/**
	 * Dispatches on class identity and parses with the matching valueOf or constructor. Malformed
	 * or out-of-range text throws NumberFormatException; for example "3.5" for int, or "300" for
	 * byte. Unlike the min, max and step variants, null or empty text is not defaulted.
	 */
	public static Number parseNumber(Class<?> numberType, String val){
		// The primitive branch is checked first, so a primitive class such as boolean or char
		// falls to its final throw.
		if (numberType.isPrimitive()){
			if (numberType == int.class){
				return Integer.valueOf(val);
			} else
				if (numberType == long.class){
					return Long.valueOf(val);
				} else
					if (numberType == short.class){
						return Short.valueOf(val);
					} else
						if (numberType == byte.class){
							return Byte.valueOf(val);
						} else
							if (numberType == float.class){
								return Float.valueOf(val);
							} else
								if (numberType == double.class){
									return Double.valueOf(val);
								} else{
									throw new IllegalArgumentException("Unsupported numeric type " + numberType);
								}
		} else{
			// not primitive
			if (numberType == Integer.class){
				return Integer.valueOf(val);
			} else
				if (numberType == Long.class){
					return Long.valueOf(val);
				} else
					if (numberType == Short.class){
						return Short.valueOf(val);
					} else
						if (numberType == Byte.class){
							return Byte.valueOf(val);
						} else
							if (numberType == Float.class){
								return Float.valueOf(val);
							} else
								if (numberType == Double.class){
									return Double.valueOf(val);
								} else
									if (numberType == BigDecimal.class){
										// BigDecimal accepts exponent notation, so "1E+3" parses
										// to 1E+3, with unscaled value 1 and scale -3.
										return new BigDecimal(val);
									} else
										if (numberType == BigInteger.class){
											return new BigInteger(val);
										} else{
											throw new IllegalArgumentException("Unsupported numeric type " + numberType);
										}
		}
	}

	public static Number parseMin(String numberClass, String val){
        Class<?> numberType = getNumericClass(numberClass);
        if (numberType == null) {
            throw new IllegalArgumentException("Unsupported numeric type " + numberClass);
        }
		return parseMin(numberType, val);
	}

	/**
	 * Null or empty text yields the type's default minimum, and any other text is parsed as in
	 * parseNumber. For example, parseMin(double.class, "") gives -Infinity and parseMin(int.class,
	 * "5") gives 5.
	 */
	public static Number parseMin(Class<?> numberType, String val){
		if (val == null || val.length() == 0){
			if (numberType.isPrimitive()){
				if (numberType == int.class){
					return MIN_I;
				} else
					if (numberType == long.class){
						return MIN_L;
					} else
						if (numberType == short.class){
							return MIN_S;
						} else
							if (numberType == byte.class){
								// Byte.MIN_VALUE is autoboxed to a Byte of -128, because there is
								// no cached constant for byte.
								return Byte.MIN_VALUE;
							} else
								if (numberType == float.class){
									return MIN_F;
								} else
									if (numberType == double.class){
										return MIN_D;
									} else{
										throw new IllegalArgumentException("Unsupported numeric type " + numberType);
									}
			} else{
				// not primitive
				if (numberType == Integer.class){
					return MIN_I;
				} else
					if (numberType == Long.class){
						return MIN_L;
					} else
						if (numberType == Short.class){
							return MIN_S;
						} else
							if (numberType == Byte.class){
								return Byte.MIN_VALUE;
							} else
								if (numberType == Float.class){
									return MIN_F;
								} else
									if (numberType == Double.class){
										return MIN_D;
									} else
										if (numberType == BigDecimal.class){
											return MIN_BD;
										} else
											if (numberType == BigInteger.class){
												return MIN_BI;
											} else{
												throw new IllegalArgumentException("Unsupported numeric type " +
																numberType);
											}
			}
		} else{
			return parseNumber(numberType, val);
		}
	}

	public static Number parseMax(String numberClass, String val){
       Class<?> numberType = getNumericClass(numberClass);
        if (numberType == null) {
            throw new IllegalArgumentException("Unsupported numeric type " + numberClass);
        }
		return parseMax(numberType, val);
	}

	/**
	 * Null or empty text yields the type's default maximum. For example,
	 * parseMax(BigInteger.class, null) gives 9223372036854775807, the long maximum, and non-empty
	 * text is parsed normally.
	 */
	public static Number parseMax(Class<?> numberType, String val){
		if (val == null || val.length() == 0){
			if (numberType.isPrimitive()){
				if (numberType == int.class){
					return MAX_I;
				} else
					if (numberType == long.class){
						return MAX_L;
					} else
						if (numberType == short.class){
							return MAX_S;
						} else
							if (numberType == byte.class){
								return Byte.MAX_VALUE;
							} else
								if (numberType == float.class){
									return MAX_F;
								} else
									if (numberType == double.class){
										return MAX_D;
									} else{
										throw new IllegalArgumentException("Unsupported numeric type " + numberType);
									}
			} else{
				// not primitive
				if (numberType == Integer.class){
					return MAX_I;
				} else
					if (numberType == Long.class){
						return MAX_L;
					} else
						if (numberType == Short.class){
							return MAX_S;
						} else
							if (numberType == Byte.class){
								return Byte.MAX_VALUE;
							} else
								if (numberType == Float.class){
									return MAX_F;
								} else
									if (numberType == Double.class){
										return MAX_D;
									} else
										if (numberType == BigDecimal.class){
											return MAX_BD;
										} else
											if (numberType == BigInteger.class){
												return MAX_BI;
											} else{
												throw new IllegalArgumentException("Unsupported numeric type " +
																numberType);
											}
			}
		} else{
			return parseNumber(numberType, val);
		}
	}

	public static Number parseStep(String elementType, String val){
		Class<?> numberType = getNumericClass(elementType);
		if (numberType == null){
			throw new IllegalArgumentException("Unsupported numeric type " + elementType);
		}
		return parseStep(numberType, val);
	}

	/**
	 * The integral defaults are 1, and each literal is cast so that it boxes to the matching
	 * wrapper; for example, short yields a Short 1, not an Integer. The floating and BigDecimal
	 * defaults are 0.1.
	 */
	public static Number parseStep(Class<?> numberType, String val){
		if (val == null || val.length() == 0){
			if (numberType.isPrimitive()){
				if (numberType == int.class){
					return 1;
				} else
					if (numberType == long.class){
						return 1l;
					} else
						if (numberType == short.class){
							return ((short) 1);
						} else
							if (numberType == byte.class){
								return ((byte) 1);
							} else
								if (numberType == float.class){
									return STEP_F;
								} else
									if (numberType == double.class){
										return STEP_D;
									} else{
										throw new IllegalArgumentException("Unsupported numeric type " + numberType);
									}
			} else{
				// not primitive
				if (numberType == Integer.class){
					return 1;
				} else
					if (numberType == Long.class){
						return 1l;
					} else
						if (numberType == Short.class){
							return (short) 1;
						} else
							if (numberType == Byte.class){
								return (byte) 1;
							} else
								if (numberType == Float.class){
									return STEP_F;
								} else
									if (numberType == Double.class){
										return STEP_D;
									} else
										if (numberType == BigDecimal.class){
											return STEP_BD;
										} else
											if (numberType == BigInteger.class){
												return BigInteger.ONE;
											} else{
												throw new IllegalArgumentException("Unsupported numeric type " +
																numberType);
											}
			}
		} else{
			return parseNumber(numberType, val);
		}
	}

	static{
		// A capacity of 14 with load factor 1 holds all 14 entries without a resize.
		Map<String, Class<?>> numbers = new HashMap<String, Class<?>>(14, 1f);
		numbers.put(byte.class.getName(), byte.class);
		numbers.put(Byte.class.getName(), Byte.class);
		numbers.put(short.class.getName(), short.class);
		numbers.put(Short.class.getName(), Short.class);
		numbers.put(int.class.getName(), int.class);
		numbers.put(Integer.class.getName(), Integer.class);
		numbers.put(long.class.getName(), long.class);
		numbers.put(Long.class.getName(), Long.class);
		numbers.put(float.class.getName(), float.class);
		numbers.put(Float.class.getName(), Float.class);
		numbers.put(double.class.getName(), double.class);
		numbers.put(Double.class.getName(), Double.class);
		numbers.put(BigInteger.class.getName(), BigInteger.class);
		numbers.put(BigDecimal.class.getName(), BigDecimal.class);
		NUMBER_TYPES = Collections.unmodifiableMap(numbers);
	}

}
