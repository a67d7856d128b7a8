package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectPool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * This contains some static data belonging to a control point and
 * some initialization logic.
 */
public final class Statics {

    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.Statics");

    /*
     * Static, i.e. common for all CP - related constants and fields.
     */

    /**
     * Prefix for all traces produced from CP - related classes.
     */
    public static final String UPNP_CP_PREFIX = "[UPnPDriver.ControlPoint] - ";

    public static final String IP_FILTER_KEY  = "ip";

    /**
     * The declared value of the CACHE-CONTROL header.
     */
    static String cacheControl = "";

    // The UPnP:evSick signal port.
    public static int evSickPort = -1;

    /**
     * SSDP server - the central point of the control point side
     * discovery functionality.
     */
    public static SSDPServer ssdp;

    /**
     * Cache of discovered devices.
     */
    public static Cache cache;

    /**
     * The device filtering logic.
     */
    public static DeviceFiltering devFilter;

    /**
     * The filter applied to all SSDP headers filtering the discovery
     * process.
     */
    public static Filter headersFilter;

    /**
     * Pending requests for description documents.
     * <p>
     * The key of outer map is the local address used for discovery
     * and the value is a map storing pending requests per device,
     * the keys are UUID and the values are sets of
     * descriptions opened to be read.
     */
    public static Map pendingIn;

    /**
     * The sending counterpart of pendingIn.
     */
    public static Map pendingOut;

    /**
     * The filter used to filter the discovery by IP address.
     */
    public static Filter clientIPFilter;


    /**
     * Subscription managers keyed by subscription id.
     */
    static Map sidSubMan;

    /**
     * Subscription managers keyed by service.
     */
    static Map servSubMan;

    /**
     * Requests waiting to be processed.
     */
    static List waitingRequests;

    /**
     * Sync object guarding waitingRequests and waitingRequestsCount.
     */
    static final Object WAITING_REQUESTS_SYNC = new Object();

    /**
     * Number of requests in Waiting list.
     */
    static long waitingRequestsCount = 0;

    /*
     * Period for which SSDP alive messages are ignored; configured in
     * seconds, stored in milliseconds.
     */
    static long ignoreSSDPAliveFor = 18;

    /*
     * This is the global setting prohibiting updates of fake devices.
     */
    static boolean skipFakeDeviceUpdates;

    public static boolean tryToParseUnknownMinorVersion = true;

    public static Map urlReplacements = new HashMap(1);

    /**
     * These 12 headers are used on the long path of processing discoveries. So
     * it is better to be static field created once.
     */
    public static String[] hdrs = new String[] {
        "ST","NT","NTS","USN","HOST","CACHE-CONTROL","LOCATION","SERVER","ST","MAN","OPT","NLS"
    };

    public static ObjectPool evSenders;

    public static long ignoreInvalidDCPDLocationFor = 60000L;
	/**
	 * Pool of listener adders.
	 */
    public static ObjectPool listenerAdders;
	
	/**
	 * Pool of datagram listeners.
	 */
    public static ObjectPool datagramListeners;

	// If true, static resources are freed.
	private static boolean freed = true;

    public static boolean generalStop = false;

    public static String[] exportBaseUrl = new String[1];
    
    /**
     * Collections must exist before updateProperties and startBundle run, because the SSDP server
     * may use them as soon as it starts. The server is published to Shared only after it has
     * started, and freed is cleared last so free() will act.
     */
    public static void init() throws InvalidSyntaxException {
        pendingIn = new HashMap(2);
        pendingOut = new HashMap(2);
        sidSubMan = new HashMap(5);
        servSubMan = new HashMap(5);
        waitingRequests = new ArrayList(5);
        urlReplacements = new HashMap(2);
        devFilter = new DeviceFiltering();
        evSenders = new ObjectPool(UPnPServiceImpl.EventSender.class, 4, 10, 4);
        ssdp = new SSDPServer();
        updateProperties();
        ssdp.startBundle();
        Shared.ssdpServer = ssdp;
        freed = false;
        generalStop = false;
    }

