/*
 * Blocks the calling thread until an event is published on one of up to three configured OSGi
 * topics, or until the handler is disposed. The constructor registers this object as an
 * EventHandler service for those topics straight away. handleEvent hands each event to the thread
 * pool, whose task sets eventPublished and wakes the waiters on the shared monitor. dispose
 * unregisters the service and sets disposed, which ends any waiting.
 */
package com.welvera.domovea.automation.handler.core.action;

import com.welvera.domovea.automation.handler.type.action.WaitEventActionConstants;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class WaitEventActionHandler extends AbstractActionHandler implements WaitEventActionConstants, EventHandler {

	/**
	 * This monitor is static and shared by every instance. A notifyAll from one handler wakes the
	 * waiters of all handlers, and each waiting loop rechecks its own flags.
	 */
	private static final Object LOCK = new Object();
	
	private String eventTopic;
	
	private String eventTopic2;
	
	private String eventTopic3;
	
	/**
	 * Guarded by LOCK: the pool task sets it and execute resets it.
	 */
	private Boolean eventPublished = false;

	private boolean disposed = false;

	private BundleContext bundleContext;

	private ServiceRegistration<?> serviceRegistration;
	
	private ThreadPoolManager threadPoolManager;	
	
	public WaitEventActionHandler(Action module, BundleContext bundleContext, ThreadPoolManager threadPoolManager) {
		super(module);

		if(bundleContext == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("bundleContext"));
		}
		this.bundleContext = bundleContext;

		if(threadPoolManager == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("threadPoolManager"));
		}
		this.threadPoolManager = threadPoolManager;

		verifyConfigurationModule(module.getConfiguration());
		
		registerEventHandler();
	}

	private void verifyConfigurationModule(Configuration configuration) {
		if(configuration.get("eventTopic")==null) {
			throw new IllegalArgumentException(getMessageForParameterNull("eventTopic"));
		}

		// Only the first topic is required; the second and third are optional.
		eventTopic = configuration.get("eventTopic").toString();
		
		if(configuration.get("eventTopic2")!=null)
		eventTopic2 = configuration.get("eventTopic2").toString();
		
		if(configuration.get("eventTopic3")!=null)
		eventTopic3 = configuration.get("eventTopic3").toString();
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> context) { 
		try {
			synchronized(LOCK) {						
				// Resetting the flag here discards events that arrived before execute began, so
				// only an event published during the wait releases it.
				eventPublished=false;
				while (!eventPublished && !disposed) {					
					logger.debug("Locking on " + module.getId());
					// The loop also guards against spurious wake-ups.
					LOCK.wait();
					}
			}}
		catch (InterruptedException ie) {
			logger.warn("Action {} has been interrupted.\n{}", module.getId(), ie);
		} 
		
		return null;
		}

	private void registerEventHandler() {
		if(bundleContext != null) {
			Dictionary<String, Object> properties = new Hashtable<String, Object>();
			Collection<String> topics = new ArrayList<String>();
			topics.add(eventTopic);
			if(eventTopic2!=null)
				topics.add(eventTopic2);
			if(eventTopic3!=null)
				topics.add(eventTopic3);
			// event.topics accepts a collection of topic strings, and one event on any listed
			// topic wakes the waiter.
			properties.put("event.topics", topics);
			serviceRegistration = bundleContext.registerService(EventHandler.class, this, properties);
		}
	}

	private void unregisterEventHandler() {
		if(serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Setting the flag on a pool thread means the EventAdmin delivery thread never waits for
		// LOCK.
		threadPoolManager.execute(() -> {
			synchronized(LOCK) {
				logger.debug("handleEvent on " + module.getId());
				eventPublished = true;
				LOCK.notifyAll();
			}}, "Thread for handleEvent using by WaitEventActionHandler.");
	}
	
	@Override
	public void dispose() {
		synchronized(this) {
			// Unregistering first stops new events; the disposed flag is then set so a thread blocked
			// in execute returns, and an execute that starts later doesn't wait.
			unregisterEventHandler();
			synchronized(LOCK) {
				disposed = true;
				LOCK.notifyAll();
			}
			super.dispose();
			logger.debug(module.getId()+" disposed");
		
		}
	}
}
