package com.zalnoren.mbs.impl.services.da.hdmspi.hpa;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.ProtocolAdapterStorage;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;

import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Home protocol adapter tracker.
 */
public class HomeProtocolAdapterTracker implements ServiceTrackerCustomizer<HomeProtocolAdapter, HomeProtocolAdapterImpl>
{
    /** Bundle context. */
    private BundleContext bc;

    /** Protocol adapter storage. */
    private ProtocolAdapterStorage protocolAdapterStorage;

    /** HDM SPI device manager. */
    private HDMSpiDeviceManager spiDeviceManager;

    /** Home protocol adapter tracker. */
    private ServiceTracker<HomeProtocolAdapter, HomeProtocolAdapterImpl> tracker;

    /**
     * Constructor.
     *
     * @param bc bundle context
     * @param protocolAdapterStorage protocol adapter storage
     * @param spiDeviceManager HDM SPI device manager
     */
    public HomeProtocolAdapterTracker(BundleContext bc, ProtocolAdapterStorage protocolAdapterStorage,
                                      HDMSpiDeviceManager spiDeviceManager)
    {
        this.bc = bc;
        this.protocolAdapterStorage = protocolAdapterStorage;
        this.spiDeviceManager = spiDeviceManager;

        // Create service tracker for: HomeProtocolAdapter
        try
        {
            // The constructor that takes a class name throws IllegalStateException when the bundle
            // context is no longer valid; a null tracker makes open and close no-ops.
            this.tracker = new ServiceTracker<HomeProtocolAdapter, HomeProtocolAdapterImpl>(bc,
                                                HomeProtocolAdapter.class.getName(), this);
        }
        catch (IllegalStateException e)
        {
            // Already closed
            this.tracker = null;
        }
    }

    /**
     * Open service trackers.
     */
    public void open()
    {
        if (tracker != null)
        {
            tracker.open();
        }
    }

    /**
     * Close service trackers.
     */
    public void close()
    {
        if (tracker != null)
        {
            tracker.close();
        }
    }

    @Override
    public HomeProtocolAdapterImpl addingService(ServiceReference<HomeProtocolAdapter> reference)
    {
        HomeProtocolAdapter adapter = null;
        try
        {
            // Get an HomeProtocolAdapter object
            adapter = bc.getService(reference);
        }
        catch (IllegalStateException ignored)
        {
            // Already closed
            return null;
        }

        // A null service is possible if the registering bundle has already unregistered it, and
        // there is nothing to unget then.
        if (adapter == null)
        {
            return null;
        }

        // Check right behavior of registered service
        String adapterName = null;

        // getInfo is called once and the same info object is passed to the proxy, so later checks
        // and the proxy see the same metadata.
        ProtocolAdapterInfo adapterInfo = adapter.getInfo();
        if (adapterInfo == null)
        {
            HDMSpiLog.errorDevices("The registered OSGi service HomeProtocolAdapter with implementation " + adapter +
                                   " returns 'null' of method 'HomeProtocolAdapter.getInfo()'", null);
        }
        else
        {
            adapterName = adapterInfo.getName();
            if (adapterName == null)
            {
                HDMSpiLog.errorDevices("The registered OSGi service HomeProtocolAdapter with implementation " +
                                       adapter + " returns 'null' of method 'ProtocolAdapterInfo.getName()'", null);
            }
            else if (!hasInvalidAdapterMetaData(adapterInfo, adapterName))
            {
                // Create a proxy for HomeProtocolAdapter
                HomeProtocolAdapterImpl adapterImpl = new HomeProtocolAdapterImpl(spiDeviceManager, adapter,
                                                                                  adapterInfo);

                // Add service in storage. Check is there already registered adapter with
                // same name
                byte result = protocolAdapterStorage.addingService(adapterName, adapterImpl, "HomeProtocolAdapter");
                // Only result 1 keeps the service tracked; 2 logs a duplicate name and falls
                // through to the unget below, as does any other value.
                switch (result)
                {
                    case 1 :
                        return adapterImpl;

                    // The first adapter registered under a name wins; later services with the same
                    // name are released here, not replacing it.
                    case 2 :
                        HDMSpiLog.errorDevices("HomeProtocolAdapter '" + adapterName +
                                               "' is already registered. The new service from bundle " +
                                               reference.getBundle().getBundleId() + " is skipped.", null);

                        // Any other state: skip the service
                }
            }
        }
        // Reached on every rejection path (null info, null name, invalid metadata, duplicate or
        // unknown storage result), so the reference obtained by getService is released before the
        // tracker is told not to track it.
        try
        {
            bc.ungetService(reference);
        }
        catch (Throwable t)
        {
            // Ignored
        }
        // Returning null tells the ServiceTracker not to track this reference, so removedService
        // is never called for it.
        return null;
    }

    @Override
    public void modifiedService(ServiceReference<HomeProtocolAdapter> reference, HomeProtocolAdapterImpl service)
    {
        // No processing is necessary
    }

