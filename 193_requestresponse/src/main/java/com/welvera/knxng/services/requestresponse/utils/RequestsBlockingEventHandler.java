package com.welvera.knxng.services.requestresponse.utils;

import com.hg.osgi.fwk.utils.events.AbstractBlockingEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Extends the {@link AbstractBlockingEventHandler} to be able to blocks on
 * events corresponding to requests sent.
 * 
 */
public class RequestsBlockingEventHandler extends AbstractBlockingEventHandler {

	/**
	 * @param bC
	 * @param propertyMap
	 * @param topicsToWaitFor
	 */
	public RequestsBlockingEventHandler(BundleContext bC, Map<String, Object> propertyMap,
			String... topicsToWaitFor) {
		// Requires both the topic match and the per-request property check before an event counts.
		super(bC, propertyMap, Arrays.asList(topicsToWaitFor), true,
				true);
	}

	/**
	 * Waits for one event per waited id, e.g. a collection of 3 ids needs 3 matching events; with
	 * no id collection this returns 0.
	 */
	@Override
	protected int getNbExpectedEvents(boolean topicsOrStrategy) {
		// If we wait for events relative to multiple requests, then we are
		// waiting for the corresponding number of event.
		return getWaitedPropertieValues().size();
	}

	/**
	 * Get the values corresponding to the waited property.
	 * 
	 * @return the values corresponding to the waited property
	 */
	private Collection<?> getWaitedPropertieValues() {
		// Ids are only read when the map holds exactly one property whose value is a collection;
		// otherwise nothing is waited for.
		if (properties.size() == 1
				&& properties.values().iterator().next() instanceof Collection) {
			// The single property holds a collection of values
			return (Collection<?>) properties.values().iterator().next();
		}
		return new ArrayList<Object>();
	}

	@Override
	protected boolean isEventWaited(Event event) {
		// An event counts only if its "id" property is one of the waited values.
		return getWaitedPropertieValues().contains(event.getProperty("id"));
	}

}
