/*
 * Declares one operation that blacklists a product from an OSGi Event.
 */
package com.welvera.knxng.services.requestresponse;

import org.osgi.service.event.Event;

public interface ErrorRequestHandler {

	boolean blacklistProduct(Event event);
}
