/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.certmanager.CertificateManager;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the framework's extension services in the program's bundle context. It must start before the parts
 * that look these services up.
 */
public class Activator implements BundleActivator {

	private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

	public void start(final BundleContext bc) {
		registrations.add(bc.registerService(SystemEventsTracker.class, new SystemEventsTracker(bc), null));
		FrameworkAccess access = new FrameworkAccess(bc);
		registrations.add(bc.registerService(FrameworkAccess.class, access, null));
		registrations.add(bc.registerService(ResourceManager.class, new ResourceManager(), null));
		registrations.add(bc.registerService(RestartManager.class, new RestartManager(bc, access), null));
		registrations.add(bc.registerService(CertificateManager.class, new CertificateManager(), null));
		final PlatformStateImpl platformState = new PlatformStateImpl(bc);
		registrations.add(platformState.register());
		// The program's stop begins: the platform state becomes Integer.MAX_VALUE while the parts still run.
		bc.addBundleListener(new SynchronousBundleListener() {
			public void bundleChanged(BundleEvent event) {
				if (event.getBundle() == bc.getBundle() && event.getType() == BundleEvent.STOPPING) {
					bc.removeBundleListener(this);
					platformState.requestState(Integer.MAX_VALUE);
				}
			}
		});
	}

	public void stop(BundleContext bc) {
		for (int i = registrations.size() - 1; i >= 0; i--) {
			registrations.get(i).unregister();
		}
		registrations.clear();
	}
}
