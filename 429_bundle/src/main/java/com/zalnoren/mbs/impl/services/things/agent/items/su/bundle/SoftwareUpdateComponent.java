/*
 * Declarative Services component that builds and registers the bundle software updatable item, and
 * activates only once its configuration exists. Activation creates the download directory, a
 * single-thread executor, the download and installation managers, and a FilterHandler from the
 * "filter" property, then registers the item. Modification passes the new filter to the same
 * handler. Deactivation unregisters the item, which also shuts the executor down. When a security
 * manager is installed, each step runs inside doPrivileged.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

@Component(
	name = "SoftwareUpdatableBundle",
	configurationPid = "com.zalnoren.mbs.things.agent.items.su.bundle.pid",
	configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class SoftwareUpdateComponent {

	@Reference
	private volatile ConfigurationAdmin configurationAdmin;

	@Reference
	private volatile FunctionalItemAdminSpi adminSpi;

	@Reference
	private volatile FrameworkAccess frameworkAccess;

	/**
	 * Read once when the class loads; a security manager installed later is not seen here.
	 */
	private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

	private BundleSoftwareUpdatableImpl bundleSoftwareUpdatable;

	private FilterHandler filterHandler;

	@Activate
	public void start(BundleContext context, Map<String, Object> properties) {
		if (SECURITY_MANAGER != null) {
			AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
				startSecure(context, properties);
				return null;
			});
		} else {
			startSecure(context, properties);
		}
	}

	private void startSecure(BundleContext context, Map<String, Object> properties) {
		File downloadDirectory = initDownloadDirectory(context);
		// A single thread means install and remove tasks run strictly one after another, in
		// submission order.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		DownloadManager downloadManager = new DataFileDownloadManager(downloadDirectory);
		InstallationManager installationManager = new DataFileInstallationManager(
				frameworkAccess, context);
		filterHandler = new FilterHandler(context, properties.get("filter"));
		bundleSoftwareUpdatable = new BundleSoftwareUpdatableImpl(downloadManager,
				installationManager, executor, configurationAdmin, filterHandler);
		bundleSoftwareUpdatable.register(context, adminSpi);
	}

	@Modified
	public void updated(Map<String, Object> properties) {
		if (SECURITY_MANAGER != null) {
			AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
				filterHandler.updateFilter(properties.get("filter"));
				return null;
			});
		} else {
			filterHandler.updateFilter(properties.get("filter"));
		}
	}

	@Deactivate
	public void stop(BundleContext context) {
		if (SECURITY_MANAGER != null) {
			AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
				bundleSoftwareUpdatable.unregister();
				return null;
			});
		} else {
			bundleSoftwareUpdatable.unregister();
		}
	}

	/**
	 * Uses the root of the bundle's persistent data area. If it does not exist, this throws
	 * SoftwareUpdatableException and activation fails.
	 */
	private static File initDownloadDirectory(BundleContext bundleContext) {
		File downloadDir = bundleContext.getBundle().getDataFile("");
		if (!downloadDir.exists()) {
			throw new SoftwareUpdatableException("Bundle storage could not be loaded!");
		}
		return downloadDir;
	}

}
