package com.zalnoren.mbs.services.remote.json;

/**
 * Told when the response to a JSON-RPC call was sent or could not be sent. Registered with the
 * service properties "pid", "method" and "filter" that select the calls it hears of.
 */
public interface RemoteServiceListener {

	/** The response of the call was sent. */
	void responseSent(JsonRPCData data);

	/** Sending the response of the call failed. */
	void responseSendingFailed(JsonRPCData requestData, Exception exc);
}
