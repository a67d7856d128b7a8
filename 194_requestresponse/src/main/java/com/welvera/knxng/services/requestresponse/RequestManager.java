/*
 * Declares the entry point for requests: adding them singly or in bulk, flushing or removing them
 * by filter map, and loading them from persistence. It also processes requests synchronously into
 * OSGi Events and reacts when a product is removed.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

public interface RequestManager {
	void addRequest(Request request) throws RequestResponseException;

	void removeRequests(Map<String, Object> filter);

	List<Request> flushRequest(Map<String, Object> filter) throws RequestResponseException;

	void clear();

	void loadFromPersistence();

	void addRequests(Collection<Request> requests) throws RequestResponseException;

	Event processRequestSynchronously(Request request) throws RequestResponseException;

	/**
	 * The bulk form returns its Events as one collection rather than one call per request.
	 */
	Collection<Event> processRequestSynchronously(Collection<Request> requests) throws RequestResponseException;

	void removeRemainingRequests(List<Long> ids, List<Request> requests);

	void onProductRemoved(Long productId);
}
