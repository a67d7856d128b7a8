package com.zalnoren.mbs.impl.services.hdm.util;

import com.zalnoren.mbs.impl.services.hdm.ManagedLogExt;

import org.osgi.framework.BundleContext;

/**
 * The logging class of the <i>HDM Util</i>. The methods of this class are
 * invoked near to corresponding events so their logic is outlined.
 */

public class Log {
    
    /**
     * The PID of the <i>ManagedLog</i>.
     */
    
    private final static String PID = "mbs.hdm.util.log";
    
    /**
     * The debug header of the <i>HDM Util</i>.
     */
    
    private final static String HEADER = "HDM Util";
    
    /**
     * The debug property for the async utility.
     */
    
    public final static String ASYNC = "async";
    
    /**
     * The debug property for the convert utility.
     */
    
    public final static String CONVERT = "convert";
    
    /**
     * The debug property for the event utility.
     */
    
    public final static String EVENT = "event";
    
    /**
     * The debug property for the meta data utility.
     */
    
    public final static String METADATA = "dc.metadata";
    
    /**
     * The debug property for the adapter utility.
     */
    
    public final static String PERSISTENT = "persistent.adapter";
    
    /**
     * The debug property for <code>HomeDeviceClassLoader.findClass</code>.
     */
    
    public final static String LOAD_CLASS = "load.class";
    
    /**
     * The debug property for <code>HomeDeviceClassLoader.getMatcher</code>.
     */
    
    public final static String HOME_DEVICE_MATCHER = "home.device.matcher";
    
    /**
     * The log object to which the <i>HDM Util</i> logs.
     */
    
    private static ManagedLogExt log;
    
    /**
     * Registers the <i>ManagedService</i> of this bundle.
     * 
     * @param bc the bundle context of this bundle
     */
    
    public static void open(BundleContext bc) {
        // Each call replaces the static log object without closing the previous one, so open is
        // expected to be called once per start of the bundle, paired with one later close.
        log = new ManagedLogExt(bc, PID);
    }
    
    /**
     * Unregisters the <i>ManagedService</i> of this bundle and releases all
     * the services used herein.
     */
    
    public static void close() {
        // The log is not set back to null here, so the guarded methods below still forward to the
        // closed object after close; a close without a prior open throws NullPointerException.
        log.close();
    }
    
    /**
     * Checks whether the debug of the given kind is enabled.
     * 
     * @param property the kind of the debug
     * @return &lt;true&gt; if the debug is enabled;
     * &lt;false&gt; otherwise
     */
    
    public static boolean getDebug(String property) {
        // Reports false while open has not run, so callers that build a message only when this
        // returns true skip the string work before the bundle has started.
        return log != null && log.getDebug(property);
    }
    
    /**
     * Logs the given text with the specified debug property and
     * level to the <i>ManagedLog</i> of this bundle.
     * 
     * @param property the debug property of the logged message
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void debug(String property, String text, Throwable t) {
        // Every logging method below has this same null guard, so logging before open is silently
        // dropped instead of failing.
        if (log != null) {
            // The exception may be null; the one-argument overloads below pass null explicitly for
            // the same call.
            log.logDebug(HEADER, property, text, t);
        }
    }
    
    /**
     * Checks whether the debug of the <i>async</i> utility is enabled.
     * 
     * @return &lt;true&gt; if the debug is enabled;
     * &lt;false&gt; otherwise
     */
    
    public static boolean getDebugAsync() {
        // The async code checks this before each debug call, so concatenating request details
        // happens only when async debug is on.
        return log != null && log.getDebug(ASYNC);
    }
    
    /**
     * Logs the given text with the <i>async</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void debugAsync(String text) {
        if (log != null) {
            // Same as the two-argument overload with no exception attached.
            log.logDebug(HEADER, ASYNC, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>async</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     *  
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void debugAsync(String text, Throwable t) {
        if (log != null) {
            log.logDebug(HEADER, ASYNC, text, t);
        }
    }
    
    /**
     * Logs the given text with the <i>async</i> debug property and
     * level <i>Info</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * 
     */
    
    public static void infoAsync(String text) {
        if (log != null) {
            // Info, warning and error still carry the async property as their category, so all
            // async messages share one debug switch name.
            log.logInfo(HEADER, ASYNC, text);
        }
    }
    
    /**
     * Logs the given text with the <i>async</i> debug property and
     * level <i>Warning</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void warningAsync(String text, Throwable t) {
        if (log != null) {
            log.logWarning(HEADER, ASYNC, text, t);
        }
    }
    
    /**
     * Logs the given text with the <i>async</i> debug property and
     * level <i>Error</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void errorAsync(String text, Throwable t) {
        if (log != null) {
            log.logError(HEADER, ASYNC, text, t);
        }
    }
    
    /**
     * Checks whether the debug of <code>HomeDeviceClassLoader.findClass</code>
     * is enabled.
     * 
     * @return &lt;true&gt; if the debug is enabled;
     * &lt;false&gt; otherwise
     */
    
    public static boolean getDebugLoadClass() {
        // Guards building class-loading messages, which are only formed when load.class debug is
        // enabled.
        return log != null && log.getDebug(LOAD_CLASS);
    }
    
