package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for the KNX adapter Configurables.
 */
abstract public class KnxConfigurableBase extends BaseConfigurable implements PrivilegedDispatcher {
    /** SLF4J logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(KnxConfigurableBase.class);

    /** Nodes' names used in the configurations. */
    static final String CHILD_DEVICES_NAME = "ChildDevices";
    /** Nodes' names used in the configurations. */
    static final String INSTALLATION_NAME  = "Installation",
                        HDM_NAME           = "HDM";

    /** {@link Configurable} service registration. */
    private ServiceRegistration<Configurable> serviceReg;

    /** {@link BundleContext} used to register this Configurable. */
    private BundleContext bundleContext;

    /** Parent KNX protocol adapter. */
    protected final KnxProtocolAdapter knxAdapter;

    /**
     * KnxConfigurableBase constructor.
     * 
     * @param type Configurable type
     * @param knxAdapter the parent {@link KnxProtocolAdapter} instance
     */
    public KnxConfigurableBase(String type, KnxProtocolAdapter knxAdapter) {
        super(type);
        this.knxAdapter = knxAdapter;
    }

    /** Register this Configurable. */
    public final synchronized void register(BundleContext bundleContext) {
        // Repeated calls are ignored while registered, so the first BundleContext is the one kept.
        if (serviceReg == null) {
            Dictionary<String, String> props = new Hashtable<String, String>(1, 1);
            props.put("configurable_type", getType());
            this.serviceReg = bundleContext.registerService(Configurable.class, this, props);
            this.bundleContext = bundleContext;
        }
    }

    /** Unregister {@link Configurable} service registration. */
    public final synchronized void unregister() {
        if (serviceReg != null) {
            this.serviceReg.unregister();
            this.serviceReg = null;
        }
    }

    /**
     * Reset ServiceRegistration of this Configurable when properties have changed after it has been registered.
     * This is done under a privileged block.
     */
    public final synchronized void updateRegistration() {
        // A Configurable that was never registered, or has since been unregistered, stays that
        // way; there is nothing to refresh.
        if (serviceReg != null) {
            try {
                // Re-registration is run through the adapter's security context so it carries this
                // bundle's privileges rather than the caller's.
                knxAdapter.context.getSecurity().doPrivileged(this, PRIVILEGED_UPDATE_REGISTRATION, null);
            } catch (Exception e) {
                LOGGER.warn("[KNX][Adapter][Config] Exception while updating Configurable registration: {}.", getType(), e);
            }
        }
    }

    /** Reset the ServiceRegistration of this Configurable. */
    private void updateRegistration0() {
        // Unregister and register are both synchronized on this instance, so the privileged
        // callback re-enters the lock already held by updateRegistration.
        unregister();
        // bundleContext stays set after unregister, so this reuses the context from the first
        // registration.
        register(this.bundleContext);
    }

    /**
     * Take device class definitions from the configuration of the device and create Java objects to wrap
     * them.
     * 
     * @param device parsed KNX device
     */
    final static void parseDeviceClasses(KnxDeviceImpl device) {
        ConfigNode deviceClassesNode = device.deviceConfig.getDeviceClasses();

        // A missing or empty node leaves the device's earlier device classes untouched rather than
        // clearing them.
        if (deviceClassesNode == null || deviceClassesNode.getChildrenCount() == 0) {
            return; // no or broken device classes configuration
        }

        Collection<ConfigNode> deviceClasses = deviceClassesNode.children();
        // The array is sized from the child collection, so it assumes the children do not change
        // during the loop.
        KnxDeviceClassWrapper[] deviceClassWrappers = new KnxDeviceClassWrapper[deviceClasses.size()];

        int index = 0;

        for (Iterator<ConfigNode> iter = deviceClasses.iterator(); iter.hasNext();) {
            deviceClassWrappers[index] = new KnxDeviceClassWrapper(iter.next(), device.isExternal);

            // A wrapper is kept even when no provider is found; only its device class is left
            // uncreated.
            createKnxDeviceClass(deviceClassWrappers[index], device);

            index++;
        }

        device.setDeviceClasses(deviceClassWrappers);
    }

    final static void createKnxDeviceClass(KnxDeviceClassWrapper wrapper, KnxDeviceImpl knxDevice) {
        String deviceClass = wrapper.deviceClassConfig.getName();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[KNX][Adapter][Config] Creating KNX Device Class for device class config: {}\n==={}", wrapper.deviceClassConfig,
                         knxDevice.deviceConfig);
        }
        // Provider lookup order: by the device class name as a provider name, then by an explicit
        // "provider" property, and only when that is absent by device class. A named provider that
        // is not found does not fall back to the device class lookup.
        KnxDeviceClassProvider provider = knxDevice.getKnxProtocolAdapter().getProviderByName(deviceClass);

        if (provider == null) {
            // The cast fails with ClassCastException if the "provider" property is not a String.
            String name = (String) wrapper.deviceClassConfig.getProperty("provider");
            if (name != null) {
                provider = knxDevice.getKnxProtocolAdapter().getProviderByName(name);
            } else {
                provider = knxDevice.getKnxProtocolAdapter().getProviderByDeviceClass(deviceClass);
            }
        }

        if (provider == null) {
            LOGGER.warn("[KNX][Adapter][Config] No such device class provider, unsupported device class: {}", deviceClass);
        } else {
            wrapper.createDeviceClass(knxDevice, provider);
        }
    }

    /** Callback for top-level devices that have been deleted from Configuration. */
    abstract public void deviceDeleted(KnxDeviceImpl topLevelDevice);

    /** Callback for top-level devices that have been updated in Configuration. */
    abstract public void deviceUpdated(KnxDeviceImpl topLevelDevice);

    // utilities

    /** Privileged dispatch type for resetting the service registration. */
    private static final int PRIVILEGED_UPDATE_REGISTRATION = 1;

    /** Formats configuration errors as a string, or "n/a" when there are none. */
    final static String getCftErrorsString(CftError[] errors) {
        return errors != null ? Arrays.asList(errors).toString() : "n/a";
    }

    /** Privileged callback. */
    public Object dispatchPrivileged(int type, Object obj0, Object obj1, Object obj2,
                                     Object obj3) throws Exception {
        // Other dispatch types are ignored and return null.
        if (type == PRIVILEGED_UPDATE_REGISTRATION) {
            updateRegistration0();
        }

        return null;
    }
}