	/**
	 * Does nothing unless init has run since the last free, so repeated calls are harmless.
	 * generalStop is raised before the SSDP server stops, so running work can see the shutdown.
	 */
	public static void free() {
		if(!freed) {
			freed = true;
			generalStop = true;
			//Clear the waiting requests set.
			synchronized(WAITING_REQUESTS_SYNC) {
				if(waitingRequests != null) {
					waitingRequests.clear();
				}
				waitingRequestsCount = 0;
			}

			if (Logger.DEBUG
				&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(
                    0,
                    "Statics.java",
                    147,
                    "Statics",
                    "free",
                    "Stopping CP.",
                    null);
            }
			ssdp.stopBundle(true);
			if (Logger.DEBUG
                && Logger.dbgProps[___dbgindex]) {
                Logger.trace(
                    0,
                    "Statics.java",
                    149,
                    "Statics",
                    "free",
                    "CP stopped.",
                    null);
            }
			// servSubMan is cleared under the sidSubMan lock as well, so both maps are emptied
			// together.
			synchronized (sidSubMan) {
				sidSubMan.clear();
				servSubMan.clear();
			}
			if (evSenders != null) {
			    evSenders.clear();
			}
			if (urlReplacements != null) {
			    synchronized (urlReplacements) {
                    urlReplacements.clear();
                }
			}
		}
	}
    
    private static void updateProperties() {
        int value = PropertiesAccess.getInteger("mbs.upnp.cp.mx", SSDPServer.mx);
        // MX is forced to at least 1.
        SSDPServer.mx = value > 1 ? value : 1;
        
        value = PropertiesAccess.getInteger("mbs.upnp.cp.msearchinterval", 0);
        // Negative intervals are clamped to 0.
        SSDPServer.mSearchInterval = value > 0 ? value : 0;
        
        long v = PropertiesAccess.getLong("mbs.upnp.cp.ignore_ssdpalive_for",
				18L);
        // Configured in seconds and stored in milliseconds, with a floor of one second; e.g. 18
        // gives 18000 and 0 gives 1000.
        ignoreSSDPAliveFor = (v > 1L ? v : 1L) * 1000;
        v = Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.cp.invalid_location_header_for", null), 60000L);
        // Unlike the alive period, this property is already in milliseconds; any value of zero or
        // below falls back to 1000 ms, not to the 60000 default.
        ignoreInvalidDCPDLocationFor = v > 0L ? v : 1 * 1000;
        // The flag is changed only when the property is set, so an absent property keeps the
        // default of true.
        if(PropertiesAccess.getProperty("mbs.upnp.cp.ignore-different-minor-version", null) != null)
            tryToParseUnknownMinorVersion = PropertiesAccess.getBoolean("mbs.upnp.cp.ignore-different-minor-version");
        skipFakeDeviceUpdates = PropertiesAccess.getBoolean("mbs.upnp.cp.skipFakeDeviceUpdates");
        String headersFilterProp = PropertiesAccess.getProperty("mbs.upnp.cp.headersFilter");
        if(null != headersFilterProp) {
            try {
                      // If the syntax is invalid, the error is traced and headersFilter keeps its
                      // earlier value, so discovery is not filtered by headers.
                      headersFilter = Shared.bc.createFilter(headersFilterProp);
            } catch (InvalidSyntaxException ise) {
                Logger.trace(
                        1,
                        "Statics.java",
                        186,
                        "Statics",
                        "updateProperties",
                        "The headers filter is not valid LDAP filter: " + headersFilterProp,
                        ise);
            }
        }
        String clientIPFilterProp = PropertiesAccess.getProperty("mbs.upnp.cp.ipFilter");
        
        if(clientIPFilterProp != null) {
            StringTokenizer filtersTokenizer = new StringTokenizer(clientIPFilterProp, ",");
            int tokCount = filtersTokenizer.countTokens();
            if(tokCount > 0) {
                StringBuilder filterBuff = new StringBuilder();
                if(tokCount > 1)
                    filterBuff.append("(|");
                while(filtersTokenizer.hasMoreTokens()) {
                    filterBuff.append('(');
                    filterBuff.append(IP_FILTER_KEY);
                    filterBuff.append('=');
                    filterBuff.append(filtersTokenizer.nextToken().trim());
                    filterBuff.append(')');
                }
                if(tokCount > 1)
                    filterBuff.append(')');
                try {
                    clientIPFilter = Shared.bc.createFilter(filterBuff.toString());
                } catch (InvalidSyntaxException ise) {
                    Logger.trace(
                            1,
                            "Statics.java",
                            213,
                            "Statics",
                            "updateProperties",
                            "The client ip filter is not valid LDAP filter: "
                                            + clientIPFilterProp,
                            ise);
                }
            }
        }
    }

