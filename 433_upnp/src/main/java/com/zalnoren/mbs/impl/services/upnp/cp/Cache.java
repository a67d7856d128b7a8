/*
 * Keeps discovered UPnP root devices, their embedded devices and their services in three maps,
 * each locked on itself, and expires root devices when their time-to-live runs out. addRootDevice
 * either refreshes the entry already held under the same UDN or indexes the whole device tree and
 * notifies the device and event managers. It takes the second path when the device is new or its
 * embedded-device or service counts changed. removeRootDevice undoes that indexing and destroys
 * the device. Only root entries sit in a doubly linked expiration list sorted by expiration tick,
 * earliest at root, and updateTimer schedules one timer callback for that head. timer removes
 * expired heads one by one and reschedules, and after terminate the listener is removed.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.service.upnp.UPnPService;

public class Cache implements TimerListener
{
    /**
     * used for logging/debugging.
     * @see Logger for more details.
     */
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.Cache");

    /**
     * Passed unchanged to every addTimerListener and removeTimerListener call in this class.
     */
    private static final int TIMER_EVENT_TYPE = 0;

    /**
     * rootDevs maps a root device's UDN to its entry; devices maps the UDN of every root and
     * embedded device; serv maps UDN + UDN_ID_SEPARATOR + service id to a service entry.
     */
    private final Map rootDevs, devices, serv;
    /**
     * Joins a device UDN and a service id into a serv key, here and in CacheEntry;
     * getService(String) expects keys built the same way.
     */
    static final String UDN_ID_SEPARATOR = "PKK";

    /**
     * Head of the expiration list, the root entry that expires first, or null when the list is
     * empty; in this class the list is read and changed only under rootLock.
     */
    private CacheEntry root;
    private final Object rootLock = new Object();
    /**
     * Set by terminate; afterwards updateTimer only removes the listener and timer stops removing
     * expired devices.
     */
    private boolean terminated = false;
    private final UPnPExecutionContext upnpExecContext;

    public Cache(UPnPExecutionContext upnpExecContext)
    {
        this.upnpExecContext = upnpExecContext;
        rootDevs = new HashMap(10);
        devices = new HashMap(10);
        serv = new HashMap(10);
    }

    /**
     * Returns true if the update process succeeds.
     */
    public boolean updateRootDevice(UPnPDeviceImpl upnpDevice, long ttl)
    {
        // Only root entries carry an expiration in the list, so embedded devices cannot be
        // refreshed on their own.
        if(!upnpDevice.isRoot()) return false;

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 65, "Cache", "updateRootDevice", "Updating: " + upnpDevice.getUDN() + " in the cache", null);

        // ttl is in seconds and ticks in milliseconds: at tick 10,000 with ttl 1800 the expiration
        // is 10,000 + 1,800,000 = 1,810,000. This entry only supplies the key and times and is
        // never stored.
        CacheEntry ce = new CacheEntry(upnpDevice,Time.getTick()+ttl*1000,Time.getTick(), upnpDevice.getNetworkInterface());
        CacheEntry xxx;

        synchronized(rootDevs)
        {
            xxx = (CacheEntry)rootDevs.get(ce.hashKey());

            // only a device already cached under this key can be updated
            if((xxx==null? null : xxx.getDevice()) != upnpDevice) return false;

            // The new times go onto the stored entry, which is then moved to its new place in the
            // sorted list; that move also reschedules the timer.
            xxx.setExpTime(ce.getExpTime());
            xxx.setAddTime(ce.getAddTime());
            updateInExpList(xxx);
            return true;
        }
    }

    /**
     * Caches a root device announced with a ttl in seconds, or refreshes it when an entry with the
     * same UDN exists. Without both managers, or for a non-root device, it does nothing. The
     * lookup, the decision and the put all run while holding the rootDevs lock.
     */
    public void addRootDevice(UPnPDeviceImpl newUPnPDevice, long ttl)
    {
        // The managers are read once into locals so the null check and the later calls use the
        // same references.
        DeviceManager deviceManagerLocal = Statics.ssdp.deviceMgr;
        EventManager eventManagerLocal = Statics.ssdp.eventMgr;

        if(null == deviceManagerLocal || null == eventManagerLocal) return;
        if(!newUPnPDevice.isRoot()) return;

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 88, "Cache", "add", "Adding: " + newUPnPDevice.getUDN() + " in the cache", null);

        CacheEntry newCacheEntry = new CacheEntry(newUPnPDevice,Time.getTick()+ttl*1000,Time.getTick(), newUPnPDevice.getNetworkInterface());
        CacheEntry prevCacheEntry;
        synchronized(rootDevs)
        {
            prevCacheEntry = (CacheEntry)rootDevs.get(newCacheEntry.hashKey());

            // isUpdatedUPnPDevice returns false for a null previous entry, so a first announcement
            // goes straight to the add path.
            if(isUpdatedUPnPDevice(null != prevCacheEntry ? prevCacheEntry.getDevice() : null, newUPnPDevice))
            {
                // device description has been updated => treat the device as a new one
                removeRootDevice(prevCacheEntry.hashKey(), false, "updated device description");
                // removeRootDevice takes the rootDevs lock again, which Java monitors allow.
                // Clearing the reference then sends control to the add path below, which indexes
                // the new tree afresh.
                prevCacheEntry = null;
            }

            if(prevCacheEntry != null)
            {
                // alive message from a device that is already present in the cache
                Map prevDeviceDescriptions = null;
                // The descriptions are collected before assign runs, so they hold the state
                // before this update.
                if (Statics.skipFakeDeviceUpdates)
                {
                    prevDeviceDescriptions = new HashMap();
                    collectDeviceDescriptions(prevCacheEntry.getDevice(), prevDeviceDescriptions);
                }

                // The cached device object stays in the maps and receives the new device through
                // its assign. Then the entry gets the new times and is re-sorted.
                prevCacheEntry.assign(newCacheEntry);
                prevCacheEntry.setExpTime(newCacheEntry.getExpTime());
                prevCacheEntry.setAddTime(newCacheEntry.getAddTime());

                updateInExpList(prevCacheEntry);

                // prevDeviceDescriptions is null unless Statics.skipFakeDeviceUpdates is set.
                deviceManagerLocal.updateRootDevice(prevCacheEntry.getDevice(), prevDeviceDescriptions);
                return;
            }

            // The same entry object goes into rootDevs, the expiration list and, through
            // addDevice, into devices.
            rootDevs.put(newCacheEntry.hashKey(),newCacheEntry);
            addInExpList(newCacheEntry, true);

            addDevice(newCacheEntry, newUPnPDevice, ttl, newUPnPDevice.getNetworkInterface());
            // The managers are told only after the whole tree has been put into devices and serv.
            deviceManagerLocal.addedRootDevice(newUPnPDevice);
            eventManagerLocal.addedRootDevice(newUPnPDevice);
        }

        Logger.trace(3, "Cache.java", 123, "Cache", "add", newUPnPDevice.getUDN().concat(" successfully cached."));
    }

    /**
     * Recursively registers a device and its embedded devices in devices, and each device's
     * services in serv, all with the same ttl; existing keys are overwritten. Service and
     * embedded-device entries never enter the expiration list and leave the cache together with
     * their root.
     */
    private void addDevice(CacheEntry ce, UPnPDeviceImpl device, long ttl, InetAddress iface)
    {
        CacheEntry xxx = null;

        synchronized(devices) { devices.put(ce.hashKey(), ce); }

        UPnPService[] deviceServices = device.getServices();
        if(null != deviceServices) for(int i = 0;i<deviceServices.length;i++) synchronized(serv)
        {
            // Each service gets its own entry; its expiration time is stored but the timer only
            // looks at root entries.
            serv.put((xxx = new CacheEntry(deviceServices[i],Time.getTick()+ttl*1000,Time.getTick(), iface)).hashKey(),xxx);
        }

        UPnPDeviceImpl[] embDev = device.getEmbeddedDevices();
        for(int i = 0;i<embDev.length;i++)
        {
            xxx = new CacheEntry(embDev[i],Time.getTick()+ttl*1000,Time.getTick(), iface);
            addDevice(xxx,embDev[i],ttl, iface);
        }
    }

    /**
     * Removes a root device by its rootDevs key. A key that is not cached, or was already removed,
     * does nothing because the map removal comes first. unsubscribe is passed to the event
     * manager, and when it is false each service has unsubscription disabled before it is dropped.
     */
    public void removeRootDevice(Object hashKey, boolean unsubscribe, String reason)
    {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 150, "Cache", "removeRootDevice", "Removed: " + hashKey, null);

        CacheEntry rootCe;
        synchronized(rootDevs){ rootCe = (CacheEntry)rootDevs.remove(hashKey); }
        if(rootCe != null)
        {
            //we are removing only the root devices...
            UPnPDeviceImpl rootDev = rootCe.getDevice();
            if(rootDev != null)
            {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 161, "Cache", "removeRootDevice", "Remove procedure for Device " + rootDev.getUDN() + " started", null);

                rootDev.disable();
                DeviceManager deviceManagerLocal = Statics.ssdp.deviceMgr;
                EventManager eventManagerLocal = Statics.ssdp.eventMgr;

                // Without both managers the method returns after the map removal, disable and
                // expiration list unlink, leaving devices and serv untouched.
                if(null == deviceManagerLocal || null == eventManagerLocal) { removeFromExpList(rootCe,true); return; }

                // Managers are notified before the maps are cleared and before destroy runs.
                eventManagerLocal.removedRootDevice(rootDev, unsubscribe);
                deviceManagerLocal.removedRootDevice(rootDev);
                removeEmbeddedDevices(rootDev,unsubscribe);

                UPnPServiceImpl[] ser = rootDev.getServicesI();
                //the services of embedded devices are handled by removeEmbeddedDevices()
                if (null != ser) for(int i=0; i<ser.length; i++)
                {
                    //disable unsubscription of the service unless unsubscribing was requested
                    if (!unsubscribe) ser[i].disableUnsubscribe();

                    synchronized(serv)
                    {
                        // The key is rebuilt the same way CacheEntry builds it, from the parent
                        // UDN and the service id.
                        serv.remove(ser[i].getParentDevice().getUDN()+UDN_ID_SEPARATOR+ser[i].getId());
                    }
                }

                synchronized(devices) { devices.remove(rootDev.getUDN()); }
                // Unlinking reschedules the timer for the new head, or removes the listener when
                // the list becomes empty.
                removeFromExpList(rootCe,true);
                rootDev.destroy();

                Logger.trace(3, "Cache.java", 187, "Cache", "removeRootDevice", rootDev.getUDN() + " removed from the cache, because of " + reason + '.');
            }
        }
    }

    /**
     * Finds any root or embedded device by UDN; null when it is not cached.
     */
    public UPnPDeviceImpl getDevice(String udn)
    {
        CacheEntry ce;
        UPnPDeviceImpl result = null;
        synchronized(devices)
        {
            ce = (CacheEntry)devices.get(udn);

            if(ce!=null) result = ce.getDevice();
        }
        return result;
    }

    /**
     * id must be a serv key: the device UDN, UDN_ID_SEPARATOR, then the service id.
     */
    public UPnPServiceImpl getService(String id)
    {
        UPnPServiceImpl impl;

        // serv stores CacheEntry values, so the service is taken from the entry.
        synchronized(serv){ CacheEntry ce = (CacheEntry)serv.get(id); impl = null == ce ? null : ce.getService(); }
        return impl;

    }

    //only by rootDevs hash key
    CacheEntry getCacheEntry(Object uuid)
    {
        CacheEntry entry;

        // Null when no root device is cached under that key.
        synchronized(rootDevs){ entry = (CacheEntry)rootDevs.get(uuid); }

        return entry;
    }

    /**
     * Matches every cached service against an OSGi filter, using properties that Statics.fillProp
     * writes into one reused Hashtable. The table is cleared after each service so no property
     * carries into the next match. Returns an empty array when nothing matches.
     */
    public UPnPServiceImpl[] getService(Filter filter)
    {
        List tmp = new ArrayList(2);
        synchronized(serv)
        {
            Collection xtmp1 =  serv.values();
            UPnPServiceImpl xtmp;
            //props
            Hashtable props = new Hashtable(4);
            for(Iterator it =xtmp1.iterator();it.hasNext();)
            {
                xtmp = ((CacheEntry)it.next()).getService();
                if(xtmp!=null)
                {
                    //check the filters here....
                    Statics.fillProp(props,xtmp);
                    if(filter.match(props))
                    {
                        tmp.add(xtmp);
                    }
                }
                props.clear();
            }
        }
        return (UPnPServiceImpl[])tmp.toArray(new UPnPServiceImpl[tmp.size()]);
    }

    /**
     * Depth-first: each embedded device leaves devices, its services leave serv, then its own
     * embedded devices are handled. The root itself and its direct services are left to the
     * caller.
     */
    private void removeEmbeddedDevices(UPnPDeviceImpl upnpDevice, boolean unsubscribe)
    {
        UPnPDeviceImpl[] devs = upnpDevice.getEmbeddedDevices();
        if(0==devs.length)
        {
            return;
        }
        for(int i=0;i<devs.length;i++)
        {
            synchronized(devices) { devices.remove(devs[i].getUDN()); }

            UPnPServiceImpl[] servs = devs[i].getServicesI();
            if (null!=servs) for(int j=0; j<servs.length; j++)
            {
                //disable unsubscription of the service unless unsubscribing was requested
                if (!unsubscribe) servs[j].disableUnsubscribe();

                synchronized(serv) { serv.remove(servs[j].getParentDevice().getUDN()+UDN_ID_SEPARATOR+servs[j].getId()); }
            }
            removeEmbeddedDevices(devs[i], unsubscribe);
        }

    }

    /**
     * Inserts ce in ascending expiration order, before the first entry whose time is not smaller,
     * so equal times go ahead of existing entries. Example: with list 100, 300 and ce at 200, 100
     * < 200 moves on to 300, and 300 >= 200 places ce between them. ce must not already be linked
     * unless it is root, which is why updateInExpList unlinks first.
     */
    private void addInExpList(CacheEntry ce, boolean fixTimer)
    {
        synchronized(rootLock)
        {
            if(null==root)
            {
                root = ce;
            }
            else if (ce==root)
            {
                //done
            }
            else
            {
                CacheEntry tmp = root; //not null
                while(tmp!=null && ce!=null)
                {
                    if(tmp.getExpTime()<ce.getExpTime())
                    {
                        if(tmp.next==null)
                        {
                            tmp.next = ce;
                            ce.priv = tmp;
                            // Setting ce to null is what ends the loop after the entry is appended
                            // at the tail.
                            ce = null;
                        }else{
                            tmp = tmp.next;
                        }

                    }else{
                        //this is the place:
                        if(tmp.priv!=null) tmp.priv.next = ce; else root = ce;
                        ce.next = tmp;
                        ce.priv = tmp.priv;
                        tmp.priv = ce;
                        ce = null;
                    }
                }
            }
        } //sync end

        // fixTimer is false when the caller reschedules once itself after several list changes.
        if (fixTimer) updateTimer();
    }

    /**
     * Unlinks ce and moves root to its successor when ce is the head; an entry that is neither
     * root nor linked changes nothing.
     */
    private void removeFromExpList(CacheEntry ce, boolean fixTimer)
    {
        synchronized(rootLock)
        {
            if(null == root) {}
            else if(ce==root)
            {
                root = ce.next;
                if(root!=null)
                {
                    root.priv = null;
                    ce.next = null;
                    ce.priv = null;
                }
            }
            else
            {
                if(ce.next!=null) ce.next.priv = ce.priv;
                if(ce.priv!=null) ce.priv.next = ce.next;

                ce.next = null;
                ce.priv = null;
            }
        } //sync end

        if (fixTimer) updateTimer();
    }

    /**
     * Finds the linked entry equal to ce by hash key rather than identity and re-inserts it by its
     * stored expiration time, so callers set the new time on that stored entry first.
     */
    private void updateInExpList(CacheEntry ce)
    {
        synchronized(rootLock)
        {
            if(null!=root)
            {
                CacheEntry tmp = root;
                while(tmp!=null)
                {
                    if(tmp.equals(ce))
                    {
                        // Both calls skip the timer so it is rescheduled only once, after the
                        // move.
                        removeFromExpList(tmp,false);
                        addInExpList(tmp,false);
                        tmp = null;
                    }
                    else
                    {
                        tmp = tmp.next;
                    }
                }
            }

        } //sync end

        updateTimer();
    }

    public void terminate()
    {
        // The flag is set before updateTimer so that call removes the listener instead of
        // rescheduling.
        terminated = true;
        updateTimer(); // remove timer listener
    }

    /**
     * Re-checks every cached root device against Statics.devFilter and removes, with
     * unsubscription, those now rejected. The values are copied to an array first because
     * removeRootDevice changes rootDevs during the loop. The lock is reentrant, so those removals
     * run inside it.
     */
    public void cleanFilteredDevices()
    {
        synchronized(rootDevs)
        {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 379, "Cache", "cleanFilteredDevices", "rootDevs: " + rootDevs);

            if (rootDevs.isEmpty())
            {
                // nothing to search for in the cache 
                return ;
            }

            CacheEntry[] rootDeviceCacheEntries = (CacheEntry[]) rootDevs.values().toArray(new CacheEntry[rootDevs.size()]);
            for (int i = 0; i < rootDeviceCacheEntries.length; i++)
            {
                CacheEntry ce = rootDeviceCacheEntries[i];
                String udn = ce.getDevice().getUDN();

                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 387, "Cache", "cleanFilteredDevices", "will check if device " + udn + " is accepted by the new filters");

                if (!Statics.devFilter.isDeviceAcceptedByFilters(udn, ce.getDevice().getDescriptions(null)))
                {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 389, "Cache", "cleanFilteredDevices", "force removing device " + udn);
                    removeRootDevice(ce.hashKey(), true, "filter rejection");
                }
            }
        }
    }
    
    public void clearCache()
    {
        synchronized(rootDevs)
        {
            // Takes a fresh key snapshot on each pass and repeats until rootDevs is empty,
            // removing each device with unsubscription.
            while (!rootDevs.isEmpty())
            {
                Object[] rootDevsKeys = rootDevs.keySet().toArray();
                for (int i=0; i<rootDevsKeys.length; i++)
                {
                    removeRootDevice(rootDevsKeys[i], true, "cache cleaning");
                }
            }
        }
    }

    // --- implement TimerListener interface ---

    public void timer(int event)
    {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 408, "Cache", "timer", "Received timer notification.");

        try
        {
            Object expiredRootDeviceHashKey = null;
            // Because the list is sorted, only the head needs checking. Each pass removes one
            // expired device and then looks at the new head, and the loop stops at the first
            // unexpired head or on terminate.
            while (!terminated && null != (expiredRootDeviceHashKey = getExpiredRootDeviceHashKey()))
            {
                removeRootDevice(expiredRootDeviceHashKey, false, "timeout expired");
            }
        }
        catch (Throwable th)
        {
            Logger.trace(1, "Cache.java", 416, "Cache", "timer", "An error while processing timer notification.", th);
        }
        finally
        {
            // Rescheduling in finally keeps the timer running even when a removal throws.
            updateTimer();
        }
    }

    private Object getExpiredRootDeviceHashKey()
    {
        synchronized(rootLock)
        {
            // Returns the head's key once the current tick reaches its expiration time, otherwise
            // null.
            return null != root && Time.getTick() >= root.getExpTime() ? root.hashKey() : null;
        }
    }

    /**
     * Registers one callback for when the head expires, or removes the listener when terminated or
     * when the list is empty.
     */
    private void updateTimer()
    {
        if (terminated)
        {
            upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
            return;
        }

        long notifyAfter = 0; // next notification (in milliseconds)

        synchronized(rootLock)
        {
            if (null == root)
            {
                upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
                return;
            }

            notifyAfter = root.getExpTime() - Time.getTick();
        }

        // An overdue head gives a zero or negative delay, so it is raised to 1 ms and fires at
        // once. Example: expiration 5000 at tick 5200 gives -200, raised to 1.
        if(notifyAfter <= 0) notifyAfter = 1;

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Cache.java", 444, "Cache", "updateTimer", "Add timer listener for notification after: " + notifyAfter);
        upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, notifyAfter);
    }
    
    /**
     * Reports a change only from counts: the number of embedded devices, whether a services array
     * is present, and the number of services. Equal counts with different contents count as
     * unchanged.
     */
    private boolean isUpdatedUPnPDevice(UPnPDeviceImpl oldUPnPDevice, UPnPDeviceImpl newUPnPDevice)
    {
        if(null == oldUPnPDevice) return false;
        if(oldUPnPDevice.getEmbeddedDevices().length != newUPnPDevice.getEmbeddedDevices().length) return true;

        UPnPService[] oldUPnPDeviceServices = oldUPnPDevice.getServicesI();
        UPnPService[] newUPnPDeviceServices = newUPnPDevice.getServicesI();
        if(null == oldUPnPDeviceServices) return null != newUPnPDeviceServices;
        if(null == newUPnPDeviceServices) return true;
        return oldUPnPDeviceServices.length != newUPnPDeviceServices.length;
    }

    /**
     * Walks the tree depth-first, children before parent, and maps each UDN to its
     * getDescriptions(null) result; a later put for the same UDN overwrites the earlier one.
     */
    private static void collectDeviceDescriptions(UPnPDeviceImpl upnpDevice, Map deviceDescriptions)
    {
        UPnPDeviceImpl[] embeddedDevices = upnpDevice.getEmbeddedDevices();
        if (null != embeddedDevices) for (int i=0; i<embeddedDevices.length; i++)
        {
            collectDeviceDescriptions(embeddedDevices[i], deviceDescriptions);
        }

        deviceDescriptions.put(upnpDevice.getUDN(), upnpDevice.getDescriptions(null));
    }
}
