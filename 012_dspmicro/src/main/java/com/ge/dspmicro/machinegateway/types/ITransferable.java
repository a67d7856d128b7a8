package com.ge.dspmicro.machinegateway.types;

/**
 * For types sent as raw bytes. PDataValue, for example, returns its JSON text.
 */
public interface ITransferable {

	/**
	 * To bytes.
	 *
	 * @return the byte[]
	 */
	public byte[] toBytes();
}
