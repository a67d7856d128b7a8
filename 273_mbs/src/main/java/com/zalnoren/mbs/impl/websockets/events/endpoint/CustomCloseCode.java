package com.zalnoren.mbs.impl.websockets.events.endpoint;

import javax.websocket.CloseReason;

import com.zalnoren.mbs.services.websockets.wa.events.util.CloseData;

/**
 * Close codes of the events WebSocket beyond the standard ones, each with its close reason, taken
 * from the events protocol's {@link CloseData}.
 */
enum CustomCloseCode implements CloseReason.CloseCode {

	SUBSCRIPTION_EXPIRED(CloseData.SUBSCRIPTION_EXPIRED),

	MAX_SUBSCRIPTIONS(CloseData.MAX_SUBSCRIPTIONS);

	private final CloseData data;

	CustomCloseCode(CloseData data) {
		this.data = data;
	}

	@Override
	public int getCode() {
		// The number comes from CloseData, so the endpoint and the events protocol use the same
		// code.
		return data.getCode().getCode();
	}

	/**
	 * This is not part of CloseCode; it gives CloseData's reason text for this code.
	 */
	public String getReason() {
		return data.getReason();
	}
}
