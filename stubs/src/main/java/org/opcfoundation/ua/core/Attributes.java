/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/** Ids of node attributes. */
public final class Attributes {

	/** The value attribute of a variable node. */
	public static final UnsignedInteger Value = new UnsignedInteger(13);

	private Attributes() {
	}
}
