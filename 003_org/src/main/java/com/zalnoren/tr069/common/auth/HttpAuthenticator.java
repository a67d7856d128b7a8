package com.zalnoren.tr069.common.auth;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Provides interface for HTTP authentication over given HTTP connection
 * 
 */
public interface HttpAuthenticator {
	
	/**
	 * Sets the server preferences for QOP of Digest
	 * @param prefQOP value of preferences 
	 */
	void setPreferedQOP( String prefQOP);
	
	/**
	 * Checks for the support requested by response
	 * @param connection the connection with response received
	 * @exception Exception if anything goes wrong
	 */
	void checkWWWAuthentiate( HttpURLConnection connection) throws Exception;
	
	/**
	 * Checks for the support requested by response and stores challenge attributes if available
	 * @param connection the connection with response received
	 * @param challenge The received via 401 response challenge attributes. It is filled if needed.
	 * @exception Exception if anything goes wrong
	 */
	void checkWWWAuthentiate( HttpURLConnection connection, Map challenge) throws Exception;
	
	/**
	 * Provides the authentication scheme requested 
	 * @return one of the {@link HttpAuthenticatorFactory#ANONYMOUS}, 
	 * 	 HttpAuthenticatorFactory#BASIC_AUTH, {@link HttpAuthenticatorFactory#DIGEST_AUTH}, 
	 * Note it will be none of the {@link HttpAuthenticatorFactory#ANONYMOUS} if called 
	 * before checkWWWAuthentiate(HttpURLConnection)
	 */
	int getRequestedAuthentication();
	
	/**
	 * Applies authentication over the input connection
	 * @param connection the connection to be applied authentication 
	 * @param user user name for the authentication
	 * @param password password for the authentication
	 * @param entityBody entity body HTTP header part. It is needed only for Digest, could be null.
	 * @exception Exception if anything goes wrong   
	 */
	void authenticate( HttpURLConnection connection, String user, String password, 
			byte[] entityBody) throws Exception;
}
