/*
 * Static logging facade for the DA core. `open` creates the single `LogInternal` instance, and
 * `initLogObjects` fills the static per-area handles. The static helpers then route debug, info,
 * warning, error and measurement output through that instance under the chosen handle. `setLogs`
 * attaches further `Log` objects, which receive every id/name/debug setting and every debug reset
 * that this class handles. `open` must run before any static helper, because every helper
 * dereferences `log`. The area handles must exist before the per-area helpers are used.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * Keeps one shared instance in a static field, so the per-area helpers can be called from anywhere
 * without passing a logger around.
 */
public class LogInternal extends ManagedLogExt
{
    /**
     * Identifier handed to the `ManagedLogExt` constructor together with the bundle context.
     */
    private static final String PID = "mbs.da.core.log";
    
    /**
     * Layer name shared by every handle that `initLogObjects` creates. It is also embedded in the
     * async-initialization measurement prefix.
     */
    private static final String LAYER_INTERNAL = "Internal";
    
    public static final String HEADER = "DA Core";
    
    /**
     * Per-area handles stay null until `initLogObjects` runs. Each is replaced on every later
     * call, so all callers share whichever handle was created last.
     */
    public static ManagedLogObject DEVICES;
    
    public static ManagedLogObject DEVICE_CONFIG;
    
    public static ManagedLogObject EVENTS;
    
    public static ManagedLogObject DC_LOADING;
    
    public static ManagedLogObject MAPPING;
    
    public static ManagedLogObject STORAGE;
    
    public static ManagedLogObject ZONES;
    
    /**
     * Ids that `setLogData` compares against the incoming id to pick the handle to update.
     */
    private static final String DEVICES_ID = "devices";
    
    private static final String DEVICE_CONFIG_ID = "device.configuration";
    
    private static final String EVENTS_ID = "events";
    
    private static final String DC_LOADING_ID = "dc.loading";
    
    private static final String MAPPING_ID = "mapping";
    
    private static final String STORAGE_ID = "storage";
    
    private static final String ZONES_ID = "zones";
    
    public static boolean hasMeasurements;
    
    /**
     * Null until `open` is called. Calling `open` again replaces the instance that every static
     * helper uses.
     */
    public static LogInternal log;
    
    /**
     * Additional logs installed by `setLogs`. The field stays null until then, so both forwarding
     * loops check it first.
     */
    private Log[] logs;
    
    protected LogInternal(BundleContext bc)
    {
        super(bc, PID);
    }
    
    public static void open(BundleContext bc)
    {
        log = new LogInternal(bc);
    }
    
    /**
     * Builds the array from the list, initializes each entry, stores it on the shared instance,
     * and then reapplies the current configuration. When no configuration properties are available
     * it returns after storing the array, without applying anything.
     */
    public static void setLogs(ArrayList<Log> logList)
    {
        int size = logList.size();
        Log[] logs = new Log[size];
        for (int i = 0; i < size; i++)
        {
            logs[i] = logList.get(i);
            // Each entry is initialized before the array is stored, because once `logs` is set,
            // `setLogData` and `clearPropertiesDebugState` call into every entry and expect its
            // handles to exist.
            logs[i].initLogObjects();
        }
        log.logs = logs;
        
        // A null result means there is nothing to apply yet.
        Dictionary<String, Object> props = log.getConfigurationProperties();
        if (props == null)
        {
            return;
        }
        try
        {
            // Reapplied after the array is stored so that settings can be forwarded to the newly
            // added entries.
            log.updateProperties(props);
        }
        catch (Throwable t)
        {
            // Any failure during the update, including errors, is logged here and not propagated,
            // so `setLogs` itself completes normally.
            log.error(t.getMessage(), t);
        }
    }
    
    /**
     * Creates every area handle under the internal layer. It must run before the per-area static
     * helpers or the `getDebug*` methods are called.
     */
    protected void initLogObjects()
    {
        DEVICES = createLogObject(LAYER_INTERNAL, DEVICES_ID);
        DEVICE_CONFIG = createLogObject(LAYER_INTERNAL, DEVICE_CONFIG_ID);
        EVENTS = createLogObject(LAYER_INTERNAL, EVENTS_ID);
        DC_LOADING = createLogObject(LAYER_INTERNAL, DC_LOADING_ID);
        MAPPING = createLogObject(LAYER_INTERNAL, MAPPING_ID);
        STORAGE = createLogObject(LAYER_INTERNAL, STORAGE_ID);
        ZONES = createLogObject(LAYER_INTERNAL, ZONES_ID);
    }
    
