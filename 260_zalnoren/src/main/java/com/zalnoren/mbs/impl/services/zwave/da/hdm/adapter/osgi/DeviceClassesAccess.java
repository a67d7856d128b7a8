/*
 * Keeps a set of ZWaveDeviceClassSpiProvider service references up to date and passes their
 * arrival and removal to one observer. The constructor takes a snapshot of the registered services
 * and subscribes to later events. setObserver hands over the system providers and replays every
 * known reference, and serviceChanged updates the set and notifies the observer. dispose reports
 * the references still held as removed. Activator.bundleContext must be set before construction.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * 
 * 
 * Tracks the {@link ZWaveDeviceClassSpiProvider} services and reports their
 * arrival and removal to a {@link DeviceClassSpiObserver}.
 * 
 */
@LogSource
public class DeviceClassesAccess implements ServiceListener {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DeviceClassesAccess.class);

	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock rLock = readWriteLock.readLock();
	private final ReentrantReadWriteLock.WriteLock wLock = readWriteLock.writeLock();

	/**
	 * Every reference currently known; a reference is dropped again if the observer rejects it on
	 * registration, so it never receives a removal call.
	 */
	private final HashSet<ServiceReference<ZWaveDeviceClassSpiProvider>> providerRefs =
			new HashSet<ServiceReference<ZWaveDeviceClassSpiProvider>>();

	/**
	 * Listener filter; attribute names in OSGi filters compare case-insensitively, so ObjectClass
	 * matches the objectClass property.
	 */
	private static final String PROVIDER_FILTER = "(ObjectClass=" + ZWaveDeviceClassSpiProvider.class.getName() + ")";

	//Injected by Activator. Do not modify.
	private final HashSet<ZWaveSystemDeviceClassSpiProvider> systemProviders;

	private DeviceClassSpiObserver observer;

	/**
	 * Initially checks the currently registered providers. Registers itself as
	 * a {@link ServiceListener}. Note when ready to be invoked by registering a
	 * {@link DeviceClassSpiObserver}.
	 */
	public DeviceClassesAccess(final HashSet<ZWaveSystemDeviceClassSpiProvider> systemProviders) {
		// Held while the listener is added, so an event delivered during registration waits until
		// the initial snapshot is in the set.
		wLock.lock();
		if(logger.enabled)
			logger.trace_debug_new("DeviceClassesAccess.java", 56, 0, "System providers are: %s", new Object[]{systemProviders});
		this.systemProviders = systemProviders;
		try {
			// With a null filter every registered provider is returned, as an empty collection
			// when there are none.
			Collection<ServiceReference<ZWaveDeviceClassSpiProvider>> refs =
					Activator.bundleContext.getServiceReferences(ZWaveDeviceClassSpiProvider.class, null);
			providerRefs.addAll(refs);

			Activator.bundleContext.addServiceListener(this, PROVIDER_FILTER);

		} catch (InvalidSyntaxException e) {
			// Only the filter can cause this; the set is emptied and no listener is registered.
			providerRefs.clear();
		} finally {
			wLock.unlock();
		}
	}

	/** Unregisters itself as a {@link ServiceListener}. */
	public void dispose() {
		wLock.lock();
		try {

			// Removed first so that no event can add a reference while the remaining ones are
			// reported as removed.
			Activator.bundleContext.removeServiceListener(this);
			// Should unregister everything if didn't get a "removed()" service
			// event.
			for (ServiceReference<ZWaveDeviceClassSpiProvider> ref : providerRefs) {
				if (observer != null) {
					final ZWaveDeviceClassSpiProvider provider = Activator.bundleContext
							.getService(ref);

					observer.zwaveDCProviderRemoved(provider);
				}
			}

			providerRefs.clear();

		} finally {
			wLock.unlock();
		}
	}

	/**
	 * Sets the {@link DeviceClassSpiObserver}. All currently added providers
	 * will become available.
	 * 
	 * @param observer
	 */
	public void setObserver(final DeviceClassSpiObserver observer) {
		rLock.lock();
		try {
			// The first non-null call installs the observer, gives it the system providers and
			// replays every known reference; a provider whose add fails is only logged and stays
			// in the set. A later non-null call throws, and a null call clears the observer.
			if (this.observer == null) {
				this.observer = observer;

				this.observer.setSystemProviders(systemProviders);

				for (ServiceReference<ZWaveDeviceClassSpiProvider> ref : providerRefs) {
					final ZWaveDeviceClassSpiProvider provider = Activator.bundleContext
							.getService(ref);
					try {
						this.observer.zwaveDCProviderAvailable(provider);
					} catch (Exception e) {
						if(logger.enabled)
							logger.trace_debug_new("DeviceClassesAccess.java", 109, 3, e, "Unable to add provider!", new Object[0]);
					}
				}
			} else {
				// Resetting the observer. May be dangerous...
				if (observer != null) {
					throw new RuntimeException("Observer has already been set!");
				} else {
					this.observer = null;
				}
			}
		} finally {
			rLock.unlock();
		}
	}

	/**
	 * Handles events from all Z-Wave Device Class Service registrations and
	 * unregistrations.
	 */
	@Override
	public void serviceChanged(ServiceEvent event) {
		// The write lock makes each event's set change and observer call a single step relative to
		// setObserver's replay and to dispose.
		wLock.lock();
		try {

			// Only registration and unregistration are handled; other event types, such as
			// MODIFIED, fall through unchanged.
			switch (event.getType()) {
			case ServiceEvent.REGISTERED:
				ServiceReference<ZWaveDeviceClassSpiProvider> sr = (ServiceReference<ZWaveDeviceClassSpiProvider>) event
						.getServiceReference();

				providerRefs.add(sr);

				if (observer != null) {
					try {
						observer.zwaveDCProviderAvailable(Activator.bundleContext
								.getService(sr));
					} catch (final Exception e) {
						// Dropped so a later UNREGISTERING event does not report removal of a
						// provider the observer never accepted.
						providerRefs.remove(sr);
						if(logger.enabled)
							logger.trace_debug_new("DeviceClassesAccess.java", 141, 2, e, "Error adding provider", new Object[0]);
					}
				}
				break;
			case ServiceEvent.UNREGISTERING:
				sr = (ServiceReference<ZWaveDeviceClassSpiProvider>) event
				.getServiceReference();

				// Only references still in the set are reported, which skips providers that failed
				// to add or were already cleared by dispose.
				if (providerRefs.remove(sr) && observer != null) {
					observer.zwaveDCProviderRemoved(Activator.bundleContext
							.getService(sr));
				}
				break;
			}

		} finally {
			wLock.unlock();
		}
	}
}