    /**
     * Returns the EventSinck URL - used by subscribe/renew subscription
     * and unsubscribe.
     *
     * @param iface
     *            network interface to match for Event Sinck address
     * @return the Event Sinck URL in format -
     *         http://iface_address:port/Gateway_Runtime_UPnP_EventSinck;
     */
    public static String getEventSinck(InetAddress iface) {
        // A wildcard address is replaced by the first known interface. Any failure, such as an
        // empty interface array, is only traced, and the wildcard is kept.
        if (iface.getHostAddress().equals("0.0.0.0")) {
            try {
                iface = Shared.netInterfaces[0];
            } catch (Throwable t) {
                Logger.trace(
                        1,
                        "Statics.java",
                        224,
                        "Statics",
                        "getEventSinck",
                        "An unexpected exception.",
                        t);
            }
        }
        // Returns null when the address is not one of the known interfaces. The port always comes
        // from the first HTTP server, whichever interface matched.
        for (int i = 0; i < Shared.netInterfaces.length; i++) {
            if (Shared.netInterfaces[i].equals(iface)) {
                return "http://"
                        + (Shared.nip.getUrlHostAddress(iface)) + ":"
                        + Shared.httpServers[0].getLocalPort()
                        + "/Gateway_Runtime_UPnP_EventSinck";
            }
        }
        return null;
    }

    /**
     * Fill specified properties dictionary with properties for specified
     * UPnPServ.
     *
     * @param props
     *            the dictionary to fill
     * @param serv
     *            the service whose properties are added
     */
    public static void fillProp(Dictionary props, UPnPServiceImpl serv) {
        // A null service leaves props untouched. Each property is put only when its value is
        // non-null, which Dictionary requires.
        if (serv == null) {
            return;
        }
        UPnPDeviceImpl dev = serv.getParentDevice();
        if (dev != null){//throgh device
            if (dev.getUDN()!=null)//device properties
                props.put("UPnP.device.UDN", dev.getUDN());
            if (dev.getDeviceType()!=null)
                props.put("UPnP.device.type", dev.getDeviceType());
        }
        if(serv.getId()!=null)
            props.put("UPnP.service.id", serv.getId());
        if(serv.getType()!=null)
            props.put("UPnP.service.type", serv.getType());
    }

