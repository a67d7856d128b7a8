/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.transport.security;

import java.security.interfaces.RSAPrivateKey;

/** The private key of an application instance certificate. */
public class PrivKey {

	private final RSAPrivateKey privateKey;

	public PrivKey(RSAPrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
