package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

/**
 * A river transfer status for a WebSocket connection
 */
public class WebSocketRiverTransferStatus extends TransferStatus {

	private State state;

	/**
	 * Numeric ID that handleResponse compares against the absolute low 64 bits of pending transfer
	 * UUIDs; 0 when unused, as for pongs.
	 */
	private long shortId;

	/**
	 * Creates a new WebSocket river transfer by setting local variables equivalent to parameters.
	 * 
	 * @param transferId Unique ID for this transfer.
	 * @param riverName Name of river that sent the request.
	 * @param statusCode Status code of the transfer
	 * @param statusMessage Message describing results from transfer
	 * @param state State of the transfer
	 * @param shortId Short numeric ID used to match a server response to its request
	 */
	public WebSocketRiverTransferStatus(UUID transferId, String riverName, int statusCode, String statusMessage,
			State state, long shortId) {
		super(transferId, riverName, statusCode, statusMessage);
		this.state = state;
		this.shortId = shortId;
	}

	/**
	 * @return the state
	 */
	public State getState() {
		return this.state;
	}
	
	public long getShortId() {
		return this.shortId;
	}

}
