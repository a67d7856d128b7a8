package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.cp.SSDPServer;
import com.zalnoren.mbs.impl.services.upnp.cp.Statics;
import com.zalnoren.mbs.impl.services.upnp.export.SSDPClient;
import com.zalnoren.mbs.impl.services.upnp.xml.parser.CharSet;
import com.zalnoren.mbs.services.upnp.PowerMan;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.encode.Hex;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPException;

/**
 * Utility class which hold the initialization of all shared resources by
 * UPnPServices. This include: Intialization and start of the export managements
 * bundles; setting default values of the configuration properties defined by
 * the implementation, acquiring references to thread pool, etc.
 */
public final class Shared {
  private Shared() {
  }
  /**
   * This class is final and there is no point to allow subclassing. Especially
   * with invisible constructor!
   */
  
  /**
   * Debug propertiy name. define mbs.upnp.debug.util.Shared, to trace messages
   * in this class.
   */
  private static int dbgIndex = Logger.addDebugProperty("mbs.upnp.debug.util.Shared");
  
  /**
   * Server for processing multicast tcp/ip messages services by the UPNP
   * impl.
   */
  public static SSDPServer ssdpServer = null;
  /**
   * Client for sending and recieiving multicast tcp/ip messages services by
   * the UPNP impl.
   */
  public static SSDPClient ssdpClient = null;
  
  /**
   * Current implementation supports up to 20 seconds to postpone stopping of
   * the bundle in order to wait for current operations to complete. 
   */
  public static long stopTimeout = 20000l;
  /**
   * The difference between a small ASCII letter and its capital letter. 
   */
  private static final int ASCII_CAPITAL_DIFFERENCE = 'a' - 'A';
  /**
   * Simple HttpServer processor class.
   */
  public static HttpServer httpServer = null;// To be initialized.
  
  /**
   * Flag indicating if the control point is disabled.
   */
  private static boolean controlPointDisabled = false;
  /**
   * Flag indicating if the export manager is disabled.
   */
  private static boolean exportManagerDisabled = false;
  
  /**
   * A cached object of the Long value zero.
   */
  private static final Long ZERO_LONG = new Long(0);
  /**
   * A cached object of the Integer value zero.
   */
  private static final Integer ZERO_INT = new Integer(0);
  
  /**
   * Port of the UPnP multicast channel.
   */
  public static int multicastPort = 1900;
	
	/**
	 * If SCPD is invalid the OSGi service is not registered in OSGi
	 * Service Registry. Set this property to <code>true</code> force the
	 * UPnP driver to register OSGi service even the SCPD is invalid.
	 */
	public static boolean ignoreInvalidSCPDs;
	
    /**
     * If this property is set to <code>true</code> then the UPnP driver
     * will always read DCPDs.
     */
    public static boolean alwaysReadDCPDs;
    
    /**
     * If this property is set to <code>true</code> the SCPDs are ignored.
     */
    public static boolean ignoreSCPDs;

    public static boolean enableLocalhostOperations = false;
    // Default value: ignore localhost operations.

    /**
     * Addresses explicitly set for binding. (i.e. configured via upnp.bind.address OSGi property)
     */
    public static String[] bindAddresses;

    /**
     * Interface names of the network interfaces which can be used for sending or receiving UPnP messages.
     */
    public static String[] bindInterfaces;

    /**
     * Minimum and maximum port values used for the HttpServer;
     */
    public static int minport = 40044;

    public static int maxport = 40144;

    /* Ports used by the UPnP HttpServers.
     */
    public static int[] usedPorts;

    /**
     * Timeout of the HTTP GET operations.
     */
    public static long httpGetTimeout = 15000l;

    public static InetAddress[] upnpChannels = null;

    public static InetAddress[] netInterfaces = null;

    public static ServerSocket[] httpServers = null;

    public static NetworkInterfaceParser nip = null;

    public static MSocketServer[] mServers = null;

    public static PowerManager pwm = null;

    static boolean suspended = false;

    /* Send byebye messages before first alive.
     */

    public static boolean sendByebyeBeforeFirstAlive;
	/**
	 * Disable multiple device advertisements.
	 */
	public static boolean disalbleMultipleDeviceAds;

    /**
     * This property allows disabling the control point's multiple interface operations.
     */
    public static boolean disableMultipleInterfaces = false;

    /**
     * Allows the driver to keep working when the multicast socket servers
     * cannot be prepared.
     */
    public static boolean enableMulticastServerlessOperation = false;

    /**
     * Flag to use IPv4 only.
     */
    public static boolean ipv4Only = false;

    /**
     * Max subscription retries.
     */
    public static int subscribtionMaxRetries = 0;
    
    /**
     * The UPnP version. 
     */
    public static String upnpVersion = "Unknown version";

    static ServiceRegistration pwmSReg = null;

    public static BundleContext bc;

    /**
     * All UPnP services use a single ThreadPool.
     */
    public static ThreadPool tp;

    public static UPnPExecutionContext upnpExecContext;

    /**
     * Initialize the shared resources for export manager and control point.
     */
    public static synchronized void init() throws Exception {
        // Runs only while the resources are released; freed starts true and postInit sets it
        // false, so a second init without free does nothing.
        if (!freed) {
            return;
        }
        // Properties must be read first: ipv4Only, bindAddresses and the port range are consumed
        // by the network probing and socket setup that follow.
        updateProperties();
        
        tp = new ThreadPool(bc);
        
        loadNetworkInterfaces();
        
    	// The ThreadPool was just constructed here, so this check always passes.
    	if (tp != null) {
            postInit();
    	} 
    }
    
    /*************************************  Shared Resources Management *****************************************/

    static boolean postinit = false;

