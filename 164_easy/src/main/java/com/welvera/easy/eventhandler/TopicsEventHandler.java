/*
 * OSGi event handler that also reports the event topics it wants to receive.
 */
package com.welvera.easy.eventhandler;

import java.util.Collection;

import org.osgi.service.event.EventHandler;

public interface TopicsEventHandler extends EventHandler {

    Collection<String> getTopics();
}
