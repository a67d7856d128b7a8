/*
 * Declares how requests go into and out of RequestQueue instances. queue and flush both return the
 * queue the request ended up in, and getNextQueue picks one of the queues being drained. Requests
 * can be looked up or removed by filter map or removed one by one.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface QueueManager {

	List<Request> getRequestsFromQueues(Map<String, Object> filter);

	void removeFromQueues(List<Request> requests);

	RequestQueue getWorkflowQueue();

	void removeRequest(Request currentRequest);

	void optimizeRequests();

	RequestQueue queue(Request request) throws RequestResponseException;

	RequestQueue flush(Request request) throws RequestResponseException;

	void clear();

	void removeRequests(Map<String, Object> filter);

	RequestQueue getNextQueue(Collection<RequestQueue> queuesToDrain);

	boolean isCouplerConfigurationRequest(Request request);
}
