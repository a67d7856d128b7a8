package com.zalnoren.mbs.services.cameras.util;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * The purpose of this class is to serve as a wrapper for envoking HTTP
 * requests by collecting all related specific details in one place.
 * The class provides low level methods for sending and processing HTTP 
 * requests and receiving the response.
 * 
 */
public final class HttpUtil {

	/** The default timeout. */
	public static final int DEFAULT_TIMEOUT = 3000;
	
	
	/**
	 * Used only to tag debug output; it wraps to 0 after 1000 and is updated without
	 * synchronization.
	 */
	private static int requestCounter = 0;

	
	/** Prevent instantiation. */
	private HttpUtil() {
		// EMPTY
	}

	
	/**
	 * Processes the {@link URL} to {@link Camera}; the timeout and content flags are ignored.
	 * @param camera the {@link Camera}
	 * @param url the {@link URL}
	 * @return new instance of {@link HttpResponse}
	 * @throws CameraException if error occurs
	 */
	public static HttpResponse processURI(Camera camera, URL url,
			long timeout, boolean hasResponseContent,
			boolean forceReadContent) throws CameraException {
		// The timeout and both flags are dropped; every overload ends in sendCameraHttpRequest.
		return processURI(camera, url);
	}

	
	/**
	 * Processes the URI to {@link Camera}; the timeout and content flags are ignored.
	 * @param camera the {@link Camera}
	 * @param file the URI
	 * @return new instance of {@link HttpResponse}
	 * @throws CameraException if error occurs
	 */
	public static HttpResponse processURI(Camera camera, String file,
			long timeout, boolean hasResponseContent,
			boolean forceReadContent) throws CameraException {
		return processURI(camera, file);
	}
	/**
	 * Processes the URI to {@link Camera}; the content flags are ignored.
	 * @param camera the {@link Camera}
	 * @param file the URI
	 * @return new instance of {@link HttpResponse}
	 * @throws CameraException if error occurs
	 */
	public static HttpResponse processURI(Camera camera, String file,
			boolean hasResponseContent,
			boolean forceReadContent) throws CameraException {
		return processURI(camera, file);
	}
	
	/**
	 * Processes the URI to {@link Camera}.
	 * @param camera the {@link Camera}
	 * @param file the URI
	 * @return new instance of {@link HttpResponse}
	 * @throws CameraException if error occurs
	 */
	public static HttpResponse processURI( Camera camera, String file ) throws CameraException {
		URL url = null;
		try {
			url = CameraUtil.createURI(camera, file);
		} catch (Exception e) {
			// Error code 3 marks a URL that could not be built, as distinct from 1 for a failed
			// request.
			throw new CameraException("Request to camera camera{"
					+ camera.getCameraID() + "} failed. " + e.getMessage(),
					3, e);
		}
		return sendCameraHttpRequest(camera, url);
	}
	
	/**
	 * Processes the {@link URL} to {@link Camera}.
	 * @param camera the {@link Camera}
	 * @param url the {@link URL}
	 * @return new instance of {@link HttpResponse}
	 * @throws CameraException if error occurs
	 */
	public static HttpResponse processURI( Camera camera, URL url ) throws CameraException {
		return sendCameraHttpRequest(camera, url);
	}

