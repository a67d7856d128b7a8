/*
 * Exports local UPnP devices over SSDP and answers multicast discovery requests. startBundle
 * builds the state that the other methods read through static fields: a pool of RequestParser
 * objects, the device Cache, the EventManager, timing values and HTTP handlers. It then starts a
 * ServiceImporter that brings in the devices. export validates a root device, caches it and its
 * embedded devices, and runs a pooled parser on the calling thread. cancelExport drops
 * subscribers, runs a parser and then uncaches the devices. parse hands incoming M-SEARCH requests
 * to pooled parsers on the shared thread pool, one at a time per sender, and genSID builds
 * UUID-shaped subscription identifiers.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.MulticastRequestProcessor;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;

/**
 * Most of its state is static, so every instance shares the pool, cache, managers and timing
 * values; stopBundle nulls them, and export and cancelExport check for that.
 */
public class SSDPClient implements MulticastRequestProcessor {
    
    /**
     * Index into Logger.dbgProps; each trace below runs only when Logger.DEBUG and this flag are
     * both set.
     */
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.SSDPClient");
    /**
     * Used only by genSID to supply the random groups of a SID.
     */
    private static         Random   rand   = new SecureRandom();
    public  static final   String   DEBUGB = "[UPnPDriver.Export] - ";
    public  static Cache            cache  = null;
    /**
     * stopBundle clears this map while holding its own monitor, so other access to it should lock
     * the same map.
     */
    static  final          Map      PROCESSING_ROOT_DEVICES = new HashMap(5);

    private static final String PARSING_REQUEST_NAME_PREFIX = DEBUGB + "Search Request Parser. Parsing Request From ";
    
    public static       EventManager evman          = null;
    public static   ControlManager ctrlMan          = null;
    public static           ObjectPool      rqPool         = null;
    public static           ServiceImporter         si           = null;
    public static final String MSEARCH = "M-SEARCH * HTTP/1.1";

    public boolean started = false;
    
    public static final long MAX_AGE_DEF_VAL = 1800; // in seconds - 30 mins by default
    public static long maxAge = MAX_AGE_DEF_VAL;
    
    public static final int REANOUNCE_BEFORE_PERCENT_DEF_VAL = 10; // in percents
    public static int reanounceBeforePercent = REANOUNCE_BEFORE_PERCENT_DEF_VAL;
    /**
     * With the defaults this is (1800 * 10 / 100) * 1000 = 180000 ms. It is recomputed in
     * startBundle once the properties are read.
     */
    public static long reanounceBefore = (maxAge * reanounceBeforePercent / 100) * 1000;
    
    /**
     * Static, so the assignment through this in startBundle sets the value for all instances.
     */
    static int port;
    
