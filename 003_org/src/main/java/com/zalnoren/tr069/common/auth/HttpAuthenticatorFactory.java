package com.zalnoren.tr069.common.auth;

/**
 * Inteface for the authenticators factory. Objects implementing this interface create 
 * instance of HttpAuthenticator's implementation
 * 
 */
public interface HttpAuthenticatorFactory {
	/**
	 * Constant for anonymous authentication
	 */
	static final int ANONYMOUS = 0;
	
	/**
	 * Constant for basic authentication
	 */
	static final int BASIC_AUTH = 1;
	
	/**
	 * Constant for digest authentication
	 */
	static final int DIGEST_AUTH = 2;
	
	/**
	 * Creates Authenticator object for the input authentication type
	 * @param authType one of the {@link #ANONYMOUS}, {@link #BASIC_AUTH}, {@link #DIGEST_AUTH}
	 * @param isResponse value indicating weather authentication is for transport of response 
	 * or request. The Client and CPE have different authentication in the mutual models
	 * @return HttpAutentication object
	 */
	HttpAuthenticator createAuthenticator( int authType, boolean isResponse);
}
