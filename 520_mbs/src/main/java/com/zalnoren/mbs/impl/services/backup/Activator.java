package com.zalnoren.mbs.impl.services.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the {@link BackupAdmin} service for the backup web console page, the remote backup handler
 * and the backup functional item.
 */
public class Activator implements BundleActivator {

	private ServiceRegistration<BackupAdmin> reg;

	public void start(BundleContext context) throws Exception {
		reg = context.registerService(BackupAdmin.class, new BackupAdminImpl(context), null);
	}

	public void stop(BundleContext context) throws Exception {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}
}
