/*
 * Accepts RTSP requests from one client socket on its own thread and checks their HTTP Basic
 * credentials. It relays them to a camera's RTSP URL, which RTSPProxyManager resolves from the
 * request path and query. The constructor configures the socket and starts run(), which reads
 * messages until the stream ends, a handler writes no reply, or an error occurs; it then closes
 * everything and notifies the owning RTSPProxy. RTSP requests pass through handleRTPSRequest,
 * which checks credentials and policy and dispatches by method; each method handler rewrites the
 * URL, forwards it through proxyRTSPRequest and adapts the camera's reply. One RTSPSession per
 * connection, created lazily by OPTIONS or DESCRIBE, carries the camera, content bases, Session id
 * and transports between requests, so SETUP, PLAY, GET_PARAMETER and TEARDOWN need an earlier
 * OPTIONS or DESCRIBE.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.util.encode.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * RTSPClientHandler creates a proxy connection between the plugin client and the camera
 * 
 */
public class RTSPClientHandler implements Runnable, RTSPConstants {
	/**
	 * System property holding the socket read timeout in milliseconds; Integer.getInteger falls
	 * back to DEFAULT_REQUEST_TIMEOUT (60000 ms, one minute) when it is missing or not a number.
	 */
	public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.rtsp.request.timeout";
	public static final int DEFAULT_REQUEST_TIMEOUT = 60000;

	/**
	 * Realm sent in the WWW-Authenticate header of every 401 reply, giving Basic
	 * realm="cameras-proxy".
	 */
	public static final String AUTHORIZATION_REALM = "cameras-proxy";

	/**
	 * SDP attribute prefix of the track URLs that modifySDPData rewrites.
	 */
	private static final String SDP_A_CONTROL = "a=control:";

	private RTSPProxyManager proxyManager;

	private RTSPProxy proxy;

	private Socket socket;

	private InputStream inStream = null;

	private OutputStream outStream = null;

	/**
	 * Set true only by run(); close() uses it to act once, and run()'s catch uses it to stay quiet
	 * when the socket was closed on purpose.
	 */
	private boolean running;

	/**
	 * Client address text from InetAddress.toString(), used in the thread name, toString() and
	 * every log prefix.
	 */
	private String info;

	/**
	 * The single upstream session for this connection; OPTIONS, DESCRIBE or checkPolicyAdmin
	 * create it, and only close() closes and clears it.
	 */
	private RTSPSession rtspSession = null;

	/**
	 * Client address, used for the Host value stamped on requests and as the address in
	 * client-side transport info.
	 */
	private InetAddress sourceInetAddress = null;

	// Latest Basic authorization parameter used in RTSP requests.
	private String authorizationHeader;

	// Used to parse any TCP/interleaved messages can arrive while RTSP
	// connection.
	private TCPInterleavedHandler tcpInterleavedHandler = null;

	/**
	 * The timeout bounds each blocking read in run(); when it expires the SocketTimeoutException
	 * reaches run()'s catch and the connection ends. The handler thread is started last, so run()
	 * sees every field already set.
	 */
	public RTSPClientHandler(RTSPProxyManager proxyManager, RTSPProxy proxy, Socket socket) throws Exception {

		this.proxyManager = proxyManager;
		this.proxy = proxy;
		this.socket = socket;

		int requestTimeout = Integer.getInteger(PROPERTY_REQUEST_TIMEOUT_KEY, DEFAULT_REQUEST_TIMEOUT);
		this.socket.setSoTimeout(requestTimeout);

		this.sourceInetAddress = socket.getInetAddress();
		info = sourceInetAddress.toString();

		inStream = new BufferedInputStream(socket.getInputStream());
		outStream = new BufferedOutputStream(socket.getOutputStream());

		if (isDebugOn()) {
			debug("new RTSP Client Handler #" + hashCode());
		}

		Activator.executeRunnable(this, "RTSP Client Handler: " + info);
	}

	/**
	 * Does nothing until run() has set running, so a second call, or a call before the thread
	 * starts, has no effect. Clearing running first keeps the read that fails in run() when the
	 * socket closes from being logged as an error. The session is closed before the streams and
	 * socket, and each close failure is ignored so later resources are still released.
	 */
	public void close() {
		if (!this.running) {
			return;
		}

		running = false;

		if (isDebugOn()) {
			debug("Closing #" + hashCode() + "...");
		}

		if (rtspSession != null) {
			rtspSession.close();
			rtspSession = null;
		}

		if (inStream != null) {
			try {
				inStream.close();
			} catch (Exception ex) {
				// ignored
			}
			inStream = null;
		}

		if (outStream != null) {
			try {
				outStream.close();

			} catch (Exception ex) {
				// ignored
			}
			outStream = null;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ex) {
				// ignored
			}
			socket = null;
		}

