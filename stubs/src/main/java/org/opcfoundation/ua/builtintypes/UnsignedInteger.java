/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** An OPC UA UInt32 value. */
public class UnsignedInteger extends Number {

	private static final long serialVersionUID = 1L;

	private final long value;

	public UnsignedInteger(long value) {
		if (value < 0 || value > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("Value out of range: " + value);
		}
		this.value = value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UnsignedInteger && ((UnsignedInteger) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
