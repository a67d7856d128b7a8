/*
 * Registers a new MonitoredRuntimeServiceImpl under MonitoredRuntimeService while the bundle runs;
 * stop unregisters it and clears the field, so a second stop does nothing.
 */
package com.zalnoren.util.impl.process;

import com.zalnoren.util.process.MonitoredRuntimeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the {@link MonitoredRuntimeService} on start and unregisters it on stop.
 */
public class Activator implements BundleActivator {

	private ServiceRegistration<MonitoredRuntimeService> reg;

	public void start(BundleContext context) throws Exception {
		reg = context.registerService(MonitoredRuntimeService.class,
				new MonitoredRuntimeServiceImpl(), null);
	}

	public void stop(BundleContext context) throws Exception {
		// Guards against a stop that follows a failed start.
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}
}
