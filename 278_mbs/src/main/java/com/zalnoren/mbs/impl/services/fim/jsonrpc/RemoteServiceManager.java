/*
 * Keeps one FunctionalItemRemoteImpl and one FIMarshaller alive while a FunctionalItemHelper is
 * tracked. The first helper creates and registers both, and later hook or helper changes are
 * pushed into them under a lock. Losing the last helper unregisters them. Register and unregister
 * calls run only after the lock is released.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.mbs.services.fim.remote.spi.FunctionalItemAccessHook;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the functional item access hook and helper services and registers
 * the remote and marshaller services while a helper is available.
 */
public class RemoteServiceManager extends ServiceTracker {

	/**
	 * Builds (|(objectClass=<hook class>)(objectClass=<helper class>)), so the tracker sees
	 * services of either interface.
	 */
	private final static String FILTER = new StringBuilder().append("(|(objectClass=")
																	.append(FunctionalItemAccessHook.class.getName()).append(")(")
																	.append(Constants.OBJECTCLASS).append('=')
																	.append(FunctionalItemHelper.class.getName()).append("))").toString();

	/**
	 * Guards the four fields below, which addingService and removedService read and replace
	 * together.
	 */
	private final Object lock = new Object();
	private FunctionalItemAccessHook accessHook;
	private FunctionalItemRemoteImpl remoteServiceImpl;
	private FIMarshaller marshallerService;
	private FunctionalItemHelper helper;

	public RemoteServiceManager(BundleContext context) throws InvalidSyntaxException {
		super(context, context.createFilter(FILTER), null);
	}

	public Object addingService(ServiceReference ref) {
		Object service = context.getService(ref);
		FunctionalItemRemoteImpl lRemoteService = null;
		FIMarshaller lMarshallerService = null;

		synchronized(lock) {
			if (service instanceof FunctionalItemAccessHook) {
				// Only the first hook is kept; further hooks stay tracked but unused until
				// removedService picks one as a replacement.
				if (accessHook == null) {
					accessHook = (FunctionalItemAccessHook) service;
					if(remoteServiceImpl != null) {
						remoteServiceImpl.setAccessHook(accessHook);
					}
				}
			} else {
				// Anything else that matches FILTER is a helper, and only the first one builds the
				// services; later helpers are tracked spares.
				if (remoteServiceImpl == null) {
					helper = (FunctionalItemHelper) service;
					remoteServiceImpl =  lRemoteService = new FunctionalItemRemoteImpl(context);
					lRemoteService.setAccessHook(accessHook);
					lRemoteService.setFIHelper(helper);
					marshallerService = lMarshallerService = new FIMarshaller(context);
					lMarshallerService.setFIHelper(helper);
				}
			}
		}
		// Registration runs outside the lock, so the framework calls it triggers are made without
		// holding it.
		if(lRemoteService != null) {
			remoteServiceImpl.register();
			marshallerService.register();
		}
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		FunctionalItemRemoteImpl lRemoteService = null;
		FIMarshaller lMarshallerService = null;
		synchronized (lock) {
			// A removed hook is replaced by another tracked hook, or by null if none remains.
			if (service == accessHook) {
				accessHook = getService(FunctionalItemAccessHook.class);
				if (remoteServiceImpl != null) {
					remoteServiceImpl.setAccessHook(accessHook);
				}
			} else if(helper == service) {
				helper = getService(FunctionalItemHelper.class);
				if(helper != null) {
					remoteServiceImpl.setFIHelper(helper);
					marshallerService.setFIHelper(helper);
				} else {
					// With no helper left, both services are detached here and unregistered after
					// the lock is released.
					lRemoteService = remoteServiceImpl;
					lMarshallerService = marshallerService;
					remoteServiceImpl = null;
					marshallerService = null;
				}
			}
		}
		if(lRemoteService != null) {
			lRemoteService.unregister();
			lMarshallerService.unregister();
		}
		// Balances the context.getService call made in addingService.
		context.ungetService(ref);
	}

	public FunctionalItemAccessHook getAccessHook() {
		return accessHook;
	}

	private <T> T getService(Class<T> clazz) {
		Object[] services = getServices();
		if(services != null) {
			for(Object service : services) {
				// Returns the first tracked service of the requested type; getServices gives no
				// defined order.
				if(clazz.isAssignableFrom(service.getClass())) {
					return (T) service;
				}
			}
		}
		return null;
	}
}
