package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * This class is used to send SSDP notify messages and to respond to search
 * requests.
 */
public class RequestParser implements Runnable, ObjectCreator {

    /** Debug variable */
    private static int ___dbgindex =
            Logger.addDebugProperty("mbs.upnp.debug.export.RequestParser");

    /**
     * <code>M-SEARCH</code> UPnP Message constant. See Service Discovery
     * UPnP Device Architecture v1.0 document.
     */
    public static final String MSEARCH = "M-SEARCH * HTTP/1.1";

    /**
     * <code>NOTIFY</code> UPnP Message constant. See Service Discovery
     * UPnP Device Architecture v1.0 document.
     */
    public static final String MNOTIFY = "NOTIFY * HTTP/1.1";

    /**
     * <code>ssdp:all</code> UPnP constant. See Service Discovery
     * UPnP Device Architecture v1.0 document.
     */
    public static final String SSDP_ALL = "ssdp:all";

    /**
     * The <code>upnp:rootdevice</code> UPnP constant. See Service Discovery
     * UPnP Device Architecture v1.0 document.
     */
    public static final String UPNP_ROOT = "upnp:rootdevice";

    /**
     * The <code>urn:schemas-upnp-org:device:</code> UPnP constant. See
     * Service Discovery UPnP Device Architecture v1.0 document.
     */
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:";

    /**
     * The <code>urn:schemas-upnp-org:service:</code> UPnP constant. See
     * Service Discovery UPnP Device Architecture v1.0 document.
     */
    public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:";

    /**
     * The <code>CACHE-CONTROL: max-age=</code> UPnP constant. See
     * Service Discovery UPnP Device Architecture v1.0 document.
     */
    public static final String CACHE_CONTROL = "CACHE-CONTROL: max-age=";

    /**
     * A random generator.
     */
    private final static Random RANDOM_GENERATOR = new Random();

    /***************************************************************************
     * Instance methods
     **************************************************************************/

    /**
     * {@link ObjectCreator#getInstance()}
     */
    public Object getInstance() {
        return new RequestParser();
    }

    /** Datagram sockets to be used for packages sending, one per interface */
    private DatagramSocket[] ds;

    /** The key of this request in <code>SSDPClient.lastRequests</code> */
    private String xtmp = "";

    /**
     * An {@link SSDPClient} format request
     * <i>(MSEARCH or MNOTIFY {@link #notify})</i>.
     */
    private String req;

    /**
     * A destination address on which to send the <code>req</code>.
     */
    private InetAddress[] destAddr = null;

    /**
     * An interface address to be used for sending and to which <code>req</code>
     * and keys request references to.
     */
    private InetAddress[] iface = null;

    /**
     * A destination port on which to send the <code>req</code>.
     */
    private int[] port = null;

    /**
     * If <i>TRUE</i> a <code>NOTIFY</code> (alive or byebye) message should be
     * sent by processing this request. Otherwise <code>SEARCH</code> response
     * message should be sent. It can be <i>byebye</i> {@link #byebye}.
     */
    private boolean notify = false;

    /**
     * If <i>TRUE</i> and {@link #notify} is <i>TRUE</i>, Notify byebye message
     * should be sent when processing this request.
     */
    private boolean byebye = false;

    /**
     * If <i>TRUE</i> the repeated notifications stop as soon as the exported
     * device is no longer found in {@link SSDPClient#PROCESSING_ROOT_DEVICES}.
     */
    private boolean isInitialExport = false;

    /**
     * Value of the <code>01-NLS</code> header, the UUID of the notified root
     * device.
     */
    private String nlsUUID = "";

    /**
     * The formatted time at which the request was set up, used in the search
     * response messages.
     */
    private String timeOutDate = null;

    /**
     * Constructor that creates new {@link RequestParser}.
     */
    RequestParser() {
    }

