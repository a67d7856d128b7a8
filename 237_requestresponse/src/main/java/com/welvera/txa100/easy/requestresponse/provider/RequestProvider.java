package com.welvera.txa100.easy.requestresponse.provider;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;

/**
 * A handler for the requests whose names it lists; the names returned by getSupportedRequests
 * decide which incoming requests are routed here, so they must match Request names exactly.
 */
public interface RequestProvider {

	/**
	 * Returns a list of the {@link Request#getName() request names}<br/>
	 * This call is used to determine which incoming {@link Request} should be
	 * handled by which {@link RequestProvider}
	 * 
	 * @return the List of supported {@link Request} names
	 */
	List<String> getSupportedRequests();

	/**
	 * Processes a request and returns an response. <br/>
	 * In case of an error throws an RequestResponseException
	 * 
	 * @param request
	 *            the request to process
	 * @return a Response object
	 * @throws RequestResponseException
	 *             if the request could not be processed
	 */
	Response processRequest(Request request) throws RequestResponseException;

	/**
	 * Optimization of link requests for app request provider
	 * 
	 * @param requests
	 *            the requests to optimize
	 * 
	 * @return optimized request
	 */
	Collection<Request> optimize(Collection<Request> requests);
}
