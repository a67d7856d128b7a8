package com.zalnoren.mbs.services.units.data;

/**
 * A number made of several numbers (for example the three components of a color). As a plain
 * number it gives its first component.
 */
public class CompoundNumber extends Number {

	private static final long serialVersionUID = 1L;

	private final Number[] values;

	/**
	 * Creates the compound number of the given components.
	 */
	public CompoundNumber(Number... values) {
		// The array is copied, so later changes to the caller's array do not reach this number;
		// the components themselves are shared.
		this.values = values.clone();
	}

	/** Returns the number of components. */
	public int size() {
		return values.length;
	}

	/** Returns the component at the given index. */
	public Number getValue(int index) {
		return values[index];
	}

	@Override
	public int intValue() {
		// Plain conversions use only the first component; with no components, values[0] throws
		// ArrayIndexOutOfBoundsException.
		return values[0].intValue();
	}

	@Override
	public long longValue() {
		return values[0].longValue();
	}

	@Override
	public float floatValue() {
		return values[0].floatValue();
	}

	@Override
	public double doubleValue() {
		return values[0].doubleValue();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another compound number with equal components in the same order.
		return obj instanceof CompoundNumber && java.util.Arrays.equals(values, ((CompoundNumber) obj).values);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
