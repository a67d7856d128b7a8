/*
 * Runs a batch of requests through the subclass's optimization steps, each step taking the
 * previous step's output, and posts a DELETED event carrying the request id for each request the
 * steps dropped.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRequestOptimizer {
	
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	protected EventAdmin eventAdmin;
	
	
	
	public AbstractRequestOptimizer(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public Collection<Request> optimize(Collection<Request> requests) {
		List<OptimizationStep> optimizationSteps = getOptimizationSteps();
		if (CollectionUtils.isNullOrEmpty(optimizationSteps)) {
			// With no steps, the very same collection is returned and no events are posted.
			return requests;
		}
		// This copy is taken before the steps run; removeAll then leaves only the requests absent
		// from the result, so 5 requests in and 3 out gives 2 events.
		List<Request> origRequests = new ArrayList<>(requests);
		
		for (OptimizationStep step : optimizationSteps) {
			requests = step.optimize(requests);
		}
		Map<String, Object> attributesMap = new HashMap<>();
		origRequests.removeAll(requests);
		for (Request req : origRequests) {
			attributesMap.put("id", req.getId());
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/requestEvent/Request/DELETED", attributesMap));
		}
		return requests;
	}

	protected abstract List<OptimizationStep> getOptimizationSteps();
}
