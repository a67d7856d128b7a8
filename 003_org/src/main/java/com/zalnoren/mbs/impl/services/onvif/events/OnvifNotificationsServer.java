package com.zalnoren.mbs.impl.services.onvif.events;

import com.zalnoren.mbs.impl.services.onvif.Configuration;
import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.mbs.impl.services.onvif.OnvifDeviceImpl;
import com.zalnoren.mbs.impl.services.onvif.OnvifFactoryImpl;
import com.zalnoren.mbs.services.onvif.OnvifException;

import java.io.IOException;
import java.util.HashMap;

import org.osgi.framework.BundleContext;

/**
 * This class manages the Onvif Server.
 */
public class OnvifNotificationsServer {

	// Onvif Device Address -> SubscriptionReference
	private HashMap<String, String> subscriptions = new HashMap<String, String>();

	// SubscriptionReference -> Onvif Device Address
	private HashMap<String, String> subscriptionsReversed = new HashMap<String, String>();

	// Onvif Device Address -> EventsHandler
	private HashMap<String, EventsHandler> eventsHandlers = new HashMap<String, EventsHandler>();

	/**
	 * Guards subscriptions, subscriptionsReversed and eventsHandlers. All three are plain HashMaps
	 * and are only touched while holding this lock.
	 */
	private Object lock = new Object();

	private Configuration configuration;

	private OnvifFactoryImpl factory;

	private OnvifNotificationsActivator notificationsActivator;

	/**
	 * Creates instance of OnvifNotificationsServer.
	 * @param configuration Configuration
	 * @param factory OnvifFactory
	 * @param context BundleContext.
	 */
	public OnvifNotificationsServer(Configuration configuration, OnvifFactoryImpl factory, BundleContext context) {
		this.configuration = configuration;
		this.factory = factory;
		this.notificationsActivator = new OnvifNotificationsActivator(context, this, configuration);
	}
	
	/**
	 * Gets the device address corresponding to the subscriptionURL.
	 * @param subscriptionURL String
	 * @return String
	 */
	protected String getDeviceAddress(String subscriptionURL) {
		synchronized (lock) {
			String deviceAddress = subscriptionsReversed.get(subscriptionURL);
			// An empty device address is treated the same as a missing one.
			if (deviceAddress == null || deviceAddress.length() == 0) {
				return null;
			}
			return deviceAddress;
		}
	}

	/**
	 * Updates the subscriptionReference corresponding to deviceAddress.
	 * @param deviceAddress Address of targeted ONVIF device
	 * @param subscriptionReference Subscription Reference address
	 */
	private void updateSubscriptionAddress(String deviceAddress, SubscriptionReference subscriptionReference) {
		synchronized (lock) {
			// A null reference is stored as a null value for the device. A reverse entry is only
			// added for a non-empty reference address.
			subscriptions.put(deviceAddress, subscriptionReference != null ? subscriptionReference.getReferenceAddress()
					: null);
			if (Log.isDebugEnabled()) {
				Log.debug("added subscriptionReference for device " + deviceAddress + " = " + subscriptionReference);
			}
			
			if(subscriptionReference != null && 
					subscriptionReference.getReferenceAddress() != null && 
					subscriptionReference.getReferenceAddress().length() > 0){
				subscriptionsReversed.put(subscriptionReference.getReferenceAddress(), deviceAddress);
			}
		}
	}

	/**
	 * Removes the subscription reference corresponding to the deviceAddress.
	 * @param deviceAddress String
	 */
	public void removeSubscriptionAddress(String deviceAddress) {
		synchronized (lock) {
			// The forward entry gives the reverse key, so both maps lose the subscription
			// together.
			String subscriptionURL = subscriptions.remove(deviceAddress);
			if (subscriptionURL != null) {
				subscriptionsReversed.remove(subscriptionURL);
			}
			if (Log.isDebugEnabled()) {
				Log.debug("removed subscriptionReference for device " + deviceAddress);
			}
		}
	}

	/**
	 * Gets the EventsHandler corresponding to the deviceAddress.
	 * @param deviceAddress String which contains the device address.
	 * @return EventsHandler
	 */
	EventsHandler getEventsHandler(String deviceAddress) {
		synchronized (lock) {
			EventsHandler handler = eventsHandlers.get(deviceAddress);
			if (Log.isDebugEnabled()) {
				Log.debug("get eventsHandler for device " + deviceAddress + " = " + handler);
			}
			return handler;
		}
	}

