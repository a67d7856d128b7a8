/*
 * Forwards notification requests from the OSGi event bus to the notification admin service. On
 * activation the component registers itself as an EventHandler for one SEND topic and keeps that
 * registration so deactivation can withdraw it; handleEvent passes each event's "notificationBean"
 * property to sendNotification.
 */
package com.welvera.domovea.notifications.utils;

import com.welvera.domovea.notifications.beans.CreationNotificationBean;
import com.welvera.domovea.notifications.services.NotificationAdmin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(name = "com.welvera.domovea.notifications.utils.NotificationHandler", immediate = true, service = NotificationHandler.class)
public class NotificationHandler implements EventHandler {

	@Reference
	private NotificationAdmin notificationService;


	private ServiceRegistration<?> eventRegistration;

	

	@Activate
	protected void activate(ComponentContext ctxt) {
		// Skipping registration when one exists keeps a repeated activate from adding a second
		// handler.
		if (eventRegistration == null) {
			eventRegistration = registerEventHandling(ctxt.getBundleContext());
		}
	}

	

	@Override
	public void handleEvent(Event event) {
		if ("com/welvera/domovea/services/notifications/NotificationEvent/SEND".equals(event.getTopic())) {
			// A property of another type throws ClassCastException; a missing property passes null
			// on.
			CreationNotificationBean bean = (CreationNotificationBean)event.getProperty("notificationBean");
			notificationService.sendNotification(bean);
		}
	}
	


	private ServiceRegistration<?> registerEventHandling(BundleContext bc) {
		Dictionary<String, Object> dict = new Hashtable<>();

		String[] topics = { "com/welvera/domovea/services/notifications/NotificationEvent/SEND" };
		// The event admin delivers only events whose topic matches an entry of this array.
		dict.put(EventConstants.EVENT_TOPIC, topics);

		// This registration is separate from the component's declared NotificationHandler service.
		return bc.registerService(EventHandler.class.getName(), this, dict);
	}
	
	

	@Deactivate
	public void deactivate() {
		if (eventRegistration != null) {
			eventRegistration.unregister();
			// Clearing the field lets a later activate register again.
			eventRegistration = null;
		}
	}
}
