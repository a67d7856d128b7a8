package com.hg.osgi.fwk.utils.validation;

/**
 * An enumeration whose constants each carry an int code, so that a code read from a file or a
 * message can be turned back into its constant (see {@link EnumUtils}).
 */
public interface EnumWithIntValue {

	/**
	 * @return the int code of this constant
	 */
	int getIntValue();
}
