/*
 * Keeps one device's event subscription alive and forwards its notifications to the OSGi
 * EventAdmin. init subscribes through the factory and starts a one-shot timer. Each timer tick
 * renews the subscription, subscribes afresh if renewal fails, and re-registers the timer while
 * running. dispose stops the timer, removes the device's subscription address through the factory,
 * and drops the device and factory references. handleNotification posts an event only after a
 * listener object has been set.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

import com.zalnoren.mbs.impl.services.onvif.Activator;
import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.mbs.impl.services.onvif.OnvifDeviceImpl;
import com.zalnoren.mbs.impl.services.onvif.OnvifFactoryImpl;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class EventsHandler implements TimerListener {
	private Object listener;
	private OnvifDeviceImpl device;
	private OnvifFactoryImpl factory;

	private SubscriptionReference subscriptionReference;

	/**
	 * True from startRunning until stopRunning. It suppresses error logging and timer
	 * re-registration once the handler is stopped.
	 */
	private boolean running;

	public EventsHandler(OnvifFactoryImpl factory, OnvifDeviceImpl device) {
		this.device = device;
		this.factory = factory;
		running = false;
	}

	public void setNotificationListener(Object listener) {
		this.listener = listener;
	}

	private void handleRenewSubscription() {
		boolean renewSuccessful = false;

		// Read once into a local, so the null check and the calls below use the same reference
		// even if dispose clears the field.
		OnvifFactoryImpl factory = this.factory;
		if (factory == null) {
			return;
		}
		if (subscriptionReference != null) {
			try {
				renewSuccessful = factory.renewEventsSubscription(device,
						subscriptionReference);
			} catch (Exception e) {
				if (running) {
					Log.error("Cannot renew notification subscription for "
							+ device.getAddress() + " - " + e.getMessage(), e);
				}
			}
		}

		// A new subscription is made when there was no reference, or renewal returned false or
		// threw. A failed subscribe leaves the reference null, so the next tick subscribes again
		// instead of renewing.
		if (!renewSuccessful && running) {
			try {
				subscriptionReference = factory.subscribeForEvents(device);
			} catch (Exception e) {
				subscriptionReference = null;
				if (running) {
					Log.error("Cannot re-subscribe notification subscription for "
							+ device.getAddress() + " - " + e.getMessage(), e);
				}
			}

		}
	}

	/**
	 * The timer starts even when the subscribe failed, so later ticks retry it. Only
	 * OnvifException is deferred; any other exception propagates before the timer starts.
	 */
	public SubscriptionReference init() throws OnvifException {
		subscriptionReference = null;
		OnvifException subscribeException = null;
		try {
			subscriptionReference = factory.subscribeForEvents(device);

		} catch (OnvifException e) {
			subscribeException = e;
		}

		startRunning(false);

		if (subscribeException != null) {
			throw subscribeException;
		}

		return subscriptionReference;
	}

	public void dispose() {
		stopRunning();
		device = null;
		factory = null;
	}

	/**
	 * Passing true renews at once before the first timer. init passes false because it has just
	 * subscribed. A call while already running does nothing.
	 */
	private void startRunning(boolean renewSubscription) {
		if (running) {
			return;
		}
		running = true;
		if (renewSubscription) {
			handleRenewSubscription();
		}
		registerTimer();
	}

	private void stopRunning() {
		if (!running) {
			return;
		}
		unregisterTimer();
		running = false;
		// This dereferences factory, so it must run before dispose nulls that field.
		factory.removeSubscriptionAddress(device);
	}

	@Override
	public void timer(int schedulingId) {
		if (!running) {
			return;
		}

		// Returning here also skips re-registration, so no further renewals are scheduled.
		if (listener == null) {
			return;
		}

		try {
			handleRenewSubscription();
		} catch (Exception e) {
			Log.error("There is error occurring while renewing the subscription.", e);
		}
		
		// Re-registers only while still running, so a dispose during the renewal ends the cycle.
		if (running) {
			Log.debug("Registering ONE SHOT TIMER to renew the subscription for device: " + device.getAddress());
			registerTimer();
		}
	}

	private void registerTimer() {
		OnvifFactoryImpl factory = this.factory;
		if (factory == null) {
			return;
		}
		// The factory's interval is in seconds; for example, 60 becomes 60000 ms.
		final int intervalMillis = factory.getNotificationRenewInterval() * 1000;
		// one-shot timer, re-registered after each renewal
		Activator.registerTimer(this, intervalMillis, 0, 0);
	}

	private void unregisterTimer() {
		Activator.unregisterTimer(this, 0);
	}

	public void handleNotification(NotificationImpl notification) {
		if (listener == null) {
			return;
		}

		postEvent(notification);
	}

	/**
	 * Sent on a fixed topic, with the device ID and the notification's four fields as properties.
	 * Nothing is sent when no EventAdmin is available.
	 */
	private void postEvent(NotificationImpl notification) {
		EventAdmin ea = Activator.getEventAdmin();
		if (ea != null) {
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("deviceId",
					device.getID());
			properties.put(
					"notificationTopic",
					notification.getNotificationTopic());
			properties.put(
					"subscriptionReference",
					notification.getSubscriptionReference());
			properties.put(
					"dataItemName",
					notification.getDataItemName());
			properties.put(
					"dataItemValue",
					notification.getDataItemValue());
			Event event = new Event("com/zalnoren/mbs/services/onvif/notification",
					properties);
			ea.postEvent(event);
		}
	}
}
