package com.zalnoren.mbs.services.knx.cemi;

/**
 * The additional information block of a cEMI frame, kept as its raw bytes (the type-length-value
 * fields without the leading length byte).
 */
public class AdditionalInfo {

	private final byte[] data;

	/**
	 * @param data the raw additional information bytes
	 */
	public AdditionalInfo(byte[] data) {
		// A null array becomes empty. The bytes are copied, so later changes to the caller's array
		// do not reach this block.
		this.data = data == null ? new byte[0] : data.clone();
	}

	/** @return the raw additional information bytes */
	public byte[] getData() {
		// Returns a new copy on each call; getLength gives the size without copying.
		return this.data.clone();
	}

	/** @return the number of bytes */
	public int getLength() {
		return this.data.length;
	}
}
