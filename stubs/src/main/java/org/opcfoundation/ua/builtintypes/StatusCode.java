/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** The outcome of an OPC UA operation. */
public final class StatusCode {

	public static final StatusCode GOOD = new StatusCode("Good");
	public static final StatusCode BAD = new StatusCode("Bad");

	private final String name;

	private StatusCode(String name) {
		this.name = name;
	}

	public boolean isGood() {
		return this == GOOD;
	}

	/** The stand-in's codes are good or bad; none is uncertain. */
	public boolean isUncertain() {
		// In the OPC UA stack this tests the severity bits of the numeric code.
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
