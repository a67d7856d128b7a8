/*
 * Publishes the device's ONVIF notifications as a single "notification" property and offers a
 * getEventProperties operation that reads event properties from the device. Its handler is
 * registered for every notification of this device on initialize and removed on deinitialize. It
 * forwards only notifications whose topic is not among the values of the topics map; the log
 * messages describe those as the detector-specified topics. getEventProperties queries the
 * PullPoint subscription service on each call and converts the answer through EventPropertiesImpl.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.PullPointSubscriptionService;
import com.zalnoren.mbs.services.onvif.da.items.events.EventProperties;
import com.zalnoren.mbs.services.onvif.da.items.events.EventService;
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

public class EventServiceFI extends AbstractItem implements EventService, EventHandler {

	private static final String[] PROPERTIES = new String[] { "notification" };
	private static final String[] OPERATIONS = new String[] { "getEventProperties" };

	private final HashMap<String, String> attributes = new HashMap<>();
	private final HashSet<String> tags = new HashSet<>();

	private OnvifDevice onvifDevice;
	private String deviceId;
	private BundleContext bc;
	private ServiceRegistration<EventHandler> eventHandlerSR;
	/**
	 * Only the values are consulted, as the set of notification topics to skip; the keys are not
	 * read in this class.
	 */
	private Map<String, String> topics;

	public EventServiceFI(OnvifDevice onvifDevice, BundleContext bc, Map<String, String> topics) {
		super(EventService.class.getName(), PROPERTIES, OPERATIONS, "EventsService");
		this.onvifDevice = onvifDevice;
		this.deviceId = onvifDevice.getID();
		this.bc = bc;
		this.topics = topics;

		attributes.put("onvif.service", "Events Service");
	}

	@Override
	public void initialize() throws HomeDeviceException {
		super.initialize();

		subscribeForSimpleItemsEvents();
	}

	private void subscribeForSimpleItemsEvents() {
		if (eventHandlerSR == null) {
			Dictionary<String, Object> props = new Hashtable<>();
			props.put("event.topics", new String[] { "com/zalnoren/mbs/services/onvif/notification" });
			// Unlike DetectorFI, the filter names only the device id, so every notification topic
			// of the device arrives here and is sorted out in handleEvent.
			String filter = "(deviceId=" + onvifDevice.getID() + ")";
			props.put("event.filter", filter);
			props.put("onvifId", onvifDevice.getID());
			eventHandlerSR = bc.registerService(EventHandler.class, this, props);

			EventsItemsProvider.LOG.info(getLogHeader()
					+ "Registered event handler for ONVIF notifications for all topics except detector specified.");
		}
	}

	private void unsubscribeForSimpleItemsEvents() {
		if (eventHandlerSR != null) {
			eventHandlerSR.unregister();
			eventHandlerSR = null;

			EventsItemsProvider.LOG.info(getLogHeader()
					+ "Unregistered event handler for ONVIF notifications for all topics except detector specified.");
		}
	}

	@Override
	public void deinitialize() {
		super.deinitialize();

		unsubscribeForSimpleItemsEvents();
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
	public void handleEvent(Event event) {
		// WS-Base notifications are dropped after a debug log, so this item reports only PullPoint
		// messages.
		if (EventsUtil.isWSBase(event)) {
			EventsItemsProvider.LOG
					.debug(getLogHeader() + "Received WS-Base Notification event. Skipping, reason: not supported yet.");
			return;
		}

		String eventTopic = event.getTopic();
		if ("com/zalnoren/mbs/services/onvif/notification".equals(eventTopic)) {
			String notificationTopic = (String) event.getProperty("notificationTopic");
			Notification onvifEventMessage = EventsUtil.convertMessageToBean(event);
			// With a map value "tns1:RuleEngine/TamperDetector/Tamper", a tamper notification is
			// skipped here, while a motion alarm notification is forwarded as the new notification
			// value.
			if (!topics.values().contains(notificationTopic)) {
				propertyChanged("notification", onvifEventMessage);
			}
		}
	}

	@Override
	public EventProperties getEventProperties() throws IOException {
		try {
			// The service is looked up afresh on every call; nothing is cached between calls.
			PullPointSubscriptionService service = onvifDevice.getService(PullPointSubscriptionService.class);
			return new EventPropertiesImpl(service.getEventProperties());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private String getLogHeader() {
		return "[ONVIF][EventServiceFI][" + deviceId + "] ";
	}

}
