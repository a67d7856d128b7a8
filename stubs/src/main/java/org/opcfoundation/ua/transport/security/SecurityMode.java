/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.transport.security;

/** The security of a secure channel: only no security here. */
public enum SecurityMode {
	NONE
}
