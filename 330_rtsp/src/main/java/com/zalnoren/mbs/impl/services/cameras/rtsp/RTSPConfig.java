/*
 * Exposes the RTSP server settings through Configuration Admin: open registers this object as a
 * ManagedService under SERVICE_PID. Each update runs in a privileged block through
 * PrivilegedRunner, which calls back into dispatchPrivileged and then updated0. updated0 checks
 * the UDP range, stores the ports and then calls configurationUpdated on the RTSPProxyManager.
 * Until a configuration arrives, the getters return the defaults. proxyStarted publishes a given
 * proxy port as a system property and as a service property.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * RTSP Server configuration with configuration admin
 */

public class RTSPConfig implements ManagedService, PrivilegedDispatcher {

    public static final String SERVICE_PID = "mbs.rtsp.pid";

    // default rtsp port
    private static final int DEFAULT_PORT = 554;

    private static final int DEFAULT_SECONDARY_PORT = 8554;

    // cfg key for rtsp port
    private static final String PROPERTY_PORT = "port";

    private static final String PROPERTY_SECONDARY_PORT = "secondaryport";

    private static final String PROPERTY_RTSP_PROXY_PORT = "rtsp.proxy.port";


    private static final int DEFAULT_MIN_UDP_PORT = 12000;

    private static final int DEFAULT_MAX_UDP_PORT = 12200;

    // cfg key for ports range
    private static final String PROPERTY_MIN_UDP_PORT = "min.udp.port";

    private static final String PROPERTY_MAX_UDP_PORT = "max.udp.port";


    // registration service fro ConfigurationAdmin
    private ServiceRegistration configReg;

    private BundleContext bc;

    /**
     * Kept so that proxyStarted can add the proxy port and set the full property set again, PID
     * included.
     */
    private Hashtable serviceProps = null;

    private RTSPProxyManager proxyManager = null;


    //rtsp port
    private int port;
    private int secondaryPort;
    /**
     * Starts true so that open does its work once; open and close each return at once if already
     * in the target state.
     */
    private boolean closed;

    //upd ports range
    private int minUDPPortRange;
    private int maxUDPPortRange;

    public RTSPConfig(BundleContext bc, RTSPProxyManager proxyManager) {
        this.bc = bc;
        this.proxyManager = proxyManager;
        this.closed = true;
        // set default values
        port = DEFAULT_PORT;
        secondaryPort = DEFAULT_SECONDARY_PORT;
        minUDPPortRange = DEFAULT_MIN_UDP_PORT;
        maxUDPPortRange = DEFAULT_MAX_UDP_PORT;
    }


    protected void open() {
        if (!closed) {
            return;
        }
        closed = false;


        if (Logger.isDebugOn()) {
            Logger.debug("Open RTSP Config");
        }

        serviceProps = new Hashtable(1, 1);
        serviceProps.put(Constants.SERVICE_PID, RTSPConfig.SERVICE_PID);
        configReg = bc.registerService(ManagedService.class.getName(), this, serviceProps);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;

        if (Logger.isDebugOn()) {
            Logger.debug("Close RTSP Config");
        }

        if (configReg != null) {
            configReg.unregister();
            configReg = null;
        }


        proxyManager = null;
    }

    /**
     * ManagedService
     */
    public final void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        try {
            // Runs updated0 with this bundle's privileges; RuntimeExceptions and
            // ConfigurationExceptions pass through unchanged, and any other checked exception is
            // wrapped.
            PrivilegedRunner.doPrivileged(null, this, UPDATED, properties);
        } catch (RuntimeException e) {
            throw e;
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException("?", "?", e);
        }
    }

    public Object dispatchPrivileged(int type, Object param1, Object param2, Object param3, Object param4) throws Exception {
        // Only the UPDATED type is handled; any other type is ignored and null is returned.
        if (type == UPDATED) {
            updated0((Dictionary) param1);
        }
        return null;
    }

    private static final int UPDATED = 0;


    private void updated0(Dictionary properties) throws ConfigurationException {

        // Updates that arrive after close are dropped, which also keeps the nulled proxyManager
        // from being called.
        if (closed) {
            return;
        }

        // A null dictionary means no configuration exists yet, so the current values stay.
        if (properties == null) {
            return;
        }
        Logger.info("RTSP configuration updated: " + properties);

        // Both bounds are read and checked before any field changes, so a rejected update leaves
        // the previous configuration in place; for example, min 12001 fails as odd, and min 12200
        // with max 12200 fails as not lower than max.
        int minUDPPortRange = getInt(properties, PROPERTY_MIN_UDP_PORT,
                DEFAULT_MIN_UDP_PORT);
        int maxUDPPortRange = getInt(properties, PROPERTY_MAX_UDP_PORT,
                DEFAULT_MAX_UDP_PORT);

        // validate ports
        if (minUDPPortRange % 2 != 0) {
            throw new ConfigurationException(PROPERTY_MIN_UDP_PORT, "Value is not even number");
        }
        if (maxUDPPortRange % 2 != 0) {
            throw new ConfigurationException(PROPERTY_MAX_UDP_PORT, "Value is not even number");
        }
        if (minUDPPortRange >= maxUDPPortRange) {
            throw new ConfigurationException(PROPERTY_MIN_UDP_PORT, "Value is equal or higher than max");
        }

        // These ports are not checked, and missing keys fall back to the defaults, not to the
        // previous values.
        this.port = getInt(properties, PROPERTY_PORT, DEFAULT_PORT);
        this.secondaryPort = getInt(properties, PROPERTY_SECONDARY_PORT, DEFAULT_SECONDARY_PORT);
        this.minUDPPortRange = minUDPPortRange;
        this.maxUDPPortRange = maxUDPPortRange;

        proxyManager.configurationUpdated();
    }

    private static int getInt(Dictionary properties, String property, int defaultValue) {
        // Values must be Integer; any other type throws ClassCastException, which updated passes
        // on as a RuntimeException.
        Integer value = (Integer) properties.get(property);
        return value != null ? value.intValue() : defaultValue;
    }

    /**
     * Port for RTSP session
     */
    public int getPort() {
        return port;
    }

    public int getSecondaryPort() {
        return secondaryPort;
    }


    /**
     * Min upd port fro rtp session
     */
    public int getMinUDPPortRange() {
        return this.minUDPPortRange;
    }

    /**
     * maximum upd port fro rtp session
     */
    public int getMaxUDPPortRange() {
        return this.maxUDPPortRange;
    }

    protected void proxyStarted(int proxyPort) {
        if (closed) {
            return;
        }

        // Skipped if open never registered the service.
        if (configReg != null) {
            // For example, proxyPort 8554 sets rtsp.proxy.port to "8554", both in the JVM
            // properties and on the ManagedService registration.
            System.setProperty(PROPERTY_RTSP_PROXY_PORT, "" + proxyPort);
            serviceProps.put(PROPERTY_RTSP_PROXY_PORT, new Integer(proxyPort));
            configReg.setProperties(serviceProps);
        }
    }

}
