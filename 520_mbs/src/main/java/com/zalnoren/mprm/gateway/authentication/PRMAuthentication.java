package com.zalnoren.mprm.gateway.authentication;

/**
 * Gives the credentials the gateway presents to the remote management server, and checks the
 * credentials presented by the server.
 */
public interface PRMAuthentication {

	/**
	 * @return the credentials of the gateway, or null when there are none
	 */
	byte[] getCredentials();

	/**
	 * @param credentials the credentials presented by the other side
	 * @return true when they are accepted
	 */
	boolean verify(byte[] credentials);
}