    /**
     * Initialize the shared resources for export manager and control point.
     * @throws Exception Whether both control point and export manager are disabled. 
     */
    private static void postInit() throws Exception {
        // Checked before any socket is opened, so a configuration with both parts disabled fails
        // without leaving resources bound.
        if (controlPointDisabled && exportManagerDisabled) {
        	throw new Exception("Both the Control Point and the ExportManager are disabled. At least one have to be enabled!");
        }

        if (!postinit) {
            // The HTTP server socket comes from nip, so loadNetworkInterfaces must have set nip
            // before this call.
            httpServers = getSeverSockets();
            HttpServer.init();
            httpServer = new HttpServer(httpServers);

            // Multicast sockets are paired by index with netInterfaces and upnpChannels; the three
            // arrays must keep the same length and order.
            try {
                MulticastSocket[] mcsocks = getMCSockets();
                mServers = new MSocketServer[mcsocks.length];
                for (int i = 0; i < mServers.length; i++) {
                    mServers[i] = new MSocketServer(mcsocks[i], netInterfaces[i]);
                    mServers[i].start();
                }
            } catch(Exception me) {
                // With serverless operation enabled, a multicast failure is only logged and
                // mServers may stay null or hold only the servers started before the failure.
                if (enableMulticastServerlessOperation) {
                    // Suppress exception;
                    Logger.warning("An error while preparing multicast socket server.", me);
                } else {
                    if (mServers != null) {
                        for (int i = 0; i < mServers.length; i++) {
                            if (mServers[i] != null) {
                                mServers[i].terminate();
                                mServers[i].waitFor();
                            }
                        }
                        mServers = null;
                    }
                    try {
                        httpServers[0].close();
                    } catch (IOException ioe) {
                        // Ignore, the original failure is reported.
                    }
                    throw me;
                }
            }

            httpServer.start();
            // freed is cleared only after the HTTP and multicast servers are up; a throw above
            // leaves freed true, so a later init retries.
            freed = false;

            // UPnPExecutionContext initialization. (Same for CP and export.)
            upnpExecContext = new UPnPOSGiExecutionContext(bc);
            upnpExecContext.start();

            // Statics.init sets up the control point state, including the pending request queues
            // that waitPendingRequests waits on.
            if (!controlPointDisabled) {
                Statics.init();
            }

            if (!exportManagerDisabled) {
            	ssdpClient = new SSDPClient();
                ssdpClient.startBundle();
                
            }
            
            pwm = new PowerManager();
            // The registration is kept so that free() can unregister it; free() calls
            // pwmSReg.unregister() with no null check.
            pwmSReg = bc.registerService(PowerMan.class.getName(), pwm, null);
            
            // postinit guards the whole block, so the servers are created once until postFree
            // clears it.
            postinit = true;
        }
    }

    /**
     * Loads properly IPv4 or IPv6 implementation of the network interface parser.
     * @throws Exception Whether it is not possible to load an implementation.
     */
    private static void loadNetworkInterfaces() throws Exception {

        // IPv6 is tried first; any Throwable from this block, including the deliberate throws
        // below, sends control to the IPv4 fallback.
        try {
            InetAddress inetAddressv6Loopback = null;

            // ipv4Only defaults to true in updateProperties, so IPv6 is attempted only when
            // mbs.upnp.ipv4.only is set to false.
            if (ipv4Only) {
                throw new Exception("IPv6 is disabled by mbs.upnp.ipv4.only property!");
            }

	    try {
                // try-catch clause for to determine if the JVM is IPv6 compliant.
                Class.forName("java.net.Inet6Address");
            } catch (ClassNotFoundException cnfe) {
                Logger.info("JVM is not IPv6 compatible. Falling back to IPv4.");
                throw cnfe;
            }
            
            
	        try {
	            //We determine that JVM is IPv6 compatible.
	            // But is IPv6 enabled on the system?
            	    inetAddressv6Loopback = InetAddress.getByName("::1");
	        } catch (UnknownHostException unhe) {
	            Logger.warning("There is a problem calling InetAddress.getByName(\"::1\"). Falling back to IPv4.", unhe);
	            throw unhe;
	        }


	        // Binding an ephemeral port on ::1 checks that the OS really supports IPv6, not just
	        // that the JVM has the classes.
	        try {
	            // if everything above is alright, probe if the particular system support IPv6.
	            DatagramSocket ds = new DatagramSocket(0, inetAddressv6Loopback);
	            ds.close();
	        } catch (SocketException se) {
	            Logger.warning("There is a problem creating DatagramSocket bound to ::1. Probable reason: OS doesn't support IPv6. Falling back to IPv4", se);
	            throw se;
	        }


            // Loaded by name so that a JVM without IPv6 classes never links this class; a link
            // failure is caught as a Throwable below.
            Class parserClass = Class.forName("com.zalnoren.mbs.impl.services.upnp.util.IPv6.NetworkInterfaces");
            
            Constructor parserConstructor = parserClass.getConstructor();
            
            NetworkInterfaceParser niParser = (NetworkInterfaceParser)parserConstructor.newInstance();
            
            InetAddress[] ifaces = getNetworkInterfaces(niParser);
            
            // An IPv6 parser that finds no address is treated as unusable and the IPv4 path is
            // tried.
            if (0 == ifaces.length) {
                
                Logger.info("Cannot find any IP addresses on the host system in IPv6 mode. Falling back to IPv4.");
                
                throw new Exception("No IPv6 addresses!");
                
            }

            Logger.info("Starting UPnP Driver in IPv6 mode.");
            for (int i = 0; i < ifaces.length; i++) {
                InetAddress iface = ifaces[i];
                Logger.info("Found local address " + iface);
            }
            InetAddress[] mcAddresses = niParser.getMulticastAddresses(ifaces);
            for (int i = 0; i < mcAddresses.length; i++) {
                InetAddress iface = mcAddresses[i];
                Logger.info("This multicast address will be used for UPnP communications: " + iface);
            }

            Shared.nip = niParser;
            Shared.netInterfaces = ifaces;
            Shared.upnpChannels = mcAddresses;

        } catch (Throwable t) {
            // The IPv4 path gets its own parser, so no state from the failed IPv6 attempt is kept.
            try {
                //Throwable is caught because there could be problems loading classes,
                //like NoClassDefFound Errors or LinkageErrors. In such a case
                //the IPv4 mode is tried.
                Logger.info("Starting UPnP Driver in IPv4 mode.");

                Class parserClass = Class.forName(getNetworkInterfaceParserIPv4Impl());
                
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
                {
                    Logger.trace(0, "Shared.java", 251, "Shared", "loadNetworkInterfaces", "IPv4 NetworkInterfaceParser: " + parserClass);
                }

                Constructor parserConstructor = parserClass.getConstructor();

                NetworkInterfaceParser niParser = (NetworkInterfaceParser) parserConstructor.newInstance();

                InetAddress[] ifaces = getNetworkInterfaces(niParser);

                if (0 == ifaces.length) {

                    // The IPv6 failure is attached as the cause, so both reasons appear when
                    // neither mode can start.
                    throw new Exception("Cannot find any IP addresses on the host system in IPv4 mode!", t);

                }

                for (int i = 0; i < ifaces.length; i++) {
                    InetAddress iface = ifaces[i];
                    Logger.info("Found local address " + iface);
                }
                InetAddress[] mcAddresses = niParser.getMulticastAddresses(ifaces);

                Shared.nip = niParser;
                Shared.netInterfaces = ifaces;
                Shared.upnpChannels = mcAddresses;

            } catch (Exception e) {
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
                {
                    Logger.trace(0, "Shared.java", 267, "Shared", "loadNetworkInterfaces", "Unable to start UPnPDriver in IPv4 mode: unable to start UPnPDriver at all", e);
                }
                // Rethrown so init fails and freed stays true.
                throw e;
            }
        }

    }

