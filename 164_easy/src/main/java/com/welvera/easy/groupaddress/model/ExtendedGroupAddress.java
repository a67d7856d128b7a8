/*
 * Adds a product serial number to a two-byte group address, giving an eight-byte extended address:
 * six serial bytes followed by the two group bytes. The text form is the serial, a colon, then the
 * parent's hex text, and the string and byte-array constructors parse those same layouts back.
 * Equality, hashing, the map form and the byte form each take the parent's result and add the
 * serial number.
 */
package com.welvera.easy.groupaddress.model;

import com.welvera.easy.product.model.SerialNumber;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class ExtendedGroupAddress extends GroupAddress {

	/**
	 * Six serial-number bytes plus the two group-address bytes.
	 */
	private static final int EXTENDED_ADDRESS_BYTES_COUNT = 8;
	protected static final String SEPARATOR = ":";
	protected SerialNumber serialNumber;

	public ExtendedGroupAddress(int address, SerialNumber serialNumber) {
		super(address);
		this.serialNumber = serialNumber;
	}

	public ExtendedGroupAddress(String address, SerialNumber serialNumber) {
		super(address);
		this.serialNumber = serialNumber;
	}

	public ExtendedGroupAddress(String toString) {
		// Expects "serial:hex"; without a colon the lookup at index 1 throws
		// ArrayIndexOutOfBoundsException.
		super(toString.split(SEPARATOR)[1]);
		serialNumber = new SerialNumber(toString.split(SEPARATOR)[0]);
	}

	public ExtendedGroupAddress(byte[] address) {
		// Needs at least eight bytes: indexes 0 to 5 hold the serial number and indexes 6 and 7
		// the group address.
		super(Arrays.copyOfRange(address, 6, 8));
		serialNumber = new SerialNumber(Arrays.copyOfRange(address, 0, 6));
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof ExtendedGroupAddress) {
			ExtendedGroupAddress other = (ExtendedGroupAddress) obj;
			// Two null serial numbers count as equal here.
			result = other.canEqual(this) && super.equals(other) && Objects.equals(serialNumber, other.serialNumber);
		}
		return result;
	}

	@Override
	public boolean canEqual(Object other) {
		return other instanceof ExtendedGroupAddress;
	}

	@Override
	public String toString() {
		return serialNumber + SEPARATOR + super.toString();
	}

	@Override
	public Map<String, Object> toMap(GroupAddress groupAddress) {
		// The type entry comes from the argument's type, while the serial number is always this
		// object's own.
		Map<String, Object> properties = super.toMap(groupAddress);
		properties.put("serialNumber", serialNumber);
		return properties;
	}

	public void setSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(EXTENDED_ADDRESS_BYTES_COUNT);
		// Serial bytes go first, matching the byte-array constructor; a null serial throws
		// NullPointerException, and more than eight bytes in total overflow the buffer.
		buffer.put(serialNumber.getBytes());
		buffer.put(super.getBytes());
		return buffer.array();
	}
}
