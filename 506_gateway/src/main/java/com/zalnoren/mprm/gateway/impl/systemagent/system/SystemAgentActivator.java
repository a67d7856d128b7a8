/*
 * Starts and stops the system agent as an OSGi bundle. start builds a shared static log from two
 * boolean system properties and registers five services. stop unregisters them and clears the log.
 * The process manager, system info and storage root units are registered as ManagedControlUnit.
 * Two ControlUnitFactory services are also registered, and each one's mbs.control.parent.type
 * names the type of the manager it belongs to. The static debug, warning and error helpers let
 * other agent classes log with a common prefix, and they do nothing while no log is set.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system;

import com.zalnoren.mprm.gateway.impl.systemagent.system.processes.ProcessCUFactory;
import com.zalnoren.mprm.gateway.impl.systemagent.system.processes.ProcessManagerControlUnit;
import com.zalnoren.mprm.gateway.impl.systemagent.system.storage.StorageCUFactory;
import com.zalnoren.mprm.gateway.impl.systemagent.system.storage.StorageManagerControlUnit;
import com.zalnoren.mprm.gateway.impl.systemagent.system.sysinfo.SystemInfoControlUnit;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.welnetra.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SystemAgentActivator implements BundleActivator {
    private static final String PREFIX = "[SystemAgent] ";
    /**
     * Boolean.getBoolean turns debug output on only when this system property equals "true",
     * ignoring case.
     */
    private static final String DEBUG_ON_PROP = "mbs.linuxsystemagent.debug";
    private static final String CONSOLE_DUMP_PROP = "mbs.linuxsystemagent.console";
    public static final String PROCESS_IN_BACKGROUND = "mbs.linuxsystemagent.process.background";
    /**
     * Read by BackgroundProcessRunner; when unset it counts as "true", so a missing
     * MonitoredRuntimeService leads to a switch to terminal mode and not to an error.
     */
    public static final String PROCESS_IF_NO_MRS_SWITCH_TO_TERMINAL = "mbs.linuxsystemagent.process.ifNoMRS.switchToTerminal";

    private ServiceRegistration cuReg = null;
    private ServiceRegistration cuFactReg = null;
    private ServiceRegistration sysReg = null;

    private ServiceRegistration cuStorageReg = null;
    private ServiceRegistration cuStorageFactReg  = null;

    private ProcessManagerControlUnit processManager = null;
    private ProcessCUFactory processFactory = null;
    private SystemInfoControlUnit sysinfoCU = null;

    private StorageManagerControlUnit storageCU = null;
    private StorageCUFactory storageFactory = null;

    /**
     * Static, so the helper methods below reach it without an activator instance; null before
     * start and after stop.
     */
    private static Log log = null;

    public void start(BundleContext bc) throws Exception {
        log = new Log(bc);
        log.setDebug(Boolean.getBoolean(DEBUG_ON_PROP));
        log.setPrintOnConsole(Boolean.getBoolean(CONSOLE_DUMP_PROP));

        log.debug("Starting System Agent...",null);

        // Created before its factory, which takes the manager together with the bundle context
        // that BackgroundProcessRunner later uses to look up MonitoredRuntimeService.
        processManager = new ProcessManagerControlUnit();
        Hashtable props = new Hashtable(3);
        // The unit is identified by id, type and version; the factory below links to it by naming
        // "processesmanager" as its parent type.
        props.put("mbs.control.id", "Processes");
        props.put("mbs.control.type", "processesmanager");
        props.put("mbs.control.version", "2.0.4");
        cuReg = bc.registerService(ManagedControlUnit.class.getName(), processManager, props);

        processFactory = new ProcessCUFactory(processManager, bc);
        props = new Hashtable(3);
        props.put("mbs.control.type", "process");
        props.put("mbs.control.version", "2.0.4");
        props.put("mbs.control.parent.type", "processesmanager");
        cuFactReg = bc.registerService(ControlUnitFactory.class.getName(), processFactory, props);

        sysinfoCU = new SystemInfoControlUnit();
        props = new Hashtable(3);
        props.put("mbs.control.id", "System Info");
        props.put("mbs.control.type", "systeminfo");
        props.put("mbs.control.version", "2.0.1");
        sysReg = bc.registerService(ManagedControlUnit.class.getName(), sysinfoCU, props);

        //Storage
        storageCU = new StorageManagerControlUnit();
        props = new Hashtable(3);
        props.put("mbs.control.id", "Storage Info");
        props.put("mbs.control.type", "storageinforoot");
        props.put("mbs.control.version", "2.0.2");
        cuStorageReg = bc.registerService(ManagedControlUnit.class.getName(), storageCU, props);

        storageFactory = new StorageCUFactory(storageCU);
        props = new Hashtable(3);
        props.put("mbs.control.type", "storageinfo");
        props.put("mbs.control.version", "2.0.2");
        props.put("mbs.control.parent.type", "storageinforoot");
        cuStorageFactReg = bc.registerService(ControlUnitFactory.class.getName(), storageFactory, props);
    }

    public void stop(BundleContext bc) throws Exception {
        log.debug("Stopping System Agent...",null);

        // cleanup
        if (cuReg != null) {
            // Each null check skips a registration that start never reached.
            cuReg.unregister();
        }

        if (cuFactReg != null) {
            cuFactReg.unregister();
         }

        if (sysReg != null) {
            sysReg.unregister();
        }

        if (cuStorageReg != null) {
            cuStorageReg.unregister();
        }

        if (cuStorageFactReg != null) {
            cuStorageFactReg.unregister();
        }

        storageCU = null;
        storageFactory = null;
        processManager = null;
        processFactory = null;
        sysinfoCU = null;
        // Cleared last, after the debug call at the top of stop; from here on the static helpers
        // drop their messages.
        log = null;
    }

    /**
     * Prefixes the message with "[SystemAgent] " and logs it at debug level, or drops it when no
     * log is set.
     */
    public static void debug(String msg) {
        if (log != null) {
            log.debug(PREFIX + msg, null);
        }
    }

    public static void warning(String msg) {
        if (log != null) {
            log.warning(PREFIX + msg, null);
        }
    }

    public static void warning(String msg, Throwable ex) {
        if (log != null) {
            log.warning(PREFIX + msg, ex);
        }
    }

    public static void error(String msg, Throwable ex) {
        if (log != null) {
            log.error(PREFIX + msg, ex);
        }
    }

    public static void error(String msg) {
        if (log != null) {
            log.error(PREFIX + msg, null);
        }
    }
} //SystemAgentActivator
