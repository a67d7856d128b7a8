/*
 * Bridges installation and installer events to REST-facing topics through OSGi EventAdmin.
 * getTopics builds a table from internal event topics under
 * com/welvera/knxng/services/installation to the topics defined in
 * InstallationDispatcherConstants. sendEvent posts an event on a given topic with the given
 * properties. The EventAdmin reference is set by the component runtime through bindEventAdmin and
 * cleared by unbindEventAdmin, so sendEvent needs a bound EventAdmin.
 */
package com.welvera.knxng.services.rest.installation.events;

import com.welvera.knxng.services.installation.constants.InstallationManagerEvent;
import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	@Reference
    EventAdmin eventAdmin;

	/**
	 * postEvent hands the event to EventAdmin for asynchronous delivery, so this returns without
	 * waiting for any handler.
	 */
	@Override
	public void sendEvent(final String topic, final Map<String, Object> params) {
		final Event event = new Event(topic, params);
		this.eventAdmin.postEvent(event);
	}
	
	@Override
	public Map<String, String> getTopics(){
		// A fresh map is built on every call. Example: the key ending in
		// InstallationManagerEvent.ADDED maps to "com/welvera/server/installation/ADDED".
		final Map<String, String> topics = new HashMap<>();

		topics.put("com/welvera/knxng/services/installation/InstallationEvent/"+InstallationManagerEvent.ADDED, InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_ADDED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/"+InstallationManagerEvent.MODIFIED, InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_UPDATED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/"+InstallationManagerEvent.DELETED, InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_REMOVED);

		topics.put("com/welvera/knxng/services/installation/InstallationEvent/CLOSING", InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_CLOSING);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/CLOSED", InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_CLOSED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/CLOSE_FAILED", InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_ERROR_CLOSING);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/OPENING", InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_OPENING);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/OPENED", InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_OPENED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/OPEN_FAILED", InstallationDispatcherConstants.REST_TOPIC_INSTALLATION_ERROR_OPENING);
		
		// Both the MODIFIED and the ADDED installer events map to the same installer UPDATED
		// topic.
		topics.put("com/welvera/knxng/services/installation/InstallerEvent/"+InstallationManagerEvent.MODIFIED, InstallationDispatcherConstants.REST_TOPIC_INSTALLER_UPDATED);
		topics.put("com/welvera/knxng/services/installation/InstallerEvent/"+InstallationManagerEvent.ADDED, InstallationDispatcherConstants.REST_TOPIC_INSTALLER_UPDATED);
		return topics;
	}

	@SuppressWarnings("unused")
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@SuppressWarnings("unused")
    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
		// The field is cleared only when the departing service is the bound one, so a late unbind
		// of a replaced EventAdmin leaves the newer one in place.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
