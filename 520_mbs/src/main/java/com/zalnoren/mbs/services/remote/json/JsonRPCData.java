package com.zalnoren.mbs.services.remote.json;

/**
 * One served JSON-RPC call as handed to a {@link RemoteServiceListener}: the call's parameters and
 * its result.
 */
public class JsonRPCData {

	private final Object[] params;
	private final Object result;

	/**
	 * Holds the params array as given, not a copy.
	 */
	public JsonRPCData(Object[] params, Object result) {
		this.params = params;
		this.result = result;
	}

	public Object[] params() {
		return params;
	}

	public Object result() {
		return result;
	}
}