    /**
     * Finds the external URL replacement of the given type for a service.
     * Replacements are looked up first by device UDN and service id, then
     * by device type and service type, where the latter also has to match
     * the filter stored with the replacement against the device properties.
     *
     * @param type
     *            the key of the replacement to return
     * @param dp
     *            the UPnP device properties
     * @param service
     *            the UPnP service properties
     * @return the replacement, or null if none matches.
     */
    public static String getExternalUrlFixup(String type,
            DeviceProp dp, ServiceProp service) {
        // Lookup by UDN plus service id takes precedence. Once a UDN entry exists, the type-based
        // entry is never consulted, even if the UDN entry lacks the requested key.
        String result = null;
        synchronized (urlReplacements) {
            if (urlReplacements.isEmpty()) {
                return result;
            }
            String key = "UPnP.device.UDN" + dp.udn
					+ ":pkk:" + service.id;
            Dictionary dic = (Dictionary) urlReplacements.get(key);
            if (dic != null) {
                result = (String) dic.get(type);
            } else {
                key = "UPnP.device.type" + dp.deviceType
                        + ":pkk:" + service.serviceType;
                dic = (Dictionary) urlReplacements.get(key);
                if (dic != null) {
                    // A type-based entry with no stored filter never matches, so a filter is
                    // required for this path.
                    Filter f = (Filter) dic.get(
                            "upnp.cp.filter");
                    if (f != null) {
                        // Device properties are generated once and cached on dp for later lookups.
                        if (dp.preGenProps == null) {
                            dp.preGenProps = UPnPDeviceImpl.genProps(dp);
                        }
                        if (f.match(dp.preGenProps)) {
                            result = (String) dic.get(type);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Removes one pending description URL, or all URLs of the device when url is null. Empty inner
     * sets and maps are pruned, so pendingIn never keeps an empty entry for an address or UUID.
     * Returns true only if something was actually removed.
     */
    public static boolean removePendingInRequest(String uuid, String url, InetAddress localAddress) {
        Map ifaceUrls = (Map) pendingIn.get(localAddress);
        boolean isRemoved = false;
        if(null != ifaceUrls) {
            Set deviceUrls = (Set) ifaceUrls.get(uuid);
            if(null != deviceUrls) {
                if(null != url) {
                    isRemoved = deviceUrls.remove(url);
                } else {
                    // With a null url the result is true only if the set held at least one URL
                    // before clearing.
                    isRemoved = !deviceUrls.isEmpty();
                    deviceUrls.clear();
                }
                if(deviceUrls.isEmpty()) {
                    ifaceUrls.remove(uuid);
                    if(ifaceUrls.isEmpty()) {
                        pendingIn.remove(localAddress);
                    }
                }
            }
        }
        // Called on every exit, even when nothing was removed, so waiters on pendingIn wake up and
        // recheck. Object.notifyAll throws IllegalMonitorStateException unless the caller holds
        // the pendingIn monitor, so callers must synchronize on pendingIn.
        pendingIn.notifyAll();
        return isRemoved;
    }

    /**
     * Registers a description URL as being read for a device on a local address, creating the
     * nested map and set as needed. Returns false if the same URL is already pending, which lets
     * callers skip a duplicate download. Callers must hold the pendingIn monitor, since the
     * HashMaps are not synchronized.
     */
    public static boolean addPendingInRequest(String uuid, String url, InetAddress localAddress) {
        Map ifaceUrls = (Map) pendingIn.get(localAddress);
        if(null == ifaceUrls) {
            ifaceUrls = new HashMap();
            pendingIn.put(localAddress, ifaceUrls);
        }
        Set deviceUrls = (Set) ifaceUrls.get(uuid);
        if(null == deviceUrls) {
            deviceUrls = new HashSet();
            ifaceUrls.put(uuid, deviceUrls);
        }
        return deviceUrls.add(url);
    }

    /**
     * True when no device on any address has a pending URL. Empty sets are checked as well as
     * missing entries, so an unpruned empty set still counts as empty.
     */
    public static boolean arePendingInRequestsEmpty() {
        for(Iterator ifaceUrlsIter = pendingIn.values().iterator(); ifaceUrlsIter.hasNext();) {
            for(Iterator deviceUrlsIter = ((Map) ifaceUrlsIter.next()).values().iterator();
                    deviceUrlsIter.hasNext();) {
                Set deviceUrls = (Set) deviceUrlsIter.next();
                if(!deviceUrls.isEmpty()) return false;
            }
        }
        return true;
    }

	private Statics() {}
}
