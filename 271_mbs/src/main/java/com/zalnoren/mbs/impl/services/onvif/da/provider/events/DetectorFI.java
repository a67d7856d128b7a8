/*
 * Exposes one ONVIF notification topic as a boolean Detector item whose "detected" state follows
 * incoming OSGi events. initialize registers this object as an EventHandler filtered to this
 * device and topic, and deinitialize unregisters it; a repeated call does nothing while the
 * registration already matches. handleEvent accepts either a WS-Base notification, whose value
 * arrives as a string property, or a PullPoint message converted to a Notification bean. In both
 * cases a Boolean or the Integers 0 and 1 update the field and go out through propertyChanged,
 * while anything else is logged and leaves the previous state.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.da.items.events.Notification;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DetectorFI extends AbstractItem implements Detector, EventHandler {

	private static final String RECEIVED_PULL_POINT_SUBSCRIPTION_EVENT = "Received event for "
			+ "Detector from PullPoint Subscription, ";
	
	private static final String RECEIVED_WS_BASE_NOTIFICATION_EVENT = "Received event for Detector "
			+ "from WS-Base Notification, ";
	
	private static final String DATA_TYPE_INTEGER_OUT_OF_RANGE = "but the data type is Integer different from 1 or 0.";
	
	private static final String DATA_TYPE_NOT_SUPPORTED = "but the data type is not Boolean neither Integer.";

	/**
	 * "detected" is the only property and also the name passed to propertyChanged, so the two must
	 * stay in sync.
	 */
	private static final String[] PROPERTIES = new String[] { "detected" };
	private static final String[] OPERATIONS = new String[0];

	private final HashMap<String, String> attributes = new HashMap<>();
	private final HashSet<String> tags = new HashSet<>();
	
	/**
	 * Remains false until the first accepted event; isDetected returns it without querying the
	 * device.
	 */
	private boolean detected;
	private OnvifDevice onvifDevice;
	private String deviceId;
	private BundleContext bc;
	private ServiceRegistration<EventHandler> eventHandlerSR;
	private String topic;

	/**
	 * alias becomes the service id through the superclass, and topic is also published as the
	 * "onvif.notification.topic" attribute.
	 */
	public DetectorFI(OnvifDevice onvifDevice, BundleContext bc, String alias, String topic) {
		super(Detector.class.getName(), PROPERTIES, OPERATIONS, alias);
		this.onvifDevice = onvifDevice;
		this.deviceId = onvifDevice.getID();
		this.bc = bc;
		this.topic = topic;

		attributes.put("onvif.service", "Events Service");
		attributes.put("onvif.notification.topic", topic);
	}

	@Override
	public void initialize() throws HomeDeviceException {
		super.initialize();

		subscribeForSimpleItemsDetectorEvents();
	}

	private void subscribeForSimpleItemsDetectorEvents() {
		if (eventHandlerSR == null) {
			Dictionary<String, Object> props = new Hashtable<>();
			props.put("event.topics", new String[] { "com/zalnoren/mbs/services/onvif/notification" });
			// For device id "cam1" and topic "tns1:VideoSource/MotionAlarm" this builds
			// "(&(deviceId=cam1)(notificationTopic=tns1:VideoSource/MotionAlarm))", so only events
			// carrying both matching properties reach handleEvent.
			String filter = "(&(deviceId=" + onvifDevice.getID() + ")(" + "notificationTopic"
					+ "=" + topic + "))";
			props.put("event.filter", filter);
			props.put("onvifId", onvifDevice.getID());
			// The registration handle doubles as the subscribed flag checked above and is cleared
			// again on unsubscribe.
			eventHandlerSR = bc.registerService(EventHandler.class, this, props);

			EventsItemsProvider.LOG.info(getLogHeader() + "Registered event handler for ONVIF notifications.");
		}
	}

	private void unsubscribeForSimpleItemsDetectorEvents() {
		if (eventHandlerSR != null) {
			eventHandlerSR.unregister();
			eventHandlerSR = null;

			EventsItemsProvider.LOG.info(getLogHeader() + "Unregistered event handler for ONVIF notifications.");
		}
	}

	@Override
	public void deinitialize() {
		super.deinitialize();

		unsubscribeForSimpleItemsDetectorEvents();
	}

	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	@Override
	public Set<String> getTags() {
		return tags;
	}

	@Override
	public boolean isDetected() throws IOException {
		return detected;
	}

	@Override
	public void handleEvent(Event event) {
		if (EventsUtil.isWSBase(event)) {
			EventsItemsProvider.LOG.debug(getLogHeader() + "Processing WS-Base Notification event...");
			processWSBaseNotification(event);
			return;
		}
		
		EventsItemsProvider.LOG.debug(getLogHeader() + "Processing PullPoint Subscription event...");
		Notification onvifEventMessage = EventsUtil.convertMessageToBean(event);
		if (onvifEventMessage.getData() != null && !onvifEventMessage.getData().isEmpty()) {
			// Only the first entry the Data map's iterator yields is used; any further simple
			// items are ignored.
			Object value = onvifEventMessage.getData().entrySet().iterator().next().getValue();
			if (value instanceof Integer) {
				try {
					// A value such as 2 makes verifyIntegerDetectorValue throw, which is logged
					// below and leaves detected and the listeners untouched.
					detected = verifyIntegerDetectorValue(value);
					propertyChanged("detected", detected);
				} catch (IllegalArgumentException e) {
					EventsItemsProvider.LOG.warn(getLogHeader() + RECEIVED_PULL_POINT_SUBSCRIPTION_EVENT + DATA_TYPE_INTEGER_OUT_OF_RANGE);
				}
			} else if (value instanceof Boolean) {
				detected = (Boolean) value;
				propertyChanged("detected", detected);
			} else {
				EventsItemsProvider.LOG.warn(getLogHeader() + RECEIVED_PULL_POINT_SUBSCRIPTION_EVENT 
						+ DATA_TYPE_NOT_SUPPORTED);
			}
		} else {
			EventsItemsProvider.LOG.warn(getLogHeader() + RECEIVED_PULL_POINT_SUBSCRIPTION_EVENT 
					+ "but there is no simple item in Data element.");
		}

	}

	private void processWSBaseNotification(Event event) {
		String propValue = (String) event.getProperty("dataItemValue");
		if (propValue != null) {
			// Compared ignoring case, so "TRUE" and "False" are accepted, and Boolean.valueOf is
			// case-insensitive as well.
			if (propValue.equalsIgnoreCase("true") || propValue.equalsIgnoreCase("false")) {
				detected = Boolean.valueOf(propValue);
				propertyChanged("detected", detected);
			} else {
				try {
					// A non-boolean string is tried as an integer: "1" gives true and "0" gives
					// false. "7" is rejected by the range check and "on" fails to parse, and both
					// failures only log a warning.
					Integer value = Integer.valueOf(propValue);
					try {
						detected = verifyIntegerDetectorValue(value);
						propertyChanged("detected", detected);
					} catch (IllegalArgumentException e) {
						EventsItemsProvider.LOG.warn(getLogHeader() + RECEIVED_WS_BASE_NOTIFICATION_EVENT + DATA_TYPE_INTEGER_OUT_OF_RANGE);
					}
				} catch (NumberFormatException e) {
					EventsItemsProvider.LOG.warn(getLogHeader() + RECEIVED_WS_BASE_NOTIFICATION_EVENT + DATA_TYPE_NOT_SUPPORTED);	
				}
			}
		} else {
			EventsItemsProvider.LOG.warn(getLogHeader() + RECEIVED_WS_BASE_NOTIFICATION_EVENT 
					+ "but there is no Data item value.");
		}
	}

	/**
	 * Maps 1 to true and 0 to false and throws IllegalArgumentException for any other integer;
	 * both callers catch it and log a warning.
	 */
	private boolean verifyIntegerDetectorValue(Object value) {
		Integer val = (Integer) value;
		if (val.intValue() == 1 || val.intValue() == 0) {
			return val.intValue() == 1 ? true : false;
		} else {
			throw new IllegalArgumentException("The data type is Integer, but the value is not 1 or 0");
		}
	}

	private String getLogHeader() {
		return "[ONVIF][DetectorFI][" + deviceId + "][" + topic + "] ";
	}
}
