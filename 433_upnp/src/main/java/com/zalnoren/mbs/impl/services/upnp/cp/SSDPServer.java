/*
 * Starts and stops the SSDP side of the UPnP control point and exposes its runtime settings as a
 * service. startBundle builds the DeviceManager, EventManager, SearchHandler, object pools, Cache
 * and NOTIFY handler, registers the control point and device-filter services, and starts the
 * search thread. stopBundle tears these down in order. It must only follow a startBundle, because
 * it uses sr, eventMgr, rppool and Statics.cache without null checks. The inner
 * UPnPControlPointImpl changes static state in Statics, Shared and SSDPServer that the search
 * thread, cache and listeners read.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;
import com.zalnoren.util.pool.ObjectPool;

import java.net.DatagramSocket;
import java.util.Dictionary;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;

public class SSDPServer {

    /**
     * The index is registered with Logger once per class load, and every trace below runs only
     * when Logger.DEBUG and Logger.dbgProps[debugIndex] are both true.
     */
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.cp.SSDPServer");

    /**
     * Suspend (false) keeps the UPnPControlPoint and ManagedService registrations and deviceMgr
     * alive. Stop (true) unregisters both services and drops deviceMgr as well.
     */
    public static final boolean SSDPSERVER_STOP_MODE_SUSPEND    = false,
                                SSDPSERVER_STOP_MODE_STOP       = true;
    /** 
     * The unicast socket
     */
    public DatagramSocket unisocket;

    /**
     * The NOTIFY request processors pool 
     */
    public ObjectPool rppool;

    /**
     * Shows whether the SSDPServer is started.
     */
    public boolean started = false;

    /**
     * The event listener tracker
     */
    public EventManager eventMgr;

    /**
     * The device manager
     */
    public DeviceManager deviceMgr;

   
    /**
     * The NOTIFY request reader
     */
    public NotifyReader nr;

    /**
     * The M-SEARCH sender
     */
    public SearchHandler sr;

    /**
     * Created only once in startBundle and set back to null only on a full stop, so a suspend
     * followed by a restart reuses the same object and registration.
     */
    public UPnPControlPoint upnpcpi;

    /**
     * Cleared at the end of startBundle and set by the first stopBundle. Later stopBundle calls
     * skip the teardown and only do the unregistering done for stop mode.
     */
    public static boolean stopped = false;

    /**
     * The MX value (in seconds) of the M-SEARCH requests
     */
    public static int mx = 30;

    /**
     * A non-static inner class, so forceSearch reaches the enclosing instance's current sr.
     */
    public class UPnPControlPointImpl implements UPnPControlPoint {
        public void forceRemoveDeviceFromCache(UPnPDevice device) {
            // Only a root UPnPDeviceImpl is removed, by its UDN. Embedded devices and other
            // UPnPDevice implementations are ignored without error.
            if (device instanceof UPnPDeviceImpl) {
                UPnPDeviceImpl dev = (UPnPDeviceImpl) device;
                if (dev.isRoot())
                    forceRemoveDeviceFromCache(dev.getUDN());
            }
        }

        public void forceRemoveDeviceFromCache(String udn) {
            // Statics.cache is null while stopped, so a call made then does nothing.
            if (Statics.cache != null) {
                UPnPDeviceImpl upnpDevice = Statics.cache.getDevice(udn);
                if (null != upnpDevice && upnpDevice.isRoot()) {
                    // While the cache removes the device, the UDN stays recorded in pendingOut,
                    // and it is taken out afterwards. If the UDN is already recorded, the removal
                    // is skipped. notifyAll wakes any thread waiting on pendingOut.
                    synchronized (Statics.pendingOut) {
                        if (Statics.pendingOut.get(udn) == null) {
                            Statics.pendingOut.put(udn, udn);
                            Statics.cache.removeRootDevice(udn, false, "forced removal");
                            Statics.pendingOut.remove(udn);
                            Statics.pendingOut.notifyAll();
                        }
                    }
                }
            }
        }

        /**
         * Non-positive values are ignored. The listener lifetime in SearchHandler is mx*1.5
         * seconds, cast to int, so 30 gives 45. The MX header text is built from mx only once,
         * when SearchHandler's static strings initialise.
         */
        public void setMSearchTimeOut(int mx) {
            if (mx > 0)
                SSDPServer.mx = mx;
        }

        /**
         * Zero is accepted. SearchHandler then calls wait(0), so after the first search it waits
         * until forceSearch or terminate notifies it.
         */
        public void setMSearchInterval(int minutes) {
            if (minutes >= 0) SSDPServer.mSearchInterval = minutes;
        }

        public void setXCPDDownloadTimeout(int seconds) {
            // Values under 15 are ignored, and the timeout is kept in milliseconds: 20 becomes
            // 20000.
            if (seconds >= 15) {
                Shared.httpGetTimeout = seconds * 1000;
            }
        }

        public void forceSearch() {
            // Only wakes the search thread's wait, so it has an effect only after startBundle has
            // created sr.
            sr.forceSearch();
        }

        public Object addAcceptDeviceFilter(String ldapFilter) throws InvalidSyntaxException {
            return Statics.devFilter.addAcceptDeviceFilter(ldapFilter);
        }

        public Object addRejectDeviceFilter(String ldapFilter) throws InvalidSyntaxException {
            return Statics.devFilter.addRejectDeviceFilter(ldapFilter);
        }

        public void removeDeviceFilter(Object key) {
            Statics.devFilter.removeDeviceFilter(key);
        }

        /**
         * The UDN branch takes precedence over the filter branch, and only the UDN branch checks
         * the URLs. The dictionary is stored under the returned key, and a later map with the same
         * key replaces it. For example, UDN "uuid:1" with service id "urn:s" gives
         * "UPnP.device.UDNuuid:1:pkk:urn:s".
         */
        public Object addServiceUrlsReplacement(Dictionary map) {
            if (map.get("upnp.cp.upnpservice.url.replacement.service") == null)
                throw new IllegalArgumentException("The dictionary must contain a key UPnPControlPoint.UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE");

            String udn = (String) map.get("UPnP.device.UDN");
            Filter filter = (Filter) map.get("upnp.cp.filter");
            String scpdurl = (String) map.get("upnp.cp.upnpservice.SCPDURL");
            String eventsub = (String) map.get("upnp.cp.upnpservice.eventSubURL");
            String control = (String) map.get("upnp.cp.upnpservice.controlURL");

            Object key = null;
            if (Logger.DEBUG && Logger.dbgProps[debugIndex])
                Logger.trace(0, "SSDPServer.java", 145, "SSDPServer.UPnPControlPointImpl", "addServiceUrlsReplacement",
                             "scpdurl=" + scpdurl + " eventsub=" + eventsub + " control=" + control, null);
            if (udn != null) {
                String id = (String) map.get("UPnP.service.id");
                if (id == null) throw new IllegalArgumentException("The UDN or the service id is null");
                if (scpdurl == null && eventsub == null && control == null) throw new IllegalArgumentException("At least one URL must be provided");
                if (scpdurl != null)
                    if (!scpdurl.toLowerCase().startsWith("http://")) throw new IllegalArgumentException("all urls must start with http://");
                if (eventsub != null)
                    if (!eventsub.toLowerCase().startsWith("http://")) throw new IllegalArgumentException("all urls must start with http://");
                if (control != null)
                    if (!control.toLowerCase().startsWith("http://")) throw new IllegalArgumentException("all urls must start with http://");

                key = "UPnP.device.UDN" + udn + ":pkk:" + id;
            } else if (filter != null) {
                String deviceType = (String) map.get("UPnP.device.type");
                String serviceType = (String) map.get("UPnP.service.type");
                if (deviceType == null || deviceType.length() <= 0 || serviceType == null || serviceType.length() <= 0) 
                    throw new IllegalArgumentException("To use ldap filter to replace the service urls you MUST supply the device and the service type");
                key = "UPnP.device.type" + deviceType + ":pkk:" + serviceType;
            } else {
                throw new IllegalArgumentException("Both UDN and Filter keys are missing. At least one must be present!");
            }
            // The same lock guards removal, so concurrent add and remove calls do not interleave
            // on the map.
            synchronized (Statics.urlReplacements) {
                Statics.urlReplacements.put(key, map);
            }
            return key;
        }

        public void removeServiceUrlsReplacement(Object key) {
            // A null key is ignored rather than passed to the map.
            if (key != null) {
                synchronized (Statics.urlReplacements) {
                    Statics.urlReplacements.remove(key);
                }
            }
        }
    }

    /**
     * This method is used by main execution thread to start all
     * helper threads, such as DeviceManager, Statics.cache, ObjectPool and etc...
     * @exception InvalidSyntaxException If the event listener filter is invalid.
     */
    public void startBundle() throws InvalidSyntaxException {
        // Reused if a suspend kept it. eventMgr and sr are rebuilt on every start.
        if (deviceMgr == null) deviceMgr = new DeviceManager();
        eventMgr = new EventManager();
        sr = new SearchHandler(Shared.netInterfaces, Shared.upnpChannels);

        // EventManager and SearchHandler serve as the object factories for these pools. The
        // SearchHandler pool hands out DatagramSocketListener instances to the search thread.
        Statics.listenerAdders = new ObjectPool(eventMgr, 2, 4, 2);

        Statics.datagramListeners = new ObjectPool(sr, 2, 4, 2);

        // For example, the filter is "(objectClass=org.osgi.service.upnp.UPnPEventListener)". A
        // bad filter throws InvalidSyntaxException here, before the cache and NOTIFY handler
        // exist.
        Shared.bc.addServiceListener(eventMgr, "(objectClass=" + UPnPEventListener.class.getName() + ')');

        rppool = new ObjectPool(new RequestProcessor(), 4, 10, 4);
        
        // stopBundle sets this back to null, which disables forceRemoveDeviceFromCache.
        Statics.cache = new Cache(Shared.upnpExecContext);
        
        nr = new NotifyReader();
        Shared.httpServer.addHandler(nr, "NOTIFY");

        started = true;

        if (Logger.DEBUG && Logger.dbgProps[debugIndex])
            Logger.trace(0, "SSDPServer.java", 206, "SSDPServer", "startBundle", "UPnP Bundle Started", null);

        // On a restart after suspend these registrations still exist and are not repeated.
        if (upnpcpi == null) {
            upnpcpi = new UPnPControlPointImpl();
            upnpcpsr = Shared.bc.registerService(UPnPControlPoint.class.getName(), upnpcpi, null);
        }

        if (devFilterSr == null)
            devFilterSr = Shared.bc.registerService(ManagedService.class.getName(), Statics.devFilter, Statics.devFilter.getServiceProperties());
        // A Thread can be started only once, which is why sr is recreated at the top of
        // startBundle before this call.
        sr.start();

        if (Logger.DEBUG && Logger.dbgProps[debugIndex])
            Logger.trace(0, "SSDPServer.java", 214, "SSDPServer", "startBundle", "initial M-SEARCH has been send", null);

        stopped = false;
    }

    private ServiceRegistration upnpcpsr, devFilterSr;

    /**
     * This method is used by main execution thread to stop all
     * helper threads, such as DeviceManager, Statics.cache, ObjectPool and etc...
     */
    public void stopBundle(boolean stopMode) {
        // A full stop also drops the services that an earlier suspend kept registered.
        if (stopMode && upnpcpsr != null) {
            // upnpcpsr is only set inside startBundle, after devFilterSr has been registered or
            // found already set, so devFilterSr is non-null here.
            upnpcpsr.unregister();
            upnpcpsr = null;

            devFilterSr.unregister();
            devFilterSr = null;
            upnpcpi = null;
        }
        if (!stopped) {
            stopped = true;


            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) 
                Logger.trace(0, "SSDPServer.java", 228, "SSDPServer", "stopBundle", "Stopping the Search thread", null);
            // The search thread is stopped and awaited first, so it takes no more listeners from
            // the pools during teardown. waitFor polls every 100 ms until run returns.
            sr.terminate();
            sr.waitFor();

            if (Logger.DEBUG && Logger.dbgProps[debugIndex])
                Logger.trace(0, "SSDPServer.java", 231, "SSDPServer", "stopBundle", "Search thread stopped", null);

            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) 
                Logger.trace(0, "SSDPServer.java", 232, "SSDPServer", "stopBundle", "Removing the NOTIFY handler", null);
            Shared.httpServer.removeHandler("NOTIFY");

            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) 
                Logger.trace(0, "SSDPServer.java", 234, "SSDPServer", "stopBundle", "Removing the EventListener", null);
            Shared.bc.removeServiceListener(eventMgr);
            // The NOTIFY handler and event listener are removed before their pools and the cache
            // are cleared, so no new requests reach them.
            rppool.clear();

            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) 
                Logger.trace(0, "SSDPServer.java", 237, "SSDPServer", "stopBundle", "Stopping Cache Thread", null);
            // The cache is terminated, then emptied, then dropped, matching the null check in
            // forceRemoveDeviceFromCache.
            Statics.cache.terminate();
            
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) 
                Logger.trace(0, "SSDPServer.java", 239, "SSDPServer", "stopBundle", "OK\r\nClearing the cache", null);
            Statics.cache.clearCache();
            Statics.cache = null;

            Statics.listenerAdders.clear();
            Statics.listenerAdders = null;

            synchronized (RequestSinck.invalidUrls) {
                // The list is cleared under its own lock, as other threads share it.
                RequestSinck.invalidUrls.clear();
            }
            eventMgr = null;
            started = false;
            nr = null;
            // On suspend deviceMgr survives, so the next startBundle keeps the same device
            // manager.
            if (stopMode) deviceMgr = null;
        }
    }

    /**
     * This interval (in minutes) specifies how often the initial discovery message 
     * should be sent.
     */
    static int mSearchInterval = 0;
}
