package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * A service whose methods are called remotely over JSON-RPC: the gateway hands it each call of
 * one of the methods it exports (service property "remote.exported.methods", as
 * "PID/method").
 */
public interface RemoteService {

	/**
	 * Serves one remote call.
	 *
	 * @param method the name of the called method, without the PID
	 * @param params the call's parameters
	 * @param request the HTTP request that carried the call
	 * @return the result, a JSON value or an object the gateway serializes
	 * @throws Exception if the call fails
	 */
	Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception;
}
