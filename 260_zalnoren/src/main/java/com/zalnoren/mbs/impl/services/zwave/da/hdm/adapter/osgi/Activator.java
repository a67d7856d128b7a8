/*
 * Starts and stops the Z-Wave adapter bundle under OSGi. start stores the bundle context in a
 * static field and connects the shared thread helper to the thread-pool and timer services. It
 * then loads the system device-class providers named by the X-ZWave-SPA header of this bundle and
 * its fragments, registers the metadata plugin and starts the database tracker. Last, it builds
 * the device-class tracker and the protocol adapter from those objects. The order matters because
 * later objects take earlier ones as constructor arguments, and DeviceClassesAccess reads the
 * static context; stop tears the pieces down again.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.ZWaveDBTracker;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProviderImpl;
import com.zalnoren.mbs.services.metatype.MetaDataPlugin;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProviderLoader;
import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * <p/>
 * OSGi ZWave DA Adapter.
 * Adapter between the ZWave system and the
 * external vendor products(devices and device instances).
 * <p/>
 * Creates one {@linkplain DeviceClassesAccess} and one {@linkplain ZWaveProtocolAdapter} object.
 * <p/>
 * The activator class can find system device classes providers if their host(fragment)
 * bundles specify them in the MANIFEST.MF file.
 */
