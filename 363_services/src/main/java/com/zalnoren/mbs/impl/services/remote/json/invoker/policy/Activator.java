/*
 * Publishes one RemoteServiceInvoker at a time, backed by a single tracked PolicyAdmin. start
 * keeps the BundleContext, opens a tracker for the HttpContext whose role property is
 * default_context, looks up ACCAdmin once, and then tracks PolicyAdmin services. The first
 * PolicyAdmin added gets an invoker registered. When that PolicyAdmin leaves, the invoker is
 * re-registered on another tracked one if any remain. The fields reg and regPa are shared state,
 * changed under the activator's monitor.
 */
package com.zalnoren.mbs.impl.services.remote.json.invoker.policy;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.util.acc.ACCAdmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Example of "policy" invoker.
 * This invoker depended on PolicyAdmin service and Access Control Context Service.
 * Note: the "useradmin" MUST be one of the providers of the PolicyAdmin service!
 */
public class Activator implements BundleActivator {

	/**
	 * Kept so that regInvoker can register services later, so regInvoker only works after start.
	 */
	private BundleContext bundleContext;

	private ServiceTracker<PolicyAdmin, PolicyAdmin> paTracker;
	private ServiceTracker<HttpContext, HttpContext> customHttpContextTracker;

	/**
	 * Null while no invoker is registered; regPa is the PolicyAdmin it wraps, compared by identity
	 * in removedService.
	 */
	private ServiceRegistration<RemoteServiceInvoker> reg;
	private PolicyAdmin regPa;

	public final void start(final BundleContext context) throws InvalidSyntaxException {
		bundleContext = context;

		final Filter filter = context.createFilter("(&(" + Constants.OBJECTCLASS + "=" +
				HttpContext.class.getName() + ")(" + "role=" + "default_context))");
		// With no customizer, the tracker holds the plain HttpContext objects that PolicyInvoker
		// uses for Basic auth.
		customHttpContextTracker = new ServiceTracker<HttpContext, HttpContext>(context, filter, null);
		customHttpContextTracker.open();

		ServiceReference<ACCAdmin> accRef = context.getServiceReference(ACCAdmin.class);
		// Read once; if absent, every invoker gets null and skips addSecurityId.
		final ACCAdmin accAdmin = accRef != null ? context.getService(accRef) : null;
		paTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>() {
			@Override
			public void removedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin service) {
				synchronized (Activator.this) {
					// Only the departure of the backing PolicyAdmin triggers a switch; other
					// departures leave the registration alone.
					if(reg != null && service == regPa) {
						reg.unregister();
						reg = null;
						PolicyAdmin next = paTracker.getService();
						if(next != null) {
							regInvoker(next, accAdmin);
						}
					}
				}
				// Unregisters only when the tracker holds no PolicyAdmin at all.
				unregInvoker();
			}
			@Override
			public void modifiedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin service) {
			}
			@Override
			public PolicyAdmin addingService(ServiceReference<PolicyAdmin> reference) {
				PolicyAdmin pa = context.getService(reference);
				// Only the first PolicyAdmin becomes the backing one; later ones are just tracked.
				if(reg == null) {
					regInvoker(pa, accAdmin);
				}
				return pa;
			}
		});
		paTracker.open();
	}

	public final void stop(final BundleContext context) {
		if(paTracker != null) {
			// Closing the tracker fires removedService for each tracked PolicyAdmin.
			paTracker.close();
			paTracker = null;
		}

		if(customHttpContextTracker != null) {
			customHttpContextTracker.close();
			customHttpContextTracker = null;
		}
	}

	/**
	 * Overwrites reg without unregistering, so callers check that reg is null first.
	 */
	public final synchronized void regInvoker(PolicyAdmin pa, ACCAdmin accAdmin) {
		reg = bundleContext.registerService(RemoteServiceInvoker.class, new PolicyInvoker(pa, accAdmin, customHttpContextTracker), null);
		regPa = pa;
	}

	public final synchronized void unregInvoker() {
		if(reg != null && paTracker.getService() == null) {
			reg.unregister();
			reg = null;
		}
	}
}
