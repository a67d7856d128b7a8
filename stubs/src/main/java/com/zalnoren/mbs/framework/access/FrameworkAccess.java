/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.access;

import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.log.buffer.BufferedLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Framework services beyond the standard bundle context: the framework logger, bundle archive access, installs
 * from files, functional groups, protection domains, access on behalf of a bundle, and the boot-up report to
 * {@link FrameworkBootupListener} services.
 * <p>
 * The framework has booted when it fires {@link FrameworkEvent#STARTED} (or when this object is created in an
 * already running framework). The bundles installed by then are the system's own bundles.
 */
public class FrameworkAccess {

	/** File in this bundle's data area recording each bundle location's archive time at the last boot. */
	private static final String ARCHIVES_FILE = "archives.properties";

	private final BundleContext bc;
	private final BufferedLogger logger;
	private final Map<String, FunctionalGroup> groups = new HashMap<String, FunctionalGroup>();

	/** Ids of the bundles installed when the framework had booted. */
	private final Set<Long> bootBundles = new HashSet<Long>();
	/** Bundles whose archives were updated since the previous boot; null until the framework has booted. */
	private List<Bundle> updatedArchives;
	/** Service ids of the boot-up listeners already called. */
	private final Set<Object> notified = new HashSet<Object>();

	/**
	 * Creates the framework access for the program and starts watching for the framework's boot-up.
	 *
	 * @param bc the program's bundle context
	 */
	public FrameworkAccess(BundleContext bc) {
		this.bc = bc;
		this.logger = new BufferedLogger();
		bc.addFrameworkListener(new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				if (event.getType() == FrameworkEvent.STARTED) {
					booted();
				}
			}
		});
		try {
			bc.addServiceListener(new ServiceListener() {
				public void serviceChanged(ServiceEvent event) {
					if (event.getType() == ServiceEvent.REGISTERED) {
						notifyBootup(event.getServiceReference());
					}
				}
			}, "(" + Constants.OBJECTCLASS + "=" + FrameworkBootupListener.class.getName() + ")");
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (bc.getBundle(0L).getState() == Bundle.ACTIVE) {
			booted();
		}
	}

	/**
	 * @return the framework's own logger, a {@link BufferedLogger} that keeps its entries until a dispatcher is set
	 */
	public Logger getFrameworkLogger() {
		return logger;
	}

	/**
	 * Writes a message to the framework logger.
	 *
	 * @param message the message
	 * @param error true for an error, false for an information
	 */
	public void log(String message, boolean error) {
		if (error) {
			logger.error(0L, message, null);
		} else {
			logger.info(0L, message, null);
		}
	}

	/**
	 * A stamp of the installed bundles: it changes when a bundle is installed, updated or uninstalled, and stays
	 * the same over restarts that change none.
	 *
	 * @return the stamp
	 */
	public int getFrameworkStateStamp() {
		Bundle[] bundles = bc.getBundles();
		Arrays.sort(bundles, new Comparator<Bundle>() {
			public int compare(Bundle a, Bundle b) {
				return Long.compare(a.getBundleId(), b.getBundleId());
			}
		});
		int stamp = 1;
		for (Bundle b : bundles) {
			long modified = b.getLastModified();
			stamp = 31 * stamp + (int) b.getBundleId();
			stamp = 31 * stamp + b.getLocation().hashCode();
			stamp = 31 * stamp + (int) (modified ^ (modified >>> 32));
		}
		return stamp;
	}

	/**
	 * @param bundle a bundle
	 * @param header the name of a manifest header
	 * @return true if the bundle's manifest has the header
	 */
	public boolean hasHeader(Bundle bundle, String header) {
		Dictionary<String, String> headers = bundle.getHeaders("");
		return headers != null && headers.get(header) != null;
	}

	/**
	 * Opens a resource found through the bundle's class path.
	 *
	 * @param bundle the bundle
	 * @param name the resource name
	 * @return the resource's stream, or null if there is none or it cannot be read
	 */
	public InputStream getResource(Bundle bundle, String name) {
		return open(bundle.getResource(name));
	}

	/**
	 * Opens an entry of the bundle's archive, or of a jar embedded in it.
	 *
	 * @param bundle the bundle
	 * @param path the path of the entry
	 * @param jarPath the path of an embedded jar that holds the entry, or null for the bundle's own archive
	 * @return the entry's stream, or null if there is none or it cannot be read
	 */
	public InputStream getEntry(Bundle bundle, String path, String jarPath) {
		if (jarPath == null) {
			return open(bundle.getEntry(path));
		}
		InputStream jar = open(bundle.getEntry(jarPath));
		if (jar == null) {
			return null;
		}
		try {
			JarInputStream in = new JarInputStream(jar);
			for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
				if (e.getName().equals(path)) {
					return in;
				}
			}
			in.close();
		} catch (IOException e) {
			close(jar);
		}
		return null;
	}

	/**
	 * @param bundle the bundle
	 * @param path the path of an entry in the bundle's archive
	 * @param directory true to ask for a directory holding at least one entry
	 * @return true if the entry (or non-empty directory) exists
	 */
	public boolean hasEntry(Bundle bundle, String path, boolean directory) {
		if (directory) {
			Enumeration<String> paths = bundle.getEntryPaths(path);
			return paths != null && paths.hasMoreElements();
		}
		return bundle.getEntry(path) != null;
	}

	/**
	 * @param bundle the bundle
	 * @return the path of the bundle's archive when its location names a local file, otherwise null
	 */
	public String getBundleFilePath(Bundle bundle) {
		String location = bundle.getLocation();
		if (location.startsWith("reference:")) {
			location = location.substring("reference:".length());
		}
		if (location.startsWith("file:")) {
			return new File(URI.create(location)).getPath();
		}
		File file = new File(location);
		return file.isFile() ? file.getPath() : null;
	}

	/**
	 * Installs a bundle from a file.
	 *
	 * @param file the path (or file: URL) of the bundle archive
	 * @param byReference true to run the bundle from the file in place, false to let the framework copy it into
	 *        its storage
	 * @return the installed bundle
	 * @throws BundleException if the install fails
	 */
	public Bundle installBundleFromFile(String file, boolean byReference) throws BundleException {
		File f = file.startsWith("file:") ? new File(URI.create(file)) : new File(file);
		String url = f.getAbsoluteFile().toURI().toString();
		return bc.installBundle(byReference ? "reference:" + url : url);
	}

	/**
	 * Installs a bundle whose archive is stored in a given folder.
	 *
	 * @param folder the folder to store the archive in, or null to leave it to the framework's storage
	 * @param name the name of the archive; with no folder the bundle's location is "osgi-dp:" and the name, the
	 *        location form of bundles that a deployment package installs
	 * @param in the archive's content; it is closed
	 * @param byReference true to run the bundle from the stored file in place, false to let the framework copy it
	 * @return the installed bundle
	 * @throws BundleException if the install fails
	 * @throws IOException if the archive cannot be stored
	 */
	public Bundle installBundleInSpecificStorage(String folder, String name, InputStream in, boolean byReference)
			throws BundleException, IOException {
		if (folder == null) {
			return bc.installBundle("osgi-dp:" + name, in);
		}
		File file = new File(folder, name);
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return installBundleFromFile(file.getPath(), byReference);
	}

	/**
	 * Wraps the arguments of a service hook call, for {@link #getAccessControlContextFor(Object)}.
	 *
	 * @param hook the hook being called
	 * @param params the arguments of the call
	 * @return the wrapped call
	 */
	public Object wrapFrameworkHookParams(Object hook, Object[] params) {
		return new HookCall(hook, params);
	}

	/**
	 * Gets the access control context of the bundle on whose behalf a hook is called: the bundle of the first
	 * bundle context among the call's arguments.
	 *
	 * @param callbackEvent a call wrapped by {@link #wrapFrameworkHookParams(Object, Object[])}
	 * @return the bundle's access control context, or null if the call names no bundle context
	 */
	public AccessControlContext getAccessControlContextFor(Object callbackEvent) {
		for (Object param : ((HookCall) callbackEvent).params) {
			if (param instanceof BundleContext) {
				Bundle bundle = ((BundleContext) param).getBundle();
				return new AccessControlContext(new ProtectionDomain[] {getProtectionDomain(bundle)});
			}
		}
		return null;
	}

	/**
	 * @param bundle a bundle
	 * @return a protection domain that implies exactly the permissions the framework gives the bundle
	 */
	public ProtectionDomain getProtectionDomain(Bundle bundle) {
		return new BundleDomain(bundle);
	}

	/**
	 * @param symbolicName a bundle symbolic name
	 * @return the installed bundles of that name, in the order of their ids
	 */
	public List<Bundle> getBundlesBySymbolicName(String symbolicName) {
		List<Bundle> ret = new ArrayList<Bundle>();
		for (Bundle b : bc.getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				ret.add(b);
			}
		}
		return ret;
	}

	/**
	 * @param bundle a bundle
	 * @return true for the system bundle and the bundles installed when the framework had booted (and for every
	 *         bundle while it is still booting)
	 */
	public synchronized boolean isSystem(Bundle bundle) {
		return bundle.getBundleId() == 0L || updatedArchives == null || bootBundles.contains(bundle.getBundleId());
	}

	/**
	 * @param bundle a bundle
	 * @return the bundle's context, or null if the bundle is not starting, active or stopping
	 */
	public BundleContext getBundleContext(Bundle bundle) {
		return bundle.getBundleContext();
	}

	/**
	 * Looks services up on behalf of a bundle.
	 *
	 * @param clazz the service name, or null for all
	 * @param filter a filter, or null
	 * @param bundle the bundle
	 * @return the references, or null if there are none or the bundle has no context
	 * @throws InvalidSyntaxException if the filter is wrong
	 */
	public ServiceReference<?>[] getServiceReferences(String clazz, String filter, Bundle bundle)
			throws InvalidSyntaxException {
		BundleContext ctx = bundle.getBundleContext();
		return ctx == null ? null : ctx.getServiceReferences(clazz, filter);
	}

	/**
	 * Gets a service on behalf of a bundle.
	 *
	 * @param reference the service reference
	 * @param bundle the bundle
	 * @return the service object, or null if it is gone or the bundle has no context
	 */
	public Object getService(ServiceReference<?> reference, Bundle bundle) {
		BundleContext ctx = bundle.getBundleContext();
		return ctx == null ? null : ctx.getService(reference);
	}

	/**
	 * Releases a service got through {@link #getService(ServiceReference, Bundle)}.
	 *
	 * @param reference the service reference
	 * @param bundle the bundle
	 */
	public void ungetService(ServiceReference<?> reference, Bundle bundle) {
		BundleContext ctx = bundle.getBundleContext();
		if (ctx != null) {
			ctx.ungetService(reference);
		}
	}

	/**
	 * Creates a functional group, replacing one of the same name.
	 *
	 * @param name the group's name
	 * @param description a description, may be null
	 * @param owner the creating bundle
	 * @param conditions the group's conditions, may be null
	 * @param permissions the group's permissions
	 * @param allow true if the permissions are granted, false if they are denied
	 * @return the group
	 */
	public FunctionalGroup createFunctionalGroup(String name, String description, Bundle owner,
			ConditionInfo[] conditions, PermissionInfo[] permissions, boolean allow) {
		FunctionalGroup group = new FunctionalGroup(name, description, owner, conditions, permissions, allow);
		synchronized (groups) {
			groups.put(name, group);
		}
		return group;
	}

	/**
	 * @param name a group name
	 * @return the functional group of that name, or null
	 */
	public FunctionalGroup getFunctionalGroup(String name) {
		synchronized (groups) {
			return groups.get(name);
		}
	}

	/**
	 * @param name the name of the functional group to delete
	 */
	public void deleteFunctionalGroup(String name) {
		synchronized (groups) {
			groups.remove(name);
		}
	}

	/** Records the boot-up and calls the boot-up listeners registered so far. */
	private void booted() {
		synchronized (this) {
			if (updatedArchives != null) {
				return;
			}
			Bundle[] bundles = bc.getBundles();
			for (Bundle b : bundles) {
				bootBundles.add(b.getBundleId());
			}
			updatedArchives = findUpdatedArchives(bundles);
		}
		ServiceReference<?>[] refs;
		try {
			refs = bc.getServiceReferences(FrameworkBootupListener.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			refs = null;
		}
		if (refs != null) {
			for (ServiceReference<?> ref : refs) {
				notifyBootup(ref);
			}
		}
	}

	/** Calls a boot-up listener once, after the framework has booted. */
	private void notifyBootup(ServiceReference<?> ref) {
		List<Bundle> list;
		synchronized (this) {
			if (updatedArchives == null || !notified.add(ref.getProperty(Constants.SERVICE_ID))) {
				return;
			}
			list = new ArrayList<Bundle>(updatedArchives);
		}
		Object listener = bc.getService(ref);
		if (listener != null) {
			try {
				((FrameworkBootupListener) listener).bundleArchivesUpdated(list);
			} finally {
				bc.ungetService(ref);
			}
		}
	}

	/**
	 * Compares each bundle's archive time with the one recorded at the previous boot, and records the current
	 * ones.
	 *
	 * @return the bundles whose location was known at the previous boot and whose archive changed since
	 */
	private List<Bundle> findUpdatedArchives(Bundle[] bundles) {
		List<Bundle> ret = new ArrayList<Bundle>();
		File file = bc.getDataFile(ARCHIVES_FILE);
		Properties previous = new Properties();
		Properties current = new Properties();
		try {
			if (file != null && file.isFile()) {
				InputStream in = new FileInputStream(file);
				try {
					previous.load(in);
				} finally {
					in.close();
				}
			}
			for (Bundle b : bundles) {
				if (b.getBundleId() == 0L) {
					continue;
				}
				String modified = String.valueOf(b.getLastModified());
				String old = previous.getProperty(b.getLocation());
				if (old != null && !old.equals(modified)) {
					ret.add(b);
				}
				current.setProperty(b.getLocation(), modified);
			}
			if (file != null) {
				OutputStream out = new FileOutputStream(file);
				try {
					current.store(out, null);
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			logger.error(0L, "[FrameworkAccess] Cannot read or write " + file, e);
		}
		return ret;
	}

	private static InputStream open(URL url) {
		try {
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}

	/** The arguments of a service hook call. */
	private static final class HookCall {
		final Object hook;
		final Object[] params;

		HookCall(Object hook, Object[] params) {
			this.hook = hook;
			this.params = params;
		}
	}

	/** The protection domain of a bundle: it implies what the framework says the bundle may do. */
	private static final class BundleDomain extends ProtectionDomain {
		private final Bundle bundle;

		BundleDomain(Bundle bundle) {
			super(null, null);
			this.bundle = bundle;
		}

		@Override
		public boolean implies(Permission permission) {
			return bundle.hasPermission(permission);
		}
	}
}