	/**
	 * Updates the EventsHandler corresponding to the deviceAddress.
	 * @param deviceAddress Address of targeted ONVIF device
	 * @param handler EventsHandler
	 */
	private void updateEventsHandler(String deviceAddress, EventsHandler handler) {
		synchronized (lock) {
			eventsHandlers.put(deviceAddress, handler);
			if (Log.isDebugEnabled()) {
				Log.debug("added events handler for device " + deviceAddress + " = " + handler);
			}
		}
	}

	/**
	 * Removes the EventsHandler corresponding for the deviceAddress.
	 * @param deviceAddress String which contains the device address.
	 */
	private void removeEventsHandler(String deviceAddress) {
		synchronized (lock) {
			eventsHandlers.remove(deviceAddress);
			if (Log.isDebugEnabled()) {
				Log.debug("removed events handler for device " + deviceAddress);
			}
		}
	}

	/**
	 * Removes all data from the ONVIF Server corresponding the device.
	 * @param device OnvifDeviceImpl which is to be removed.
	 */
	public void removeDevice(OnvifDeviceImpl device) {
		String deviceAddress = device.getAddress();
		removeSubscriptionAddress(deviceAddress);
		removeEventsHandler(deviceAddress);
	}

	/**
	 * Starts the ONVIF Server.
	 * @throws IOException
	 */
	public void startServer() throws IOException {
		notificationsActivator.registerServlet();
	}

	/**
	 * Stops the ONVIF Server.
	 */
	public void stopServer() {
		notificationsActivator.unregisterServlet();
		synchronized (lock) {
			subscriptions.clear();
			subscriptionsReversed.clear();
		}
	}

	/**
	 * Sends ONVIF subscription request to the device address for 'seconds' time interval.
	 * @param url String
	 * @param device OnvifDeviceImpl
	 * @return SubscriptionReference
	 * @throws OnvifException
	 */
	public SubscriptionReference sendSubscribeForEvents(String url, OnvifDeviceImpl device)
			throws OnvifException {
		SubscriptionReference subscriptionReference = null;
		// The interval is in seconds, and the same setting is used for renewal.
		int seconds = configuration.getNotificationSubscriptionInterval();
		if (Log.isDebugEnabled()) {
			Log.debug("Sending ONVIF subscribe for notifications request to device "
				+ device.getAddress() + " - " + url + " for " + seconds + " seconds");
		}
		// If the event server URL cannot be built, an OnvifException is thrown here and nothing is
		// stored for the device.
		subscriptionReference = OnvifNotificationsUtil.sendSoapRequestInitialSubscription(
			notificationsActivator.getEventServerURL(),
			url, device, seconds, device.getAuthentication());

		if (Log.isDebugEnabled()) {
			Log.debug("Subscription URL: " + subscriptionReference);
		}
		String deviceAddress = device.getAddress();

		// Store the subscription URL ...
		updateSubscriptionAddress(deviceAddress, subscriptionReference);
		
		EventsHandler eventsHandler = factory.getDeviceEventsHandler(device, false);
		updateEventsHandler(deviceAddress, eventsHandler);
		
		return subscriptionReference;
	}

	/**
	 * Sends ONVIF renew subscription request to the device address for 'seconds' time interval.
	 * @param subscriptionReference SubscriptionReference
	 * @param device OnvifDeviceImpl
	 * @return boolean Whether the Subscription was renewed successfully
	 * @throws OnvifException
	 */
	public boolean sendRenewSubscription(SubscriptionReference subscriptionReference, OnvifDeviceImpl device)
			throws OnvifException {

		int seconds = configuration.getNotificationSubscriptionInterval();

		if (Log.isDebugEnabled()) {
			Log.debug("Sending renew ONVIF subscription to device "
				+ device.getAddress() + " - " + subscriptionReference + " for time interval: "
					+ seconds + " seconds");
		}
		// Renewal keeps the existing reference, so the stored mappings are left as they are.
		boolean result = OnvifNotificationsUtil.sendSoapRequestRenewSubscription(
			subscriptionReference,
			device, seconds,
			device.getAuthentication());
		return result;
	}
}
