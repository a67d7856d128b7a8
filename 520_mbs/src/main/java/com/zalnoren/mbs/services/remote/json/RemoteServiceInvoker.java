package com.zalnoren.mbs.services.remote.json;

import java.util.Dictionary;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * Calls a {@link RemoteService} on behalf of a JSON-RPC request, so that the invoker can check
 * who calls (e.g. against a policy) before the call runs.
 */
public interface RemoteServiceInvoker {

	/**
	 * Serves one remote call that came in an HTTP request.
	 *
	 * @param remoteService the service to call
	 * @param serviceName the name (PID) of the called service
	 * @param method the called method
	 * @param params the call's parameters
	 * @param request the HTTP request that carried the call
	 * @return the call's result
	 * @throws Exception if the call fails or is not allowed
	 */
	Object handleRequest(RemoteService remoteService, String serviceName, String method, JSONArray params,
			HttpServletRequest request) throws Exception;

	/**
	 * Serves one remote call that came without an HTTP request; the caller's data are in
	 * requestParams (e.g. the remote user).
	 */
	Object handleRequest(RemoteService remoteService, String serviceName, String method, JSONArray params,
			Dictionary requestParams) throws Exception;
}
