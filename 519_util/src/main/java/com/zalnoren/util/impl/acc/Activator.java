package com.zalnoren.util.impl.acc;

import com.zalnoren.util.acc.ACCAdmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the {@link ACCAdmin} service on start and unregisters it on stop.
 */
public class Activator implements BundleActivator {

	private ServiceRegistration<ACCAdmin> reg;

	public void start(BundleContext context) throws Exception {
		reg = context.registerService(ACCAdmin.class, new ACCAdminImpl(), null);
	}

	public void stop(BundleContext context) throws Exception {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}
}
