package com.zalnoren.mbs.impl.services.util.telnet;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * An instance of this class is used to create and start a <code>TelnetServer</code>. 
 */

public class TelnetActivator implements BundleActivator, ManagedService, TimerListener, ServiceTrackerCustomizer, PrivilegedDispatcher {
    
    /**
     * A Log objects that performs logging through the framework specified Log Service.
     */
    static Log log;

    /**
     * The registration object
     */
    private ServiceRegistration msReg;

    /**
     * True once a configuration, either from CM or the defaults, has been applied, or once the
     * bundle stops; the timer fallback checks it.
     */
    private boolean updated = false;
    
    /**
     * Main object
     */
    private TelnetServer telnetServer = null;
    
    /**
     * Configuration object
     */
    private TelnetConfiguration tconf = null;
    
    /**
     * Object used for synchronizations 
     */
    static Object synch = new Object();
    
    static BundleContext bc;
    static ServiceTracker slTracker; 
    static ServiceTracker timerTracker;
    static ServiceTracker parserTracker;
    static ParserService parser;
    static ServiceReference parserRef;
    static boolean LOG_DEBUG;
    /**
     * Static init runs before start sets bc, so these lookups get a null context.
     */
    static boolean startup = PropertyUtils.getBoolean(bc, "mbs.measurements.full") ||
                             PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
    
    /**
     * Logs the time elapsed since lastTime and returns the current tick, so calls can be chained.
     */
    private static final long measure(long lastTime, String measureMsg) {
        long newTime = Time.getTick();
        log.measure(measureMsg + (newTime - lastTime));
        return newTime;
    }
    
    /**
     * Starts the bundle.
     * Creates a log object, which is used for logging, opens the service
     * trackers and registers the Activator as Managed Service. The
     * TelnetServer is opened once the configuration is received.
     * 
     * @param bc provided by the framework BundleContext.
     */
    public void start(BundleContext bc) throws BundleException {
        
        long before = Time.getTick();
        TelnetActivator.bc = bc;
        
        //Create the log object that performs logging through Log service
        updated = false;

        log = new Log(bc, false);
        LOG_DEBUG = PropertyUtils.getBoolean(bc, "mbs.telnet.debug");
        if (LOG_DEBUG) {
            log.setLogLevel(4);
        }
        if (PropertyUtils.getBoolean(bc, "mbs.telnet.debug.onconsole")) {
            log.setPrintLevel(4);
        }

        if (startup) {
            before = measure(before, Messages.BEGIN_START);
        }
        
        slTracker = new ServiceTracker(bc, SimpleLogin.class.getName(), null);
        slTracker.open();
        
        // This activator is the customizer of the timer tracker, so addingService can schedule the
        // default-config fallback.
        timerTracker = new ServiceTracker(bc, Timer.class.getName(), this);
        timerTracker.open();
        
        parserTracker = new ServiceTracker(bc, ParserService.class.getName(), this);
        parserTracker.open();
        
        //String versions
        TelnetConfiguration.frameworkVersion = bc.getProperty(Constants.FRAMEWORK_VERSION);
        TelnetConfiguration.frameworkVendor = bc.getProperty(Constants.FRAMEWORK_VENDOR);
        TelnetConfiguration.osName = bc.getProperty(Constants.FRAMEWORK_OS_NAME);
        TelnetConfiguration.osVersion = bc.getProperty(Constants.FRAMEWORK_OS_VERSION);
        TelnetConfiguration.osArch = bc.getProperty(Constants.FRAMEWORK_PROCESSOR);

        //Create the object that is used for configuring the Telnet server 
        tconf = new TelnetConfiguration();
        if (startup) {
            before = measure(before, Messages.CREATE_CONFIG_OBJECT);
        }

        //Register the activator as ManagedService.
        //This will provide the initial configuration.
        Hashtable props = new Hashtable(2, 1);
            // The PID under which Configuration Admin delivers telnet settings to updated.
            props.put(Constants.SERVICE_PID, "mbs.telnet.pid");
        msReg = bc.registerService(ManagedService.class.getName(), this, props);
        if (startup) {
            before = measure(before, Messages.REGISTER_MANAGED);
        }

        //Now wait for the configuration.
        if (startup) {
            before = measure(before, Messages.WAIT_CM_UPDATE);
            before = measure(before, Messages.END_START);
        }
    }

    /**
     * Fires when no CM configuration arrived within the wait period, and then applies the
     * defaults.
     */
    public void timer(int level) {
        if (!updated) {
            long before = Time.getTick();
            log.info(Messages.NO_CM_LOAD_DEFAULTS);
            updated(null, true);
            if (startup) {
                measure(before, Messages.LOAD_DEFAULTS);
            }
        }
    }

    /**
     * Open telnet server privileged, so it will be able to bind to well-known
     * also under the sandbox.
     */
    void openServer() {
        try {
            // Exceptions from the privileged open are discarded; openServer0 logs open failures
            // itself.
            PrivilegedRunner.doPrivileged(null, this, OPEN_SERVER, null);
        } catch (Exception e) { }
    }
    
    /**
     * Creates and opens the telnet server; called from the privileged block.
     */
    void openServer0() {
        long before = startup ? Time.getTick() : 0;
        //create and start the server
        telnetServer = new TelnetServer(tconf);
        try {
            telnetServer.open();
        } catch (IOException ioe) {
            log.error(Messages.SERVER_FAILED_OPEN, ioe);
        }
        if (startup) {
            measure(before, Messages.SERVER_INIT);
        }
    }

    public void updated(Dictionary props) {
        updated(props, false);
    }

