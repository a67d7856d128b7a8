/*
 * Wraps either one UPnP device or one UPnP service for Cache, together with an expiration tick, an
 * add tick and a network interface. The key is the device UDN, or the parent UDN joined to the
 * service id by Cache.UDN_ID_SEPARATOR. hashCode and equals both use only that key, so entries
 * with the same key are equal. next and priv are the links Cache uses for its expiration list.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;

public class CacheEntry {

    private UPnPDeviceImpl device;
    private UPnPServiceImpl service;

    //only by the HASH KEY....
    private final int hash;

    private long timeOut;

    private long addTime;

    //or Service
    private final boolean isDev;
    private Object hashK;

    //links in the expiration list
    public CacheEntry next;
    public CacheEntry priv;

    private final Object iface;

    /**
     * tim is stored as the expiration time; Cache passes the current tick plus ttl in
     * milliseconds. Any entry that is neither a device nor a service throws
     * IllegalArgumentException.
     */
    public CacheEntry(Object entry, long tim, long addTime, Object iface)
    {
        this.isDev = (entry instanceof UPnPDeviceImpl);
        if (isDev)
        {
            device = (UPnPDeviceImpl)entry;
            hashK = device.getUDN();
        }
        else if (entry instanceof UPnPServiceImpl)
        {
            service = (UPnPServiceImpl)entry;
            hashK = service.getParentDevice().getUDN()+Cache.UDN_ID_SEPARATOR+service.getId();
        }
        else
        {
            throw new IllegalArgumentException();
        }

        this.iface = iface;
        this.addTime = addTime;
        this.timeOut = tim;
        // The hash is computed once here; hashK is not reassigned afterwards.
        hash = hashK.hashCode();

    }

    public Object getNetwrokInterface()
    {
        return this.iface;
    }

    public UPnPServiceImpl getService()
    {
        return service;
    }

    public UPnPDeviceImpl getDevice()
    {
        return device;
    }

    public long getExpTime()
    {
        return timeOut;
    }

    public long getAddTime()
    {
        return addTime;
    }
    public void setAddTime(long addTime)
    {
        this.addTime = addTime;
    }

    public boolean isDevice() {
        return isDev;
    }

    public int hashCode()
    {
        return hash;
    }

    public Object hashKey() {
        return hashK;
    }
    /**
     * Passes the other entry's device or service to this entry's own assign; mixing a device entry
     * with a service entry throws IllegalArgumentException.
     */
    public void assign(CacheEntry e)
    {
        if (isDev && e.isDev)
        {
            device.assign(e.device);
        }
        else if (!isDev && !e.isDev)
        {
            service.assign(e.service);
        }
        else
        {
            throw new IllegalArgumentException("Imposible assignment!!!\r\n" + e + "\r\n" + this + "\r\n");
        }
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else if (o instanceof CacheEntry)
        {
            CacheEntry e = (CacheEntry)o;
            return hashK.equals(e.hashK);
        }

        return false;
    }
    /**
     * Cache passes an absolute tick here; the list is re-sorted only when Cache calls
     * updateInExpList afterwards.
     */
    public void setExpTime(long ttl)
    {
        this.timeOut = ttl;
    }

}
