package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.ClientConfigurationException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.ITokenGetter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class process WebSocket River requests and the response from the server
 */
public class WebSocketRiverRequestManager implements Runnable {

	/**
	 * Target length in milliseconds of one pass of the timeout loop, including the time spent
	 * checking requests.
	 */
	private static final int THREAD_SLEEP_INTERVAL = 100;

	// Minimum thread sleep interval needed to allow processing when using thread sleep interval above
	private static final int MIN_THREAD_SLEEP_INTERVAL = 25;

	private static final Logger _logger = LoggerFactory.getLogger(WebSocketRiverRequestManager.class);

	private static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	// Set of requests being processed at a given time
	private Map<UUID, WebSocketRiverRequest> requests;

	// When true, thread will stop its processing and close its connection to the URL
	private boolean stop;

	// Set of callbacks that will be updated with a successful or unsuccessful status of a request
	private Set<IRiverStatusCallback> callbacks;

	// Name of WebSocket River
	private String riverName;

	// Handles responses from WebSocket server
	private IWebSocketResponseHandler responseHandler;

	// config specific to this WebSocket River
	private IWebSocketRiverConfig config;

	// container used to open WebSocket connections
	private WebSocketContainer clientContainer;

	// WebSocket session used for requests
	private Session session;

	// Object used to lock access to 'session' to permit synchronized access
	private Object sessionLock;

	// Formats requests as needed for endpoint
	private IRiverRequestFormatter formatter;

	// Thread that repeatedly checks for requests that have timed out
	private Thread timeoutThread;

	private ITokenGetter tokenGetter;

	/**
	 * Creates new WebSocket River request manager with the provided config, callbacks, request formatter, client
	 * container and token getter.
	 */
	public WebSocketRiverRequestManager(IWebSocketRiverConfig config, Set<IRiverStatusCallback> callbacks,
			IRiverRequestFormatter formatter, WebSocketContainer container, ITokenGetter tokenGetter) {
		riverName = config.getName();
		requests = new ConcurrentHashMap<>();
		this.callbacks = callbacks;
		responseHandler = new PredixTimeSeriesServiceResponseHandler();
		this.config = config;
		sessionLock = new Object();
		this.formatter = formatter;
		this.clientContainer = container;
		this.tokenGetter = tokenGetter;
	}

	public void addRequest(UUID transferId, WebSocketRiverRequest request) {
		if (config.getDestinationUrl() == null || config.getDestinationUrl().isEmpty()) {
			throw new RiverException(_resources.getString("WebSocketRiverConfigImpl.config.emptyUrl"));
		}

		// Start the timeout thread if it is not running yet.
		start();

		// The session is checked and reopened under the lock so concurrent senders do not open
		// several connections.
		synchronized (sessionLock) {
			if ((session == null) || !session.isOpen()) {
				// Try to establish session
				try {
					establishSession();
				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					// Clears any partly set session so the next request tries to connect again.
					session = null;
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.unable_to_connect"), e);
				}

				// Check for errors from session
				if (session == null) {
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.error_connecting"));
				}
			}
		}

		if (WebSocketSendType.DATA.equals(request.getType())) {
			String requestBody = formatter.generateRequest(transferId, request.getData());
			// The request is registered before sending so a fast server reply or the timeout loop
			// can always find it.
			requests.put(transferId, request);
			session.getAsyncRemote().sendObject(requestBody);
		} else if (WebSocketSendType.PING.equals(request.getType())) {
			try {
				// The ping payload is the transfer UUID text, which the server echoes in the pong;
				// handlePong parses it back to find the request.
				ByteBuffer pingContents = ByteBuffer.wrap(transferId.toString().getBytes(StandardCharsets.UTF_8), 0,
						transferId.toString().length());
				requests.put(transferId, request);
				session.getAsyncRemote().sendPing(pingContents);
			} catch (IllegalArgumentException | IOException e) {
				throw new RiverException(_resources.getString("WebSocketRiverRequestManager.could_not_send_ping"));
			}
		}
	}

