/*
 * Tracks three kinds of OSGi services with one shared customizer and passes them to a single
 * KnxProtocolAdapter. Data links become controllers keyed by their service PID, and device class
 * providers are added to the adapter. The first tracked ConfigTreeAdmin causes the manual and
 * wizard configurables and the adapter itself to be registered. A counter of tracked
 * ConfigTreeAdmin services decides when the configurables are created and when they are
 * unregistered. close sets a closing flag before shutting the trackers, so the removal callbacks
 * it triggers can tell the adapter that the bundle is stopping.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.security.SecurityUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Utility class to track required services.
 */
public final class Context implements ServiceTrackerCustomizer<Object, Object> {
	
	private final BundleContext bundleContext;
	private final SecurityUtil security;

	private final ServiceTracker<Object, Object> dataLinkTracker;
	private final ServiceTracker<Object, Object> configTreeAdminTracker;
	private final ServiceTracker<Object, Object> deviceClassProviderTracker;
	
	private final KnxProtocolAdapter knxProtocolAdapter;
	
	/**
	 * Number of ConfigTreeAdmin services currently tracked; the step from 0 to 1 registers
	 * services and the step from 1 to 0 unregisters both configurables.
	 */
	private int configTreeAdminCounter;
	/**
	 * Both configurables are null while no ConfigTreeAdmin is tracked, so getKnxConfigurable
	 * returns null in that state.
	 */
	private KnxConfigurableWizard knxWizardConfigurable;
	private KnxConfigurableManual knxManualConfigurable;
	
	/**
	 * Passed to the adapter's removal methods so they can tell a bundle shutdown from an ordinary
	 * service departure.
	 */
	private boolean isClosing;
	
	Context(BundleContext bundleContext) throws InvalidSyntaxException {
		this.bundleContext = bundleContext;

		this.security = new SecurityUtil(false);
		// The adapter must exist before any tracker opens, because open() calls addingService
		// synchronously for services already present and addingService uses the adapter.
		this.knxProtocolAdapter = new KnxProtocolAdapter(this); 
		
		this.deviceClassProviderTracker = new ServiceTracker(bundleContext, KnxDeviceClassProvider.class.getName(), this);
		this.deviceClassProviderTracker.open();
		
		this.dataLinkTracker = new ServiceTracker(bundleContext, DataLink.class.getName(), this);
		this.dataLinkTracker.open();
		
		// This tracker opens last, so providers and data links already present are handed to the
		// adapter before the first ConfigTreeAdmin triggers registerServices.
		this.configTreeAdminTracker = new ServiceTracker(bundleContext, ConfigTreeAdmin.class.getName(), this); 
		this.configTreeAdminTracker.open();
	}
	
	/**
	 * Closes all related to this context service trackers and registrations;
	 */
	public void close() {
		// Set first so every removedService call made by the tracker closes below sees the
		// shutdown state.
		this.isClosing = true;
		this.dataLinkTracker.close();
		this.knxProtocolAdapter.unregister();
		// Closing this tracker drops the counter to zero through removedService, which unregisters
		// both configurables after the adapter itself has been unregistered.
		this.configTreeAdminTracker.close();
		this.deviceClassProviderTracker.close();
	}

	/**
	 * @return {@link BundleContext} of the bundle.
	 */
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	public SecurityUtil getSecurity() {
		return this.security;
	}

	/**
	 * Returns null while no ConfigTreeAdmin is tracked, because both fields are cleared when the
	 * counter reaches zero.
	 */
	public KnxConfigurableBase getKnxConfigurable(boolean isManual) {
		return isManual ? this.knxManualConfigurable : this.knxWizardConfigurable;
	}
	
	public KnxProtocolAdapter getKnxProtocolAdapter() {
		return this.knxProtocolAdapter;
	}
	
	/*------------------------------------------ ServiceTrackerCustomizer<Object, Object> implementation ------------------------------------------*/
	
	public Object addingService(ServiceReference<Object> servRef) {
		// If getService yields null, no branch matches and null is returned, which tells the
		// tracker not to track that reference.
		Object service = this.bundleContext.getService(servRef);
		
		if (service instanceof ConfigTreeAdmin) {
			// For example, the first admin finds 0 and registers services before the counter
			// becomes 1; a second admin only raises it to 2.
			if (this.configTreeAdminCounter == 0) {
				registerServices();
			}
			this.configTreeAdminCounter++;
		} else if (service instanceof DataLink) {
			// The service PID is the controller key; removedService reads the same property to
			// remove the controller.
			String driverId = (String) servRef.getProperty(Constants.SERVICE_PID);
			this.knxProtocolAdapter.addController(driverId, (DataLink) service);
		} else if (service instanceof KnxDeviceClassProvider) {
			this.knxProtocolAdapter.addDeviceClassProvider((KnxDeviceClassProvider) service);
		}
		
		return service;
	}
	
	public void modifiedService(ServiceReference<Object> servRef, Object service) {
		// do nothing for now
	}
	
	public void removedService(ServiceReference<Object> servRef, Object service) {
		if (service instanceof ConfigTreeAdmin) {
			// Going from 2 to 1 keeps the configurables; going from 1 to 0 unregisters and clears
			// both, while the adapter stays registered until close.
			this.configTreeAdminCounter--;
			if (this.configTreeAdminCounter == 0) {
				if (this.knxWizardConfigurable != null) {
					this.knxWizardConfigurable.unregister();
					this.knxWizardConfigurable = null;	
				}
				if (this.knxManualConfigurable != null) {
					this.knxManualConfigurable.unregister();
					this.knxManualConfigurable = null;
				} 
			}
		} else if (service instanceof DataLink) {
			String driverId = (String) servRef.getProperty(Constants.SERVICE_PID);
			this.knxProtocolAdapter.removeController(driverId, this.isClosing);
		} else if (service instanceof KnxDeviceClassProvider) {
			this.knxProtocolAdapter.removeDeviceClassProvider((KnxDeviceClassProvider) service, this.isClosing);
		}
		
		// Releases the service obtained by getService in addingService.
		this.bundleContext.ungetService(servRef);
	}
	
	/*------------------------------------------ end ServiceTrackerCustomizer<Object, Object> implementation ------------------------------------------*/

	/*------------------------------------------ Private methods ------------------------------------------*/
	
	/**
	 * Registers {@link KnxProtocolAdapter} service and devices admin services;
	 */
	private void registerServices() {
		// Each configurable is built on the shared adapter, registered with the bundle context,
		// and then has getConfig called on it; the null checks keep an existing instance from
		// being replaced.
		if (this.knxManualConfigurable == null) { 
			this.knxManualConfigurable = new KnxConfigurableManual(this.knxProtocolAdapter);
			this.knxManualConfigurable.register(this.bundleContext);
			this.knxManualConfigurable.getConfig();
		}
		
		if (this.knxWizardConfigurable == null) {
			this.knxWizardConfigurable = new KnxConfigurableWizard(this.knxProtocolAdapter);
			this.knxWizardConfigurable.register(this.bundleContext);
			this.knxWizardConfigurable.getConfig();
		}
		
		// The adapter is registered only after both configurables exist.
		this.knxProtocolAdapter.register();
		
	}

	/*------------------------------------------ end Private methods ------------------------------------------*/
	
}