    /**
     * Sets up RequestParser class
     *
     * @param req           An SSDPClient request
     * @param iface         An interface address to be used for sending and to
     *                      which <code>req</code> and keys request references
     *                      to.
     * @param destAddr      A destination address on which to send the
     *                      <code>req</code>.
     * @param port          A destination port on which to send the
     *                      <code>req</code>.
     * @param byebye        If <i>TRUE</i> and <code>notify</code> is
     *                      <i>TRUE</i>, Notify byebye message should be sent.
     * @param notify        If <i>TRUE</i> a <code>NOTIFY</code> message should
     *                      be sent. Otherwise <code>SEARCH</code> response
     *                      message should be sent. It can be <i>byebye</i>
     *                      {@link #byebye}.
     * @param isInitialExport
     * @param op
     * @param xtmp          The key of this request in
     *                      <code>SSDPClient.lastRequests</code>.
     *
     * @throws IOException
     */
    public void setRequest(final String req, final InetAddress[] iface,
            final InetAddress[] destAddr, final int[] port,
            final boolean byebye, final boolean notify,
            final boolean isInitialExport, final ObjectPool op,
            final String xtmp) throws IOException {

        this.iface = iface;
        this.byebye = byebye;
        this.notify = notify;
        this.isInitialExport = isInitialExport;
        this.req = req;
        this.destAddr = destAddr;
        this.port = port;
        this.xtmp = xtmp;
        timeOutDate = DateFormat.format(System.currentTimeMillis());

        // One socket is opened per interface, bound to an ephemeral port (0). Arrays iface,
        // destAddr and port must have the same length, since they are indexed together with ds.
        ds = new DatagramSocket[iface.length];
        for (int i = 0; i < iface.length; i++) {
            ds[i] = Shared.nip.createDatagramSocket(iface[i], 0);
        }
    }

    /**
     * Clear the values of the object in order it to be used again and
     * for less memory to be consumed.
     */
    void clear() {
        iface = null;
        byebye = false;
        notify = false;
        isInitialExport = false;
        req = null;
        destAddr = null;
        port = null;
        timeOutDate = null;
        // clear() tolerates a partly set up object, where some sockets may be null; closeAll()
        // below does not, and needs every ds entry to be non-null.
        if (ds != null) {
            for (int i = 0; i < ds.length; i++) {
                if (ds[i] != null) {
                    ds[i].close();
                }
            }
        }
        ds = null;
    }

    /**
     * Closes the datagram sockets and removes the request from the
     * <code>SSDPClient.lastRequests</code> hashtable.
     */
    private void closeAll() {
        for (int i = 0; i < ds.length; i++) {
            ds[i].close();
        }
        ds = null;

        synchronized (SSDPClient.lastRequests) {
            SSDPClient.lastRequests.remove(xtmp);
        }
    }

    /**
     * {@link Runnable#run()} implementation.
     */
    public void run() {
        // Errors and runtime exceptions are passed on unchanged. Checked throwables, which runit
        // does not declare, are swallowed.
        Throwable x = null;
        try {
            runit();
        } catch (final Error t) {
            x = t;
        } catch (final RuntimeException t) {
            x = t;
        } catch (final Throwable t) {
            x = t;
        }
        if (x != null) {
            if (x instanceof RuntimeException) {
                throw (RuntimeException) x;
            }
            if (x instanceof Error) {
                throw (Error) x;
            }
        }
    }

