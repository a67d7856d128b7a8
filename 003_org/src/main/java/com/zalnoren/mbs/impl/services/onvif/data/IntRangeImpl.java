/*
 * Holds a minimum and a maximum integer and converts them to and from the generated SOAP schema
 * range type. fromSoap returns null for a null input, while toSoap builds a new schema object
 * field by field.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.IntRange;

/**
 * An implementation of the {@link IntRange} interface which represents a range.
 */

public class IntRangeImpl implements IntRange {
	private int min;
	private int max;

	public IntRangeImpl(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public int getMin() {
		return min;
	}

	@Override
	public int getMax() {
		return max;
	}
	
	public static IntRangeImpl fromSoap(org.pellatec.ver10.schema.IntRange soapRange) {
		if (soapRange == null) {
			return null;
		}
		
		return new IntRangeImpl(soapRange.getMin(), soapRange.getMax());
	}
	
	/**
	 * The argument must be non-null, because there is no null check before the getters are called.
	 */
	public static org.pellatec.ver10.schema.IntRange toSoap(IntRange intRange) {
		org.pellatec.ver10.schema.IntRange soapRange = new org.pellatec.ver10.schema.IntRange();
		soapRange.setMin(intRange.getMin());
		soapRange.setMax(intRange.getMax());

		return soapRange;
	}
}
