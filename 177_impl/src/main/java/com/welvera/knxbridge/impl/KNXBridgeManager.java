/*
 * Owns all bridges built from configurations, together with the shared services they use.
 * Construction opens a tracker for an optional processor factory service and registers the
 * configuration factory that calls addKnxBridge and removeKnxBridge. It also starts a
 * KNXEventQueueManager, which processes the events the bridges queue. dispose stops the queue
 * first, then cuts off configuration updates, then disposes every remaining bridge.
 */
package com.welvera.knxbridge.impl;

import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.ProcessorFactoryService;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class KNXBridgeManager {
	/**
	 * Not synchronized itself; additions and removals come from the configuration factory's
	 * synchronized methods and from dispose.
	 */
	private final Map<KNXBridgeConfiguration, KNXBridge> configurationToBridge;
	private final KNXBridgeConfigurationFactoryImpl knxBridgeConfigurationFactory;

	/**
	 * Shared with the bridges, which use it to register event handlers and track functional items.
	 */
	protected final BundleContext context;
	protected final FunctionalItemAdminSpi functionalItemAdminSpi;
	protected final DataLink knxDriver;
	protected final EventAdmin eventAdmin;

	private final ServiceTracker<ProcessorFactoryService, ProcessorFactoryService> processorServiceFactoryTracker;
	private final KNXEventQueueManager eventQueueManager;

	public KNXBridgeManager(BundleContext context,
			FunctionalItemAdminSpi functionalItemAdminSpi,
			DataLink knxDriver,
			EventAdmin eventAdmin) {
		this.context = context;
		processorServiceFactoryTracker = new ServiceTracker<ProcessorFactoryService, ProcessorFactoryService>(
				context, ProcessorFactoryService.class, null);
		processorServiceFactoryTracker.open();

		this.configurationToBridge = new HashMap<KNXBridgeConfiguration, KNXBridge>();
		this.functionalItemAdminSpi = functionalItemAdminSpi;
		this.knxDriver = knxDriver;
		this.eventAdmin = eventAdmin;
		// start listening for Bridge configuration.
		knxBridgeConfigurationFactory = new KNXBridgeConfigurationFactoryImpl(
				context, this, eventAdmin);

		// start the event queue manager.
		eventQueueManager = new KNXEventQueueManager(this);
		// we run the event queue manager on the threadpoolmanager
		startInThread(eventQueueManager);
	}

	private void startInThread(KNXEventQueueManager eventQueueManager) {
		ThreadPoolManager tpm = Activator.getThreadPoolManager();
		// With no thread pool manager registered, a plain named thread runs the queue loop
		// instead.
		if (tpm == null) {
			new Thread(eventQueueManager, KNXEventQueueManager.MODULE)
					.start();
		} else {
			tpm.execute(eventQueueManager, KNXEventQueueManager.MODULE);
		}
	}

	public void dispose() {
		eventQueueManager.stop();

		if (processorServiceFactoryTracker != null) {
			processorServiceFactoryTracker.close();
		}

		knxBridgeConfigurationFactory.dispose();

		// Copied first because removeKnxBridge removes entries from the map that would otherwise
		// be iterated.
		Set<KNXBridgeConfiguration> bridgeConfigurationSet = new HashSet<KNXBridgeConfiguration>(
				configurationToBridge.keySet());
		for (KNXBridgeConfiguration bridgeConfiguration : bridgeConfigurationSet) {
			removeKnxBridge(bridgeConfiguration);
		}

		configurationToBridge.clear();
	}

	protected void addKnxBridge(KNXBridgeConfiguration configuration) {
		// put replaces any bridge already mapped to an equal configuration without disposing it,
		// which is why the configuration factory removes per PID before adding.
		configurationToBridge.put(configuration, new KNXBridge(this,
				configuration));
	}

	protected void removeKnxBridge(KNXBridgeConfiguration configuration) {
		KNXBridge knxBridge = configurationToBridge.remove(configuration);
		if (knxBridge != null) {
			knxBridge.dispose();
		}
	}

	protected ProcessorFactoryService getProcessorServiceFactory() {
		// Returns null when no processor factory service is registered; the queue then falls back
		// to ProcessorFactory.
		return processorServiceFactoryTracker.getService();
	}

	/**
	 * adds this handler to the queue in order to process it asynchronously.
	 */
	public void addEventToQueue(KNXBridgeEvent knxBridgeEvent) {
		eventQueueManager.add(knxBridgeEvent);
	}

}
