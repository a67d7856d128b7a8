/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** The value of a node attribute as a server reports it. */
public class DataValue {

	private final Variant value;
	private final StatusCode statusCode;

	/** A value as written to the server, which holds it as good. */
	public DataValue(Variant value) {
		this.value = value;
		// Always good in this stub; DataValue in the OPC UA stack also carries whatever status a
		// server reports.
		this.statusCode = StatusCode.GOOD;
	}

	public Variant getValue() {
		return value;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