    /**
     * Configured bind addresses take priority over detected interfaces; a name that cannot be
     * resolved makes getByName throw, and nothing is skipped.
     */
    private static InetAddress[] getNetworkInterfaces(NetworkInterfaceParser interfaceParser) throws IOException {
        String[] addresses = bindAddresses;
        if (null != addresses) {
            // This local array shadows the static field of the same name.
            InetAddress[] bindAddresses = new InetAddress[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                bindAddresses[i] = InetAddress.getByName(addresses[i]);
            }
            return bindAddresses;
        }
        return interfaceParser.getInterfaces();
    }

    
    /**
     * Returns the name of the class to be instantiated as a 
     * NetworkInterfaceParser implementation. 
     */
    private static String getNetworkInterfaceParserIPv4Impl() {

            // java.net.SocketAddress is used as a marker class to choose the IPv4 parser; the
            // plain one is returned when it is absent.
            try {
                Class.forName("java.net.SocketAddress");
                // If the above call succeeds: we are dealing with an 1.4+ JRE.
                
                return "com.zalnoren.mbs.impl.services.upnp.util.IPv4.NetworkInterfaces14";
            } catch (ClassNotFoundException cce) {
                /* We are dealing with a 1.3.X and below implementation.
                 * Return the default NetworkInterfaces;
                 */
            }

        return "com.zalnoren.mbs.impl.services.upnp.util.IPv4.NetworkInterfaces";

    }

    /**
     * Used to bind implementation with the NetworkInterfaces.createMulticastSocket() method.
     * @return A set of ready to use multicast sockets.
     */
    private static MulticastSocket[] getMCSockets() throws IOException {
        // One multicast socket per local address, each joined to the channel with the same index
        // in upnpChannels.
        int len = netInterfaces.length;//We may use more than one address to open a multicast socket.
        MulticastSocket[] socks = new MulticastSocket[len];
        Logger.info("Must open the UPnP Multicast socket on " + multicastPort +  " port.");
        for (int i = 0; i < len; i++) {
            try {
                socks[i] = nip.createMulticastSocket(netInterfaces[i], multicastPort, upnpChannels[i], 0);
            } catch (IOException ioe) {
                for (int j = 0; j < i; j++) {
                    socks[j].close();
                }
                throw ioe;
            }
        }
        return socks;
    }

    /**
     * Used to bind implementation with the NetworkInterfaces.findFreePort() method. 
     * @return A set of http server sockets to be used for tcp/ip communication.
     */
    private static ServerSocket[] getSeverSockets() throws Exception {
        // Only one server socket is created, so the de-duplication loop below never runs and
        // usedPorts always holds one port.
        ServerSocket[] socks = new ServerSocket[1];

        if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
        {
            Logger.trace(0, "Shared.java", 314, "Shared", "getSeverSockets", "Will search for free port in the range " + minport + "/" + maxport + " for localaddress ");
        }
        socks[0] = findFreePort();
        
        int[] tmpPorts = new int[socks.length];
        int count = 1;
        tmpPorts[0] = socks[0].getLocalPort();
        for (int i = 1; i < socks.length; i++) {
            int currentPort = socks[i].getLocalPort();
            for (int j = 0; j < socks.length; j++) {
                // A port already recorded is not counted again, so usedPorts lists distinct ports
                // only.
                if (tmpPorts[j] == currentPort) {//increment should be skipped
                    break;
                } else if (tmpPorts[j] == 0) {
                    tmpPorts[j] = currentPort;
                    count++;
                }
            }
        }
        usedPorts = new int[count];
        // usedPorts is trimmed to the distinct ports found.
        System.arraycopy(tmpPorts, 0, usedPorts, 0, count);


        return socks;
    }