    @Override
    public void removedService(ServiceReference<HomeProtocolAdapter> reference, HomeProtocolAdapterImpl service)
    {
        // Unget the service
        String adapterName = service.getAdapterName();
        protocolAdapterStorage.removedService(adapterName);

        try
        {
            // Balances the getService from addingService; storage removal comes first so the name
            // is no longer found once the adapter is released.
            bc.ungetService(reference);
        }
        catch (Throwable t)
        {
            // Ignored
        }

        HDMSpiLog.infoDevices("Service HomeProtocolAdapter '" + adapterName + "' is no longer being tracked");
    }

    /**
     * Check for correct {@code ProtocolAdapterInfo}.
     *
     * @param adapter adapter
     * @param adapterName adapter name
     *
     * @return true if error exists in information from {@code ProtocolAdapterInfo}
     */
    public static boolean hasInvalidAdapterMetaData(ProtocolAdapterInfo adapter, String adapterName)
    {
        // Check global properties (GW properties)
        Map<String, Object> adapterProperties = adapter.getProperties(null);
        // The null device class selects the gateway-wide properties; they are checked before any
        // per-device-class properties.
        if (hasInvalidAdapterMetaData(adapter, adapterName, adapterProperties))
        {
            return true;
        }

        // Check properties for device classes
        String[] dc = adapter.getDeviceClasses();
        // A null device class array means only the global properties are checked.
        if (dc != null)
        {
            int length = dc.length;
            for (int i = 0; i < length; i++)
            {
                adapterProperties = adapter.getProperties(dc[i]);
                // The checks stop at the first invalid device class, so only the first error is
                // logged.
                if (hasInvalidAdapterMetaData(adapter, adapterName, adapterProperties) ||
                    hasInvalidAdapterDCTypes(adapter, adapterName, dc[i]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for correct device class type array.
     *
     * @param adapter adapter
     * @param adapterName adapter name
     * @param dc device class
     *
     * @return true if in device class type array exists error: {@code null}, {@code "null"}, duplicate value; false
     *         otherwise (contains only unique not null values)
     */
    private static boolean hasInvalidAdapterDCTypes(ProtocolAdapterInfo adapter, String adapterName, String dc)
    {
        String[] types = adapter.getDeviceClassTypes(dc);
        // A missing type array is accepted; only the entries of a present array are checked.
        if (types == null)
        {
            return false;
        }
        String type;
        for (int i = 0, length = types.length; i < length; i++)
        {
            type = types[i];
            // The literal string "null" is rejected the same as a null reference.
            if (type == null || "null".equals(type))
            {
                HDMSpiLog.errorDevices("The protocol adapter '" + adapterName + "' has device class '" + dc +
                                       "' with unsupported device class type 'null'", null);
                return true;
            }
            // Searching only from i + 1 reports each duplicate once, at its first occurrence; e.g.
            // {"a","b","a"} fails at i = 0.
            if (Utility.containsStringNoNullArray(types, type, i + 1))
            {
                HDMSpiLog.errorDevices("The protocol adapter '" + adapterName + "' has device class '" + dc +
                                       "' with duplicated device class type '" + type + '\'', null);
                return true;
            }
        }
        return false;
    }

    /**
     * Check for correct adapter property metadata.
     *
     * @param adapter adapter
     * @param adapterName adapter name
     * @param adapterProperties property metadata
     *
     * @return true if error exists with property metadata for properties
     */
    private static boolean hasInvalidAdapterMetaData(ProtocolAdapterInfo adapter, String adapterName,
                                                     Map<String, Object> adapterProperties)
    {
        if (adapterProperties == null)
        {
            return false;
        }

        Object object;
        for (Iterator<?> iterator = adapterProperties.keySet().iterator(); iterator.hasNext(); )
        {
            object = iterator.next();
            // Keys come from adapter code through an untyped Map, so a non-String key is possible
            // at runtime and makes the whole adapter invalid.
            if (!(object instanceof String))
            {
                HDMSpiLog.errorDevices("The protocol adapter '" + adapterName + "' has property '" + object +
                                       "' not instance of String. It is " +
                                       ((object == null) ? "null" : object.getClass().getName()), null);
                return true;
            }

            // Check property metadata
            String property = (String) object;
            Map<String, Object> metadata = adapter.getPropertyMetaData(property);
            // A property with no metadata is accepted without further checks.
            if (metadata == null)
            {
                continue;
            }
            // Resolution
            object = metadata.get("resolution");
            // An unknown resolution is only a warning and does not reject the adapter, unlike a
            // non-String access value.
            if (object != null && !(object.equals("optional") ||
                                    object.equals("mandatory")))
            {
                HDMSpiLog.warningDevices("The protocol adapter '" + adapterName + "' has property '" + property +
                                         "' with incorrect metadata resolution '" + object + '\'');
            }

            // Access
            object = metadata.get("access");
            if (object != null && !(object instanceof String))
            {
                HDMSpiLog.errorDevices("The protocol adapter '" + adapterName + "' has property '" + property +
                                       "' with incorrect metadata access '" + object + '\'', null);
                return true;
            }
        }
        return false;
    }
}