    /**
     * Sends the notify messages or answers the search request, depending on
     * {@link #notify}.
     */
    public void runit() {

        // If the SSDP client has no cache, nothing can be answered; the sockets are released and
        // the request key is removed.
        Cache cacheLocal = SSDPClient.cache;
        if (null == cacheLocal) {

            closeAll();
            return;
        }

        if (notify) {
            //Send notify message.
            final ExportedDevice root = cacheLocal.get(req);
            if (root == null) {
                closeAll();
                return;
            }

            // The root UUID is stored for the 01-NLS header of every message this request sends.
            nlsUUID = root.getUUID();

            final int deviceAdsCount =
                    (Shared.disalbleMultipleDeviceAds ? 1 : 3);

            // Alive or byebye announcements go out deviceAdsCount times (1 or 3). Byebye rounds
            // are sent back to back; alive rounds after the first wait 5 seconds each, so three
            // alive rounds take at least 10 seconds.
            for (int j = 0; j < deviceAdsCount; j++) {
                // Repeated alive advertisements are sent after a pause, only
                // while the device is still exported
                if (!byebye && j > 0) {
                    // Before each repeated alive round the cache and the device are looked up
                    // again, so that a device removed during the pause is not re-announced. Any
                    // failure here only drops the request key and returns, without closing the
                    // sockets.
                    try {
                        Thread.sleep(5000);

                        cacheLocal = SSDPClient.cache;

                        if (null == cacheLocal) {
                            closeAll();
                            return;
                        }

                        final ExportedDevice xRoot = cacheLocal.get(req);
                        if (xRoot == null) {
                            closeAll();
                            return;
                        }

                        // An initial export stops repeating as soon as the root device key is gone
                        // from PROCESSING_ROOT_DEVICES; the check holds that map's lock so it
                        // reads a consistent state.
                        synchronized (SSDPClient.PROCESSING_ROOT_DEVICES) {
                            if (isInitialExport
                                    && !SSDPClient.PROCESSING_ROOT_DEVICES
                                    .containsKey(req)) {
                                closeAll();
                                return;
                            }
                        }
                    } catch (final Throwable e) {
                        Logger.trace(1, "RequestParser.java", 139, "RequestParser", "runit",
                                "An error while releasing.", e);
                        synchronized (SSDPClient.lastRequests) {
                            SSDPClient.lastRequests.remove(xtmp);
                        }
                        return;
                    }
                }
                // On the first round of an initial alive export, a byebye for the whole device
                // tree is sent first when the shared option is on; byebye is flipped only for that
                // pass and restored before the alive pass below.
                final boolean sendByebyeBeforeFirstAlive =
                        Shared.sendByebyeBeforeFirstAlive && isInitialExport
                        && 0 == j && !byebye;
                if (sendByebyeBeforeFirstAlive) {
                    byebye = true;
                    for (int h = 0; h < iface.length; h++) {
                        exportDevice(root, ds[h], destAddr[h], port[h],
                                iface[h]);
                    }
                    byebye = false;
                }
                for (int h = 0; h < iface.length; h++) {
                    exportDevice(root, ds[h], destAddr[h], port[h], iface[h]);
                }
            }
        } else {
            /*
             * This is M-SEARCH
             */
            String st, man, mx, uniType;
            int uniVer, timeOut;
            // Upper-casing is only used for the MAN and MX lookups; the search target is read from
            // the original request so that its case is kept.
            final String upperCaseRequest = req.toUpperCase();
            man = Shared.extractString(upperCaseRequest, "MAN:", "\r\n");
            mx = Shared.extractString(upperCaseRequest, "MX:", "\r\n");
            // An empty result matches none of the branches below, so no response is sent.
            st = extractSearchTarget(req);

            // Only requests whose MAN header is ssdp:discover, quoted or not, are answered. The
            // header values are taken from the upper-cased request, so the comparison ignores
            // case.
            if ("\"SSDP:DISCOVER\"".equals(man) || "SSDP:DISCOVER".equals(man)) {
                timeOut = 0;
                try {
                    // A missing or non-numeric MX drops the request; a negative MX drops it too.
                    timeOut = Integer.parseInt(mx);
                    if (timeOut < 0) {
                        closeAll();
                        return;
                    }
                } catch (final NumberFormatException nfe) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "RequestParser.java", 174, "RequestParser", "runit",
                                "A required MX is not parseable integer! Request: "
                                + req, nfe);
                    }
                    closeAll();
                    return;
                }

                waitRandomPeriod(timeOut);

