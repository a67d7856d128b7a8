package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * {@link SystemID} represents system ID characteristic.
 */
public class SystemID {

	/**
	 * The manufacturer identifier as a hexadecimal string.
	 */
	private final String manifacturerIdentifier;

	/**
	 * The organizationally unique identifier as a hexadecimal string.
	 */
	private final String organizationallyUniqueIdentifier;

	/**
	 * The data which this {@link SystemID} represents.
	 */
	private final byte[] data;

	/**
	 * Constructs a new SystemID with specified data.
	 * 
	 * @param data
	 *            The data to create the characteristic from.
	 */
	public SystemID(byte[] data) {
		// Every octet before the last three forms the manufacturer identifier, so its length
		// follows the input; data shorter than three octets makes the array size negative and the
		// constructor throws.
		byte[] arrLocal = new byte[data.length - 3];
		System.arraycopy(data, 0, arrLocal, 0, arrLocal.length);

		this.manifacturerIdentifier = BtUtils.bytesToHexstring(arrLocal);

		// The last three octets form the organizationally unique identifier; for an eight-octet
		// value, octets 0..4 give the manufacturer part and 5..7 this part.
		arrLocal = new byte[3];
		System.arraycopy(data, data.length - 3, arrLocal, 0, 3);

		this.organizationallyUniqueIdentifier = BtUtils.bytesToHexstring(arrLocal);

		// The caller's array is kept as is, so changes to it show through getBytesData but not
		// through the two hex strings.
		this.data = data;
	}

	/**
	 * Returns a unique number assigned to a manufacture/vendor.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public String getManifacturerIdentifier() {
		return manifacturerIdentifier;
	}

	/**
	 * Returns the organizationally unique identifier.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public String getUniqieIdentifier() {
		return organizationallyUniqueIdentifier;
	}

	/**
	 * Returns the data which this {@link SystemID} represents.
	 * 
	 * @return the data which this class represents.
	 */
	public byte[] getBytesData() {
		return data;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder value = new StringBuilder(50);
		value.append("[SystemID] mid: ").append(manifacturerIdentifier).append(", oid: ")
				.append(organizationallyUniqueIdentifier);

		return value.toString();
	}

}
