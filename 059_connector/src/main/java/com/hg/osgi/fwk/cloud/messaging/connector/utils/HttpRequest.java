package com.hg.osgi.fwk.cloud.messaging.connector.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;

/**
 * <code>HttpRequest</code> Implementation of the HTTP/HTTPS requester.
 */
public class HttpRequest {

	/** The get http method name. */
	public static final String GET = "GET";

	/** The post http method name. */
	public static final String POST = "POST";

	/** The put http method name. */
	public static final String PUT = "PUT";

	/** The delete http method name. */
	public static final String DELETE = "DELETE";

	/** The delay to connect to an url. */
	private int connectTimeout = 15000;

	/** The time out to read an answer from an url. */
	private int readTimeout = 60000;

	/**
	 * Instantiate a new http request.
	 */
	public HttpRequest() {
		// The default time outs are used
	}

	/**
	 * Instantiates a new http request.
	 * 
	 * @param readTimeout The time out to read an answer from an url
	 * @param connectTimeout the delay to connect to an url
	 */
	public HttpRequest(final int readTimeout, final int connectTimeout) {
		// The no-arg constructor sets the defaults; this one then overrides both values.
		this();
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Send a HTTP(S) POST request to specified URL.
	 * 
	 * @param url url to send request to (mandtory)
	 * @param headers headers for the HTTP request
	 * @param body body to include in the HTTP request
	 * @return the response code
	 * @throws FileNotFoundException when the system does not found the ressource i.e url
	 * @throws IOException when a HTTP error occurs
	 */
	public int postHttpRequest(URL url, Map<String, String> headers, byte[] body) throws IOException {
		return postHttpRequestGetResponse(url, headers, body).getResponseCode();
	}

	/**
	 * Send a HTTP(S) POST request to specified URL.
	 * 
	 * @param url url to send request to (mandtory)
	 * @param headers headers for the HTTP request
	 * @param body body to include in the HTTP request
	 * @return the HTTP response data
	 * @throws FileNotFoundException when the system does not found the ressource i.e url
	 * @throws IOException when a HTTP error occurs
	 */
	public HttpResponseData postHttpRequestGetResponse(URL url, Map<String, String> headers, byte[] body)
			throws IOException {
		// GET is the only path that sends without a body.
		if (body == null) {
			throw new InvalidParameterException("body can not be null!");
		}
		return doRequest(url, POST, body, headers);
	}

	/**
	 * Send a HTTP(S) get request to specified URL
	 * 
	 * @param url URL where the get request will be sent
	 * @param headers HTTP headers
	 * @throws FileNotFoundException when the system does not found the ressource i.e url
	 * @throws IOException when a HTTP error occurs
	 * @return HTTP response data
	 */
	public HttpResponseData getHttpRequest(URL url, Map<String, String> headers) throws IOException {
		return doRequest(url, GET, null, headers);
	}

	/**
	 * Connects to http server.
	 * 
	 * @param url The url to which to connect to.
	 * @param verb The verb used to send the request
	 * @param body The body of the request
	 * @param headers The headers to send with the request.
	 * @return The HTTPResponseData with response code and data
	 * @throws FileNotFoundException when the system does not found the ressource i.e url
	 * @throws IOException when a HTTP error occurs
	 */
	public HttpResponseData doRequest(URL url, String verb, byte[] body, Map<String, String> headers)
			throws IOException {
		return doRequest(url, verb, body, headers, this.connectTimeout, this.readTimeout);
	}

	/**
	 * Connects to http server.
	 * 
	 * @param url The url to which to connect to.
	 * @param verb The verb used to send the request
	 * @param body The body of the request
	 * @param headers The headers to send with the request.
	 * @param connectTimeout The delay to connect to a url.
	 * @param readTimeout The time out to read an answer from a url.
	 * @return The HTTPResponseData with response code and data
	 * @throws FileNotFoundException when the system does not found the ressource i.e url
	 * @throws IOException when a HTTP error occurs
	 */
	public HttpResponseData doRequest(URL url, String verb, byte[] body, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		// The body is written before getResponseCode, because asking for the response sends the
		// request and ends the output phase.
		HttpURLConnection connection = buildHttpURLConnection(url, verb, headers, connectTimeout, readTimeout);
		if (body != null) {
			connection.getOutputStream().write(body);
			connection.getOutputStream().flush();
			connection.getOutputStream().close();
		}
		StringBuilder sBuilder = new StringBuilder();
		int responseCode = connection.getResponseCode();
		// Only a 200 response has its body read. Any other code returns empty content, and error
		// bodies are not consumed.
		if (responseCode == 200) {
			String inputLine;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				// readLine drops line terminators, so a multi-line body comes back joined with no
				// separators.
				while (((inputLine = in.readLine()) != null)) {
					sBuilder.append(inputLine);
				}
			}
		}
		return new HttpResponseData(responseCode, sBuilder.toString());
	}

	private HttpURLConnection buildHttpURLConnection(URL url, String verb, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {

		if (url == null) {
			throw new InvalidParameterException("url can not be null!");
		}

		if (headers == null) {
			throw new InvalidParameterException("headers can not be null!");
		}

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		// Output is enabled for every verb. For a GET with a null body nothing is written.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod(verb);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);

		// Set header's fields.
		for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
			connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
		}

		return connection;
	}

}
