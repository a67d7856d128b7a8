/*
 * One stage that takes a collection of requests and returns an optimized collection.
 */
package com.welvera.txa100.easy.requestresponse.optimize;

import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Collection;

public interface OptimizationStep {

	Collection<Request> optimize(Collection<Request> requests);
}
