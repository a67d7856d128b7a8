package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * An instance of this interface, referred to as <i>UID identifier</i>, is used for retrieving of UIDs for items of a
 * given type.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface Identifier <U, T> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Gets UID of a given item.
	 *
	 * @param item The item for which identification data needs to be got.
	 * @return UID of the given item.
	 */
	public U getUID (T item);
}
