/*
 * An OSGi component that claims three fixed GATT service UUIDs and wraps each matching service in
 * an SCD settings, STE or bulk data transfer implementation, passing itself so those wrappers can
 * resolve descriptors. It keeps a lock-guarded list of other GattProviderService instances that
 * the framework binds and unbinds at runtime. getProvidedDescriptor asks each of them in turn for
 * a replacement descriptor. For characteristics and descriptors it claims no UUIDs of its own and
 * hands inputs back unchanged.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransferServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettingsServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSteServiceImpl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattProviderService;
import com.zalnoren.mbs.services.btle.GattService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Implementation of the BCDS SCD GATT provider service.
 */
@Component(service = GattProviderService.class)
public class GattProviderServiceImpl implements GattProviderService {

    /**
     * Contains all service uuids supported by the service
     */
    private static final List<String> SERVICE_UUIDS;

    static {
        // These strings must match the case labels in getServiceInstance exactly. Arrays.asList
        // gives a fixed-size list, so adding a service means editing both places.
        SERVICE_UUIDS = Arrays.asList(
                "02A65821-0000-1000-2000-B05CB05CB05C",
                "02A65821-1000-1000-2000-B05CB05CB05C",
                "02A65821-3000-1000-2000-B05CB05CB05C"
        );
    }
    
    /**
     * The list for all found providers.
     */
    private final List<GattProviderService> providers = new LinkedList<GattProviderService>();
    
    /**
     * Lock used to manipulate the list for all found providers.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    /**
     * The read lock.
     */
    private final Lock rLock = lock.readLock();
    
    /**
     * The write lock.
     */
    private final Lock wLock = lock.writeLock();
    
    /**
     * Default constructor
     */
    public GattProviderServiceImpl() {
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#getServiceUUIDs()
     */
    @Override
    public String[] getServiceUUIDs() {
        // A new array is built on each call, so callers cannot alter SERVICE_UUIDS through the
        // result.
        return SERVICE_UUIDS.toArray(new String[SERVICE_UUIDS.size()]);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#getCharacteristicUUIDs()
     */
    @Override
    public String[] getCharacteristicUUIDs() {
        // Empty because no characteristic UUIDs are claimed, consistent with
        // isCharacteristicSupported always returning false.
        return new String[]{};
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#getDescriptorUUIDs()
     */
    @Override
    public String[] getDescriptorUUIDs() {
        return new String[]{};
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#isServiceSupported(java.lang.String)
     */
    @Override
    public boolean isServiceSupported(String uuid) {
        // Exact, case-sensitive match: a lowercase form of a listed UUID returns false, and a null
        // uuid returns false because equals(null) is false.
        for (String nextUuid : SERVICE_UUIDS) {
            if (nextUuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#isCharacteristicSupported(java.lang.String)
     */
    @Override
    public boolean isCharacteristicSupported(String uuid) {
        return false;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#isDescriptorSupported(java.lang.String)
     */
    @Override
    public boolean isDescriptorSupported(String uuid) {
        return false;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#getServiceInstance(com.zalnoren.mbs.services.btle.GattService)
     */
    @Override
    public GattService getServiceInstance(GattService service) {
        // A String switch throws NullPointerException if getUuid() returns null. Matching is
        // case-sensitive, so any other spelling falls to default and yields null.
        switch (service.getUuid()) {
            case "02A65821-0000-1000-2000-B05CB05CB05C":
                return new ScdSettingsServiceImpl(service, this);
            case "02A65821-1000-1000-2000-B05CB05CB05C":
                return new ScdSteServiceImpl(service, this);
            case "02A65821-3000-1000-2000-B05CB05CB05C":
                return new BulkDataTransferServiceImpl(service, this);
            default:
                return null;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.btle.GattProviderService#getCharacteristicInstance(com.zalnoren.mbs.services.btle.GattCharacteristic)
     */
    @Override
    public GattCharacteristic getCharacteristicInstance(
            GattCharacteristic characteristic
    ) {
        // Returning the same object means no replacement; getProvidedDescriptor depends on this
        // reference identity to skip a provider.
        return characteristic;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalnoren.mbs.services.btle.GattProviderService#getDescriptorInstance
     * (com.zalnoren.mbs.services.btle.GattDescriptor)
     */
    @Override
    public GattDescriptor getDescriptorInstance(GattDescriptor descriptor) {
        return descriptor;
    }
    
    /**
     * MULTIPLE with DYNAMIC lets the framework bind and unbind providers at any time, so list
     * changes take the write lock. The unbind method is found by the set/unset naming pair.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    protected void setGattProviderService(GattProviderService service) {
        wLock.lock();
        try {
            providers.add(service);
        } finally {
            wLock.unlock();
        }
    }
    
    protected void unsetGattProviderService(GattProviderService service) {
        wLock.lock();
        try {
            // Removes only the first entry equal to the service.
            providers.remove(service);
        } finally {
            wLock.unlock();
        }
    }
    
    /**
     * Gets from the GattProvider registry properly descriptorProvider for the
     * given descriptor.
     *
     * If provider were not found the current descriptor is returned.
     *
     * @param descriptor current descriptor
     *
     * @return GattDescriptor
     */
    public GattDescriptor getProvidedDescriptor(GattDescriptor descriptor) {
        // The read lock lets lookups run together but waits while a bind or unbind holds the write
        // lock. Providers are called while it is held.
        rLock.lock();
        try {
            for (GattProviderService service : providers) {
                GattDescriptor tmp = service.getDescriptorInstance(descriptor);
                // The first provider whose result differs by reference wins, in bind order. For
                // example, with providers [A, B] where A returns its input and B returns a
                // wrapper, B's wrapper is returned. An entry that behaves like this class's own
                // getDescriptorInstance is skipped.
                if (tmp != descriptor) {
                    return tmp;
                }
            }
        } finally {
            rLock.unlock();
        }
        
        // Reached when the list is empty or every provider returned the input unchanged.
        return descriptor;
    }
}