	/**
	 * Creates a new streamable GET request for cameras, using the camera's
	 * user and password properties if present.
	 * 
	 * @param camera the {@link Camera}
	 * @param url the {@link URL}
	 * @return the new request
	 */
	public static HttpStreamRequest createCameraHttpStreamRequest(
			Camera camera, URL url) {
		if (camera == null) {
			throw new IllegalArgumentException("Missing camera!");
		}
		if (url == null) {
			throw new IllegalArgumentException("Missing url!");
		}
		HttpStreamRequest request = null;
		String username = null;
		String password = null;

		Map cameraProperties = camera.getProperties();
		if (cameraProperties != null) {
			username = (String) cameraProperties.get("user");
			password = (String) cameraProperties.get("password");
		}

		request = new HttpStreamRequest(url, username, password);
		request.setMethod("GET");

		return request;
	}
	
	
	/**
	 * Sends a GET request for the {@link URL} to {@link Camera} and reads the whole response.
	 * @param camera the {@link Camera}
	 * @param url the {@link URL}
	 * @return new instance of {@link HttpResponse}
	 * @throws CameraException if error occurs
	 */
	public static HttpResponse sendCameraHttpRequest(Camera camera, URL url) throws CameraException {
		HttpStreamRequest request = null;
		
		HttpStreamResponse response = null;
		// create the request.
		try {
			request = createCameraHttpStreamRequest(camera, url);
		} catch (IllegalArgumentException iae) {
			// request is still null here, so the message shows "null"; a null camera makes this
			// line throw NullPointerException.
			throw new CameraException("Request{" + request + "} to camera{"
					+ camera.getCameraID() + "} failed. " + iae.getMessage(),
					1, iae);
		}

		try {
			
			requestCounter++;
			if (requestCounter > 1000) {
				requestCounter = 0;
			}
			String requestId = String.valueOf(requestCounter);
			if (HttpStreamRequest.isDebugOn()) {
				HttpStreamRequest.debug("[" + requestId +"] Send " + request);
			}

			// send and wait for the response first line and headers.
			response = request.sendRequest();
			
			if (HttpStreamRequest.isDebugOn()) {
				HttpStreamRequest.debug("["+ requestId + "] Received " + response);
			}
			
			// now read the whole content, since there is no reuse of the http connection.
			long t1 = System.currentTimeMillis();
			// The body is read before the status is checked, so error responses are also drained
			// before the connection closes.
			String responseContent = response.readContent("UTF-8");
			long t2 = System.currentTimeMillis();
			if (HttpStreamRequest.isDebugOn()) {
				// readContent returns null only when content was read before; a fresh response
				// from sendRequest is assumed here.
				HttpStreamRequest.debug("[" + requestId + "] Content read. time: " + (t2-t1) + " mils length: " + responseContent.length());
			}
			// process the HttpResponse.
			int responseCode = response.getCode();
			// Only 200 and 204 succeed; 401 maps to code 12 and any other status to code 1.
			if ((responseCode != 200) && (responseCode != 204)) {
				// unexpected HTTP response code
				if (responseCode == 401) {
					throw new CameraException("Request{" + request
							+ "} to camera{" + camera.getCameraID()
							+ "} failed. Unauthorized(HTTP)",
							12, null);
				}
				throw new CameraException("Request{" + request
						+ "} to camera{" + camera.getCameraID()
						+ "} failed. Response code: " + responseCode,
						1, null);
			}
			HttpResponse result = new HttpResponse(response.getCode(),
					responseContent, response.getHeaders(), response.getExecutionTime());
			result.setAuthorizationInfo(response.getAuthorizationHeader(), response.getAuthorizationType());

			return result;
		} catch (IllegalArgumentException iae) {
			throw new CameraException("Request{" + request + "} to camera{"
					+ camera.getCameraID() + "} failed. Missing response",
					1, iae);
		} catch (SocketTimeoutException se) {
			throw new CameraException("Request{" + request + "} to camera{"
					+ camera.getCameraID() + "} failed. Connection timeout",
					10, se);
		} catch (CameraException e) {
			// just rethrow
			throw e;
		} catch (Exception e) {
			throw new CameraException("Request{" + request + "} to camera{"
					+ camera.getCameraID() + "} failed. " + e.getMessage(),
					1, e);
		} finally {
			if (response != null) {
				// Closed again even when readContent already closed it, so close must tolerate
				// repeated calls.
				response.close();
			}
		}
	}

	/**
	 * Reads a "line" from the stream.
	 * @param in the {@link InputStream}
	 * @return String buffer for the line read.
	 */
	public static String readLine(InputStream in) {
		// Each byte is taken as one character, so this suits ASCII header lines only.
		StringBuffer currentLine = new StringBuffer();
		int byteRead;
	
		try {
			while ((byteRead = in.read()) != -1) {
				switch (byteRead) {
				case '\n':
					// reached end of line by symbol.
					return currentLine.toString();
				case '\r':
					// end if we see the CRLF sequence.
					// check next symbol.
					int next = in.read();
					if (next == '\n') {
						return currentLine.toString();
					}
					// just fall down and add symbol to the current line.
				}
				currentLine.append((char) byteRead);
			}
			// reached end of stream.
			return currentLine.toString();
		} catch (Exception e) {
			// ignore.
		}
		// Null only on an I/O error; at end of stream the partial line, which may be empty, comes
		// back instead.
		return null;
	}


	/**
	 * Generated the basic authorization header value based on username and
	 * password stored in the camera properties. In case neither the username
	 * nor the password is set a <code>null</code> is returned.
	 * @param camera the {@link Camera}
	 * @return the header value or <code>null</code>
	 */
	public static String generateBasicAuthorization(Camera camera) {
		// Fails with NullPointerException when the camera has no properties, unlike
		// createCameraHttpStreamRequest.
		Map cameraProperties = camera.getProperties();
		String username = (String) cameraProperties.get("user");
		String password = (String) cameraProperties.get("password");
		if ((username == null) && (password == null)) {
			return null;
		}
		// Called when only one of user or password is set, so the helper may get a null.
		return HttpSecurityHelper.generateBasicAuthorization(username, password);
	}
}
