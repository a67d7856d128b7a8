/*
 * Exposes two fixed GATT service UUIDs and builds a new wrapper for whichever of them a service
 * carries, passing itself to that wrapper. Characteristic and descriptor objects are handed back
 * unchanged. The OSGi runtime binds other GattProviderService instances into a list guarded by a
 * read-write lock. getProvidedDescriptor then asks those providers, in bind order, for a
 * substitute descriptor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransferServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageServiceImpl;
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

@Component(service = GattProviderService.class)
public class GattProviderServiceImpl implements GattProviderService
{
    /**
     * Backs both getServiceUUIDs and isServiceSupported; the same two strings are the case labels
     * in getServiceInstance and must be kept in step with them.
     */
    private static final List<String> SERVICE_UUIDS = Arrays.asList(new String[] { "5D5B1447-F938-4E72-BA34-624F902FA84F", "F242E492-88B7-462E-8889-E55716A49AFB" });

    /**
     * Bound providers in bind order, read only under rLock and changed only under wLock.
     */
    private final List<GattProviderService> providers = new LinkedList<GattProviderService>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock rLock = lock.readLock();
    private final Lock wLock = lock.writeLock();

    @Override
    public String[] getServiceUUIDs()
    {
        // Returns a new array on each call, so a caller that edits it cannot alter SERVICE_UUIDS.
        return SERVICE_UUIDS.toArray(new String[0]);
    }

    @Override
    public String[] getCharacteristicUUIDs()
    {
        return new String[0];
    }

    @Override
    public String[] getDescriptorUUIDs()
    {
        return new String[0];
    }

    @Override
    public boolean isServiceSupported(String uuid)
    {
        // Exact, case-sensitive match: a lowercase spelling of a listed UUID returns false, and so
        // does null.
        for (String nextUuid : SERVICE_UUIDS)
        {
            if (nextUuid.equals(uuid)) return true;
        }

        return false;
    }

    @Override
    public boolean isCharacteristicSupported(String uuid)
    {
        return false;
    }

    @Override
    public boolean isDescriptorSupported(String uuid)
    {
        return false;
    }

    @Override
    public GattService getServiceInstance(GattService service)
    {
        // The service's UUID must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (service.getUuid())
        {
            case "5D5B1447-F938-4E72-BA34-624F902FA84F":
                return new UserpageServiceImpl(service, this);

            case "F242E492-88B7-462E-8889-E55716A49AFB":
                return new BulkDataTransferServiceImpl(service, this);
        }

        // Any UUID outside the two cases gets null, not the given service.
        return null;
    }

    @Override
    public GattCharacteristic getCharacteristicInstance(GattCharacteristic characteristic)
    {
        return characteristic;
    }

    @Override
    public GattDescriptor getDescriptorInstance(GattDescriptor descriptor)
    {
        // getProvidedDescriptor treats a same-instance return as no substitute, so this provider
        // is skipped in that search.
        return descriptor;
    }

    /**
     * Because of the dynamic policy, this can be called while the component is active; the write
     * lock stops a running lookup from seeing the list change.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    protected void setGattProviderService(GattProviderService service)
    {
        wLock.lock();
        try
        {
            providers.add(service);
        }
        finally
        {
            wLock.unlock();
        }
    }

    /**
     * Unbind counterpart, matched by the set/unset naming convention of the declarative services
     * annotations; removes the first equal entry.
     */
    protected void unsetGattProviderService(GattProviderService service)
    {
        wLock.lock();
        try
        {
            providers.remove(service);
        }
        finally
        {
            wLock.unlock();
        }
    }

    /**
     * This method checks if any of the registered providers provides an alternative implementation for the given descriptor.
     *
     * @param descriptor {@code GattDescriptor} instance to check alternative provider implementation for
     *
     * @return the first alternative {@code GattDescriptor} instance offered by a provider, or the given descriptor if there is none
     */
    public GattDescriptor getProvidedDescriptor(GattDescriptor descriptor)
    {
        // Several lookups can run at once, while bind and unbind wait until the loop ends.
        rLock.lock();
        try
        {
            GattDescriptor tmp;
            for (GattProviderService service : providers)
            {
                tmp = service.getDescriptorInstance(descriptor);

                // This is a reference comparison, not equals: the first provider that returns a
                // different object wins.
                if (tmp != descriptor)
                {
                    // a provider offers its own implementation for the received GattDescriptor object
                    return tmp;
                }
            }

            return descriptor;
        }
        finally
        {
            rLock.unlock();
        }
    }
}