	private void establishSession() throws InterruptedException, ExecutionException, TimeoutException {
		// Open the connection on a separate thread so it can be bounded by the configured timeout
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Object> future = executor.submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				openConnection();
				return null;
			}
		});

		try {

			// Waits at most config.getTimeout() milliseconds; on timeout a TimeoutException
			// reaches addRequest as a RiverException.
			future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
		} finally {
			// shutdownNow interrupts a connection attempt still running after the timeout so the
			// worker thread does not linger.
			executor.shutdownNow();
		}
	}

	/**
	 * Runs with the following steps repeated until the stop flag is set:
	 * <ol>
	 * <li>Iterates through list of requests and removes any that have timed out</li>
	 * <li>Sleeps for the remainder of the sleep interval</li>
	 * </ol>
	 */
	@Override
	public void run() {
		while (null != this.requests && !stop) {
			// Initialize variables that will be used to determine the length of an iteration of the run loop
			Date iterationStart = new Date();
			long elapsedTime;

			// Iterate through requests, setting the timed out requests to -1100 status
			Set<UUID> currentRequests = this.requests.keySet();
			Iterator<UUID> currentRequestsIterator = currentRequests.iterator();

			while (currentRequestsIterator.hasNext()) {
				Date now = new Date();
				UUID requestId = currentRequestsIterator.next();
				WebSocketRiverRequest request = this.requests.get(requestId);
				// getTimeout() is compared with the current epoch milliseconds, so it must hold an
				// absolute deadline, not a duration.
				if (request != null && request.getTimeout() < now.getTime()) {
					// Create message and transferStatus to handle timeout
					String message;
					// A null session means the connection was never made, so the failure is
					// reported as a connection problem rather than a timeout.
					if (this.session == null) {
						message = _resources.getString("WebSocketRiverRequestManager.unable_to_connect");
					} else {
						message = _resources.getString("WebSocketRiverRequestManager.timed_out", requestId);
					}

					// Timed-out requests get status -1100 and FAILED state; the short ID is the
					// UUID's low 64 bits, the value handleResponse matches against.
					TransferStatus status = new WebSocketRiverTransferStatus(requestId, riverName, -1100, message,
							TransferStatus.State.FAILED, requestId.getLeastSignificantBits());

					finalizeRequest(status);
				}

			}

			// Determine how long iteration of run loop took, and then sleep for the remainder of the thread's sleep
			// interval
			Date iterationEnd = new Date();
			elapsedTime = iterationEnd.getTime() - iterationStart.getTime();
			// Caps the subtracted time so the sleep is never below MIN_THREAD_SLEEP_INTERVAL; e.g.
			// a 90 ms pass gives 100 - 75 = 25 ms of sleep, not 10.
			if ((THREAD_SLEEP_INTERVAL - elapsedTime) < MIN_THREAD_SLEEP_INTERVAL) {
				elapsedTime = THREAD_SLEEP_INTERVAL - MIN_THREAD_SLEEP_INTERVAL;
			}

			try {
				Thread.sleep(THREAD_SLEEP_INTERVAL - elapsedTime);
			} catch (InterruptedException e) {
				_logger.warn(_resources.getString("WebSocketRiverRequestManager.interrupted"));
			}
		}
	}

	/**
	 * Attempts to open a web socket connection to the configured URL
	 */
	private void openConnection() {
		ClientEndpointConfig cec = null;
		// Zone header and access token are added only when both the zone header name and value are
		// non-empty; otherwise cec stays null.
		if (config.getZoneHeaderName() != null && !config.getZoneHeaderName().isEmpty()
				&& config.getZoneHeaderValue() != null && !config.getZoneHeaderValue().isEmpty()) {

			String accessToken;
			try {
				accessToken = this.tokenGetter.getAccessToken();
			} catch (HttpException e) {
				throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_open"), e);
			} catch (ClientConfigurationException e) {
				throw new RiverException(_resources.getString("WebSocketSendImpl.client_config_error"), e);
			}

			cec = ClientEndpointConfig.Builder.create().configurator(new PredixTimeSeriesServiceClientConfigurator(
					config.getDestinationUrl(), config.getZoneHeaderName(), config.getZoneHeaderValue(), accessToken))
					.build();
		}

		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Opening WebSocket connection to " + config.getDestinationUrl());
			}
			this.session = clientContainer.connectToServer(
					new WebSocketRiverResponseEndpoint(this), cec, new URI(config.getDestinationUrl()));
		} catch (IOException | DeploymentException exc) {
			throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_open"), exc);
		} catch (URISyntaxException uri_exc) {
			throw new RiverException(_resources.getString("WebSocketSendImpl.invalid_url",
					config.getDestinationUrl()), uri_exc);
		}
	}

	/**
	 * Finalizes request by notifying callbacks and removing request from map
	 * 
	 * @param status The status of the request after it returned or timed out
	 */
	private void finalizeRequest(TransferStatus status) {
		// Callbacks are notified before the request is removed, so they still see it as pending.
		notifyCallbacks(status);
		this.requests.remove(status.getTransferUuid());
	}

	/**
	 * Notifies all registered callbacks of a successful or unsuccessful status of a request
	 * 
	 * @param status The status of the request that was processed or timed out
	 */
	private void notifyCallbacks(TransferStatus status) {
		for (IRiverStatusCallback callback : callbacks) {
			callback.transferStatusChange(status);
		}
	}

	public void handleResponse(String message) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("WebSocketRiverRequestManager.response_received", message));
		}
		TransferStatus status = responseHandler.handleResponse(message, riverName);

		// The handler returns only a short ID; the pending request whose UUID low bits, as an
		// absolute value, equal it supplies the full transfer UUID. Without a match the handler's
		// status is finalized unchanged.
		if (status instanceof WebSocketRiverTransferStatus) {
			WebSocketRiverTransferStatus wsStatus = (WebSocketRiverTransferStatus) status;
			long shortId = wsStatus.getShortId();
			for (UUID key : this.requests.keySet()) {
				if (Math.abs(key.getLeastSignificantBits()) == shortId) {
					status = new WebSocketRiverTransferStatus(key, wsStatus.getRiverName(), wsStatus.getStatusCode(),
							wsStatus.getStatusMessage(), wsStatus.getState(), shortId);
					break;
				}
			}
		}
		_logger.info(_resources.getString("WebSocketRiverRequestManager.transfer_complete",
				status.getTransferUuid().toString()));
		finalizeRequest(status);

	}

	/**
	 * Closes the session with GOING_AWAY and sets the flag that ends the timeout loop after its
	 * current pass.
	 */
	public void stop() {
		if (session != null) {
			try {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("WebSocketSendImpl.shutting_down"));
				}

				session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY,
						_resources.getString("WebSocketSendImpl.close.bundle_stopped")));

			} catch (IOException e) {
				_logger.error(_resources.getString("WebSocketSendImpl.unable_to_close"));
			}
		}
		stop = true;
	}

	/**
	 * Starts a new thread to handle timing out any requests that have expired.
	 */
	private synchronized void start() {
		if (this.timeoutThread == null) {
			this.timeoutThread = new Thread(this);
			this.timeoutThread.start();
		}
	}

	/**
	 * Handles a Pong response from the server. The pong payload carries the transfer ID that was sent with the ping,
	 * which is used to mark that transfer as successful.
	 * 
	 * @param pongMessage - The message returned by the server, in response to a client-sent Ping
	 */
	public void handlePong(PongMessage pongMessage) {
		// Reads the remaining bytes of the pong payload, which holds the transfer UUID sent by
		// addRequest.
		byte[] bytes = new byte[pongMessage.getApplicationData().remaining()];
		pongMessage.getApplicationData().get(bytes);
		String id = new String(bytes, StandardCharsets.UTF_8);
		// UUID.fromString throws on a payload that is not a UUID, such as a pong the server sent
		// unprompted.
		WebSocketRiverTransferStatus status = new WebSocketRiverTransferStatus(
				UUID.fromString(id), riverName, 200, null, TransferStatus.State.SUCCESSFUL, 0L);
		finalizeRequest(status);
	}
}
