package com.zalnoren.mbs.impl.services.units;

import com.zalnoren.mbs.impl.services.units.system.InformationPrefix;
import com.zalnoren.mbs.impl.services.units.system.SI3Prefix;
import com.zalnoren.mbs.impl.services.units.system.SIPrefix;
import com.zalnoren.mbs.impl.services.units.system.SystemOfUnitsWithPrefixes;
import com.zalnoren.mbs.services.units.SystemOfUnits;
import com.zalnoren.mbs.services.units.system.BaseSystemOfUnits;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.Information;
import com.zalnoren.mbs.services.units.system.NonSI;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.SI3;
import com.zalnoren.mbs.services.units.system.SeismicScale;
import com.zalnoren.mbs.services.units.system.USCustomary;
import com.zalnoren.util.ref.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class of the System of units service.
 */
public class Activator implements BundleActivator {

    /*
     * Property names and the indexes under which their values are stored when
     * read by the privileged action.
     */
    private static final String PROP_DEBUG_ON = "mbs.units.log.debug";
    private static final String PROP_CONSOLE_ON = "mbs.units.log.console";

    /**
     * Each index names one slot in the three-element array that readSystemProperties returns; the
     * two must change together.
     */
    private static final int PROP_INDEX_NUMBER_TYPE = 0;
    private static final int PROP_INDEX_DEBUG_ON = 1;
    private static final int PROP_INDEX_CONSOLE_ON = 2;

    // Example for setting number type to BigDecimal
    // Property = mbs.units.number.type=BigDecimal
    private static final String PROP_NUMBER_TYPE = "mbs.units.number.type";
    public static final String PROP_NUMBER_TYPE_BIG_DECIMAL = "BigDecimal";
    /**
     * Holds the raw value of mbs.units.number.type, read once at class load. It is null when the
     * property is unset, and Calculator then picks the double calculator.
     */
    public static final String NUMBER_TYPE;

    // Whether debug is ON.
    static boolean isDebugOn;

    /**
     * Null before start and after stop. getSystemOfUnits reads it to choose between tracked
     * services and the static SYSTEMS array.
     */
    private static ServiceTracker<SystemOfUnits, SystemOfUnits> tracker;
    private static Log log;

    private static boolean isLogConsoleOn;

    public static final SystemOfUnits[] SYSTEMS;

    /* Initialize parameters as privileged. */
    static {
        // Read the number type, debug and console properties values:
        String[] systemProps = null;
        // Without a security manager the properties are read directly. With one, they are read
        // inside doPrivileged so the lookup uses this bundle's permissions.
        if (null == System.getSecurityManager()) {
            systemProps = readSystemProperties();
        } else {
            systemProps = AccessController.doPrivileged(
                    new PrivilegedAction<String[]>() {
                        public String[] run() {
                            return readSystemProperties();
                        }
                    });
        }

        // Determine the property values
        NUMBER_TYPE = systemProps[PROP_INDEX_NUMBER_TYPE];

        // Setting the debug:
        initDebugProps(systemProps);

        // Every entry must be a BaseSystemOfUnits, because start and stop cast each element to
        // that type to register and unregister it.
        SYSTEMS = new SystemOfUnits[] {
                new SystemOfUnitsWithPrefixes("SI", SI.class, SIPrefix.getPrefixToOperationMap()),
                new BaseSystemOfUnits("Imperial", Imperial.class),
                new BaseSystemOfUnits("U.S. Customary", USCustomary.class),
                new BaseSystemOfUnits("Non-SI", NonSI.class),
                new SystemOfUnitsWithPrefixes("Information", Information.class,
                        InformationPrefix.getPrefixToOperationMap()),
                new BaseSystemOfUnits("Seismic Scale", SeismicScale.class),
                new BaseSystemOfUnits("Colors", Colors.class),
                new SystemOfUnitsWithPrefixes("SI 3-D", SI3.class,
                        SI3Prefix.getPrefixToOperationMap()),
        };
    }

    /*
     * Retrieves the number type, debug and console properties from the system
     * properties.
     * 
     * @return the read properties
     */
    private static String[] readSystemProperties() {
        String[] systemProps = new String[3];
        systemProps[PROP_INDEX_NUMBER_TYPE] = System.getProperty(PROP_NUMBER_TYPE);

        systemProps[PROP_INDEX_DEBUG_ON] = System.getProperty(PROP_DEBUG_ON);
        systemProps[PROP_INDEX_CONSOLE_ON] = System.getProperty(PROP_CONSOLE_ON);

        return systemProps;
    }