    /**
     * Retrieve the value of the configuration properties
     * and update appropriate static variables.
     */
    private static void updateProperties() {
        
        int value = PropertiesAccess.getInteger("mbs.upnp.multicast.port", multicastPort);

        // Non-positive values are ignored and the port already configured is kept.
        multicastPort = (value > 0) ? value : multicastPort;
        
        value = PropertiesAccess.getInteger("mbs.upnp.http.client.getoperationtimeout", 15);
        
        // Configured in seconds and stored in milliseconds; values of 15 or less keep the current
        // timeout, so the timeout is never lowered by this property. Example: 30 gives 30000 ms.
        httpGetTimeout = (value > 15) ? (value * 1000) : httpGetTimeout;

        int httpMaxPort = PropertiesAccess.getInteger("mbs.upnp.http.server.portrange.maximum", maxport);
        int httpMinPort = PropertiesAccess.getInteger("mbs.upnp.http.server.portrange.minimum", minport);

        // maxport is set first because the minimum is checked against it.
        if (httpMaxPort > 0) {
            maxport = httpMaxPort;
        }
        // A minimum that is not positive or not below the maximum is replaced by a range of 100
        // ports below the maximum. Example: max 40144 gives min 40044.
        if ((httpMinPort > 0) && (httpMinPort < maxport)) {
            minport = httpMinPort;
        } else {
            // Obtaining the minimum port and increase it if necessary.
            minport = maxport - 100;
            // Keeps the minimum at 1 or more when the maximum is 100 or less.
            minport = (minport <= 0) ? 1 : minport;
        }

        enableLocalhostOperations = PropertiesAccess.getBoolean("mbs.upnp.enable_localhost_operations");

        disableMultipleInterfaces = PropertiesAccess.getBoolean("mbs.upnp.disable_multiple_interfaces");
        
        // Read as a string with default "true", unlike the getBoolean flags, so IPv4-only is the
        // default.
        ipv4Only = Boolean.valueOf(PropertiesAccess.getProperty("mbs.upnp.ipv4.only","true")).booleanValue();

        controlPointDisabled = PropertiesAccess.getBoolean("mbs.upnp.cp.disable");

        exportManagerDisabled = PropertiesAccess.getBoolean("mbs.upnp.export.disable");

		
        // Defaults to true, so invalid SCPDs are ignored unless the property is set to false.
        ignoreInvalidSCPDs = Boolean.valueOf(PropertiesAccess.getProperty("mbs.upnp.cp.ignoreInvalidSCPDs",
				"true")).booleanValue();
        
        alwaysReadDCPDs = PropertiesAccess.getBoolean("mbs.upnp.cp.alwaysReadDCPDs");

	ignoreSCPDs = PropertiesAccess.getBoolean("mbs.upnp.cp.ignoreSCPDs");

        sendByebyeBeforeFirstAlive = PropertiesAccess.getBoolean("mbs.upnp.sendByebyeBeforeFirstAlive");

	disalbleMultipleDeviceAds = PropertiesAccess.getBoolean("mbs.upnp.disable_multiple_device_ads");

        // The current field value is the default, so a missing property keeps a value set earlier.
        enableMulticastServerlessOperation =
                Boolean.valueOf(PropertiesAccess.getProperty("mbs.upnp.multicast.serverless.operation", String.valueOf(enableMulticastServerlessOperation))).booleanValue();

        subscribtionMaxRetries = PropertiesAccess.getInteger("mbs.upnp.subscription.maxRetries", subscribtionMaxRetries);

        stopTimeout = PropertiesAccess.getLong("mbs.upnp.stop.timeout", stopTimeout);

        // An empty or missing property gives null and keeps any addresses set before; split
        // returns null when no tokens are left.
        String[] bindAddresses = split(PropertiesAccess.getProperty("upnp.bind.address"));
        if (null != bindAddresses) {
            Shared.bindAddresses = bindAddresses;
        }

        String[] bindInterfaces = split(PropertiesAccess.getProperty("mbs.upnp.bind.interfaces"));
        if (null != bindInterfaces) {
            Shared.bindInterfaces = bindInterfaces;
        }

        // The watchdog flag is changed only when the property is present.
        String propertyWatchdog = PropertiesAccess.getProperty("mbs.upnp.watchdog");
        if (null != propertyWatchdog) {
            UPnPConstants.propValWatchdog = Boolean.valueOf(propertyWatchdog);
        }
        UPnPConstants.propValWatchdogTimeout = PropertiesAccess.getLong("mbs.upnp.watchdog.timeout", UPnPConstants.propValWatchdogTimeout);
        UPnPConstants.propertyValServerSocketTimeout = PropertiesAccess.getInteger("mbs.upnp.server.socket.timeout", UPnPConstants.propertyValServerSocketTimeout);
        // Unlike the neighbouring socket settings, these always reset to fixed defaults when the
        // property is absent, such as 5000 ms socket timeout and 65536 drain bytes.
        UPnPConstants.propertyValSocketTimeout = PropertiesAccess.getInteger("mbs.upnp.socket.timeout", 5000);
        UPnPConstants.propertyValTTL = PropertiesAccess.getInteger("mbs.upnp.TTL", -1);
        UPnPConstants.propertyValMaxDrainBytes = PropertiesAccess.getInteger("mbs.upnp.http.maxDrainBytes", 65536);
        UPnPConstants.propertyActionArgumentValTrue = PropertiesAccess.getProperty("mbs.upnp.action.argument.valueTrue", "1");
        UPnPConstants.propertyActionArgumentValFalse = PropertiesAccess.getProperty("mbs.upnp.action.argument.valueFalse", "0");
    }

    private static boolean freed = true;

    /**
     * Runs only after postInit has finished. While suspended, the SSDP parts were already stopped
     * by doSuspend and are skipped here; the suspended state is then cleared.
     */
    private static void preFree() {
        // postinit is false when init failed before postInit finished, and then no services exist
        // to stop.
        if (postinit) { // Check if only init for export actually done.
            if (!suspended) {
                if (ssdpClient != null) {
                	ssdpClient.stopBundle();
                }
                if (ssdpServer != null) {
                	// The argument here is true, while doSuspend passes false for the same call.
                	ssdpServer.stopBundle(true);
                }
                
            }
            Statics.free();

            upnpExecContext.stop();
            suspended = false;
        }
    }

    /**
     * Closes the servers and the thread pool, then waits for pending requests; it depends on
     * postinit because httpServer is null otherwise.
     */
    private static void postFree() {
        // These checks are important! Because if postinit is false
    	// httpServer is null and will throw null pointer
    	// exception here.
        if (postinit) {
	
		// waitFor follows each terminate so that the server threads end before the references are
		// cleared.
		httpServer.terminate();
        httpServer.waitFor();

            tp.close(bc);
	
		if (mServers != null) {
		    for (int i = 0; i < mServers.length; i++) {
			mServers[i].terminate();
            mServers[i].waitFor(); 
		    }
		}

        // This wait on pending requests runs after the servers are stopped, and each queue is
        // bounded by stopTimeout.
        waitPendingRequests();
        
		httpServer = null;
		mServers = null;
		
		postinit = false;
        
	}
    }

