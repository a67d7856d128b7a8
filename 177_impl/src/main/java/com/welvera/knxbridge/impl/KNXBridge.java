/*
 * Connects one bridge configuration to the OSGi runtime. It tracks the functional items named in
 * the configuration into a map keyed by UID, and registers itself as an event handler for KNX
 * frame events and functional item property changes. Each received event is wrapped with the
 * configuration, the map and a first-event flag, then handed to the manager's queue, so the
 * handler does no processing itself. dispose unregisters the handler, closes the tracker and asks
 * both the processor factory service, when one is present, and the local ProcessorFactory to drop
 * this configuration's processor.
 */
package com.welvera.knxbridge.impl;

import com.welvera.knxbridge.impl.processor.ProcessorFactory;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.ProcessorFactoryService;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class KNXBridge implements EventHandler,
		ServiceTrackerCustomizer<FunctionalItem, FunctionalItem> {
	private static final String[] TOPIC_LIST = {"com/zalnoren/mbs/services/knx/layerData/FrameEvent",
			"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"};
	private final ServiceTracker<FunctionalItem, FunctionalItem> fiTracker;
	private final KNXBridgeManager manager;
	private final KNXBridgeConfiguration configuration;
	/**
	 * Concurrent because the tracker updates it on service events while the same map is passed
	 * into every KNXBridgeEvent that the queue thread reads.
	 */
	private final Map<String, FunctionalItem> functionalItemMap;
	private final ServiceRegistration eventHandlerReg;

	/**
	 * True only until the first event is handed off; volatile so every delivering thread reads the
	 * current value.
	 */
	private volatile boolean firstEvent = true;

	public KNXBridge(KNXBridgeManager manager,
			KNXBridgeConfiguration configuration) {
		this.manager = manager;
		this.configuration = configuration;
		this.functionalItemMap = new ConcurrentHashMap<String, FunctionalItem>();
		try {
			// A malformed tracker filter becomes an IllegalArgumentException, so the constructor
			// fails before the event handler is ever registered.
			this.fiTracker = new ServiceTracker<FunctionalItem, FunctionalItem>(
					manager.context, manager.context.createFilter(getFiTrackerFilter(configuration)),
					this);
			this.fiTracker.open();
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}

		// Registered last, so events can only arrive after the tracker is open and the map has
		// started filling.
		this.eventHandlerReg = registerEventHandler(getEventFilter(configuration));
	}

	public void dispose() {
		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
		}

		if (fiTracker != null) {
			this.fiTracker.close();
		}

		// we clean up the processor
		ProcessorFactoryService processorServiceFactory = manager
				.getProcessorServiceFactory();
		if (processorServiceFactory != null) {
			processorServiceFactory.cleanProcessor(configuration);
		}

		ProcessorFactory.cleanProcessor(configuration);

	}

	@Override
	public void handleEvent(Event event) {
		// The flag is read into the event before it is cleared, so the first event delivered to
		// this bridge carries true and later ones carry false.
		manager.addEventToQueue(new KNXBridgeEvent(event, configuration,
				functionalItemMap, firstEvent));
		firstEvent = false;
	}

	private ServiceRegistration registerEventHandler(String eventFilter) {
		Dictionary props = new Hashtable();
		props.put(EventConstants.EVENT_TOPIC, TOPIC_LIST);
		props.put(EventConstants.EVENT_FILTER, eventFilter);
		return manager.context.registerService(EventHandler.class, this, props);
	}

	private String getEventFilter(KNXBridgeConfiguration configuration) {
		/*
		 * this filter handles both incoming events( from KNX- to drive event or
		 * from FunctionalItem)
		 */
		StringBuilder builder = new StringBuilder();
		// first we must add all the functional items that can trip the event
		builder.append("(|");
		Set<String> functionalItemUIDList = configuration
				.getFunctionalItemUIDList();

		for (String fiUID : functionalItemUIDList) {
			// Each UID adds (&(uid=X)(property.name=P)); with UIDs a and b, property on and
			// address 10 the filter is
			// (|(&(uid=a)(property.name=on))(&(uid=b)(property.name=on))(target=10)), so either a
			// matching property change or an event whose target equals the group address passes.
			builder.append("(&(" + "uid" + "="
					+ fiUID + ")");
			builder.append("("
					+ "property.name"
					+ "="
					+ configuration
							.getFunctionalItemProperty() + "))");
		}

		builder.append("("
				+ "target"
				+ "="
				+ configuration
						.getKnxGroupAddress()
				+ ")");

		builder.append(")");

		return builder.toString();
	}

	private String getFiTrackerFilter(KNXBridgeConfiguration configuration) {
		StringBuilder builder = new StringBuilder();
		// first we must add all the functional items that you want to monitor
		Set<String> functionalItemUIDList = configuration.getFunctionalItemUIDList();
		// The OR wrapper is added only for two or more UIDs, because a single (&...) clause is
		// already a complete filter.
		if (functionalItemUIDList.size() > 1)
			builder.append("(|");
		for (String fiUID : functionalItemUIDList) {
			builder.append("(&(" + Constants.OBJECTCLASS + "=" + FunctionalItem.class.getName() + ")");
			builder.append("(" + "uid" + "="	+ fiUID + "))");
		}

		if (functionalItemUIDList.size() > 1)
			builder.append(")");
		return builder.toString();
	}

	@Override
	public FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
		// Returning null for a null service tells the tracker not to track this reference.
		FunctionalItem functionalItem = manager.context.getService(reference);
		if (functionalItem != null) {
			functionalItemMap.put(functionalItem.getUID(), functionalItem);
			return functionalItem;
		}
		return null;
	}

	@Override
	public void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {

	}

	@Override
	public void removedService(ServiceReference<FunctionalItem> reference, FunctionalItem functionalItem) {
		functionalItemMap.remove(functionalItem.getUID());
		// Releases the service obtained in addingService.
		manager.context.ungetService(reference);
	}

}