    /**
     * Logs the given text with the <i>load.class</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void debugLoadClass(String text, Throwable t) {
        if (log != null) {
            log.logDebug(HEADER, LOAD_CLASS, text, t);
        }
    }
    
    /**
     * Logs the given text with the <i>load.class</i> debug property and
     * level <i>Info</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void infoLoadClass(String text) {
        if (log != null) {
            log.logInfo(HEADER, LOAD_CLASS, text);
        }
    }
    
    /**
     * Logs the given text with the <i>load.class</i> debug property and
     * level <i>Warning</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void warningLoadClass(String text, Throwable t) {
        if (log != null) {
            log.logWarning(HEADER, LOAD_CLASS, text, t);
        }
    }
    
    /**
     * Logs the given text with the <i>load.class</i> debug property and
     * level <i>Error</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void errorLoadClass(String text, Throwable t) {
        if (log != null) {
            log.logError(HEADER, LOAD_CLASS, text, t);
        }
    }
    
    /**
     * Checks whether the debug of the <i>convert</i> utility is enabled.
     * 
     * @return &lt;true&gt; if the debug is enabled;
     * &lt;false&gt; otherwise
     */
    
    public static boolean getDebugConvert() {
        return log != null && log.getDebug(CONVERT);
    }
    
    /**
     * Logs the given text with the <i>convert</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void debugConvert(String text) {
        if (log != null) {
            // The convert overloads differ only by whether an exception is attached; null means
            // none.
            log.logDebug(HEADER, CONVERT, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>convert</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void debugConvert(String text, Throwable t) {
        if (log != null) {
            log.logDebug(HEADER, CONVERT, text, t);
        }
    }
    
    /**
     * Logs the given text with the <i>convert</i> debug property and
     * level <i>Info</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void infoConvert(String text) {
        if (log != null) {
            log.logInfo(HEADER, CONVERT, text);
        }
    }
    
    /**
     * Logs the given text with the <i>convert</i> debug property and
     * level <i>Warning</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void warningConvert(String text) {
        if (log != null) {
            // Warnings for convert take no exception argument and always pass null.
            log.logWarning(HEADER, CONVERT, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>convert</i> debug property and
     * level <i>Error</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void errorConvert(String text, Throwable t) {
        if (log != null) {
            log.logError(HEADER, CONVERT, text, t);
        }
    }
    
    /**
     * Checks whether the debug of the <i>event</i> utility is enabled.
     * 
     * @return &lt;true&gt; if the debug is enabled;
     * &lt;false&gt; otherwise
     */
    
    public static boolean getDebugEvent() {
        // Event messages use the event property; the same guard keeps this false before open.
        return log != null && log.getDebug(EVENT);
    }
    
    /**
     * Logs the given text with the <i>event</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void debugEvent(String text) {
        if (log != null) {
            log.logDebug(HEADER, EVENT, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>event</i> debug property and
     * level <i>Info</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void infoEvent(String text) {
        if (log != null) {
            log.logInfo(HEADER, EVENT, text);
        }
    }
    
    /**
     * Logs the given text with the <i>event</i> debug property and
     * level <i>Warning</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void warningEvent(String text) {
        if (log != null) {
            // Event warnings take no exception argument and always pass null.
            log.logWarning(HEADER, EVENT, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>event</i> debug property and
     * level <i>Error</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void errorEvent(String text, Throwable t) {
        if (log != null) {
            log.logError(HEADER, EVENT, text, t);
        }
    }
    
    /**
     * Checks whether the debug of the <i>meta data</i> utility is enabled.
     * 
     * @return &lt;true&gt; if the debug is enabled;
     * &lt;false&gt; otherwise
     */
    
    public static boolean getDebugMetaData() {
        // The meta data kind is stored under the dc.metadata key, not under the method name.
        return log != null && log.getDebug(METADATA);
    }
    
    /**
     * Logs the given text with the <i>dc.metadata</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void debugMetaData(String text) {
        if (log != null) {
            log.logDebug(HEADER, METADATA, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>dc.metadata</i> debug property and
     * level <i>Info</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void infoMetaData(String text) {
        if (log != null) {
            log.logInfo(HEADER, METADATA, text);
        }
    }
    
    /**
     * Logs the given text with the <i>dc.metadata</i> debug property and
     * level <i>Warning</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void warningMetaData(String text) {
        if (log != null) {
            // Meta data warnings always pass null as the exception.
            log.logWarning(HEADER, METADATA, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>dc.metadata</i> debug property and
     * level <i>Error</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void errorMetaData(String text, Throwable t) {
        if (log != null) {
            log.logError(HEADER, METADATA, text, t);
        }
    }
    
    /**
     * Checks whether the debug of the <i>persistent.adapter</i> utility is
     * enabled.
     * 
     * @return &lt;true&gt; if the debug is enabled;
     * 
     * &lt;false&gt; otherwise
     * 
     */
    
    public static boolean getDebugPersistent() {
        // The persistent kind is stored under the persistent.adapter key.
        return log != null && log.getDebug(PERSISTENT);
    }
    
    /**
     * Logs the given text with the <i>persistent.adapter</i> debug property and
     * level <i>Debug</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void debugPersistent(String text) {
        if (log != null) {
            log.logDebug(HEADER, PERSISTENT, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>persistent.adapter</i> debug property and
     * level <i>Info</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void infoPersistent(String text) {
        if (log != null) {
            log.logInfo(HEADER, PERSISTENT, text);
        }
    }
    
    /**
     * Logs the given text with the <i>persistent.adapter</i> debug property and
     * level <i>Warning</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     */
    
    public static void warningPersistent(String text) {
        if (log != null) {
            // Persistent warnings always pass null as the exception.
            log.logWarning(HEADER, PERSISTENT, text, null);
        }
    }
    
    /**
     * Logs the given text with the <i>persistent.adapter</i> debug property and
     * level <i>Error</i> to the <i>ManagedLog</i> of this bundle.
     * 
     * @param text the logged text
     * @param t the exception to log
     */
    
    public static void errorPersistent(String text, Throwable t) {
        if (log != null) {
            log.logError(HEADER, PERSISTENT, text, t);
        }
    }
}