		if (isDebugOn()) {
			debug("Closed #" + hashCode());
		}
	}

	/**
	 * Both client streams are buffered and become null after close().
	 */
	public InputStream getClientInputStream() {
		return inStream;
	}

	public OutputStream getClientOutputStream() {
		return outStream;
	}

	/**
	 * Utils.readRequestMessage returning null means the stream ended. TCP/interleaved frames go to
	 * handleTCPInterleaved, other non-RTSP objects are skipped, and RTSP requests go to
	 * handleRTSP, whose false result ends the loop because no reply was written. Cleanup and the
	 * clientHandlerClosed notice run after the loop whatever ended it, exceptions included.
	 */
	@Override
	public void run() {
		this.running = true;
		while (this.running) {
			try {
				Object request = Utils.readRequestMessage(inStream);

				if (request == null) {
					this.warning("[C-->P] Empty request. Stop reading requests.");

					break;
				}

				if (!(request instanceof RTSPMessageRequest)) {
					if (!(request instanceof TCPInterleavedMessage)) {
						continue;
					}

					boolean ok = handleTCPInterleaved((TCPInterleavedMessage) request);
					if (!ok) {
						this.warning("Empty TCP/interleaved response.");
					}

					continue;
				}

				RTSPMessageRequest rtspRequest = (RTSPMessageRequest) request;

				boolean ok = handleRTSP(rtspRequest);
				if (ok) {
					continue;
				}

				// TEARDOWN answers the client itself and ends the connection quietly
				if (!"TEARDOWN".equals(rtspRequest.getMethod())) {
					this.warning("Empty RTSP response for " + rtspRequest.getMethod() + " request. Stop reading requests.");
				}

				break;

			} catch (Exception e) {
				// running is already false when close() was called from elsewhere; the failed read
				// is then expected and not logged.
				if (this.running) {
					this.error("Failed to handle request from client", e);
				}

				break;
			}
		}

		close();
		this.proxy.clientHandlerClosed(this);
	}

	@Override
	public String toString() {
		return info;
	}

	/**
	 * Frames go to the handler set by setTCPInterleavedHandler, or are dropped when none is set;
	 * the result is always true, so the read loop continues.
	 */
	protected boolean handleTCPInterleaved(TCPInterleavedMessage request) throws Exception {

		if (this.tcpInterleavedHandler != null) {
			this.tcpInterleavedHandler.messageReceived(request);
		}

		return true;
	}

	/**
	 * Sets the TCP/interleaved handler, used to parse any TCP/interleaved
	 * message sent by the server.
	 * 
	 * @param tcpInterleavedHandler
	 *            the new handler.
	 */
	public void setTCPInterleavedHandler(TCPInterleavedHandler tcpInterleavedHandler) {
		if (isDebugOn()) {
			debug("setTCPInterleavedHandler: " + tcpInterleavedHandler);
		}

		this.tcpInterleavedHandler = tcpInterleavedHandler;
	}

	/**
	 * Stamps the client's host on the request, gets the proxied reply and writes it to the client;
	 * false means nothing was written, which makes run() stop.
	 */
	protected boolean handleRTSP(RTSPMessageRequest request) throws Exception {

		if (isDebugOn()) {
			debug("[C-->P] getting client host...");
		}

		String host = this.sourceInetAddress.getHostAddress();
		// Boolean.valueOf accepts "true" in any case; only then is the numeric address replaced by
		// a host name, which may need a reverse DNS lookup.
		if (Boolean.valueOf(System.getProperty("cameras.rtsp.hostname", "false")))
			host = this.sourceInetAddress.getHostName();

		if (isDebugOn()) {
			debug("[C-->P] client host: " + host);
		}
		request.setHost(host);

		if (isDebugOn()) {
			debug("[C-->P] Read RTSP request: " + request);
		}

		RTSPMessageResponse response = handleRTPSRequest(request);
		if (response == null) {
			return false;
		}

		if (isDebugOn()) {
			debug("[P-->C] Send response: " + response);
		}

		RTSPMessageResponse.write(this.outStream, response);

		return true;
	}

	/**
	 * Takes the text after the first "Basic " as Base64, decodes it with the platform default
	 * charset and splits it at the first colon, so "alice:pa:ss" gives user "alice" and password
	 * "pa:ss". Returns null when the scheme is missing, nothing follows it, no colon is present,
	 * or decoding throws.
	 */
	private String[] getBasicUserPassword(String authorizationHeaderValue) {
		try {
			int bIndex = authorizationHeaderValue.indexOf("Basic ");
			// bIndex + 6 >= length means no characters follow "Basic ".
			if (bIndex == -1 || bIndex + 6 >= authorizationHeaderValue.length()) {

				debug("Not Basic Authorization");
				return null;
			}

			byte[] bs = authorizationHeaderValue.substring(bIndex + 6).getBytes();
			String decodedValue = new String(Base64.decode(bs));

			int index = decodedValue.indexOf(':');
			String username = null;
			String password = null;
			if (index != -1) {
				username = decodedValue.substring(0, index);
				password = decodedValue.substring(index + 1);
				return new String[]{username, password};
			} else {
				debug("Invalid Basic Authorization");
			}
		} catch (Exception e) {
			Logger.debug("Invalid Basic Authorization ", e);
		}

		return null;
	}

	/**
	 * Yields the user name only when the header holds Basic credentials that
	 * RTSPProxyManager.isUserAuthenticated accepts; a missing header, bad encoding or rejected
	 * credentials all give null, which callers treat as unauthorized.
	 */
	private String getAuthorizedUser(String authorizationHeaderValue) {
		if (authorizationHeaderValue != null) {

			String[] userPass = getBasicUserPassword(authorizationHeaderValue);
			if (userPass != null) {

				String username = userPass[0];
				String password = userPass[1];

				if (this.proxyManager.isUserAuthenticated(username, password)) {
					return username;
				} else {
					debug("User not authenticated: " + username);
				}

			} else {
				debug("Invalid Basic Authorization");
			}

		} else {
			debug("Missing authorization Header: Authorization");
		}

		return null;
	}

	/**
	 * Failures are turned into error replies rather than thrown: an RTSPException keeps its own
	 * code and message, a SecurityException becomes 403, and anything else becomes 500 naming the
	 * method and cause.
	 */
	protected RTSPMessageResponse handleRTPSRequest(RTSPMessageRequest request) {

		String method = request.getMethod();

		try {
			RTSPMessageResponse response = null;

			if (method == null) {
				response = Utils.creatRTSPMessageResponse(400, "Missing RTSP method", request);
				return response;
			}

			String authorizationHeaderValue = request.getHeaderValue("Authorization");

			// Protected methods need valid credentials before any other work; failure returns 401
			// with a challenge so the client can retry with credentials.
			if (methodShouldBeProtected(method)) {

				String username = getAuthorizedUser(authorizationHeaderValue);
				if (username == null) {
					response = Utils.creatRTSPMessageResponse(401, "Unauthorized", request);
					String headerValue_WWW_Authenticate = "Basic realm=\"" + AUTHORIZATION_REALM + "\"";
					response.addHeader("WWW-Authenticate", headerValue_WWW_Authenticate);
					return response;
				}
			}

			if (method.equals("OPTIONS")) {
				response = handleOptionsRequest(request);

			} else if (method.equals("DESCRIBE")) {

				// Only DESCRIBE, SETUP and PLAY pass through the policy check; GET_PARAMETER needs
				// credentials but is not policy-checked.
				checkPolicyAdmin(method, request);

				response = handleDescribeRequest(request);

			} else if (method.equals("SETUP")) {
				checkPolicyAdmin(method, request);

				response = handleSetupRequest(request);

			} else if (method.equals("PLAY")) {

				checkPolicyAdmin(method, request);

				response = handlePlayRequest(request);

			} else if (method.equals("GET_PARAMETER")) {
				response = handleGetParameterRequest(request);

			} else if (method.equals("TEARDOWN")) {
				response = handleTeardownRequest(request);

			} else {
				response = Utils.creatRTSPMessageResponse(501, "Not implemented method: " + method, request);
			}

			return response;

		} catch (RTSPException e) {
			if (isDebugOn()) {
				Logger.error("Failed to handle RTSP request.", e);
			}

			return Utils.creatRTSPMessageResponse(e.getCode(), e.getMessage(), request);

		} catch (SecurityException e) {
			if (isDebugOn()) {
				Logger.error("Failed to handle RTSP request.", e);
			}

			return Utils.creatRTSPMessageResponse(403, "Forbidden", request);

		} catch (Exception e) {
			Logger.error("ERROR handle RTSP request.", e);
			return Utils.creatRTSPMessageResponse(500, "Error proxy method: " + method + ". Reason: " + e.getMessage(), request);
		}
	}

	/**
	 * Resolves the user again from the header and asks the policy invoker whether that user may
	 * use the session's camera at the host CameraUtil reports. With no session yet, DESCRIBE
	 * creates it here so the camera is known, and handleDescribeRequest then reuses it; SETUP and
	 * PLAY return unchecked, and their handlers answer 400 "Invalid state". A SecurityException
	 * thrown here becomes 403 in handleRTPSRequest.
	 */
	private void checkPolicyAdmin(String method, RTSPMessageRequest request) throws Exception {

		String authorizationHeaderValue = request.getHeaderValue("Authorization");

		if (methodShouldBeProtected(method)) {
			String username = getAuthorizedUser(authorizationHeaderValue);

			if (this.rtspSession == null) {
				if (!method.equals("DESCRIBE")) {
					return;
				}
				this.rtspSession = createRTSPSession(request);
			}

			Camera camera = this.rtspSession.getCamera();
			String cameraAddress = CameraUtil.getCameraHost(camera);
			this.proxyManager.policyInvoker.checkPolicyAdmin(camera.getCameraID(), cameraAddress, username, null);
		}
	}

	/**
	 * OPTIONS and TEARDOWN need no credentials; unknown methods also give false, and
	 * handleRTPSRequest answers them with 501.
	 */
	private boolean methodShouldBeProtected(String method) {

		if (method.equals("OPTIONS")) {
			return false;

		} else if (method.equals("DESCRIBE")) {
			return true;

		} else if (method.equals("SETUP")) {
			return true;

		} else if (method.equals("PLAY")) {
			return true;

		} else if (method.equals("GET_PARAMETER")) {
			return true;

		} else if (method.equals("TEARDOWN")) {
			return false;
		}

		return false;
	}

	private RTSPSession createRTSPSession(RTSPMessageRequest request) throws RTSPException {
		if (isDebugOn()) {
			debug("Creating session");
		}

		String requestURL = request.getUrl();
		// The prefix check is case-sensitive.
		if (requestURL == null || !requestURL.startsWith("rtsp://")) {
			throw new RTSPException(400, "Invalid request url: " + requestURL, null);
		}

		URL sourceURL = null;
		try {
			sourceURL = new URL(requestURL);
		} catch (Exception ex) {
			throw new RTSPException(400, "Invalid request url: " + requestURL, null);
		}

		String path = sourceURL.getPath();
		String query = sourceURL.getQuery();

		long cameraId = Utils.parseCameraID(path);
		Map map = Utils.parseQueryParameters(query);

		if (cameraId < 0) {
			throw new RTSPException(400, "Missing cameraId in: " + requestURL, null);
		}

		if (isDebugOn()) {
			debug("Getting camera with id: " + cameraId);
		}

		Camera camera = this.proxyManager.getCamera(cameraId);
		if (camera == null) {
			throw new RTSPException(404, "Can not find camera with id: " + cameraId, null);
		}

		if (isDebugOn()) {
			debug("Getting target video url. props: " + map);
		}

		URL targetVideoURL = null;
		try {
			targetVideoURL = this.proxyManager.getCameraURL(camera, map);

		} catch (Exception ex) {
			throw new RTSPException(400, "Failed to get camera URL with id: " + camera.getCameraID() + " props: " + map + ". Reason: " + ex.getMessage(), null);
		}

		if (targetVideoURL == null) {
			throw new RTSPException(400, "Can not get camera url with id: " + cameraId + " props: " + map, null);
		}

		if (isDebugOn()) {
			debug("Target video url: " + targetVideoURL);
		}

		String targetProtocol = targetVideoURL.getProtocol();
		if (!"rtsp".equals(targetProtocol)) {
			throw new RTSPException(400, "Can not proxy non RTSP url. Camera id: " + cameraId + " props: " + map + " target url: " + targetVideoURL, null);
		}

		RTSPSession session = new RTSPSession(this, this.info, camera, sourceURL, targetVideoURL);
		if (isDebugOn()) {
			debug("Session created: " + session);
		}

		return session;
	}

	/**
	 * Reuses the client's method, version and headers with the camera URL and sets Host to the
	 * camera's host, so rtspSession must already exist.
	 */
	private RTSPMessageRequest createTargetRequest(RTSPMessageRequest sourceRequest, String targetURL) {

		RTSPMessageRequest request = new RTSPMessageRequest(sourceRequest.getMethod(), targetURL, sourceRequest.getVersion(), sourceRequest.getHeaders());
		request.setHost(rtspSession.getTargetURL().getHost());

		return request;
	}

	private String modifyTargetURL(String targetURL) {
		int index = targetURL.indexOf("?");
		if (index != -1) {
			return targetURL;
		}

		String targetQuery = rtspSession.getTargetQuery();
		if (targetQuery != null) {
			targetURL += "?" + targetQuery;
		}

		return targetURL;
	}

	/**
	 * OPTIONS may create the session without credentials and is forwarded to the camera's full
	 * URL; a null camera reply is returned as it is, which makes run() end the connection.
	 */
	private RTSPMessageResponse handleOptionsRequest(RTSPMessageRequest sourceRequest) throws RTSPException {

		boolean newSession = false;
		if (rtspSession == null) {
			rtspSession = createRTSPSession(sourceRequest);
			newSession = true;

		} else {
			if (isDebugOn()) {
				debug("Using session: " + rtspSession);
			}
		}

		String targetURL = rtspSession.getTargetURL().toString();
		RTSPMessageRequest targetRequest = createTargetRequest(sourceRequest, targetURL);

		RTSPMessageResponse targetResponse = proxyRTSPRequest(sourceRequest, targetRequest, rtspSession);

		// State is reset to 0 only for a session created here, so an OPTIONS sent during streaming
		// leaves the current state alone.
		if (newSession) {
			rtspSession.setState(0);
		}

		return targetResponse;
	}

	/**
	 * Records the camera's content base for the later SETUP, PLAY and TEARDOWN URLs, then gives
	 * the client a copy whose Content-Base is the proxy's own source base and whose SDP control
	 * URLs are made relative.
	 */
	private RTSPMessageResponse handleDescribeRequest(RTSPMessageRequest sourceRequest) throws RTSPException, UnsupportedEncodingException {

		if (rtspSession == null) {
			rtspSession = createRTSPSession(sourceRequest);
		}

		if (isDebugOn()) {
			debug("Using session: " + rtspSession);
		}

		String targetURL = rtspSession.getTargetURL().toString();
		RTSPMessageRequest targetRequest = createTargetRequest(sourceRequest, targetURL);

		RTSPMessageResponse targetResponse = proxyRTSPRequest(sourceRequest, targetRequest, rtspSession);

		String targetContentBase = targetResponse.getHeaderValue("Content-Base");
		// Without a Content-Base header, the request URL serves as the base.
		if (targetContentBase == null) {
			targetContentBase = targetURL;
		}

		int lenght = targetContentBase.length();
		if (lenght > 0 && targetContentBase.charAt(lenght - 1) == '/') {
			targetContentBase = targetContentBase.substring(0, lenght - 1);
		}

		rtspSession.setTargetContentBase(targetContentBase);

		RTSPMessageResponse clientResponse = targetResponse.copy();

		if (clientResponse.getCode() == 200) {
			clientResponse.addHeader("Content-Base", rtspSession.getSourceContentBase());

			String contentType = targetResponse.getHeaderValue("Content-Type");
			if (contentType != null && contentType.startsWith("application/sdp")) {
				String sdpData = targetResponse.getData();
				String modifiedSdpData = modifySDPData(sdpData);
				clientResponse.setData(modifiedSdpData);

				// The length is counted again in ISO-8859-1 bytes of the rewritten body, since the
				// rewrite changes its size.
				clientResponse.addHeader("Content-Length", "" + modifiedSdpData.getBytes("ISO8859_1").length);
			}
		}

		// State 0 is set even when the camera's code was not 200.
		rtspSession.setState(0);

		return clientResponse;
	}

	private String modifySDPData(String sdpData) {

		try {
			StringBuilder sb = new StringBuilder();

			BufferedReader reader = new BufferedReader(new StringReader(sdpData));

			String line = null;

			String targetContentBase = rtspSession.getTargetContentBase();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith(SDP_A_CONTROL)) {

					String control = line.substring(SDP_A_CONTROL.length(), line.length());
					if (control.startsWith(targetContentBase)) {

						String trackid = control.substring(targetContentBase.length(), control.length());
						// Any query on the track URL is dropped from the id.
						int index = trackid.indexOf("?");
						if (index != -1) {
							trackid = trackid.substring(0, index);
						}

						if (trackid.length() == 0) {
							sb.append(SDP_A_CONTROL).append("*").append("\r\n");

						} else {
							if (trackid.charAt(0) == '/') {
								trackid = trackid.substring(1, trackid.length());
							}

							sb.append(SDP_A_CONTROL).append(trackid).append("\r\n");
						}

					} else {
						sb.append(line).append("\r\n");
					}

				} else {
					sb.append(line).append("\r\n");
				}
			}

			return sb.toString();

		} catch (Exception e) {
			error("Failed to modify SDP data. Reason: " + e.getMessage(), e);

			e.printStackTrace();
		}

		return sdpData;
	}

	/**
	 * Negotiates two transport legs. Toward the camera, the client ports are replaced by a proxy
	 * UDP pair P and P+1, e.g. 5000-5001. Toward the client, the camera's reply keeps the client's
	 * own ports or interleaved channels but lists a second proxy pair Q and Q+1 as server ports.
	 * Both descriptions go into a new RTSPTransport stored on the session, and the camera's
	 * Session id is saved for later checks.
	 */
	private RTSPMessageResponse handleSetupRequest(RTSPMessageRequest sourceRequest) throws RTSPException, UnknownHostException {

		if (rtspSession == null) {
			return Utils.creatRTSPMessageResponse(400, "Invalid state", sourceRequest);
		}

		if (isDebugOn()) {
			debug("Using session: " + rtspSession);
		}

		String sourceTransportHeader = sourceRequest.getHeaderValue("Transport");
		RTSPTransportInfo sourceTransportInfo = Utils.parseTransport(sourceTransportHeader);

		// Only unicast delivery is relayed; anything else is answered with 461.
		if (!sourceTransportInfo.isUnicastDelivery()) {
			throw new RTSPException(461, "Unsupport delivery: " + sourceTransportInfo.getDelivery(), null);
		}

		RTSPTransportInfo serverTransportInfo = sourceTransportInfo.copy();
		if (!sourceTransportInfo.isTCPInterleaved()) {

			int proxyServerRTPPort = getUDPPort();

			serverTransportInfo.setClientRTPPort(proxyServerRTPPort);
			serverTransportInfo.setClientRTCPPort(proxyServerRTPPort + 1);
		}

		// The rewritten Transport value is added to the client request itself, whose headers
		// createTargetRequest then passes on to the camera.
		sourceRequest.addHeader("Transport", serverTransportInfo.generateHeader());

		String sourceURI = sourceRequest.getUrl();
		String sourceContentBase = rtspSession.getSourceContentBase();

		// The stream id is the part of the client URI after the proxy's source content base, e.g.
		// "/track1"; a URI shorter than that base makes substring throw, which ends as a 500
		// reply.
		String streamID = sourceURI.substring(sourceContentBase.length(), sourceURI.length());

		String targetContentBase = rtspSession.getTargetContentBase();

		// One slash is dropped when both sides carry one, so the joined URL has no "//".
		if (targetContentBase.charAt(targetContentBase.length() - 1) == '/' && streamID.charAt(0) == '/') {
			streamID = streamID.substring(1, streamID.length());
		}

		String targetURL = targetContentBase + streamID;

		targetURL = modifyTargetURL(targetURL);

		RTSPMessageRequest targetRequest = createTargetRequest(sourceRequest, targetURL);
		RTSPMessageResponse targetResponse = proxyRTSPRequest(sourceRequest, targetRequest, rtspSession);

		// Non-200 camera replies go back to the client unchanged, and no Session id or transport
		// is recorded.
		if (targetResponse.getCode() != 200) {
			return targetResponse;
		}

		String session = targetResponse.getHeaderValue("Session");
		rtspSession.setSession(session);

		String targetTransportHeader = targetResponse.getHeaderValue("Transport");
		RTSPTransportInfo targetTransportInfo = Utils.parseTransport(targetTransportHeader);
		// Stores the address the camera reply came from in the camera-side transport info.
		targetTransportInfo.setInetAddress(targetResponse.getInetAddress());

		RTSPMessageResponse clientResponse = targetResponse.copy();

		RTSPTransportInfo clientTransportInfo = targetTransportInfo.copy();
		if (!clientTransportInfo.isTCPInterleaved()) {

			int proxyClientRTPPort = getUDPPort();

			clientTransportInfo.setClientRTPPort(sourceTransportInfo.getClientRTPPort());
			clientTransportInfo.setClientRTCPPort(sourceTransportInfo.getClientRTCPPort());

			clientTransportInfo.setServerRTPPort(proxyClientRTPPort);
			clientTransportInfo.setServerRTCPPort(proxyClientRTPPort + 1);

		} else {
			// TCP/interleaved
			clientTransportInfo.setInterleavedRTPChannel(sourceTransportInfo.getInterleavedRTPChannel());
			clientTransportInfo.setInterleavedRTCPChannel(sourceTransportInfo.getInterleavedRTCPChannel());
		}
		clientTransportInfo.setInetAddress(this.sourceInetAddress);

		clientResponse.addHeader("Transport", clientTransportInfo.generateHeader());

		RTSPTransport proxyTransport = new RTSPTransport(rtspSession, streamID, clientTransportInfo, targetTransportInfo);
		if (isDebugOn()) {
			debug("Add proxy transport: " + proxyTransport);
		}

		rtspSession.addProxyTransport(proxyTransport);

		// State 1 is set only after a successful SETUP has added its transport.
		rtspSession.setState(1);

		return clientResponse;
	}

	/**
	 * Opens every session transport before forwarding, so the relays exist when the camera starts
	 * sending. A failure opening them, or a camera reply that is null or not 200, closes the
	 * transports and sets the state back to 0. PLAY goes to the aggregate content base, not to a
	 * per-stream URL.
	 */
	private RTSPMessageResponse handlePlayRequest(RTSPMessageRequest sourceRequest) throws RTSPException {
		if (rtspSession == null) {
			return Utils.creatRTSPMessageResponse(400, "Invalid state", sourceRequest);
		}

		if (isDebugOn()) {
			debug("Using session: " + rtspSession);
		}

		String requestSession = sourceRequest.getHeaderValue("Session");
		String targetSession = rtspSession.getSession();
		// A Session id saved from SETUP must be echoed exactly; when none was saved, any value or
		// none is accepted. GET_PARAMETER and TEARDOWN apply the same check.
		if (targetSession != null && !targetSession.equals(requestSession)) {
			throw new RTSPException(454, "Session not found", null);
		}

		try {
			rtspSession.openTrasports();

			rtspSession.setState(2);

		} catch (Exception e) {
			rtspSession.closeTransports();
			rtspSession.setState(0);

			Logger.error("Failed to open proxy transports", e);
			return Utils.creatRTSPMessageResponse(500, "Failed to open proxy transports. Reason: " + e.getMessage(), sourceRequest);
		}

		String targetURL = rtspSession.getTargetContentBase();
		targetURL = modifyTargetURL(targetURL);

		RTSPMessageRequest targetRequest = createTargetRequest(sourceRequest, targetURL);
		RTSPMessageResponse targetResponse = proxyRTSPRequest(sourceRequest, targetRequest, rtspSession);

		if (targetResponse == null || targetResponse.getCode() != 200) {
			rtspSession.closeTransports();
			rtspSession.setState(0);
		}

		return targetResponse;
	}

	/**
	 * Forwards to the content base; a null camera reply is replaced by a local 200 OK, so the
	 * client connection is not ended by it.
	 */
	private RTSPMessageResponse handleGetParameterRequest(RTSPMessageRequest sourceRequest) throws RTSPException {
		if (rtspSession == null) {
			return Utils.creatRTSPMessageResponse(400, "Invalid state", sourceRequest);
		}

		if (isDebugOn()) {
			debug("Using session: " + rtspSession);
		}

		String requestSession = sourceRequest.getHeaderValue("Session");
		String targetSession = rtspSession.getSession();
		if (targetSession != null && !targetSession.equals(requestSession)) {
			throw new RTSPException(454, "Session not found", null);
		}

		String targetURL = rtspSession.getTargetContentBase();
		targetURL = modifyTargetURL(targetURL);

		RTSPMessageRequest targetRequest = createTargetRequest(sourceRequest, targetURL);

		RTSPMessageResponse targetResponse = proxyRTSPRequest(sourceRequest, targetRequest, rtspSession);
		if (targetResponse == null) {
			if (isDebugOn()) {
				debug("Generate GET_PARAMETER OK response");
			}

			targetResponse = Utils.creatRTSPMessageResponse(200, "OK", sourceRequest);
		}

		return targetResponse;
	}

	/**
	 * The camera is told of the TEARDOWN on a best-effort basis, with failures only logged at
	 * debug level. Transports are then closed, a 200 OK is written straight to the client, and
	 * null is returned so run() stops reading and closes the connection.
	 */
	private RTSPMessageResponse handleTeardownRequest(RTSPMessageRequest sourceRequest) throws RTSPException {
		if (rtspSession == null) {
			return Utils.creatRTSPMessageResponse(400, "Invalid state", sourceRequest);
		}

		if (isDebugOn()) {
			debug("Using session: " + rtspSession);
		}

		String requestSession = sourceRequest.getHeaderValue("Session");
		String targetSession = rtspSession.getSession();
		if (targetSession != null && !targetSession.equals(requestSession)) {
			throw new RTSPException(454, "Session not found", null);
		}

		String targetURL = rtspSession.getTargetContentBase();
		// The content base is null when no DESCRIBE has run, e.g. a session created only by
		// OPTIONS; nothing is then sent to the camera.
		if (targetURL != null) {
			try {
				targetURL = modifyTargetURL(targetURL);

				RTSPMessageRequest targetRequest = createTargetRequest(sourceRequest, targetURL);
				proxyRTSPRequest(sourceRequest, targetRequest, rtspSession);

			} catch (Exception ex) {
				if (isDebugOn()) {
					debug("Failed to send TEARDOWN to target. Reason: " + ex.getMessage());
				}
			}
		}

		rtspSession.setState(0);
		rtspSession.closeTransports();

		// return response to client

		RTSPMessageResponse response = Utils.creatRTSPMessageResponse(200, "OK", sourceRequest);

		if (isDebugOn()) {
			debug("[P-->C] Send response: " + response);
		}

		try {
			RTSPMessageResponse.write(this.outStream, response);
		} catch (Exception e) {
			if (isDebugOn()) {
				debug("Failed to send OK response for TEARDOWN message. Reason: " + e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Opens the request through the rtspSession field; the target parameter is used only to name
	 * the path in errors. The stored camera authorization is swapped in as needed, and any
	 * authorization carried by a non-401 camera reply is kept for later requests. Failures become
	 * RTSPExceptions: a socket timeout gives 408, other I/O gives 500 with the cause, and anything
	 * else gives 500.
	 */
	private RTSPMessageResponse proxyRTSPRequest(RTSPMessageRequest sourceRequest, RTSPMessageRequest targetRequest, RTSPSession target) throws RTSPException {

		try {

			RTSPProxyRequest proxyRequest = rtspSession.openRTSPProxyRequest();

			String requestAuthroizationHeader = sourceRequest.getHeaderValue("Authorization");
			if (requestAuthroizationHeader == null || methodShouldBeProtected(sourceRequest.getMethod())) {
				// The credentials of a protected request are the proxy's own, so they are not sent to
				// the camera; the camera's authorization is used instead.
				targetRequest.getHeaders().values().remove(requestAuthroizationHeader);
				if (this.authorizationHeader != null) {

					targetRequest.addHeader("Authorization", this.authorizationHeader);
				}
			}

			if (isDebugOn()) {
				debug("[P-->S] Send request: " + targetRequest);
			}

			RTSPMessageResponse response = proxyRequest.sendRTSPRequest(targetRequest);

			if (isDebugOn()) {
				debug("[S-->P] Read response: " + response);
			}

			if (response != null && response.getCode() != 401) {

				String authorizationHeaderRes = response.getAuthorizationHeader();
				if (authorizationHeaderRes != null) {

					this.authorizationHeader = authorizationHeaderRes;
				}
			}

			return response;

		} catch (SocketTimeoutException se) {
			throw new RTSPException(408, "Request to target timeout: " + target.getTargetPath(), null);

		} catch (IOException ioe) {
			throw new RTSPException(500, "Failed send request to target: " + target.getTargetPath(), ioe);

		} catch (Exception e) {
			throw new RTSPException(500, "Proxy to target failed", e);
		}
	}

	/**
	 * Turns a failure of the manager's port allocation into a 500 RTSPException, which reaches the
	 * client as an error reply.
	 */
	protected int getUDPPort() throws RTSPException {
		try {
			return this.proxyManager.getFreeUDPPort();
		} catch (Exception e) {
			throw new RTSPException(500, "Failed to get UDP port. Reason: " + e.getMessage(), null);
		}
	}

	protected void releaseUDPPort(int port) {
		this.proxyManager.releaseUDPPort(port);
	}

	private boolean isDebugOn() {
		return Logger.isDebugOn();
	}

	/**
	 * Logging helpers prefix each message with the client address text, so concurrent connections
	 * can be told apart.
	 */
	private void warning(String msg) {
		Logger.warning("[ProxyClient][" + info + "] " + msg);
	}

	private void debug(String msg) {
		Logger.debug("[ProxyClient][" + info + "] " + msg);
	}

	private void error(String msg, Throwable t) {
		Logger.error("[ProxyClient][" + info + "] " + msg, t);
	}
}
