package com.hg.osgi.fwk.cloud.messaging.connector.utils;

/**
 * <code>HttpResponseData</code> Object in charge to encapsulate the HTTP response data.
 */
public class HttpResponseData {

	/**
	 * Content stays null when the single-argument constructor is used.
	 */
	private int responseCode;

	private String content;

	/**
	 * Creates a new HTTP response data object.
	 * 
	 * @param responseCode The HTTP response code
	 */
	public HttpResponseData(final int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Creates a new HTTP response data object.
	 * 
	 * @param responseCode The HTTP response code
	 * @param content The HTTP content
	 */
	public HttpResponseData(final int responseCode, final String content) {
		this(responseCode);
		this.content = content;
	}

	/**
	 * @return the responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return the content
	 */
	public String getData() {
		// May be null, and it is an empty string for responses other than 200 built by
		// HttpRequest.
		return content;
	}

}