    public static void closeLog()
    {
        log.close();
    }
    
    protected ManagedLogObject getLogObject(String id)
    {
        return null;
    }
    
    protected String getLogHeader()
    {
        return HEADER;
    }
    
    /**
     * Matches the id against the known area ids and updates that handle's name and debug flag.
     * Whether or not the id matched, the same call is then forwarded to every attached log. For
     * example, id "storage" updates `STORAGE` and is then passed unchanged to each entry in
     * `logs`.
     */
    protected void setLogData(String id, String name, boolean hasDebug)
    {
        if (DEVICES_ID.equals(id))
        {
            DEVICES.set(name, hasDebug);
        }
        else if (DEVICE_CONFIG_ID.equals(id))
        {
            DEVICE_CONFIG.set(name, hasDebug);
        }
        else if (EVENTS_ID.equals(id))
        {
            EVENTS.set(name, hasDebug);
        }
        else if (DC_LOADING_ID.equals(id))
        {
            DC_LOADING.set(name, hasDebug);
        }
        else if (STORAGE_ID.equals(id))
        {
            STORAGE.set(name, hasDebug);
        }
        else if (MAPPING_ID.equals(id))
        {
            MAPPING.set(name, hasDebug);
        }
        if (logs != null)
        {
            // Counts down from length-1 to 0, so the last-attached log is visited first. With
            // three logs the order is 2, 1, 0.
            for (int i = logs.length; i-- > 0;)
            {
                logs[i].setLogData(id, name, hasDebug);
            }
        }
    }
    
    /**
     * Turns debug off for the handles listed here, then asks each attached log to do the same for
     * its own handles.
     */
    protected void clearPropertiesDebugState()
    {
        DEVICES.setDebug(false);
        DEVICE_CONFIG.setDebug(false);
        EVENTS.setDebug(false);
        DC_LOADING.setDebug(false);
        STORAGE.setDebug(false);
        MAPPING.setDebug(false);
        
        if (logs != null)
        {
            for (int i = logs.length; i-- > 0;)
            {
                logs[i].clearPropertiesDebugState();
            }
        }
    }
    
    /**
     * Prefixes the message with the header. For example, "started" becomes "[DA Core Activator]
     * started".
     */
    public static void logMeasureActivator(String message)
    {
        log.measure("[" + HEADER + " Activator] " + message);
    }
    
    public static void measureActivator(long[] time, String message)
    {
        measure(time, "[" + HEADER + " Activator] " + message);
    }
    
    /**
     * Prefix is "[DA Async Initialization] [Internal] " followed by the message.
     */
    public static void logMeasureInit(String message)
    {
        log.measure("[DA Async Initialization] [" + LAYER_INTERNAL + "] " + message);
    }
    
    public static void measureInit(long[] time, String message)
    {
        measure(time, "[DA Async Initialization] [" + LAYER_INTERNAL + "] " + message);
    }
    
    /**
     * `time` must have at least two slots, with `time[1]` holding the previous tick. The old tick
     * shifts into `time[0]`, a fresh tick goes into `time[1]`, and the difference is appended to
     * the message. Example: {0, 1000} with the current tick at 1250 becomes {1000, 1250}, and the
     * message ends in "250".
     */
    public static void measure(long[] time, String message)
    {
        time[0] = time[1];
        time[1] = Time.getTick();
        log.measure(message + (time[1] - time[0]));
    }
    
    /**
     * Generic wrappers that take the handle from the caller. Each requires `open` to have run.
     */
    public static void debug(ManagedLogObject logObject, String message, Throwable t)
    {
        log.logDebug(logObject, message, t);
    }
    
    public static void info(ManagedLogObject logObject, String message)
    {
        log.logInfo(logObject, message);
    }
    
