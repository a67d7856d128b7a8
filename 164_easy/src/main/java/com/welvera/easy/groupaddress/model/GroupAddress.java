/*
 * Holds a two-byte group address, stored high byte first, together with a link type that defaults
 * to LINK. It can be built from an int, a hex string or raw bytes, and gives back hex text, an int
 * value and the raw bytes. Equality, hashing and ordering look only at the two bytes, never at the
 * type, and canEqual lets a subclass refuse equality with a plain instance.
 */
package com.welvera.easy.groupaddress.model;

import com.welvera.easy.link.model.TypeGroupAddress;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class GroupAddress implements Comparable<GroupAddress> {

	/**
	 * Always exactly two bytes, high byte first.
	 */
	private final byte[] address = new byte[2];
	private TypeGroupAddress type = TypeGroupAddress.LINK;

	public GroupAddress(int address) {
		this(address, TypeGroupAddress.LINK);
	}

	public GroupAddress(int address, final TypeGroupAddress type) {
		this.type = type;
		final ByteBuffer bb = ByteBuffer.allocate(4).putInt(address);
		// Keeps only the low 16 bits: 0x12345 is written as 00 01 23 45, and bytes 2 and 3 give
		// {0x23, 0x45}.
		System.arraycopy(bb.array(), 2, this.address, 0, 2);
	}

	public GroupAddress(String address) {
		this(address, TypeGroupAddress.LINK);
	}

	public GroupAddress(String address, final TypeGroupAddress type) {
		this.type = type;
		final HexBinaryAdapter h = new HexBinaryAdapter();
		final byte[] b = h.unmarshal(address);
		// The hex must decode to at least two bytes, for example "0A01" gives {0x0A, 0x01}; any
		// further bytes are dropped.
		System.arraycopy(b, 0, this.address, 0, 2);
	}

	public GroupAddress(byte[] address) {
		// Only the first two bytes are copied; a shorter array throws.
		System.arraycopy(address, 0, this.address, 0, 2);
		type = TypeGroupAddress.LINK;
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		for (final int b : address) {
			// The mask undoes the sign extension of the byte-to-int loop variable, so 0x80 prints
			// as "80", not "FFFFFF80".
			result.append(String.format("%02X", b & 0xFF));
		}
		return result.toString();
	}

	/**
	 * @return the address as a three-level litteral a/b/c separated with '/'.
	 */
	public String toLitteral() {
		return KnxUtil.toString(getAddress(), 3, '/', true);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof GroupAddress) {
			final GroupAddress other = (GroupAddress) obj;
			// Asking other.canEqual(this) makes a plain GroupAddress unequal to an
			// ExtendedGroupAddress with the same bytes, because the subclass rejects the parent,
			// so equals stays symmetric.
			result = other.canEqual(this) && Arrays.equals(this.address, other.address);
		}

		return result;
	}

	@Override
	public int compareTo(GroupAddress o) {
		final int addr = this.getAddress();
		final int addrComp = o.getAddress();

		// Both values lie in 0..65535, so the subtraction cannot overflow.
		return addr - addrComp;
	}

	public boolean canEqual(Object other) {
		return other instanceof GroupAddress;
	}

	public int getAddress() {
		// Two leading zero bytes stop BigInteger from reading the high bit as a sign: {0x80, 0x01}
		// gives 32769.
		final byte[] address = { 0, 0, this.address[0], this.address[1] };
		return new BigInteger(address).intValue();
	}

	public byte[] getBytes() {
		// Returns the internal array itself, so changes to it change this address.
		return address;
	}

	public TypeGroupAddress getType() {
		return type;
	}

	public void setType(final TypeGroupAddress type) {
		this.type = type;
	}

	public Map<String, Object> toMap(final GroupAddress groupAddress) {
		final Map<String, Object> properties = new HashMap<>();
		// Reads the type of the argument, not of this object.
		properties.put("type", groupAddress.getType().name());
		return properties;

	}

}
