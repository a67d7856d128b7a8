/*
 * Starts the notification admin with the bundle and shuts it down on stop. start builds a
 * NotificationAdminImpl, whose constructor loads the stored rules, and registers that one object
 * as both NotificationAdmin and Configurable. stop unregisters the service before closing the
 * admin's provider tracker.
 */
package com.zalnoren.mbs.impl.services.notification;

import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.notification.NotificationAdmin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * NotificationAdmin implementation activator. Registers a single service
 * object under two interfaces - NotificationAdmin and Configurable (used for
 * managing the dynamic part of the NotificationAdmin).
 */
public class Activator implements BundleActivator {
	private ServiceRegistration reg;

	private NotificationAdminImpl notificationAdmin;

	public void start(BundleContext context) throws Exception {
		notificationAdmin = new NotificationAdminImpl(context);

		Hashtable properties = new Hashtable();
		// Matches the CONFIG_ROOT of NotificationAdminImpl, the config root the admin reads its
		// rules from.
		properties.put("configurable_type",
						"NOTIFICATION_RULES");

		reg = context.registerService(new String[] {
				NotificationAdmin.class.getName(),
						Configurable.class.getName() },
				notificationAdmin, properties);
	}

	public void stop(BundleContext context) throws Exception {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}

		if (notificationAdmin != null) {
			notificationAdmin.close();
		}
	}
}
