package com.hg.osgi.fwk.utils.validation;

/**
 * Lookups of enumeration constants by their codes.
 */
public final class EnumUtils {

	private EnumUtils() {
	}

	/**
	 * Returns the constant of the given enumeration whose int code is the given value.
	 *
	 * @param enumClass the enumeration
	 * @param value the int code
	 * @return the matching constant, or null when none has this code
	 */
	public static <E extends Enum<E> & EnumWithIntValue> E getEnum(Class<E> enumClass, int value) {
		// The first constant with the code wins, so a duplicate code hides the later constants.
		for (E constant : enumClass.getEnumConstants()) {
			if (constant.getIntValue() == value) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * @param enumClass the enumeration
	 * @param name a constant's name
	 * @return whether the enumeration has a constant of this name (false for null)
	 */
	public static <E extends Enum<E>> boolean isInEnum(Class<E> enumClass, String name) {
		for (E constant : enumClass.getEnumConstants()) {
			// name() is never null, so a null name gives false without a null check.
			if (constant.name().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param enumClass the enumeration
	 * @return the names of its constants, e.g. "[A, B]"
	 */
	public static <E extends Enum<E>> String valuesAsString(Class<E> enumClass) {
		// Uses each constant's toString, which gives its name unless overridden.
		return java.util.Arrays.toString(enumClass.getEnumConstants());
	}
}