    /**
     * Updates the configuration of the Telnet Server.
     * 
     * @param props the dictionary with configuration parameters
     * @param defaults true if called to load the defaults
     */
    void updated(Dictionary props, boolean defaults) {
        synchronized (synch) {
            // Defaults never overwrite a configuration that has already been applied.
            if (defaults && updated) {
                return;
            }
            boolean needreset = false;
            if (props != null) {
                // Each key is cast directly; a missing key or a non-Integer value throws here.
                int port = ((Integer)props.get("primaryport")).intValue();
                if(telnetServer!=null) {
                    needreset = port != tconf.primaryPort;
                }
                tconf.primaryPort = port; 

                port = ((Integer)props.get("secondaryport")).intValue();
                if(telnetServer!=null && !needreset) {
                    // The secondary port only matters when the server fell back to it rather than
                    // opening on the primary port.
                    needreset = port != tconf.secondaryPort && !telnetServer.openedOnPrimary;
                }

                String bindingAddress = (String)props.get("bindingaddress");
                if(telnetServer!=null && !needreset) {
                    // A reset is needed when a non-empty address differs from the current one, or
                    // when the address was cleared while binding is still enabled.
                    needreset = (bindingAddress != null && !bindingAddress.equals("") && !bindingAddress.equals(tconf.bindingAddress))
                        ||  ((bindingAddress == null || bindingAddress.equals("")) && telnetServer.bindingAddressEnabled);
                }
                tconf.secondaryPort = port;

                tconf.loginTimeOut = ((Integer)props.get("logintimeout")).intValue();

                tconf.maxLoginTries = ((Integer)props.get("maxlogintries")).intValue();

                tconf.userTimeOut = ((Integer)props.get("usertimeout")).intValue();
                
                tconf.maxUsers = ((Integer)props.get("maxusers")).intValue();
                
                tconf.historyLength =((Integer)props.get("historylength")).intValue();

                tconf.bufferLength = ((Integer)props.get("bufferlength")).intValue();

                tconf.bindingAddress = bindingAddress;
                if (tconf.bindingAddress != null) {
                    tconf.bindingAddress = tconf.bindingAddress.trim();
                }
            }

            // Framework properties override CM ports but are taken only in the range 1..65535;
            // unparsable values are ignored.
            String tempS = PropertyUtils.getProperty(bc, "telnet.primaryport", null);
            if(tempS != null) {
                try {
                    int temp = Integer.parseInt(tempS);
                    if(temp >= 1 && temp <= 65535) {
                        tconf.primaryPort = temp;
                    }
                } catch (Exception e) {
                    /* invalid port - ignore */
                }
            }

            tempS = PropertyUtils.getProperty(bc, "telnet.secondaryport", null);
            if(tempS != null) {
                try {
                    int temp = Integer.parseInt(tempS);
                    if(temp >= 1 && temp <= 65535) {
                        tconf.secondaryPort = temp;
                    }
                } catch (Exception e) {
                    /* invalid port - ignore */
                }
            }

            // The binding address may be set as a framework property too, and then overrides CM.
            tempS = PropertyUtils.getProperty(bc, "telnet.bindingaddress", null);
            if(tempS != null) {
                tconf.bindingAddress = tempS.trim();
            }

            // A running server is reset only on port or address changes; other settings go into
            // tconf without a reset.
            if (needreset) {
                telnetServer.tconf = tconf;
                telnetServer.reset();
            } else if (telnetServer==null) {
                openServer();
            }
            updated = true;
        }
    }
    
    /**
     * Terminates the bundle:
     * - shuts down the telnet server
     * - unregisters as managed service
     */
    public void stop(BundleContext bc) throws BundleException {
        synchronized (synch) {
            updated = true;
        }
        if(msReg != null) {
            msReg.unregister();
            msReg = null;
        }
        
        if(telnetServer != null) {
            telnetServer.terminate();
        }
        timerTracker.close();
        parserTracker.close();
        slTracker.close();
        log.close();
        telnetServer = null;
        log = null;
    }

    static SimpleLogin getSL() {
        ServiceTracker tracker = slTracker;
        return (SimpleLogin)(tracker == null ? null : tracker.getService());
    }

    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        // Both trackers share this customizer; a timer schedules the fallback, anything else is
        // taken as a parser.
        if (service != null && service instanceof Timer) {
            if (!updated) {
                ((Timer)service).addNotifyListener(this, 5, 0, 
                    PropertyUtils.getInteger(bc, "mbs.telnet.waitForConfig", 5000).intValue(), 0);
            }
        } else if (parserRef==null) {
            synchronized (synch) {
                // Rechecked under the lock so that only the first parser reference is kept.
                if (parserRef != null) {
                    return null;
                }
                parserRef = ref;
                return parserRef;
            }
        }
        return null;
    }

    
    public void modifiedService(ServiceReference ref, Object service) {
    }

    public void removedService(ServiceReference ref, Object service) {
        // Reopens the tracker so that another available parser can be picked up.
        parserTracker.close();
        synchronized (synch) {
            parserRef = null;
            parser = null;
        }
        parserTracker.open();
    }

    static ParserService getParser() {
        synchronized (synch) {
            // The parser service object is fetched lazily and cached until the reference is
            // removed.
            if (parser != null) {
                return parser;
            }
            if (parserRef != null) {
                try {
                    parser = (ParserService)bc.getService(parserRef);
                } catch (Exception e) {}
            }
            return parser;
        }
    }

    private static final int OPEN_SERVER = 1;
    public Object dispatchPrivileged(int type, Object param1, Object param2,
            Object param3, Object param4) throws Exception {
        switch (type) {
            case OPEN_SERVER: {
                openServer0();
            } break;
        }
        return null;
    }
}
