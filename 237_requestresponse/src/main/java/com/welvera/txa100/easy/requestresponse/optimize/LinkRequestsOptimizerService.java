package com.welvera.txa100.easy.requestresponse.optimize;

import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Collection;

/**
 * Contract for reducing a collection of requests before they are processed; callers use the
 * returned collection instead of the input.
 */
public interface LinkRequestsOptimizerService {

	/**
	 * Optimizes the request stream.
	 * @param requests The request stream to optimize
	 * @return the optimized request stream
	 */
	Collection<Request> optimize(Collection<Request> requests);
}
