/*
 * Starts and stops the remote event service for this bundle. start creates the shared log and
 * marshaller tracker first, because RemoteEventsImpl and its handlers use them, then activates the
 * service and starts the nested activator. stop undoes these steps in reverse order.
 * findIntrospector reads the static tracker so that subscription handlers can find the
 * introspector for a topic.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private RemoteEventsImpl service;
	
	private final com.zalnoren.mbs.impl.services.jsonrpc.event.json.Activator plainServiceActivator 
		= new com.zalnoren.mbs.impl.services.jsonrpc.event.json.Activator();
	
	/**
	 * Static so that findIntrospector can reach them. They are null before start and after stop.
	 */
	static Log log;
	static MarshallerTracker mTracker;
	
	public void start(BundleContext bc) throws Exception {
		log = new Log(bc);
		mTracker = new MarshallerTracker(bc, log);
		service = new RemoteEventsImpl(bc);
		service.activate();
		plainServiceActivator.start(bc);
	}

	public void stop(BundleContext bc) throws Exception {
		plainServiceActivator.stop(bc);
		if (service != null) {
			service.deactivate();
			service = null;
		}
		mTracker.close();
		mTracker = null;
		log.close();
		log = null;
	}
	
	public static Introspector findIntrospector(String topic) {
		// Reading the field once into a local means a stop running at the same time cannot set it
		// to null between the check and the call. Before start or after stop the result is null.
		MarshallerTracker l_mTracker = mTracker;
		return l_mTracker == null ? null : l_mTracker.findIntrospector(topic);
	}

}