@LogSource
public class Activator implements BundleActivator, SystemPropertiesAccess {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Activator.class);

	/**
	 * Set first in start and static so that DeviceClassesAccess and the static helpers can reach
	 * it; a second start would overwrite the value every user sees.
	 */
	public static BundleContext bundleContext;
	/**
	 * True when a Java security manager was installed at start; securityWrap and adapt take their
	 * privileged paths only then.
	 */
	public static boolean javaSecurityAvailable; 

	public DeviceClassesAccess dcacc = null;
	public ZWaveProtocolAdapter adapter = null;
	private ZWaveDBTracker dbServiceAccess;
	private ZWaveProvider zwProvider;

	private ServiceRegistration<MetaDataPlugin> metaDataPluginServReg;
	/**
	 * Filled by initializeThreadsUtils with the pool and timer services, and handed to every
	 * system provider loader in its start call.
	 */
	public static final Threads threads = new Threads();

	/**
	 * Providers returned by the loaded loaders; this same set object is passed to
	 * DeviceClassesAccess, which hands it on to its observer.
	 */
	private final HashSet<ZWaveSystemDeviceClassSpiProvider> systemProviders =
			new HashSet<ZWaveSystemDeviceClassSpiProvider>();
	/**
	 * Loader instances created from the manifest headers, kept after their start call.
	 */
	private final HashSet<ZWaveSystemDeviceClassSpiProviderLoader> systemActivators =
			new HashSet<ZWaveSystemDeviceClassSpiProviderLoader>();

	@Override
	public void start(BundleContext bc) throws Exception {
		// Must come first: initializeThreadsUtils, initializeSystemProviders and the
		// DeviceClassesAccess constructor read the static field.
		bundleContext = bc;
		zwProvider = new ZWaveProviderImpl(bc);
		javaSecurityAvailable = (System.getSecurityManager() != null)? true : false;
		initializeThreadsUtils();
		// Runs after the thread helper is initialised because each loader's start receives it.
		initializeSystemProviders();
		metaDataPluginServReg = bundleContext.registerService(MetaDataPlugin.class, new ZWaveMetaDataPlugin(), ZWaveMetaDataPlugin.REGISTRATION_PROPERTIES);
		dbServiceAccess = new ZWaveDBTracker(zwProvider, "zwave.hdm.adapter");
		dbServiceAccess.startTracker();
		// The provider set is complete by now, so the device-class tracker gets every system
		// provider found at start.
		dcacc = new DeviceClassesAccess(this.systemProviders);
		adapter = new ZWaveProtocolAdapter(dbServiceAccess, dcacc, zwProvider);
		adapter.registerHomeProtocolAdapter();
	}

	/**
	 * Initializes the maps with the activators of the system device class/instance providers,
	 * get an instances of those activators and retrieve the providers.
	 */
	private void initializeSystemProviders() {
		logger.trace_info_new("Activator.java", 107, 6, "Initializing the system providers", new Object[0]);
		// Keyed by bundle symbolic name, so each bundle contributes at most one loader class; the
		// host's own entry, put after the fragments, replaces a fragment entry with the same name.
		final HashMap<String, String> activators = new HashMap<String, String>();

		// PackageAdmin is used only to list the fragments attached to this bundle; if the service
		// or the fragment list is absent, only the bundle's own header is read.
		ServiceReference<PackageAdmin> packagesRef = bundleContext.getServiceReference(PackageAdmin.class);
		if (packagesRef != null) {
			PackageAdmin packages = bundleContext.getService(packagesRef);
			if (packages != null) {
				Bundle[] fragments = packages.getFragments(bundleContext.getBundle());
				if (fragments != null) {
					for (Bundle fragment : fragments) {
						// The header value is the fully qualified name of a loader class;
						// fragments without the header are skipped.
						String activator = fragment.getHeaders().get("X-ZWave-SPA");
						if (activator != null) {
							activators.put(fragment.getSymbolicName(), activator);
						}
					}
				}
			}
		}
		// the program is one bundle: its own header names the loader of the system adapters built into it
		String ownActivator = bundleContext.getBundle().getHeaders().get("X-ZWave-SPA");
		if (ownActivator != null) {
			activators.put(bundleContext.getBundle().getSymbolicName(), ownActivator);
		}
		// Each entry is loaded on its own: a failure for one class is caught here and the
		// remaining classes still load, so systemProviders can end up smaller than the map.
		for (Map.Entry<String, String> activator : activators.entrySet()) {
			try {
				ZWaveSystemDeviceClassSpiProvider provider = getZWaveSystemDeviceClassSpiProvider(activator.getValue());
				systemProviders.add(provider);
				logger.trace_info_new("Activator.java", 131, 6, "Loaded system DC/DI provider: %s from: %s",
						new Object[]{provider, activator.getKey()});
			} catch(ClassNotFoundException e){
				logger.trace_warning_new("Activator.java", 134, 6, e, "Fragment: %s declared %s, but is not possible to load it",
						new Object[]{activator.getKey(), "X-ZWave-SPA", activator.getValue()});
			} catch(NoSuchMethodException e){
				logger.trace_warning_new("Activator.java", 136, 6, e, "Fragment: %s declared %s: %s, but it doesn't have default constructor",
						new Object[]{activator.getKey(), "X-ZWave-SPA", activator.getValue()});

			} catch(IllegalAccessException e){
				logger.trace_warning_new("Activator.java", 138, 6, e, "Fragment: %s declared %s: %s, but error occurred",
						new Object[]{activator.getKey(), "X-ZWave-SPA", activator.getValue()});

			} catch(InstantiationException e){
				logger.trace_warning_new("Activator.java", 140, 6, e, "Fragment: %s declared %s: %s, but error occurred",
						new Object[]{activator.getKey(), "X-ZWave-SPA", activator.getValue()});

			} catch(InvocationTargetException e){
				;
			} catch(ClassCastException e){
				// Reached when the named class is not a loader: the cast after forName is
				// unchecked, so the mismatch only surfaces when the new instance is cast.
				logger.trace_warning_new("Activator.java", 144, 6, e, "Fragment: %s declared %s: %s, but error occurred",
						new Object[]{activator.getKey(), "X-ZWave-SPA", activator.getValue()});
			}
		}

	}

	/**
	 * Returns the delegate unchanged when no security manager was present at start, otherwise a
	 * SecurityDelegate wrapper bound to this bundle's context; call only after start has set both
	 * static fields.
	 */
	public static final <T> T securityWrap(Class<T> proxyClass, T delegate) {
		if (javaSecurityAvailable) 
			return SecurityDelegate.wrap(proxyClass, delegate, null, bundleContext);
		return delegate;
	}

	/**
	 * Calls Bundle.adapt, inside AccessController.doPrivileged when a security manager exists; on
	 * that path any Throwable is logged and turned into null, while the plain path lets exceptions
	 * propagate to the caller.
	 */
	private static <A> A adapt(final Bundle b, final Class<A> clazz) {
		if (javaSecurityAvailable) {
			class PrivilegedActionImpl implements PrivilegedAction {
				Bundle bundle = null;
				Class clazz = null;

				public PrivilegedActionImpl(Bundle b, Class c) {
					this.bundle = b;
					this.clazz = c;
				}

				@Override
				public Object run() {
					try {
						return bundle.adapt(this.clazz);
					} catch (Throwable t) {
						logger.trace_error_new("Activator.java", 186, 1, t, "Exception in adaptation", new Object[0]);
					}
					return null;
				}
			}
			return (A) AccessController.doPrivileged(new PrivilegedActionImpl(b, clazz));
		}
		return b.adapt(clazz);
	}

	/**
	 * Creates the named loader through its public no-argument constructor, records it, starts it
	 * with the bundle context and the shared thread helper, then returns its provider. Reflection
	 * failures propagate to initializeSystemProviders. Class.forName uses this class's loader, and
	 * fragment classes load through the host bundle's class loader.
	 */
	private ZWaveSystemDeviceClassSpiProvider getZWaveSystemDeviceClassSpiProvider(String clname) throws 
	ClassNotFoundException,
	NoSuchMethodException,
	InstantiationException,
	IllegalAccessException,
	InvocationTargetException {
		Class<? extends ZWaveSystemDeviceClassSpiProviderLoader> cl = (Class<? extends ZWaveSystemDeviceClassSpiProviderLoader>) Class.forName(clname);
		if(logger.enabled)
			logger.trace_debug_new("Activator.java", 207, 5, "Loaded class: %s", new Object[]{cl.getName()});
		Constructor c = cl.getConstructor();
		if(logger.enabled)
			logger.trace_debug_new("Activator.java", 209, 5, "Found default constructor: %s", new Object[]{c});
		ZWaveSystemDeviceClassSpiProviderLoader loader = (ZWaveSystemDeviceClassSpiProviderLoader)c.newInstance();
		if(logger.enabled)
			logger.trace_debug_new("Activator.java", 211, 5, "Created instance: %s", new Object[]{loader});
		// Stored before start is invoked, so the loader remains in the set even if its start or
		// getProvider call fails.
		systemActivators.add(loader);

		if(logger.enabled)
			logger.trace_debug_new("Activator.java", 213, 5, "Invoking start()", new Object[0]);
		loader.start(bundleContext,threads);
		if(logger.enabled)
			logger.trace_debug_new("Activator.java", 216, 5, "Invoking start() - done", new Object[0]);

		// Asked only after start, so a loader can build its provider during start.
		ZWaveSystemDeviceClassSpiProvider provider = loader.getProvider();

		if(logger.enabled)
			logger.trace_debug_new("Activator.java", 218, 5, "Got the provider: %s", new Object[]{provider});
		return provider;
	}

	/**
	 * The adapter is stopped and unregistered first, then the device-class tracker is disposed so
	 * its observer gets removal calls, then the database tracker and the metadata registration are
	 * released.
	 */
	public void stop(BundleContext context) throws Exception {
		adapter.stop();
		adapter.unregisterHomeProtocolAdapter();
		dcacc.dispose();
		dbServiceAccess.stopTracker();
		// Clearing the field after unregistering makes a repeated stop skip this step.
		if (metaDataPluginServReg != null) {
			metaDataPluginServReg.unregister();
			metaDataPluginServReg = null;
		}
	}

	/**
	 * Each service is optional: a missing reference is skipped silently, while a reference whose
	 * service object is null logs a warning and leaves that part of the thread helper
	 * uninitialised.
	 */
	private void initializeThreadsUtils(){
		ServiceReference<ThreadPoolManager> threadRef = bundleContext.getServiceReference(ThreadPoolManager.class);
		if (threadRef != null) {
			ThreadPoolManager threadPool = bundleContext.getService(threadRef);
			if (threadPool != null) 
				threads.init(threadPool);
			else 
				logger.trace_warning_new("Activator.java", 254, 7, "Could not get the ThreadPool service!", new Object[0]);
		} 
		ServiceReference<Timer> timerRef = bundleContext.getServiceReference(Timer.class);
		if (timerRef != null) {
			Timer timer = bundleContext.getService(timerRef);
			if (timer != null) 
				threads.init(timer);
			else 
				logger.trace_warning_new("Activator.java", 266, 7, "Could not get the Timer service!", new Object[0]);
		} 
	}

	/**
	 * These property accessors read through PropertyUtils with the static bundle context, so they
	 * give meaningful results only after start has set it.
	 */
	public String getPropertyAsString(String key, String defaultValue){
		return PropertyUtils.getProperty(bundleContext,key, defaultValue);
	}
	
	public boolean getPropertyAsBoolean(String key){
		return PropertyUtils.getBoolean(bundleContext,key);
	}
	
	public int getPropertyAsInt(String key, int defaultValue){
		return PropertyUtils.getInteger(bundleContext,key, defaultValue);
	}
}