    public static void warning(ManagedLogObject logObject, String message, Throwable t)
    {
        log.logWarning(logObject, message, t);
    }
    
    public static void error(ManagedLogObject logObject, String message, Throwable t)
    {
        log.logError(logObject, message, t);
    }
    
    /**
     * Lets callers test whether debug is on for the devices area before building a debug message.
     */
    public static boolean getDebugDevices()
    {
        return DEVICES.hasDebug();
    }
    
    /**
     * Passes a null throwable to the shared instance's debug call. The other single-argument
     * overloads do the same.
     */
    public static void debugDevices(String message)
    {
        log.logDebug(DEVICES, message, null);
    }
    
    public static void debugDevices(String message, Throwable t)
    {
        log.logDebug(DEVICES, message, t);
    }
    
    public static void infoDevices(String message)
    {
        log.logInfo(DEVICES, message);
    }
    
    public static void warningDevices(String message)
    {
        log.logWarning(DEVICES, message, null);
    }
    
    public static void warningDevices(String message, Throwable t)
    {
        log.logWarning(DEVICES, message, t);
    }
    
    public static void errorDevices(String message, Throwable t)
    {
        log.logError(DEVICES, message, t);
    }
    
    public static boolean getDebugDeviceConfig()
    {
        return DEVICE_CONFIG.hasDebug();
    }
    
    public static void debugDeviceConfig(String message)
    {
        log.logDebug(DEVICE_CONFIG, message, null);
    }
    
    public static void infoDeviceConfig(String message)
    {
        log.logInfo(DEVICE_CONFIG, message);
    }
    
    public static void warningDeviceConfig(String message, Throwable t)
    {
        log.logWarning(DEVICE_CONFIG, message, t);
    }
    
    public static void errorDeviceConfig(String message, Throwable t)
    {
        log.logError(DEVICE_CONFIG, message, t);
    }
    
    public static boolean getDebugEvents()
    {
        return EVENTS.hasDebug();
    }
    
    public static void debugEvents(String message)
    {
        log.logDebug(EVENTS, message, null);
    }
    
    public static void debugEvents(String message, Throwable t)
    {
        log.logDebug(EVENTS, message, t);
    }
    
    public static void infoEvents(String message)
    {
        log.logInfo(EVENTS, message);
    }
    
    public static void warningEvents(String message)
    {
        log.logWarning(EVENTS, message, null);
    }
    
    public static void errorEvents(String message, Throwable t)
    {
        log.logError(EVENTS, message, t);
    }
    
    public static boolean getDebugLoading()
    {
        return DC_LOADING.hasDebug();
    }
    
    public static void debugLoading(String message)
    {
        log.logDebug(DC_LOADING, message, null);
    }
    
    public static void infoLoading(String message)
    {
        log.logInfo(DC_LOADING, message);
    }
    
    public static void warningLoading(String message, Throwable t)
    {
        log.logWarning(DC_LOADING, message, t);
    }
    
    public static void errorLoading(String message, Throwable t)
    {
        log.logError(DC_LOADING, message, t);
    }
    
    public static boolean getDebugMapping()
    {
        return MAPPING.hasDebug();
    }
    
    public static void debugMapping(String message)
    {
        log.logDebug(MAPPING, message, null);
    }
    
    public static void debugMapping(String message, Throwable t)
    {
        log.logDebug(MAPPING, message, t);
    }
    
    public static void infoMapping(String message)
    {
        log.logInfo(MAPPING, message);
    }
    
    public static void warningMapping(String message)
    {
        log.logWarning(MAPPING, message, null);
    }
    
    public static void errorMapping(String message, Throwable t)
    {
        log.logError(MAPPING, message, t);
    }
    
    public static boolean getDebugStorage()
    {
        return STORAGE.hasDebug();
    }
    
    public static void debugStorage(String message)
    {
        log.logDebug(STORAGE, message, null);
    }
    
    public static void infoStorage(String message)
    {
        log.logInfo(STORAGE, message);
    }
    
    public static void warningStorage(String message)
    {
        log.logWarning(STORAGE, message, null);
    }
    
    public static void errorStorage(String message, Throwable t)
    {
        log.logError(STORAGE, message, t);
    }

}