    /**
     * Builds one port per entry of Shared.netInterfaces, all equal to the multicast port, so the
     * array lines up index by index with the interface array passed to setRequest.
     */
    static int[] generatePortArray() {
        int[] ports = new int[Shared.netInterfaces.length];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = port;
        }
        return ports;
    }
    
    /**
     * Holds host:port keys of M-SEARCH senders whose request is queued or running, so that parse
     * skips duplicates; the key is also handed to the parser as its last argument.
     */
    static Map lastRequests = new HashMap(20);

    public void startBundle() throws IOException, UPnPException {
        this.port = Shared.multicastPort;
        // Pooled parsers are returned by calling clear on them, which every caller below does on
        // both the success and the failure path.
        rqPool = new ObjectPool(new RequestParser(), 2, 4, 2);
        cache = new Cache(Shared.upnpExecContext);

        evman = new EventManager(Shared.upnpExecContext);
        ctrlMan = new ControlManager();
        // Shared.parseLong receives the current value as its fallback argument.
        maxAge = Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.em.max_age", null), maxAge);
        // The property gives the percent of max age that passes before readvertising, so the
        // percent kept is its complement; e.g. a property of 80 gives 100 - 80 = 20. The default
        // passed is 100 - 10 = 90, which keeps 10.
        reanounceBeforePercent = 100 -
                                 (int)Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.em.readvertise_timeout", null), 100 - reanounceBeforePercent);
        // The seconds value is truncated before scaling to milliseconds; e.g. maxAge 95 with 10
        // percent gives 950 / 100 = 9, then 9000 ms.
        reanounceBefore = (maxAge * reanounceBeforePercent / 100) * 1000;

        // One handler instance serves all five HTTP methods, and stopBundle removes the same five
        // by method name.
        HttpHandler httpHandler = new HttpHandler();
        Shared.httpServer.addHandler(httpHandler, "GET");
        Shared.httpServer.addHandler(httpHandler, "POST");
        Shared.httpServer.addHandler(httpHandler, "M-POST");
        Shared.httpServer.addHandler(httpHandler, "SUBSCRIBE");
        Shared.httpServer.addHandler(httpHandler, "UNSUBSCRIBE");
        
        // Importing runs last, after the cache, managers and handlers exist, because the devices
        // it brings in are exported through them. started is set only afterwards, so parse ignores
        // requests until then.
        si = new ServiceImporter(this, Shared.bc);
        si.importAllServices();

        started = true;
    }
    
    public void stopBundle() {
        Shared.httpServer.removeHandler("GET");
        Shared.httpServer.removeHandler("POST");
        Shared.httpServer.removeHandler("M-POST");
        Shared.httpServer.removeHandler("SUBSCRIBE");
        Shared.httpServer.removeHandler("UNSUBSCRIBE");
        
        // Services are released before the cache and event manager are terminated.
        si.ungetServices();
        si = null;

        cache.terminate();
        evman.terminate();

        synchronized (PROCESSING_ROOT_DEVICES) {
            PROCESSING_ROOT_DEVICES.clear();
        }

        // The nulled fields make any late export or cancelExport return early; rqPool is kept.
        ctrlMan = null;
        cache = null;
        evman = null;
        started = false;
    }

    /**
     * Makes automatic integrity check of a ExportedDevice
     * will check the root device and all its embedded devices, including their services.
     * If the device and all embedded devices have valid metadata, the check passes.
     * @param rootDevice - the device for atomatic checking
     * @throws UPnPException - if the device has not valid metadata
     */
    private void checkRootDeviceIntegrity(ExportedDevice rootDevice)
        throws UPnPException
    {
        checkDeviceIntegrity(rootDevice);
        // Only the array returned by getEmbeddedDevices is walked here, with no further recursion.
        ExportedDevice[] embDevices = rootDevice.getEmbeddedDevices();
        if (embDevices != null && embDevices.length > 0) {
            for (int i = 0; i < embDevices.length; i++) {
                checkDeviceIntegrity(embDevices[i]);
            }
        }
    }

    private String getInvalidDeviceMessageBegin(ExportedDevice device) {
        return "The UPnP Device described by the OSGi Service" + device.getServiceReferance();
    }

    /**
     * Checks all properties of a ExportedDevice for valid maximum length in chars and presence of reqired properties
     * @param device - the device
     * @throws UPnPException - if the device has invalid data or not all required data is presented
     */
    private void checkDeviceIntegrity(ExportedDevice device) throws UPnPException
    {
        // Each checkProperty call fails when a required value is null or empty. The length limit
        // is applied only when the last argument is true.
        Map props = device.getDefaultProperties();
        checkProperty(device, "UPnP.device.type", device.getDeviceType(), true, 65, true);
        checkProperty(device, "UPnP.device.friendlyName", (String)props.get(UPnPDevice.FRIENDLY_NAME), true, 64, false);
        checkProperty(device, "UPnP.device.manufacturer", (String)props.get(UPnPDevice.MANUFACTURER), true, 64, false);
        checkProperty(device, "UPnP.device.manufacturerURL", (String)props.get(UPnPDevice.MANUFACTURER_URL), false, Integer.MAX_VALUE, false);
        checkProperty(device, "UPnP.device.modelDescription", (String)props.get(UPnPDevice.MODEL_DESCRIPTION), false, 128, false);
        checkProperty(device, "UPnP.device.modelName", (String)props.get(UPnPDevice.MODEL_NAME), true, 32, false);
        checkProperty(device, "UPnP.device.modelNumber", (String)props.get(UPnPDevice.MODEL_NUMBER), false, 32, false);
        checkProperty(device, "UPnP.device.modelURL", (String)props.get(UPnPDevice.MODEL_URL), false, Integer.MAX_VALUE, false);
        checkProperty(device, "UPnP.device.serialNumber", (String)props.get(UPnPDevice.SERIAL_NUMBER), false, 64, false);
        // UDN is required, so checkProperty has already rejected null or empty before startsWith
        // runs.
        String tmp = (String)props.get(UPnPDevice.UDN);
        checkProperty(device, "UPnP.device.UDN", tmp, true, Integer.MAX_VALUE, false);
        if (!tmp.startsWith("uuid:")) {
            throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has invalid UDN. The UDN must begin with \"uuid:\"");
        }
        tmp = (String)props.get(UPnPDevice.UPC);
        checkProperty(device, "UPnP.device.UPC", tmp, false, 12, true);
        // The UPC is optional. When present it is at most 12 characters and must parse as a long,
        // which 12 digits always fits.
        if (tmp != null) {
            try {
                Long.parseLong(tmp);
            } catch (NumberFormatException nfe) {
                throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has invalid UPC must be all numeric", nfe);
            }
        }
        
        // check the services
        ExportedService[] services = device.getServices();
        if (services != null && services.length > 0) {
            // Service IDs need to be unique only within this one device, since the table is
            // created again for each call.
            Hashtable ids = new Hashtable(services.length);
            for (int i = 0; i < services.length; i++) {
                ExportedService service = services[i];
                String type = service.getType();
                checkProperty(device, "Service Type", type, true, Integer.MAX_VALUE, false);
                // Rejects a type whose last colon, which comes before the version suffix, is past
                // index 64.
                if (type.lastIndexOf(':') > 64) {
                    throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has invalid propery \"Service Type\": the length is more then " + 64 + " chars");
                }
                String id = service.getID();
                checkProperty(device, "Service Id", id, true, 64, true);
                if (ids.get(id) != null) {
                    throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has invalid propery \"Service Id\": the Service Id '" + id + "' is not unique!");
                }
                ids.put(id, id);
                // Every service needs at least one state variable; each variable's name is
                // required, and its 32 limit is passed with the flag off.
                if (service.getServiceStateVariables() == null || service.getServiceStateVariables().length <= 0) {
                    throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has invalid propery \"SSV\": the Service with id '" + id + "' has not definet at least one variable");
                }
                for (int j = 0; j < service.getServiceStateVariables().length; j++) {
                    ServiceStateVariable var = service.getServiceStateVariables()[j];
                    checkProperty(device, "UPnP State Variable Name", var.getName(), true, 32, false);
                }
            }
        }
    }
    
    /**
     * Throws error code 501 with the device's service reference in the message. An empty string
     * counts as missing.
     */
    private void checkProperty(ExportedDevice device, String name, String value, boolean required, int maxLength, boolean exception)
        throws UPnPException
    {
        if (value != null && value.length() > 0) {
            if (value.length() > maxLength && exception) {
                throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has invalid propery \"" + name + "\": the length is more then " + maxLength + " chars");
            }
        } else if (required) {
            throw new UPnPException(501, getInvalidDeviceMessageBegin(device) + " has not secified the required property \"" + name + '"');
        }
    }

    /**
     * Validation runs before anything is added to the cache, so a device that fails it is never
     * cached or announced.
     */
    void export(ExportedDevice rootDevice) throws UPnPException {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "SSDPClient.java", 223, "SSDPClient", "export", "Exporting: " + rootDevice.getUDN(), null);
        }
        // The static field is read once into a local so that a concurrent stopBundle nulling it
        // cannot cause a NullPointerException between the check and the use.
        Cache cacheLocal = cache;
        if (null == cacheLocal) { // This may happen if the bundle is already stopped
            return;
        }
        checkRootDeviceIntegrity(rootDevice);
        cacheLocal.add(rootDevice);
        
        /* Embedded Devices start */
        ExportedDevice[] devs = rootDevice.getEmbeddedDevices();
        if (devs != null && devs.length > 0) {
            for (int i = 0; i < devs.length; i++) {
            	cacheLocal.add(devs[i]);
            }
        }
        
        RequestParser rq = (RequestParser)rqPool.getObject();
        try {
            int[] ports = generatePortArray();
            // For export the first argument is the root UDN and the flags are false, true, true;
            // cancelExport passes true, true, false. The parser is sent to every interface and
            // channel.
            rq.setRequest(rootDevice.getUDN(), Shared.netInterfaces, Shared.upnpChannels, ports,
                                                    false, true, true, rqPool, "");
            // run is called directly, so the parser runs on the caller's thread before export
            // returns.
            rq.run();
            rq.clear();
        } catch (Exception e) {
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "SSDPClient.java", 246, "SSDPClient", "export", "An error while exporting: " + rootDevice.getUDN(), e);
            }
            // The parser is cleared even when setRequest or run throws, and the exception is only
            // traced.
            rq.clear();
        }
    }

    void cancelExport(ExportedDevice rootDevice) {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "SSDPClient.java", 252, "SSDPClient", "cancelExport", "Cancel export for: " + rootDevice.getUDN(), null);
        }

        Cache cacheLocal = cache;
        // Both fields are copied to locals for the same stop race as in export.
        EventManager eventManagerLocal = evman;
        
        if (null == eventManagerLocal ||  // This may happen if the bundle is already stopped
            null == cacheLocal ) {
            return;
        }
        // Subscribers are removed before the parser runs. The devices stay in the cache until it
        // finishes.
        eventManagerLocal.removeDevicesSubscribers(rootDevice);
        RequestParser rq = (RequestParser)rqPool.getObject();
        try {
            int[] ports = generatePortArray();

           rq.setRequest(rootDevice.getUDN(), Shared.netInterfaces, Shared.upnpChannels, ports,
                                                    true, true, false, rqPool, "");
            rq.run();
            rq.clear();
        } catch (Exception e) {
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "SSDPClient.java", 269, "SSDPClient", "cancelExport", "An error while canceling export: " + rootDevice.getUDN(), e);
            }
            rq.clear();
        }
        
        /* embedded devices */
        ExportedDevice[] devs = rootDevice.getEmbeddedDevices();
        // Embedded devices leave the cache before the root, the reverse of the order in export.
        if (devs != null && devs.length > 0) {
            for (int i = 0; i < devs.length; i++) {
            	cacheLocal.remove(devs[i]);
            }
        }
        
        cacheLocal.remove(rootDevice);
    }

    @Override
    public void parse(String req, InetAddress iface, InetAddress target, int port) {
        if (!started) {
            return;
        }
        
        // Only M-SEARCH requests with a known sender are handled; all other multicast traffic is
        // ignored.
        if (req.startsWith("M-SEARCH") && target != null) {
            String xtmp = target.getHostAddress() + ':' + port;
            boolean check = false;
            synchronized(lastRequests) {
                if (lastRequests.get(xtmp) == null) {
                    lastRequests.put(xtmp, xtmp);
                    check = true;
                }
            }
            
            if (check) {
                RequestParser rq = (RequestParser)rqPool.getObject();
                try {
                    rq.setRequest(req, new InetAddress [] {iface}, new InetAddress[] {target}, new int[] {port},
                            false, false, false, rqPool, xtmp);
                    // Unlike export, the parser runs on the shared thread pool. The thread name is
                    // the prefix plus the sender key.
                    Shared.tp.execute(rq,PARSING_REQUEST_NAME_PREFIX.concat(xtmp));
                } catch (Exception e) {
                    if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                        Logger.trace(0, "SSDPClient.java", 305, "SSDPClient", "parse", "An error while parsing request from: " + xtmp, e);
                    }
                    rq.clear();
                }
            }
        }
    }

    /** Generate an identifier for device subscription 
     *  The SID takes a format similar to that of UUID's
     *  XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX
     *  The first group is the identity hash code of the device, the middle groups are random,
     *  and the last group is the identity hash code of the service followed by random digits.
     * */
    public static String genSID(Object device, Object service) {

        // The two-byte buffer is refilled before each random group, so each group shows four hex
        // digits.
        byte[] tmpBytes = new byte[2];
        StringBuilder sid = new StringBuilder();
        // The int overload pads to eight digits; e.g. a hash of 0x1A2B becomes 00001A2B.
        getHex(sid, System.identityHashCode(device));
        sid.append('-');
        rand.nextBytes(tmpBytes);
        addByteArr(sid, tmpBytes);
        sid.append('-');
        rand.nextBytes(tmpBytes);
        addByteArr(sid, tmpBytes);
        sid.append('-');
        rand.nextBytes(tmpBytes);
        addByteArr(sid, tmpBytes);
        sid.append('-');
        getHex(sid, System.identityHashCode(service));
        // The last group is the service's eight digits followed by four random ones, twelve in
        // all, giving the 8-4-4-4-12 shape.
        rand.nextBytes(tmpBytes);
        addByteArr(sid, tmpBytes);

        return sid.toString();
    }
    
    private static void addByteArr(StringBuilder sid, byte[] tmpBytes) {
        // Array elements are of type byte, so this resolves to the byte overload rather than the
        // int one.
        getHex(sid, tmpBytes[0]);
        getHex(sid, tmpBytes[1]);
    }
    
    private static void getHex(StringBuilder sid, int num) {
        final int length = sid.length();
        sid.append(Integer.toHexString(num).toUpperCase());
        
        final int dif = sid.length() - length;
        // Zeros are inserted at the group start until it holds eight characters. A negative hash
        // already yields eight digits from toHexString, so no padding is added.
        if (dif < 8 ) {
            for (int i = 0; i < 8 - dif; i++) {
                sid.insert(length, '0');
            }
        }
    }
    
    private static void getHex(StringBuilder sid, byte num) {
        final int length = sid.length();
        // Masking with 0xff turns a negative byte into 0..255; e.g. -1 gives FF instead of
        // FFFFFFFF.
        sid.append(Integer.toHexString( num & 0xff ).toUpperCase());

        final int dif = sid.length() - length;
        // A value below 16 gives one digit and gets one leading zero; e.g. 5 becomes 05.
        if (dif < 2 ) {
            sid.insert(length, '0');
        }
    }

}