    /*
     * (non Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) {
        // The debug flags are read again here, so property changes made after class load take
        // effect on every start; NUMBER_TYPE is not reread.
        initDebugProps(readSystemProperties());

        log = new Log(bc, false);
        // The debug level is 4 when debugging is on, otherwise the Log default.
        log.setLogLevel(isDebugOn ? 4 : Log.DEFAULT_LOG_LEVEL);

        SystemOfUnits system;
        // Register the systems of units:
        for (int i = 0; i < SYSTEMS.length; i++) {
            system = SYSTEMS[i];
            ((BaseSystemOfUnits) system).register(bc);
        }

        if (isDebugOn) {
            debug("System of units services have been registered.", null);
        }

        // Start tracking systems of units
        tracker = new ServiceTracker<SystemOfUnits, SystemOfUnits>(bc, SystemOfUnits.class, null);
        // The tracker is opened after registration, so it already sees this bundle's own systems.
        tracker.open();
    }

    /*
     * (non Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bc) {
        // Stop tracking the system of units services.
        tracker.close();
        // Clearing the field makes getSystemOfUnits fall back to the static SYSTEMS array.
        tracker = null;

        SystemOfUnits system;

        // Unregister system of units services:
        for (int i = 0; i < SYSTEMS.length; i++) {
            system = SYSTEMS[i];
            ((BaseSystemOfUnits) system).unregister();
        }

        if (isDebugOn) {
            debug("System of units services have been unregistered.", null);
        }

        // The field is cleared before close, so a concurrent debug or error call uses the console
        // path instead of a closed Log.
        Log logLocal = log;
        log = null;
        logLocal.close();
    }

    /*
     * Returns the SystemOfUnits instance with the given name.
     * 
     * @param systemOfUnitsName the name of the target SystemOfUnits.
     * @throws IllegalArgumentException if there is no SystemOfUnits instance with a
     * name equal to the given one.
     * @return the found SystemOfUnits instance.
     */
    public static SystemOfUnits getSystemOfUnits(String systemOfUnitsName) {
        // Reads the field once, so a concurrent stop cannot null it between the check and its use.
        ServiceTracker<SystemOfUnits, SystemOfUnits> trackerLocal = tracker;
        ServiceReference<SystemOfUnits>[] systemOfUnitsSRefs = null;
        SystemOfUnits systemOfUnits = null;
        // When not started, the name is matched against the static systems. A null name then fails
        // the match and ends in IllegalArgumentException.
        if (null == trackerLocal) {
            for (SystemOfUnits system : SYSTEMS) {
                if (system.getName().equals(systemOfUnitsName)) {
                    systemOfUnits = system;
                    break;
                }
            }
        } else {
            systemOfUnitsSRefs = trackerLocal.getServiceReferences();
        }

        // Once started, only services whose "name" property equals the argument match, including
        // other bundles' services. A null name throws NullPointerException here, and the first
        // match wins.
        if (null != systemOfUnitsSRefs) {
            for (ServiceReference<SystemOfUnits> ref : systemOfUnitsSRefs) {
                if (systemOfUnitsName.equals(ref.getProperty("name"))) {
                    systemOfUnits = trackerLocal.getService(ref);
                    break;
                }
            }
        }
        if (null == systemOfUnits) {
            throw new IllegalArgumentException("There is no system of unit with name: "
                    + systemOfUnitsName);
        }
        return systemOfUnits;
    }

    /*
     * Writes a debug message to the log. Sends an exception report to the current
     * log and the message
     * 
     * @param message the message to log
     * 
     * @param cause the exception what was thrown cause this debug message. Can be
     * <code>null</code>.
     */
    static void debug(String message, Throwable cause) {
        // While no Log exists, debug output goes to stdout, but only if console logging is
        // enabled.
        Log logLocal = log;
        if (null != logLocal) {
            logLocal.debug(message, cause);
        } else if (isLogConsoleOn) {
            System.out.println(buildLogMessage(" [DEBUG] " + message, cause));
        }
    }

    /*
     * Writes an error message to the log. Sends an exception report to the current
     * log and the error message.
     * 
     * @param message the error message to write to the log
     * 
     * @param cause the exception what was thrown cause this error message
     */
    static void error(String message, Throwable cause) {
        // While no Log exists, errors go to stderr, but only if console logging is enabled.
        Log logLocal = log;
        if (null != logLocal) {
            logLocal.error(message, cause);
        } else if (isLogConsoleOn) {
            System.err.println(buildLogMessage(" [ERROR] " + message, cause));
        }
    }

    /*
     * Prepares the log message, appending the stack trace of the cause if any.
     */
    private static String buildLogMessage(String message, Throwable cause) {
        // With no cause, the message is returned unchanged and no stack trace is added.
        if (null == cause) {
            return message;
        }
        StringBuffer result = new StringBuffer(message);
        result.append('\n');
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        try {
            cause.printStackTrace(writer);
            writer.flush();
            result.append(stringWriter.getBuffer());
        } finally {
            writer.close();
        }
        return result.toString();
    }

    /*
     * Initializes debug parameters from the read properties
     * 
     * @param systemProps the system properties to initialize
     */
    private static void initDebugProps(String[] systemProps) {
        // Debug is on only for the text "true", ignoring case.
        isDebugOn = Boolean.valueOf(systemProps[PROP_INDEX_DEBUG_ON]).booleanValue();
        // Console logging defaults to on when its property is unset. It is off only for a value
        // other than "true".
        isLogConsoleOn = null == systemProps[PROP_INDEX_CONSOLE_ON]
                || Boolean.valueOf(systemProps[PROP_INDEX_CONSOLE_ON]).booleanValue();
    }

}
