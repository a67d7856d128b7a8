package com.zalnoren.mbs.impl.services.fim.core.hooks;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.security.AccessControlContext;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.hooks.service.ListenerHook;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Hides FunctionalItem services from bundles that lack GET permission on the item, both from
 * service lookups and from service event delivery. It is registered as both a FindHook and an
 * EventListenerHook.
 */
public class FunctionalItemFindHook implements FindHook, EventListenerHook, 
		ServiceTrackerCustomizer<FrameworkAccess, FrameworkAccess> {
	
	private static final String FUNCTIONAL_ITEM_SERVICE_NAME = FunctionalItem.class.getName();

	private final SecurityManager sm;
	private BundleContext bc;
	private ServiceRegistration hookServiceReg;
	/**
	 * Volatile because the tracker callbacks set it while hook calls on other threads read it. A
	 * null value means no FrameworkAccess is currently tracked.
	 */
	private volatile FrameworkAccess frameworkAccess;
	private ServiceTracker fwAccessTracker;

	public FunctionalItemFindHook(SecurityManager sm) {
		this.sm = sm;
	}

	public void find(BundleContext context, String name, String filter, boolean allServices,
			Collection<ServiceReference<?>> references) {
		// Reads the field once, so a concurrent removedService cannot null it between the check
		// and its use.
		FrameworkAccess frkAccess = frameworkAccess;
		// Without FrameworkAccess no caller context can be built, so every reference is left
		// visible rather than filtered.
		if (frkAccess == null) {
			Log.errorHooks("[FunctionalItemFindHook] FrameworkAccess service is not available " +
					"on finding services by name '" + name + "' and filter '" + filter + '\'', null);
			return;
		}

		Iterator<ServiceReference<?>> itr = references.iterator();
		while (itr.hasNext()) {
			ServiceReference<?> serviceRef = itr.next();

			// A null UID means the reference is not a FunctionalItem service, and it is left
			// untouched.
			String uid = getItemUID(serviceRef);

			if (uid != null) {
				// Obtain the access control context for this find hook invocation.
				Object callbackEvent = frkAccess.wrapFrameworkHookParams(this,
						new Object[] { context, name, filter, allServices, references });
				AccessControlContext accControlContext = frkAccess.getAccessControlContextFor(callbackEvent);

				FunctionalItem item = null;
				try {
					// Bypass callers permissions to access item security check.
					// It is performed by the hook.
					item = (FunctionalItem) Dispatcher.doPrivileged(Dispatcher.GET_SERVICE, bc, serviceRef);

					if (!checkFIServiceAccess(item, accControlContext)) {
						if (Log.getDebugHooks()) {
							Log.debugHooks("[FindHook] [" + context.getBundle() + "] " +
									"Caller has not GET permission for item '" + uid + "' " +
									"on finding services by name '" + name + "' and filter '" + filter + '\'');
						}
						// Removing the reference from the collection is how a FindHook hides a
						// service from the caller.
						itr.remove();
					}
				} catch (Exception ex) {
					Log.errorHooks("[FindHook] Unable to get item with uid '" + uid + '\'', ex);
				} finally {
					// Only ungets when getService returned an object, so the use count stays
					// balanced.
					if (item != null) {
						bc.ungetService(serviceRef);
					}
				}
			}
		}
	}

	/**
	 * Filters the listener map so that bundles without GET permission for the item never receive
	 * the event.
	 */
	public void event(ServiceEvent event, Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners) {
		ServiceReference<?> serviceRef = event.getServiceReference();

		String uid = getItemUID(serviceRef);
		if (uid == null) {
			// Not a FunctionalItem service
			return;
		}

		FunctionalItem item = null;
		try {
			// Bypass callers permissions to access item security check.
			// It is performed by the hook.
			item = (FunctionalItem) Dispatcher.doPrivileged(Dispatcher.GET_SERVICE, bc, serviceRef);

			// Iterate event listeners
			Iterator<BundleContext> listenerIter = listeners.keySet().iterator();
			while (listenerIter.hasNext()) {
				Bundle bundle = null;
				try {
					bundle = listenerIter.next().getBundle();

					// Each listener is checked against its own bundle's context, not the context
					// of the thread firing the event.
					AccessControlContext accControlContext = (AccessControlContext) Dispatcher.doPrivileged(
							Dispatcher.ADAPT, bundle, AccessControlContext.class);

					if (!checkFIServiceAccess(item, accControlContext)) {
						if (Log.getDebugHooks()) {
							Log.debugHooks(formatEventPermDenied(bundle, uid));
						}
						// Removing the bundle's entry from the map stops delivery to all of that
						// bundle's listeners for this event.
						listenerIter.remove();
					}
				} catch (IllegalStateException ex) {
					// The listener bundle has been uninstalled.
					if (Log.getDebugHooks()) {
						Log.debugHooks(formatEventError(bundle, uid), ex);
					}
				} catch (Exception ex) {
					Log.errorHooks(formatEventError(bundle, uid), ex);
				}
			}
		} catch (Exception ex) {
			Log.errorHooks(formatEventError(null, uid), ex);
		} finally {
			if (item != null) {
				bc.ungetService(serviceRef);
			}
		}
	}

	/**
	 * Check whether caller has GET permission for specified 
	 * FunctionalItem security token.
	 * 
	 * @param item FunctionalItem service to be checked. If the passed
	 * FunctionalItem is null then method always returns false.
	 * @param context The context to be used for access control check.
	 * If this parameter is null then the permission check is performed
	 * using the current access control context.
	 *
	 * @return Returns true if caller has GET permission for specified 
	 * FunctionalItem security token otherwise false.
	 */
	private boolean checkFIServiceAccess(FunctionalItem item, AccessControlContext context) {
		// When context is null, the current thread's access control context is used for the check.
		if (item == null) {
			return false;
		}

		try {
			FunctionalItemPermission p = new FunctionalItemPermission(
					item, "GET");
			if (context == null) {
				sm.checkPermission(p);
			} else {
				sm.checkPermission(p, context);
			}
		} catch (SecurityException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the value of the <tt>uid</tt> property of the specified ServiceReference.
	 * 
	 * @param ref The ServiceReference associated with the service.
	 * 
	 * @return Returns the FunctionalItem's UID. If the ServiceReference is not a FunctionalItem service
	 * null is returned.
	 */
	private static String getItemUID(ServiceReference<?> ref) {
		// "objectClass" is the framework-set property that lists every interface the service was
		// registered under.
		String[] objectClasses = (String[]) ref.getProperty("objectClass");
		if (TypeUtil.contains(objectClasses, FUNCTIONAL_ITEM_SERVICE_NAME)) {
			return (String) ref.getProperty("uid");
		} else {
			return null;
		}
	}

	/**
	 * The tracker is opened before the hook is registered, so FrameworkAccess can already be
	 * available on the first find call.
	 */
	public void register(BundleContext bc) {
		this.bc = bc;
		
		// Open tracker for FrameworkAccess service.
		// It is used from find method to obtain the AccessControlContext.
		fwAccessTracker = new ServiceTracker(bc, FrameworkAccess.class.getName(), this);
		fwAccessTracker.open();

		hookServiceReg = bc.registerService(new String[] { FindHook.class.getName(),
						EventListenerHook.class.getName() }, this, null);
		if (Log.getDebugHooks()) {
			Log.debugHooks("[FunctionalItemFindHook] FindHook registered");
		}
	}

	public void unregister() {
		if (hookServiceReg != null) {
			hookServiceReg.unregister();
			hookServiceReg = null;
			if (Log.getDebugHooks()) {
				Log.debugHooks("[FunctionalItemFindHook] FindHook unregistered");
			}
		}
		if (fwAccessTracker != null) {
			fwAccessTracker.close();
			fwAccessTracker = null;
		}
	}

	public FrameworkAccess addingService(ServiceReference<FrameworkAccess> reference) {
		// If several FrameworkAccess services exist, the last one added wins.
		frameworkAccess = bc.getService(reference);
		return frameworkAccess;
	}

	public void modifiedService(ServiceReference<FrameworkAccess> reference, FrameworkAccess service) {
	}

	public void removedService(ServiceReference<FrameworkAccess> reference, FrameworkAccess service) {
		// The field is cleared before the service is released, so find never uses a service that
		// has already been ungot.
		frameworkAccess = null;
		bc.ungetService(reference);
	}

	/**
	 * Format string for error in EventListenerHook.
	 */
	private String formatEventError(Bundle bundle, String uid) {
		StringBuilder errMsg = new StringBuilder(128);
		errMsg.append("[EventListenerHook] ");
		if (bundle != null) {
			errMsg.append('[').append(bundle).append("] ");
		}
		errMsg.append("Error on event receiver GET permission check for item '");
		errMsg.append(uid).append('\'');
		return errMsg.toString();
	}

	/**
	 * Format string when preparing permission denied
	 * exception message in EventListenerHook.
	 */
	private String formatEventPermDenied(Bundle bundle, String uid) {
		StringBuilder errMsg = new StringBuilder(128);
		errMsg.append("[EventListenerHook] ");
		if (bundle != null) {
			errMsg.append('[').append(bundle).append("] ");
		}
		errMsg.append("Receiver has not GET permission for item '");
		errMsg.append(uid).append("' on getting service event");
		return errMsg.toString();
	}
}
