/*
 * Holds the JSON content-type header sent with each POST and the message prefixes used to recover
 * an HTTP status from the text of an IOException.
 */
package com.hg.hagerpilot.myhager.services.constants;

public class MyWelveraServiceConstants {

	private MyWelveraServiceConstants() {
	}
	
	public final static String CONTENT_TYPE = "Content-Type";
	/**
	 * The charset matches the UTF-8 bytes the service posts.
	 */
	public final static String APPLICATION_JSON = "application/json; charset=UTF-8";
	private final static String SERVER_RETURNED_HTTP_RESPONSE_CODE = "Server returned HTTP response code: "; 
	/**
	 * manageException tests IOException messages against these with startsWith, so "Server
	 * returned HTTP response code: 404 for URL ..." matches the 404 value.
	 */
	public static final String SERVER_RETURNED_HTTP_RESPONSE_CODE_400 = SERVER_RETURNED_HTTP_RESPONSE_CODE + "400"; 
	public static final String SERVER_RETURNED_HTTP_RESPONSE_CODE_401 = SERVER_RETURNED_HTTP_RESPONSE_CODE + "401"; 
	public static final String SERVER_RETURNED_HTTP_RESPONSE_CODE_403 = SERVER_RETURNED_HTTP_RESPONSE_CODE + "403"; 
	public static final String SERVER_RETURNED_HTTP_RESPONSE_CODE_404 = SERVER_RETURNED_HTTP_RESPONSE_CODE + "404"; 
	public static final String SERVER_RETURNED_HTTP_RESPONSE_CODE_500 = SERVER_RETURNED_HTTP_RESPONSE_CODE + "500";
	public static final String SERVER_RETURNED_HTTP_RESPONSE_CODE_503 = SERVER_RETURNED_HTTP_RESPONSE_CODE + "503";
}
