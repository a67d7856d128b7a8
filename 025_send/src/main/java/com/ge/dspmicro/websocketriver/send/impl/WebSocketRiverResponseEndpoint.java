/*
 * Receives server traffic for one request manager's WebSocket session. Every whole text message is
 * passed to handleResponse, and every pong to handlePong. Both handlers are registered when the
 * session opens. Close events are only logged. A failed HTTP upgrade is rethrown as a
 * RiverException carrying the response status code, and any other error is logged as a warning.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.UpgradeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The endpoint for handling WebSocket River responses.
 */
public class WebSocketRiverResponseEndpoint extends Endpoint {

	/**
	 * Set once in the constructor; every message and pong on the session is forwarded to this
	 * manager.
	 */
	private WebSocketRiverRequestManager manager;

	private static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	private static final Logger _logger = LoggerFactory.getLogger(WebSocketRiverResponseEndpoint.class);

	/**
	 * Creates new endpoint that uses provided request manager to handle requests
	 * 
	 * @param manager The manager used to process responses
	 */
	public WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager manager) {
		this.manager = manager;
	}

	@Override
	public void onOpen(Session session, EndpointConfig cfg) {
		_logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_opened",
				session.getRequestURI().toString()));
		// The handlers are attached per session inside onOpen; the text handler only gets complete
		// messages, not partial frames.
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			public void onMessage(String text) {
				manager.handleResponse(text);
			}
		});
		session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
			public void onMessage(PongMessage pongMessage) {
				manager.handlePong(pongMessage);
			}
		});
	}

	@Override
	public void onClose(Session session, CloseReason reason) {
		_logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_closed", session.getId(),
				reason.getReasonPhrase()));
	}

	@Override
	public void onError(Session session, Throwable err) {
		// An upgrade failure means the handshake's HTTP response did not switch to WebSocket; its
		// status code goes into the exception message.
		if (err instanceof UpgradeException) {
			UpgradeException ue = (UpgradeException) err;
			throw new RiverException(_resources.getString("WebSocketRiverResponseEndpoint.upgrade_error",
					ue.getResponseStatusCode()), ue);
		} else {
			_logger.warn(_resources.getString("WebSocketRiverResponseEndpoint.connection_error", session.getId(), err));
		}
	}

}