    /**
     * Cleans up the shared resources for export manager and control point.
     */
    public static synchronized void free() {
        // freed is set before cleanup, so a second call to free, even after a throw part way
        // through, does nothing.
        if (!freed) {
            freed = true;
            
            preFree();

            // The PowerMan service is unregistered between stopping the protocol parts and closing
            // the sockets.
            pwmSReg.unregister();

            postFree();

            upnpChannels = null;

            ssdpServer = null;
            ssdpClient = null;
        }
    }

    /**
     * Waits up to stopTimeout for each queue, for the in queue then the out queue, so the worst
     * case is about twice stopTimeout.
     */
    private static void waitPendingRequests() {
        // pendingIn is null when the control point was never initialised, and then pendingOut is
        // not checked either.
        if (null == Statics.pendingIn) { // This will be null in the beginning of the export process.
            return;
        }
        try {
        // Wait for the pending in and pending out requests.
        synchronized (Statics.pendingIn) {
            long startTime = Time.getTick();
            long elapsedTime = 0;
            while (!Statics.arePendingInRequestsEmpty() && (elapsedTime < stopTimeout)) {
                // The wait time is what remains of the timeout. A notify or a spurious wakeup
                // recomputes the elapsed time and waits again only for the rest.
                Statics.pendingIn.wait(stopTimeout - elapsedTime);
                elapsedTime = (Time.getTick() - startTime);
            }
            // The log here checks the elapsed time, while the out queue check below tests whether
            // the queue is empty.
            if (elapsedTime >= stopTimeout) {
            	Logger.trace(2, "Shared.java", 519, "Shared", "waitPendingRequests", "Remaining pending in requests after " + stopTimeout + " ms stopping timeout.", null);
            }
        }
        synchronized (Statics.pendingOut) {
            long startTime = Time.getTick();
            long elapsedTime = 0;
            while (!Statics.pendingOut.isEmpty() && (elapsedTime < stopTimeout)) {
                Statics.pendingOut.wait(stopTimeout - elapsedTime);
                elapsedTime = (Time.getTick() - startTime);
            }
            if (!Statics.pendingOut.isEmpty()) {
            	Logger.trace(2, "Shared.java", 531, "Shared", "waitPendingRequests", "Remaining pending out requests after " + stopTimeout + " ms stopping timeout.", null);
            }
        }
        } catch (InterruptedException ie) {
            // Do nothing.
        }
    }

    /**
     * Finds the next free port for listening.
     */
    static ServerSocket findFreePort() throws Exception {
        ServerSocket httpServerSocket = null;
        /*
         * The ports of the range are tried one after another. If there is no
         * free port in the range, the last exception caught is thrown.
         */
        Exception e = null;

        int currentPort = minport;

        // maxport is exclusive. Example: 40044 to 40144 tries 100 ports, and 40144 itself is never
        // tried.
        while (currentPort < maxport) {
            try {
                httpServerSocket = nip.createServerSocket(currentPort);
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
                {
                    Logger.trace(0, "Shared.java", 548, "Shared", "findFreePort", "Found free port " + currentPort);
                }
                break;// Found Free Port
            } catch (Exception portException) {
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
                {
                    Logger.trace(0, "Shared.java", 551, "Shared", "findFreePort", "Failed to create HTTP Server on port: " + currentPort, portException);
                }
                e = portException;

                currentPort++;

            }
        }

        if (httpServerSocket == null) {
            // If minport is not below maxport, no port is tried, e is null, and throw null raises
            // a NullPointerException.
            throw e;// The one we've caught or null.
        }

        return httpServerSocket; 
    }

    /**
     * String utility. Get a subline between two substrings without trimming and formatting.
     * @param whole The String to operate on.
     * @param beg The substring beginning.
     * @param end The substring end.
     * @return The substring without trimming and formatting, or an empty String if not found.
     */
    public static String extractStringT(String whole, String beg, String end) {
        
        String result = "";
    	// If beg is absent, start is -1 and the end search begins at beg.length() - 1, but the
    	// start > -1 test rejects the result anyway.
    	int start = whole.indexOf(beg);
    	int stop = whole.indexOf(end, start + beg.length());
        // stop > start alone allows an empty substring, because stop is searched after the whole
        // of beg. Example: whole "<a></a>", beg "<a>", end "</a>" gives "".
        if (start > -1 && stop > start) {
            result = whole.substring(start + beg.length(), stop);
        }
        return result;
    }
    
    /**
     * String utility. Get the trimmed substring between two substrings.
     * @param whole The String to operate on.
     * @param beg The substring beginning.
     * @param end The substring end.
     * @return The trimmed substring, or an empty String if not found.
     */
    public static String extractString(String whole, String beg, String end) {

        return extractStringT(whole, beg, end).trim();
    }

    /**
     * String utility. Get the trimmed substring between two substrings.
     * Search is done after concrete position in the String starting offset.
     * @param from The start offset position after which this search should be performed.
     * @param whole The String to operate on.
     * @param beg The substring beginning.
     * @param end The substring end.
     * @param pos A reference to the array of integers. At position [0] beginning and at position [1] end offset is stored.
     * @return The trimmed substring, or null if not found.
     */
    public static String extractString(int from, String whole, String beg, String end, int[] pos) {

        int start = whole.indexOf(beg,from);
    	// Here end is searched from the start of beg, not after it, so an end that overlaps beg
    	// can match inside it.
    	int stop = whole.indexOf(end, start);
        // pos is filled even on failure. If beg is not found, pos[0] is beg.length() - 1, so
        // pos[0] > -1 alone does not prove a match; the start > -1 test decides.
        pos[0] = start + beg.length();
        pos[1] = stop;
        if (start > -1 && stop > pos[0]) {
            String result = whole.substring(pos[0], stop);
            return result.trim();
        }
        return null;
    }