                cacheLocal = SSDPClient.cache;
                if (cacheLocal != null) { // Ignore the search request if it
                    // can't be processed.

                    ExportedService[] servs;
                    ExportedDevice[] root;

                    if (st.equals(SSDP_ALL)) {
                        root = cacheLocal.getRootDevices();
                        if (root != null && root.length > 0) {
                            // Every matching response set is sent twice, here and in the branches
                            // below, to make up for possible UDP loss.
                            for (int z = 0; z < 2; z++) {
                                for (int i = 0; i < root.length; i++) {
                                    for (int h = 0; h < iface.length; h++) {
                                        exportDevice(root[i], ds[h], destAddr[h],
                                                port[h], iface[h]);
                                    }
                                }
                            }
                        }
                    } else if (st.equals(UPNP_ROOT)) {
                        root = cacheLocal.getRootDevices();
                        if (root != null && root.length > 0) {
                            for (int j = 0; j < 2; j++) {
                                for (int i = 0; i < root.length; i++) {
                                    for (int h = 0; h < iface.length; h++) {
                                        expRootDevice(root[i], ds[h],
                                                destAddr[h], port[h], iface[h]);
                                    }
                                }
                            }
                        }
                    } else if (st.startsWith("uuid:")) {
                        String udn = st;
                        final ExportedDevice ent = cacheLocal.get(udn);
                        if (ent != null) {
                            for (int j = 0; j < 2; j++) {
                                for (int h = 0; h < iface.length; h++) {
                                    expDevice(ent, ds[h], destAddr[h], port[h],
                                            iface[h]);
                                }
                            }
                        }
                    } else if (st.startsWith("urn:")) {
                        // For "urn:...:type:2" uniType becomes "urn:...:type" and uniVerS "2". If
                        // the version does not parse, uniVer stays -1 and every match is answered,
                        // whatever its version.
                        uniType = st.substring(0, st.lastIndexOf(':'));
                        uniVer = -1;
                        String uniVerS = "";
                        try {
                            uniVerS = st.substring(st.lastIndexOf(':') + 1);
                            uniVer = Integer.parseInt(uniVerS);
                        } catch (final Throwable t) {
                            Logger.trace(2, "RequestParser.java", 221, "RequestParser", "runit",
                                    "The search target version cannot be collected.",
                                    t);
                        }

                        if (st.indexOf("service") != -1) {
                            servs = cacheLocal.getServiceByType(uniType);
                            // If nothing is found by the type without its version, the full search
                            // target string is tried as the key instead.
                            if (null == servs || 0 == servs.length) {
                                servs = cacheLocal.getServiceByType(st);
                            }
                            if (servs != null && servs.length > 0) {
                                for (int j = 0; j < 2; j++) {
                                    for (int i = 0; i < servs.length; i++) {
                                        // A service is answered only when no numeric version was
                                        // requested or when its version string equals the
                                        // requested one.
                                        if (uniVer < 0 || servs[i].getVersion().equals(
                                                uniVerS)) {
                                            for (int h = 0; h < iface.length; h++) {
                                                expService(servs[i], ds[h],
                                                        destAddr[h], port[h],
                                                        iface[h]);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (st.indexOf("device") != -1) {
                            ExportedDevice[] devs =
                                    cacheLocal.getDeviceByType(uniType);
                            if (devs == null || devs.length == 0) {
                                devs = cacheLocal.getDeviceByType(st);
                            }
                            if (devs != null && devs.length > 0) {
                                for (int j = 0; j < 2; j++) {
                                    for (int i = 0; i < devs.length; i++) {
                                        if (uniVer < 0 || devs[i].getVersion().equals(
                                                uniVerS)) {
                                            for (int h = 0; h < iface.length; h++) {
                                                expDevice(devs[i], ds[h],
                                                        destAddr[h], port[h],
                                                        iface[h]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every path ends by closing the sockets and removing the key from lastRequests, so that
        // the same request can be handled again.
        closeAll();
    }

    /**
     * Helper method which recursive process the given
     * <code>rootDevice</code> and all sub-devices and services.
     *
     * @param rootDevice    a device to process
     * @param destAddr      a destination address to send datagram packages to
     * @param iface         an interface address
     * @param ds
     * @param port
     */
    private void exportDevice(final ExportedDevice rootDevice,
            final DatagramSocket ds, final InetAddress destAddr, final int port,
            final InetAddress iface) {
        // export root device
        if ((expRootDevice(rootDevice, ds, destAddr, port, iface))
                && (expDevice(rootDevice, ds, destAddr, port, iface))) {
            // export all device services
            ExportedService[] servs = rootDevice.getServices();
            if (servs != null && servs.length > 0) {
                for (int s = 0; s < servs.length; s++) {
                    expService(servs[s], ds, destAddr, port, iface);
                }
            }

            // export all sub-devices
            ExportedDevice[] devs = rootDevice.getEmbeddedDevices();
            if (devs != null && devs.length > 0) {
                for (int i = 0; i < devs.length; i++) {
                    exportDevice(devs[i], ds, destAddr, port, iface);
                }
            }
        }
    }

    /**
     * Processes <b>root device</b> on the given destination
     * <code>address</code> on given <code>interface</code>. Sends a notify
     * message if <code>this.notify</code> is <code>true</code>, otherwise a
     * search response message. Nothing is sent for a non root device.
     *
     * @param device the <b>root device</b> to process
     * @param destAddr the address to send datagram packages
     * @param iface an interface address on which to export
     * @param ds 
     * @param port 
     * 
     * @return returns <code>true</code> if no error occurred and
     * <code>false</code> - in other case.
     */
    public boolean expRootDevice(final ExportedDevice device,
            final DatagramSocket ds, final InetAddress destAddr, final int port,
            final InetAddress iface) {
        try {
            InetAddress ifaddr = iface;
            // An interface bound to the wildcard address cannot form a LOCATION URL, so the first
            // known network interface is used in its place. If that lookup fails, the wildcard
            // address is kept.
            if (ifaddr.getHostAddress().equals("0.0.0.0")) {
                try {
                    ifaddr = Shared.netInterfaces[0];
                } catch (final Throwable t) {
                    Logger.trace(1, "RequestParser.java", 291, "RequestParser", "expRootDevice",
                            "Unexpected error", t);
                }
            }

            // The upnp:rootdevice message is only sent for root devices; for other devices this
            // method does nothing and still returns true.
            if (device.isRoot()) {
                final String usnSuffix = "::" + UPNP_ROOT;
                String message;
                if (this.notify) {
                    if (this.byebye) {
                        message =
                                getNotifyByebyeMessage(device.getUDN(),
                                UPNP_ROOT, destAddr, usnSuffix);
                    } else {
                        message =
                                getNotifyAliveMessage(device, UPNP_ROOT, ifaddr,
                                destAddr, usnSuffix);
                    }
                } else {
                    message =
                            getMSearchResponseMessage(device, UPNP_ROOT,
                            ifaddr, usnSuffix);
                }
                silentSendDatagramPackage(destAddr, port, ds, message);
            }

            return true;

        } catch (final Throwable th) {
            Logger.trace(1, "RequestParser.java", 301, "RequestParser", "expRootDevice",
                    "An error while sending a datagram package!", th);
            return false;
        }
    }

    /**
     * Processes <b>device</b> on the given destination
     * <code>address</code> on given <code>interface</code>. Sends notify
     * messages if <code>this.notify</code> is <code>true</code>, otherwise
     * search response messages.
     *
     * @param device the <b>device</b> to process
     * @param destAddr a destination address to send datagram packages
     * @param iface an interface address on which to export it
     * @param ds 
     * @param port 
     * 
     * @return returns <code>true</code> if no error occurred and
     * <code>false</code> - in other case.
     */
    public boolean expDevice(final ExportedDevice device,
            final DatagramSocket ds, final InetAddress destAddr, final int port,
            final InetAddress iface) {
        try {
            InetAddress ifaddr = iface;
            if (ifaddr.getHostAddress().equals("0.0.0.0")) {
                try {
                    ifaddr = Shared.netInterfaces[0];
                } catch (final Throwable t) {
                    Logger.trace(1, "RequestParser.java", 314, "RequestParser", "expDevice",
                            "Unexpected error", t);
                }
            }

            String usnSuffix, searchTargetTypeVersion;
            // For example, a type of "urn:schemas-upnp-org:device:X" with version "1" gives the
            // target "...:X:1" and the USN "<udn>::...:X:1".
            searchTargetTypeVersion =
                    device.getDeviceType() + ':' + device.getVersion();
            usnSuffix = "::" + searchTargetTypeVersion;

            if (this.notify) {
                // uuid:...
                if (this.byebye) {
                    // Each device is announced twice: once under its UDN with an empty USN suffix,
                    // and once under its type and version.
                    silentSendDatagramPackage(destAddr, port, ds, getNotifyByebyeMessage(
                            device.getUDN(), device.getUDN(), destAddr, ""));
                    silentSendDatagramPackage(destAddr, port, ds, getNotifyByebyeMessage(
                            device.getUDN(), searchTargetTypeVersion, destAddr,
                            usnSuffix));
                } else {
                    silentSendDatagramPackage(destAddr, port, ds, getNotifyAliveMessage(device,
                            device.getUDN(), ifaddr, destAddr, ""));
                    silentSendDatagramPackage(destAddr, port, ds, getNotifyAliveMessage(device,
                            searchTargetTypeVersion, ifaddr, destAddr,
                            usnSuffix));
                }
            } else {
                // uuid:...
                silentSendDatagramPackage(destAddr, port, ds, getMSearchResponseMessage(device,
                        device.getUDN(), ifaddr, ""));
                silentSendDatagramPackage(destAddr, port, ds, getMSearchResponseMessage(device,
                        searchTargetTypeVersion, ifaddr, usnSuffix));
            }

            return true;

        } catch (final Throwable th) {
            Logger.trace(1, "RequestParser.java", 337, "RequestParser", "expDevice",
                    "An error while sending a datagram package!", th);
            return false;
        }
    }

    /**
     * Helper method which processes <b>service</b> on the given destination
     * <code>address</code> on given <code>interface</code>. Sends a notify
     * message if <code>this.notify</code> is <code>true</code>, otherwise a
     * search response message.
     *
     * @param  service      the <b>service</b> to process
     * @param  destAddr     a destination address to send datagram packages
     * @param  iface        an interface address on which to export it
     * @param ds 
     * @param port 
     */
    public void expService(final ExportedService service,
            final DatagramSocket ds, final InetAddress destAddr, final int port,
            final InetAddress iface) {
        InetAddress ifaddr = iface;

        if (ifaddr.getHostAddress().equals("0.0.0.0")) {
            try {
                ifaddr = Shared.netInterfaces[0];
            } catch (final Throwable t) {
                Logger.trace(1, "RequestParser.java", 349, "RequestParser", "expService",
                        "Unexpected error", t);
            }
        }

        String usnSuffix, message, searchTarget;
        // Service messages use the UDN and description of the parent device, since a service has
        // neither of its own.
        searchTarget = service.getType() + ':' + service.getVersion();
        usnSuffix = "::" + searchTarget;

        if (this.notify) {
            if (this.byebye) {
                message =
                        getNotifyByebyeMessage(
                        service.getParentDevice().getUDN(), searchTarget,
                        destAddr, usnSuffix);
            } else {
                message =
                        getNotifyAliveMessage(service.getParentDevice(),
                        searchTarget, ifaddr, destAddr, usnSuffix);
            }
        } else {
            message =
                    getMSearchResponseMessage(service.getParentDevice(),
                    searchTarget, ifaddr, usnSuffix);
        }

        silentSendDatagramPackage(destAddr, port, ds, message);
    }

    /***************************************************************************
     * Private methods
     **************************************************************************/

    /**
     * Helper method on which to create SSDP notify by-bye message
     *
     * @param deviceUDN device unique identifier
     * @param searchTarget an identifier for search target
     * @param destAddress a destination address
     * @param usnSuffix a suffix to usn header value place
     *
     * @return a string representing SSDP message
     * @see <i>UPnP Device Architecture v1.0</i> document of UPNP forum for 
     * more information
     */
    private String getNotifyByebyeMessage(final String deviceUDN,
            final String searchTarget, final InetAddress destAddress,
            final String usnSuffix) {
        final StringBuilder message = new StringBuilder(100);

        message.append(MNOTIFY).append("\r\n");
        message.append(getHost(destAddress)).append("\r\n");
        message.append("NT: ").append(searchTarget).append("\r\n");
        message.append("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01").append("\r\n");
        message.append("01-NLS: ").append(nlsUUID).append("\r\n");
        message.append("NTS: ssdp:byebye").append("\r\n");
        message.append("USN: ").append(deviceUDN).append(usnSuffix).append("\r\n");
        message.append("\r\n");
        return message.toString();
    }

    /**
     * Helper method on which to create SSDP notify alive message
     *
     * @param device a {@link ExportedDevice} object instance
     * @param searchTarget an identifier for search target
     * @param localAddress a value of local machine address
     * @param destAddress a destination address
     * @param usnSuffix a value of usn header suffix
     *
     * @return a string representing SSDP message
     * @see <i>UPnP Device Architecture v1.0</i> document of UPNP forum for 
     * more information
     */
    private String getNotifyAliveMessage(final ExportedDevice device,
            final String searchTarget, final InetAddress localAddress,
            final InetAddress destAddress, final String usnSuffix) {
        final StringBuilder message = new StringBuilder(120);

        message.append(MNOTIFY).append("\r\n");
        message.append(getHost(destAddress)).append("\r\n");
        message.append(CACHE_CONTROL).append(SSDPClient.maxAge).append("\r\n");
        // The description URL is always that of the root device, so for an embedded device the URL
        // of its parent is used. This assumes one level of nesting.
        message.append("LOCATION: ").append(Shared.httpServer.getRoot(
                localAddress));
        message.append("description/");
        if (device.isRoot()) {
            message.append(device.getEncodedUDN());
        } else {
            message.append(device.getParentDevice().getEncodedUDN());
        }
        message.append("/DCPD.XML").append("\r\n");
        message.append("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01").append("\r\n");
        message.append("01-NLS: ").append(nlsUUID).append("\r\n");
        message.append("NT: ").append(searchTarget).append("\r\n");
        message.append("NTS: ssdp:alive").append("\r\n");
        message.append(HttpServer.serverString).append("\r\n");
        message.append("USN: ").append(device.getUDN()).append(usnSuffix).append("\r\n");
        message.append("\r\n");
        return message.toString();
    }

    /**
     * This is response to the m-search request. Same as the notify message 
     * but with other header;
     *
     * @param device a {@link ExportedDevice} object instance
     * @param searchTarget an identifier for search target
     * @param localAddress a value of local machine address
     * @param usnSuffix a value of usn header suffix
     *
     * @return a string representing SSDP message
     * @see <i>UPnP Device Architecture v1.0</i> document of UPNP forum for
     * more information
     */
    private String getMSearchResponseMessage(final ExportedDevice device,
            final String searchTarget, final InetAddress localAddress,
            final String usnSuffix) {
        final StringBuilder message = new StringBuilder(110);

        // The search response starts with the HTTP OK line followed by the time at which the
        // request was set up.
        message.append(HttpServer.httpOK).append(timeOutDate).append("\r\n");
        message.append(CACHE_CONTROL).append(SSDPClient.maxAge).append("\r\n");
        message.append("EXT: ").append("\r\n");
        message.append("LOCATION: ").append(Shared.httpServer.getRoot(
                localAddress));
        message.append("description/");
        if (device.isRoot()) {
            message.append(device.getEncodedUDN());
        } else {
            message.append(device.getParentDevice().getEncodedUDN());
        }
        message.append("/DCPD.XML").append("\r\n");
        message.append("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01").append("\r\n");
        message.append("01-NLS: ").append(nlsUUID).append("\r\n");
        message.append("ST: ").append(searchTarget).append("\r\n");
        message.append("USN: ").append(device.getUDN()).append(usnSuffix).append("\r\n");
        message.append("\r\n");
        return message.toString();
    }

    /**
     * Returns the host header string
     *
     * @param destAddress a destination address to process
     *
     * @return a host header string :
     * <code>HOST: a.b.c.d:1900</code>
     */
    private static String getHost(final InetAddress destAddress) {
        // SSDP sends on port 1900, whatever the port argument is, so the HOST header always names
        // that port.
        return "HOST: " + Shared.nip.getUrlHostAddress(destAddress) + ":1900";
    }

    /**
     * Extracts the search target string for extract the
     * <code>ST: st\r\n</code> from a request header.
     *
     * @param request An request from which to extract.
     *
     * @return The search target string or empty string if it is not found.
     */
    private static String extractSearchTarget(final String request) {
        String st;
        // The header name is tried in four case forms; mixed forms beyond these are not found. The
        // leading CRLF keeps it from matching inside other header names.
        st = Shared.extractString(request, "\r\nST:", "\r\n");
        if (0 == st.length()) {
            st = Shared.extractString(request, "\r\nst:", "\r\n");
            if (0 == st.length()) {
                st = Shared.extractString(request, "\r\nSt:", "\r\n");
                if (0 == st.length()) {
                    st = Shared.extractString(request, "\r\nsT:", "\r\n");
                }
            }
        }
        return st;
    }

    /**
     * Waits a random period between <i>0</i> and <code>maxWaitTime</code>
     * seconds.
     *
     * @param maxWaitTime   A period in seconds, at most 120 is used.
     */
    private static void waitRandomPeriod(int maxWaitTime) {
        // An MX of 0 means answer at once; only values of 1 or more cause a random delay.
        if (maxWaitTime >= 1) {
            // MX is capped at 120 seconds so a single search cannot hold this worker for longer.
            if (maxWaitTime > 120) {
                Logger.trace(3, "RequestParser.java", 571, "RequestParser", "waitRandomPeriod",
                        "A required MX value is greater than 120. The maximum 120 will be used. MX: "
                        + maxWaitTime);
                maxWaitTime = 120;
            }
            // nextInt(maxWaitTime) gives 0..maxWaitTime-1 seconds. For MX of 10 or less it is
            // lowered by 2, so MX=3 yields -2..0 and never sleeps; values of 0 or below skip the
            // sleep.
            int newRand = RANDOM_GENERATOR.nextInt(maxWaitTime);
            if (maxWaitTime <= 10) {
                //Make value in the range [0-(maxWaitTime-2))
                newRand--;
                newRand--;
            }
            if (newRand > 0) {
                try {
                    // An interrupt only cuts the delay short; the response is still sent.
                    Thread.sleep(newRand * 1000);
                } catch (final InterruptedException e) {
                }
            }
        } else {
            Logger.trace(2, "RequestParser.java", 588, "RequestParser", "waitRandomPeriod",
                    "A required MX value is less than 1, will be skipped. MX: "
                    + maxWaitTime, null);
        }
    }

    /**
     * Sends datagram package to given destination and port. Ignore errors while
     * sending it. Errors should be ignored because could happen when
     * loosing a network interface.
     *
     * @param destAddr destination address
     * @param port destination port
     * @param ds an opened {@link DatagramSocket} to use
     * @param data a datagram package data
     */
    private static void silentSendDatagramPackage(final InetAddress destAddr,
            final int port, final DatagramSocket ds, final String data) {

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "RequestParser.java", 594, "RequestParser",
                    "silentSendDatagramPackage",
                    "Sending datagram package to: " + destAddr + ':' + port + "; data: " + data, 
                    null);
        }

        try {
            // Send failures are only logged so that the loss of one interface does not stop
            // sending on the others. data.getBytes() uses the platform default charset.
            ds.send(Shared.nip.createDatagramPacket(destAddr, port,
                    data.getBytes()));
        } catch (final IOException ioe) {
            Logger.trace(2, "RequestParser.java", 598, "RequestParser",
                    "silentSendDatagramPackage",
                    "An error while sending datagram package on: " + destAddr + ':' + port + "; data: " + data, ioe);
        }
    }

}
