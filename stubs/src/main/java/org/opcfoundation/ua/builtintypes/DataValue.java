/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** The value of a node attribute as a server reports it. */
public class DataValue {

	private final Variant value;

	public DataValue(Variant value) {
		this.value = value;
	}

	public Variant getValue() {
		return value;
	}
}