    /**
     * Parses a long value from a String.
     * @param value The value from which the long value should be parsed.
     * @param _default The default value to return if parsing failed.
     * @return The parsed long value or _default if parsing failed.
     */
    public static long parseLong(String value, long _default) {
        long result = _default;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Returns a new String where ASCII letters and digits are kept and every
     * other character is replaced by its hex code.
     * @param str The String to operate upon.
     * @return The encoded String.
     */
    public static String encode(String str) {

        int strLength = str.length();
        
        // The extra 5 is only a starting capacity; each replaced character adds 1 to 4 hex digits.
        StringBuilder encodedStr = new StringBuilder(strLength + 5);
        
        for (int i = 0; i < strLength; i++) {
            char currentChar = str.charAt(i);
            if ('a' <= currentChar && currentChar <= 'z') {
                encodedStr.append(currentChar);
            } else if ('A' <= currentChar && currentChar <= 'Z') {
                encodedStr.append(currentChar);
            } else if ('0' <= currentChar && currentChar <= '9') {
                encodedStr.append(currentChar);
            } else {
                // Hex digits have no fixed width or marker, so the output cannot always be
                // reversed. Example: "a b" gives "a20b".
                encodedStr.append(Integer.toHexString(currentChar));
            }
        }

        return encodedStr.toString();
    }

    /**
     * The order of these lists is significant: determineType uses the index in each list to choose
     * the Java type.
     */
    private static final List TYPE_DATA_TIME;
    private static final List TYPE_NUMBERS;
    private static final List TYPE_STRINGS;
    static {
        TYPE_DATA_TIME = new ArrayList(5);
        TYPE_DATA_TIME.add("date");
        TYPE_DATA_TIME.add("dateTime");
        TYPE_DATA_TIME.add("dateTime.tz");
        TYPE_DATA_TIME.add("time");
        TYPE_DATA_TIME.add("time.tz");
        
        TYPE_NUMBERS = new ArrayList(12);
        TYPE_NUMBERS.add("ui1");
        TYPE_NUMBERS.add("ui2");
        TYPE_NUMBERS.add("ui4");
        TYPE_NUMBERS.add("i1");
        TYPE_NUMBERS.add("i2");
        TYPE_NUMBERS.add("i4");
        TYPE_NUMBERS.add("int");
        
        TYPE_NUMBERS.add("r4");
        TYPE_NUMBERS.add("float");
        
        TYPE_NUMBERS.add("r8");
        TYPE_NUMBERS.add("number");
        TYPE_NUMBERS.add("fixed.14.4");
        
        TYPE_STRINGS = new ArrayList(4);
        TYPE_STRINGS.add("char");
        TYPE_STRINGS.add("string");
        TYPE_STRINGS.add("uri");
        TYPE_STRINGS.add("uuid");
    }

    /**
     * Numbers, strings and date/time names are matched case-sensitively; boolean and binary names
     * are matched ignoring case.
     */
    public static boolean isCorrectJavaType(String dataType, Object value) {
        if (TYPE_NUMBERS.indexOf(dataType) != -1 && value instanceof Number) {
            return true;
        } 
        if (TYPE_STRINGS.contains(dataType)  && (value instanceof String || value instanceof Character)) {
            return true;
        }
        if (TYPE_DATA_TIME.indexOf(dataType) != -1 && (value instanceof Date || value instanceof Long)) {
            return true;
        }
        String dataTypeLc = dataType.toLowerCase();
        if ("boolean".equals(dataTypeLc) && value instanceof Boolean) {
            return true;
        }
        if (("bin.hex".equals(dataTypeLc) || "bin.base64".equals(dataTypeLc)) && value instanceof byte[]) {
            return true;
        }
        return false;
    }

    /**
     * Converts a text value to a Java object according to its UPnP data type.
     * @param dataType The UPnP data type.
     * @param text The text value.
     * @param holder - a cell of an array of 1 cell, where the converted value is stored.
     * @return the type index of the data type, or -1 if the data type is unknown.
     */
    public static int determineType(String dataType, String text, Object[] holder) {

        // holder[0] stays null for an unknown type, for an empty date, or when parsing fails.
        holder[0] = null;
    	int type = -1;
        int typeIndex = -1;

        if ((typeIndex = TYPE_NUMBERS.indexOf(dataType)) != -1) {
            try {// This may throw NumberFormatException, but will throw it only if text is not a number
                type = 2;
                // Indexes 0 to 6 are the integer types: only ui4, at index 2, becomes a Long,
                // because it can exceed the Integer range; the others become Integer.
                if (typeIndex >= 0 && typeIndex < 7) {
                    if (typeIndex == 2) {
                        // Empty or null text means zero, not an error.
                        holder[0] = (text == null || text.length() == 0) ? ZERO_LONG : Long.valueOf(text);
                    } else {
                        holder[0] = (text == null || text.length() == 0) ? ZERO_INT : Integer.valueOf(text);
                    }
                } else {
                    type = 6;
                    if (text == null || text.length() == 0) {
                        text = "0.0";
                    }

                    // Indexes 7 and 8 (r4, float) become Float; 9 to 11 (r8, number, fixed.14.4)
                    // become Double.
                    if (typeIndex < 9) {
                        holder[0] = Float.valueOf(text);
                    } else {
                        holder[0] = Double.valueOf(text);
                    }
                }
            } catch (NumberFormatException e) {
                Logger.trace(2, "Shared.java", 711, "Shared", "determineType", "An error while parsing " + text, e);
            }
        } else if (TYPE_STRINGS.contains(dataType)) {
            try {
                if (text != null) {
                    text = deescape(text);
                }
            } catch (UPnPException e) {
                // String values are de-escaped before they are stored, so a bad numeric entity
                // fails the whole conversion.
                throw new IllegalArgumentException("Error while decoding default entities! " + e);
            }
            type = 1;
            // Index 0 in TYPE_STRINGS is "char"; moving entries in that list changes this test.
            if (TYPE_STRINGS.indexOf(dataType) == 0) {// Must be "char"
                if ((text == null) || (text.length() == 0)) {
                    // An empty char value becomes the character with code zero.
                    byte[] bytes = new byte[1];
                    bytes[0] = 0;
                    text = new String(bytes);
                }
            	holder[0] = new Character(text.charAt(0));
            } else {// This is "string" or "uri" or "uuid"
            	
                holder[0] = text;
            }

        } else if ((typeIndex = TYPE_DATA_TIME.indexOf(dataType)) != -1) {
            type = 4;

            if (text == null || text.length() == 0) {
                holder[0] = null;
            } else {
                try {
                    switch(typeIndex) {
                        case 0: holder[0] = ISO8601.parseDate(text);break;
                        case 1: holder[0] = ISO8601.parseDateTime(text);break;
                        case 2: holder[0] = ISO8601.parseDateTimeTZ(text);break;
                        case 3: holder[0] = ISO8601.parseTime(text);break;
                        case 4: holder[0] = ISO8601.parseTimeTZ(text);break;
                    }
                } catch (Exception e) {
                    // parse exceptions
                    Logger.trace(2, "Shared.java", 763, "Shared", "determineType", "An error while parsing " + text, e);
                }
            }

        } else {
            String dataTypeLc = dataType.toLowerCase();
            if ("boolean".equals(dataTypeLc)) {
                type = 3;

                // Empty, null and "0" are false, "1" is true, and otherwise only the text "true"
                // in any case counts as true; "yes" is false.
                if (text == null || text.length() == 0 || text.equals("0")) {
                    text = "no";
                } else if (text != null && text.equals("1")) {
                	text = "true";
                }
                holder[0] = ("true".equals(text.toLowerCase())) ? Boolean.TRUE : Boolean.FALSE;

            } else if ("bin.hex".equals(dataTypeLc) || "bin.base64".equals(dataTypeLc)) {

                type = 5;
                
                // This comparison is case-sensitive, while the branch is entered ignoring case, so
                // "BIN.BASE64" is decoded as hex.
                if ("bin.base64".equals(dataType)) {
                    if (text != null && text.length() > 0) {
                        byte[] input = text.getBytes();
                        try {
                            byte[] output = Base64.decode(input);
                            holder[0] = output;
                        } catch(Exception e) {
                            // Suppress.
                            Logger.warning("An error while decoding base 64 bytes.", e);
                            holder[0] = new byte[0];
                        }
                    } else {
                        holder[0] = new byte[0];
                    }
                } else {
                    //bin.hex
                    try {
                        // Any failure, null text included, gives an empty array.
                        holder[0] = Hex.decode(text);
                    } catch(Exception e) {
                        // catch errors.
                        holder[0] = new byte[0];
                    }
                }

            }
        }
        return type;
    }

    /**
     * Replaces XML entities to normal values (i.e.  &quot;amp&quot; will be
     * translated into "&") and Unicode encoded entities into strings.
     * @param s The String to operate upon.
     * @return The operated String where entities and Unicode encoded strings are replaced
     * @throws UPnPException Thrown in the infrequent case where a Unicode entity cannot be correctly decoded.
     */
    public static String deescape(String s) throws UPnPException {

        // Text without '&' is returned as the same instance.
        if (s.indexOf('&') != -1) {
            CharSet encoded = new CharSet(s);

            CharSet decoded = new CharSet().convertToSuperSet();

            int begin = -1; // the begin offset of the entity: "&" char position.
            int end = 0; //  the end offset of the entity: ";" char positioin.
            int i = 0;
            int encodedLength = encoded.length();
            for (; i < encodedLength; i++) {
                char c = encoded.charAt(i);
                if (c == '&') {
                    // A second '&' before a ';' restarts the entity; the text from end to this '&'
                    // is appended, so the earlier '&' remains in the output.
                    begin = i;
                    // Entity begins. Append all that is before it.
                    decoded.append(encoded.subSet(end, i - end));
                    end = i;
                }

                if (c == ';') {
                    if (begin > -1) {
                        // Entity is closed.
                        CharSet entity = encoded.subSet(begin + 1, i - begin);

                        if (entity.equals("lt;")) {
                            decoded.append(UPnPConstants.ENTITY_LT);
                        } else if (entity.equals("gt;")) {
                            decoded.append(UPnPConstants.ENTITY_GT);
                        } else if (entity.equals("amp;")) {
                            decoded.append(UPnPConstants.ENTITY_AMP);
                        } else if (entity.equals("apos;")) {
                            decoded.append(UPnPConstants.ENTITY_APOS);
                        } else if (entity.equals("quot;")) {
                            decoded.append(UPnPConstants.ENTITY_QUOT);
                        } else if (entity.charAt(0) == '#') {
                            // This should be a Unicode entity.
                            String ch = entity.subSet(1, entity.length() - 2).toString();

                            try {
                                // a string representing an integer follows.
                                char decodedChar = (char) Integer.parseInt(ch);
                                decoded.append(new CharSet(String.valueOf(decodedChar)));
                            } catch (NumberFormatException nfe) {
                                throw new UPnPException(
                                        501,
                                        "Unable to decode a unicode entity " + entity
                                                + ": "
                                                + nfe.getMessage(), nfe);
                            }
                        }
                        end = i + 1; // unset also the end pos. + 1 - because it starts after the ";" symbol.
                        begin = -1; // unset the start pos
                    }
                }
            }
            // Appends any text after the last entity, including an unterminated '&'.
            if (end < i) { // appends the remaining part.
                decoded.append(encoded.subSet(end, i - end));
            }
            s = decoded.toString();
        }
        return s;
    }
    
    /*****************************************************************************
     * Does LowerCase -> UpperCase conversion (ASCII only).
     * @param asciiString Ttring  to be processed
     * @return Processed string.
     */
    public static String toASCIIUpperCase(String asciiString) {
        char[] asciiCharArray = asciiString.toCharArray();
        boolean isFixed = false;
        for (int i = 0; i < asciiCharArray.length; i++) {
            char currentChar = asciiCharArray[i];
            if (currentChar >= 'a' && currentChar <= 'z') {
                // Only a to z are changed; other letters are kept, unlike String.toUpperCase.
                asciiCharArray[i] = (char)(currentChar - ASCII_CAPITAL_DIFFERENCE);
                isFixed = true;
            } 
        }
        // When nothing changed, the same instance is returned.
        return isFixed ? String.valueOf(asciiCharArray) : asciiString;
    }
    
    /*****************************************************************************
     * Escape XML special entities.
     * @param s The Sttring to be processedd
     * @return The String where the special chars are escaped
     */
    public static String escape(String s) {

        // Strings without special characters are returned as the same instance.
        if ((s.indexOf('<') > -1) || (s.indexOf('>') > -1)
                || (s.indexOf('&') > -1) || (s.indexOf('"') > -1)
                || (s.indexOf('\'') > -1)) {

        	// Sized for the CharSet in blocks of 1024 characters, with one more block than the
        	// input length needs.
        	CharSet encoded = new CharSet(512*2, s.length()/(512*2) + 1 );
            
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '<') {
                    encoded.append("&lt;");
                } else if (c == '>') {
                    encoded.append("&gt;");
                } else if (c == '&') {
                    encoded.append("&amp;");
                } else if (c == '"') {
                    encoded.append("&quot;");
                } else if (c == '\'') {
                    encoded.append("&apos;");
                } else {
                	encoded.append(c);
                }
            }
            s = encoded.toString();
        }
        return s;
    }

    /**
     * Compares two dictionaries. Array values are compared element by element.
     * @param oldDic The first dictionary.
     * @param newDic The second dictionary. 
     * @return Whether the two Dictionaries are equal. This means that their length, keys and values match.
     */
    public static boolean equals(Dictionary oldDic, Dictionary newDic) {
        // A null value in the old dictionary makes the value equals call throw.
        if (oldDic.size() != newDic.size()) {
            return false;
        }

        Enumeration oldDicKeys = oldDic.keys();
        while (oldDicKeys.hasMoreElements()) {
            Object currentOldDicKey = oldDicKeys.nextElement();
            
            Object currentNewDicValue = newDic.get(currentOldDicKey);
            // A key that is missing from the new dictionary makes the dictionaries unequal.
            if (null == currentNewDicValue) {
                return false;
            }
            Object currentOldDicValue = oldDic.get(currentOldDicKey);
            if (currentNewDicValue.equals(currentOldDicValue)) {
                /* Values Equal. (Probably the same Object.) */
                continue;
            }
            /* Check for arrays. */
            if (currentNewDicValue.getClass().isArray()
                    && currentOldDicValue.getClass().isArray()) {

                int newDicArrayLength = Array.getLength(currentNewDicValue);
                int oldDicArrayLength = Array.getLength(currentOldDicValue);

                if (newDicArrayLength != oldDicArrayLength) {
                    return false;
                }

                for (int i = 0; i < oldDicArrayLength; i++) {
                    if (!Array.get(currentNewDicValue, i).equals(
                            Array.get(currentOldDicValue, i))) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Each element of array1 must occur in array2, but counts are not compared; ["a","a","b"]
     * equals ["a","b","b"].
     */
    public static boolean equalsIgnoreOrder(String[] array1, String[] array2) {

        if (array1 == array2) {
            return true;
        } if (null == array1 || null == array2) {
            return false;
        }
        
        if (array1.length != array2.length) {
            return false;
        }
        
        for (int i = 0; i < array1.length; i++) {
            boolean found = false;
            for (int ii = 0; ii < array2.length; ii++) {
                // A null element in array1 throws.
                if (array1[i].equals(array2[ii])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;

    }

    /**
     * Blank tokens are dropped and null is returned when none are left, so callers can treat null
     * as "not configured".
     */
    public static String[] split(String value) {
        if (null == value) {
            return null;
        } else {
            StringTokenizer tokens = new StringTokenizer(value.trim(), ",");
            List tokenArray = new ArrayList();
            while (tokens.hasMoreTokens()) {
                String currentToken = tokens.nextToken().trim();
                if (currentToken.length() > 0) {
                    tokenArray.add(currentToken);
                }
            }
            return tokenArray.isEmpty() ? null : ((String[])tokenArray.toArray(new String[tokenArray.size()]));
        }
    }

    /**
     * Registered as a PowerMan service. Suspend stops only the SSDP parts; sockets, the thread
     * pool and the HTTP server stay open.
     */
    public static class  PowerManager implements PowerMan {
        public final  Object sync = new Object();

        /**
         * Do only stop the Driver.
         * @return whether suspending succeeded.
         */
        public  boolean doSuspend() {
            // Before init has finished, suspend reports success without doing anything.
            if (postinit) {
                if (!suspended) {
                    synchronized (sync) {
                        try {
                            if (ssdpClient != null) {
                            	ssdpClient.stopBundle();
                            }
                            if (ssdpServer != null) {
                            	// The argument is false here, while a full free passes true.
                            	ssdpServer.stopBundle(false);
                            }
                        } catch (Exception e) {
                            // On failure, suspended stays false even when the client has already
                            // been stopped.
                            return false;
                        }
                        suspended = true;
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return true;// If driver is not initialized app can use.
        }

        /**
         * Restarts the UPnP Driver continuing its activity.
         *
         * @return whether resuming succeeded.
         */
        public  boolean doResume() {
            // Resume restarts whichever SSDP parts were created; an exception from either makes
            // this return false.
            if (suspended) {
                synchronized (sync) {
                    try {
                    	if (ssdpServer != null) {
                    		ssdpServer.startBundle();
                    	}
                    	if (ssdpClient != null) {
                    		ssdpClient.startBundle();
                    	}

                    } catch (Exception e) {
                        return false;
                    }

                    suspended = false;
                    return true;
                }
            } else {
                return true;
            }
        }
    }

}
