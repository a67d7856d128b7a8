/*
 * Subscribes to OSGi events for the bound providers and turns each received event into activity
 * items for the cache. register publishes this object as an EventHandler service once for all
 * unfiltered topics combined and once per topic and filter pair, keeping each registration so
 * unregister can remove them all. register must run before unregister, which drops the list.
 */
package com.hg.osgi.fwk.activitylogger.core;

import com.hg.osgi.fwk.activitylogger.ActivityItemProvider;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLoggerEventHandler extends AbstractEventHandlerProxy {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ActivityLoggerCacheManager cacheManager;
	/**
	 * Shared with the component, so providers added to it later are used when converting events.
	 */
	private Collection<ActivityItemProvider> activityItemProviders;

	private Collection<ServiceRegistration> registerServices;

	public ActivityLoggerEventHandler(ActivityLoggerCacheManager cacheManager, Collection<ActivityItemProvider> activityItemProviders) {
		this.cacheManager = cacheManager;
		this.activityItemProviders = activityItemProviders;
	}

	@Override
	public void doHandleEvent(Event event) {
		logger.debug("received event of topic {}", event.getTopic());
		for (ActivityItemProvider activityItemProvider : activityItemProviders) {
			cacheManager.add(activityItemProvider.convert(event));
		}
	}

	public void register(BundleContext bc) {
		registerServices = new ArrayList<ServiceRegistration>();
		registerToTopicsWithoutFilter(bc);
		registerToTopicsWithFilter(bc);
		new Hashtable<String, Object>();
	}

	/**
	 * Each pair gets its own service, because one registration carries a single filter.
	 */
	private void registerToTopicsWithFilter(BundleContext bc) {
		Dictionary<String, Object> dict;
		for (ActivityItemProvider activityItemProvider : activityItemProviders) {
			for (Map.Entry<String, String> topicWithFilter : activityItemProvider.getTopicsWithFilter().entrySet()) {
				dict = new Hashtable<String, Object>();
				dict.put(EventConstants.EVENT_TOPIC, new String[] { topicWithFilter.getKey() });
				dict.put(EventConstants.EVENT_FILTER, topicWithFilter.getValue());
				registerServices.add(bc.registerService(EventHandler.class.getName(), this, dict));
			}
		}
	}

	private void registerToTopicsWithoutFilter(BundleContext bc) {
		Dictionary<String, Object> dict;
		// Skipped when no provider lists an unfiltered topic, so no service is published without
		// topics.
		Collection<String> topics = getTopics();
		if (!CollectionUtils.isNullOrEmpty(topics)) {
			dict = new Hashtable<String, Object>();
			dict.put(EventConstants.EVENT_TOPIC, topics.toArray(new String[] {}));
			registerServices.add(bc.registerService(EventHandler.class.getName(), this, dict));
		}
	}

	private Collection<String> getTopics() {
		Collection<String> topics = new ArrayList<String>();
		for (ActivityItemProvider activityItemProvider : activityItemProviders) {
			topics.addAll(activityItemProvider.getTopics());
		}
		return topics;
	}

	public void unregister() {
		for (ServiceRegistration registration : registerServices) {
			registration.unregister();
		}
		registerServices.clear();
		registerServices = null;
	}

}
