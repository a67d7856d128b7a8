package com.zalnoren.mbs.services.btle.gatt.type;

/**
 * The value of the Appearance characteristic: a 16-bit category code (upper 10 bits the category,
 * lower 6 bits the sub-category).
 */
public final class Appearance {

	/**
	 * Not range-checked; any bits above the low 16 end up in the printed category.
	 */
	private final int value;

	private Appearance(int value) {
		this.value = value;
	}

	/** Returns the appearance of the given code. */
	public static Appearance getAppearance(int value) {
		return new Appearance(value);
	}

	@Override
	public String toString() {
		// Example: 0x00C1 gives category 3 (0x00C1 >> 6) and sub-category 1 (0x00C1 & 0x3F).
		return "Appearance[category=" + (value >> 6) + ", subcategory=" + (value & 0x3F) + ']';
	}
}
