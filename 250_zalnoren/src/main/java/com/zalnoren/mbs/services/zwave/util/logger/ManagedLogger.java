package com.zalnoren.mbs.services.zwave.util.logger;

import com.zalnoren.mbs.impl.services.zwave.util.logger.LoggerMetaTypePovider;
import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IllegalFormatConversionException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.MetaTypeProvider;

/**
 * This class provides simple logger for Managed Component. It supports both
 * static and dynamic creation of debug properties.
 *
 */
public class ManagedLogger {
    private Log log;
    private BundleContext bc;
    private ServiceRegistration msSr, mtSr;
    /**
     * Fixed capacity of 250 debug properties. This array and dbgPropsNames are parallel: index i
     * of both describes one property, and only the first dbgPropsCount entries are in use.
     */
    public boolean[] dbgProps = new boolean[250];
    public String[] dbgPropsNames = new String[250];
    /**
     * Volatile so readers outside the lock see the current count. All writes happen while holding
     * propChange.
     */
    public volatile int dbgPropsCount = 0;
    final String PID;
    public final String ENABLE_DEBUG;

    /** Force enable all debug - messages are also written in log file */
    final String FORCE_ENABLE_DEBUG;
    public final String ENABLE_DEBUG_DUMP;
    final String HUMAN_FRIENDLY_NAME;
    private final String NAME_BEGIN;

    boolean showFullTrace = true;
    /**
     * Lock guarding the property arrays, dbgPropsCount and the sync with ConfigurationAdmin. Both
     * init() and the ManagedService callback take it.
     */
    public final Object propChange = new Object();

    /**
     * Generic log type
     */
    public static final int TYPE_DEBUG = 0;
    /**
     * Error log type
     */
    public static final int TYPE_ERROR = 1;
    /**
     * Warning log type
     */
    public static final int TYPE_WARNING = 2;
    /**
     * Information log type
     */
    public static final int TYPE_INFO = 3;

    public boolean DEBUG, onConsole, debugAll;
    private SystemPropertiesAccess sysProps;
    /**
     * Used to align the message column in trace output (see trace_debug).
     */
    private int longest = 0, msgCount = 0;
    public boolean defaultPerClass;
    public boolean forceEnableAll = false;

    private FileOutputStream f = null;
    private PrintStream ps;

    private SecurityUtil securityUtil = new SecurityUtil(false);

    /**
     * Creates ManagedLogger with specified values.
     *
     * @param persistentId Persistent ID.
     * @param propertiesNameBegin Base name of property.
     * @param desciption Human-readable description.
     */
    public ManagedLogger(String persistentId, String propertiesNameBegin, String desciption) {
        // Interned like the key names below. updated() compares keys by identity against the
        // interned ENABLE_DEBUG and ENABLE_DEBUG_DUMP, so those two must stay interned.
        this.PID = persistentId.intern();
        this.NAME_BEGIN = propertiesNameBegin.intern();

        // Key names derive from the prefix. For the prefix "zw" they are "zw.force.enable",
        // "zw.enable" and "zw.console".
        this.FORCE_ENABLE_DEBUG = (propertiesNameBegin + ".force.enable").intern();
        this.ENABLE_DEBUG = (propertiesNameBegin + ".enable").intern();
        this.ENABLE_DEBUG_DUMP = (propertiesNameBegin + ".console").intern();

        this.HUMAN_FRIENDLY_NAME = desciption;
    }

    /**
     * Initializes ManagedLogger.
     * After initialisation log will work with log service or default one if
     * there is no one. Also ManagedService for configuration will be
     * registered.
     *
     * @param bundleContext BundleContext.
     * @param systemProperties {@link SystemPropertiesAccess} to access system
     *            properties.
     */
    public void init(BundleContext bundleContext, SystemPropertiesAccess systemProperties) {
        // Reading system properties and seeding the configuration happen under the lock, so a
        // concurrent updated() cannot interleave with them.
        synchronized (propChange) {
            this.sysProps = systemProperties;
            this.bc = bundleContext;
            log = new Log(bundleContext);
            // Must be read before the log file is opened and before the console flag is computed,
            // since both depend on it.
            forceEnableAll = sysProps.getPropertyAsBoolean(FORCE_ENABLE_DEBUG);
            if (forceEnableAll) {
                try {
                    // Opens in append mode, named after the property prefix, e.g. "zw.log". If
                    // opening fails, ps stays null and printInFile writes nothing.
                    f = new FileOutputStream(NAME_BEGIN + ".log", true);
                    ps = new PrintStream(f);
                } catch (Exception e) {
                    /**IGNORE*/
                }
            }
            if (forceEnableAll) {
                System.out.println("Force enabled all debug for " + FORCE_ENABLE_DEBUG);
            }
            // Layout: slot 0 is ENABLE_DEBUG, slot 1 is ENABLE_DEBUG_DUMP, then every property
            // added before init. With 3 such properties the length is 5.
            boolean[] allDebugPropValues = new boolean[2 + dbgPropsCount];
            String[] allDebugPropNames = new String[allDebugPropValues.length];

            allDebugPropNames[0] = ENABLE_DEBUG;
            if (sysProps.getPropertyAsBoolean(ENABLE_DEBUG)) {
                allDebugPropValues[0] = true;
                // Enable all currently known debug properties
                debugAll = true;
                // Covers only the properties known now. Properties added later are switched on
                // through debugAll in addDebugProperty.
                for (int i = 0; i < dbgPropsCount; i++) dbgProps[i] = true;
            }
            allDebugPropNames[1] = ENABLE_DEBUG_DUMP;
            allDebugPropValues[1] = sysProps.getPropertyAsBoolean(ENABLE_DEBUG_DUMP)
                    || forceEnableAll;

            if (dbgPropsCount > 0) {
                System.arraycopy(this.dbgPropsNames, 0, allDebugPropNames, 2, this.dbgPropsCount);
                System.arraycopy(this.dbgProps, 0, allDebugPropValues, 2, this.dbgPropsCount);
            }
            // Only keys missing from the stored configuration are written, so values already saved
            // in ConfigurationAdmin take precedence over system properties.
            updateConfig(allDebugPropNames, allDebugPropValues, allDebugPropValues.length);
        }

        // The same dictionary serves both registrations, so the ManagedService and the
        // MetaTypeProvider share PID.
        Hashtable props = new Hashtable(1, 1.0f);
        props.put(Constants.SERVICE_PID, PID);

        // Registered after the configuration is seeded, so the first updated() call can already
        // see the seeded keys.
        msSr = securityUtil.registerService(new String[] {ManagedService.class.getName()},
                new ManagedLoggerManagedService(), props, bc);

        mtSr = securityUtil.registerService(new String[] {MetaTypeProvider.class.getName()},
                new LoggerMetaTypePovider(this), props, bc);
    }

    /**
     * Close this ManagedLogger and free resources.
     */
    public void close() {
        // Unregister first so no configuration callback arrives after the file streams are closed.
        if (msSr != null) msSr.unregister();
        if (mtSr != null) mtSr.unregister();
        if (this.ps != null) {
            this.ps.close();
            this.ps = null;
        }
        if (f != null) {
            try {
                f.close();
            } catch (IOException e) {
                /** IGNORE */
            }
            f = null;
        }
        log.close();
    }

    /**
     * Sets general debug for this logger for all (sub)classes.
     *
     * @param debug Enable/Disable debugging.
     */
    public void setDebug(boolean debug) {
        this.DEBUG = debug;
        // Enabling raises the level to 4. Disabling leaves the current level unchanged rather than
        // lowering it.
        log.setLogLevel(DEBUG ? 4 : log.getLogLevel());
    }

    /**
     * Sets debug out for this logger to console.
     *
     * @param onConsole Enable/Disable dump to console.
     */
    public void onConsole(boolean onConsole) {
        this.onConsole = onConsole;
        // Same rule as setDebug: enabling sets the print level to 4, disabling keeps the current
        // level.
        log.setPrintLevel(onConsole ? 4 : log.getPrintLevel());
    }

    /**
     * Registered PID in ConfigAdmin as ManagedService.
     *
     */
    private class ManagedLoggerManagedService implements ManagedService {
        @SuppressWarnings("unchecked")
        public void updated(Dictionary properties) throws ConfigurationException {
            synchronized (propChange) {
                // A null dictionary means the configuration was deleted. All known properties are
                // forgotten and debug and console output are switched off.
                if (null == properties) {
                    // Resseting all configurations
                    for (int i = 0; i < dbgPropsCount; i++) {
                        dbgProps[i] = false;
                        dbgPropsNames[i] = null;
                    }
                    dbgPropsCount = 0;
                    ManagedLogger.this.setDebug(false);
                    ManagedLogger.this.onConsole(false);
                    return;
                }
                Enumeration<?> en = properties.keys();
                while (en.hasMoreElements()) {
                    // processing properties for us
                    String key = en.nextElement().toString();
                    if (key.equals(Constants.SERVICE_PID)) {
                        // Do nothing
                    } else {
                        boolean found = false;
                        for (int i = 0; i < dbgPropsCount; i++) {
                            if (key.equals(dbgPropsNames[i])) {
                                // Any value whose text is "true", in any case, enables the
                                // property. Every other value disables it.
                                dbgProps[i] = properties.get(key).toString().toLowerCase()
                                        .equals("true");
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // Identity comparison works because ENABLE_DEBUG and ENABLE_DEBUG_DUMP
                            // were interned in the constructor. forceEnableAll keeps both on
                            // whatever the configuration says.
                            if (key.intern() == ENABLE_DEBUG) {
                                ManagedLogger.this.setDebug(properties.get(key).toString()
                                        .toLowerCase().equals("true") || forceEnableAll);
                            } else if (key.intern() == ENABLE_DEBUG_DUMP) {
                                ManagedLogger.this.onConsole(properties.get(key).toString()
                                        .toLowerCase().equals("true") || forceEnableAll);
                            } else {
                                // An unknown key becomes a new debug property. addDebugProperty
                                // takes propChange again, which is reentrant, and writes to the
                                // configuration while this callback is running.
                                int x = addDebugProperty(key);
                                dbgProps[x] = properties.get(key).toString().toLowerCase().equals(
                                        "true");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Update CA config when something is created.
     * @param debugPropNames Property names.
     * @param debugPropValues Property values.
     * @param count Number of properties.
     */
    private void updateConfig(final String[] debugPropNames, final boolean[] debugPropValues,
            final int count) {
        // Before init bc is null, so nothing is stored.
        if (bc != null) {
            ServiceReference sr;
            // With a security manager installed, lookups run privileged so the permissions of the
            // calling code do not apply.
            if (System.getSecurityManager() != null) {
                sr = AccessController.doPrivileged(new PrivilegedAction<ServiceReference>() {
                    public ServiceReference run() {
                        return bc.getServiceReference(ConfigurationAdmin.class.getName());
                    }
                });
            } else {
                sr = bc.getServiceReference(ConfigurationAdmin.class.getName());
            }
            if (sr != null) {
                final ConfigurationAdmin cm = (ConfigurationAdmin) securityUtil
                        .getService(sr, bc);
                if (cm != null) {
                    try {
                        Configuration c;

                        if (System.getSecurityManager() != null) {
                            c = AccessController.doPrivileged(new PrivilegedAction<Configuration>() {
                                public Configuration run() {
                                    try {
                                        return cm.getConfiguration(PID);
                                    } catch (IOException e) {
                                        // An I/O failure inside the privileged block yields null,
                                        // and the update is then skipped.
                                        return null;
                                    }
                                }
                            });
                        } else {
                            c = cm.getConfiguration(PID);
                        }

                        if (c != null) {
                            Dictionary p = c.getProperties();
                            if (p == null) p = new Hashtable<Object, Object>();
                            boolean hasnew = false;
                            for (int i = 0; i < count; i++) {
                                Object val = p.get(debugPropNames[i]);
                                // Only absent keys are added, so existing values are never
                                // overwritten. update is called only when something was added,
                                // which avoids an updated() callback when nothing changed.
                                if (val == null) {
                                    hasnew = true;
                                    p.put(debugPropNames[i],
                                            (debugPropValues[i]) ? Boolean.TRUE : Boolean.FALSE);
                                }
                            }
                            if (hasnew) c.update(p);
                        }
                    } catch (IOException e) {
                        /** IGNORE */
                    }
                }
                // Balances the getService call above.
                bc.ungetService(sr);
            }
        }
    }

    /**
     * Adds new Debug property and storing it in the CA. This method checks if
     * specified property is just created and return it. If not found creates
     * (if ssysProps are not null looks it there).
     *
     * @param prop property name.
     * @return index of the property.
     */

    public int addDebugProperty(String prop) {
        synchronized (propChange) {
            // A duplicate name returns the existing index, and the configuration is left
            // untouched.
            for (int i = 0; i < dbgPropsCount; i++)
                if (prop.equals(dbgPropsNames[i])) return i;
            // forceEnableAll is ORed in only when system properties are available.
            if (sysProps != null) dbgProps[dbgPropsCount] = sysProps.getPropertyAsBoolean(prop)
                    || forceEnableAll;
            else dbgProps[dbgPropsCount] = securityUtil.getBooleanProperty(prop);
            // After ENABLE_DEBUG was set at init, every new property starts enabled.
            if (debugAll) dbgProps[dbgPropsCount] = true;
            dbgPropsNames[dbgPropsCount] = prop;
            dbgPropsCount++;

            // Passes all properties known so far. Because existing keys are skipped, only the new
            // one is actually written.
            updateConfig(dbgPropsNames, dbgProps, dbgPropsCount);
            // The returned index stays valid until a deleted configuration resets the arrays.
            return dbgPropsCount - 1;
        }
    }

    public void importDebugProperties() {
        synchronized (propChange) {
            if (dbgProps != null) {
                // Reloads every slot from system properties, overwriting values set through
                // configuration.
                for (int i = 0; i < dbgPropsNames.length; i++) {
                    if (sysProps != null)
                        dbgProps[i] = sysProps.getPropertyAsBoolean(dbgPropsNames[i]);
                    else dbgProps[i] = Boolean.getBoolean(dbgPropsNames[i]);
                }
            }
        }
    }

    /**
     * Log Info.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     */
    public void trace_info(String file, int line, String cl, String method, String message) {
        trace_debug(TYPE_INFO, file, line, cl, method, message, null);
    }

    /**
     * Log formatted Info.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param t {@link Throwable}.
     * @param format Format string.
     * @param params Params to format with.
     */
    public void trace_info_new(String file, int line, String cl, String method,
            Throwable t, String format, Object... params) {
        trace_formatted(3, file, line, cl, method, format, params, t);
    }

    /**
     * Log formatted Info.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param format Format string.
     * @param params Params to format with.
     */
    public void trace_info_new(String file, int line, String cl, String method,
                              String format, Object... params) {
        trace_formatted(3, file, line, cl, method, format, params, null);
    }

    /**
     * Log Warning.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     */
    public void trace_warning(String file, int line, String cl, String method, String message) {
        trace_debug(TYPE_WARNING, file, line, cl, method, message, null);
    }

    /**
     * Log Warning.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     * @param throwable throwable with stack trace.
     */
    public void trace_warning(String file, int line, String cl, String method,
                              String message, Throwable throwable) {
        trace_debug(TYPE_WARNING, file, line, cl, method, message, throwable);
    }

    /**
     * Log formatted Warning.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param t {@link Throwable}.
     * @param format Format string.
     * @param params Params to format with.
     */
    public void trace_warning_new(String file, int line, String cl, String method,
            Throwable t, String format, Object... params) {
        trace_formatted(2, file, line, cl, method, format, params, t);
    }

    /**
     * Log formatted Warning.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param format Format string.
     * @param params Params to format with.
     */
    public void trace_warning_new(String file, int line, String cl, String method,
            String format, Object... params) {
        trace_formatted(2, file, line, cl, method, format, params, null);
    }

    /**
     * Log Error.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     */
    public void trace_error(String file, int line, String cl, String method, String message) {
        trace_debug(TYPE_ERROR, file, line, cl, method, message, null);
    }

    /**
     * Log Error.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     * @param throwable throwable with stack trace.
     */
    public void trace_error(String file, int line, String cl, String method,
                            String message, Throwable throwable) {
        trace_debug(TYPE_ERROR, file, line, cl, method, message, throwable);
    }

    /**
     * Log Error.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param t {@link Throwable}.
     * @param format Format string.
     * @param params Params to format with.
     */
    public void trace_error_new(String file, int line, String cl, String method,
            Throwable t, String format, Object... params) {
        trace_formatted(1, file, line, cl, method, format, params, t);
    }

    /**
     * Log Error.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param format Format string.
     * @param params Params to format with.
     */
    public void trace_error_new(String file, int line, String cl, String method,
            String format, Object... params) {
        trace_formatted(1, file, line, cl, method, format, params, null);
    }

    /**
     * Log Debug message.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     */
    public void trace_debug(String file, int line, String cl, String method, String message) {
        trace_debug(TYPE_DEBUG, file, line, cl, method, message, null);
    }

    /**
     * Log Debug message.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     * @param throwable throwable with stack trace.
     */
    public final void trace_debug(String file, int line, String cl, String method, String message,
                                  Throwable throwable) {
        trace_debug(TYPE_DEBUG, file, line, cl, method, message, throwable);
    }

    /**
     * Log formatted Debug message.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param t {@link Throwable}.
     * @param format Format string.
     * @param params Params to format with.
     */
    public final void trace_debug_new(String file, int line, String cl, String method,
                                      Throwable t, String format, Object... params) {
        trace_formatted(0, file, line, cl, method, format, params, t);
    }

    /**
     * Log formatted Debug message.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param format Format string.
     * @param params Params to format with.
     */
    public final void trace_debug_new(String file, int line, String cl, String method,
                                      String format, Object... params) {
        trace_formatted(0, file, line, cl, method, format, params, (Throwable) null);
    }

    /**
     * Log message.
     *
     * @param type type of log message.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param message log message.
     * @param throwable throwable with stack trace.
     */
    private final void trace_debug(int type, String file, int line, String cl, String method,
                                   String message, Throwable throwable){
    // Prefix format, e.g. "[A.java:12][Foo::bar]". It is padded to longest + 3 characters and
    // followed by "- " and the message.
    StringBuffer sb = new StringBuffer();
    sb.append('[').append(file).append(":").append(line)
            .append("][").append(cl).append("::").append(method).append("]");
    // longest only grows while prefixes get longer. Once more than 50 messages have been counted
    // and a shorter prefix arrives, the width resets to that prefix's length, so one long prefix
    // does not widen the column forever.
    if (longest < sb.length()) longest = sb.length();
    else if(msgCount > 50){
      msgCount = 0;
      longest = sb.length();
    }
    msgCount++;

    for (int i = sb.length(); i < longest + 3; i++) sb.append(' ');
    sb.append("- ");
    sb.append(message.trim());
    if (throwable!=null) {
      sb.append("\r\n");
      StringWriter sw = new StringWriter();
      // Every string the stack trace prints is appended to sb, indented by longest + 20 spaces.
      // The trace therefore becomes part of the message text.
      PrintWriter pw = new PrintWriter(sw){
           public void print(String str) {
             for (int i = 0; i < longest + 20; i++) sb.append(' ');
             sb.append(str).append("\r\n");
           }
      };
      throwable.printStackTrace(pw);
    }
    switch (type) {
      // Debug passes a null throwable because the trace is already in the text. Error and warning
      // also hand the throwable to the log.
      case TYPE_DEBUG: debug(sb.toString(),null); break;
      case TYPE_ERROR: error(sb.toString(),throwable); break;
      case TYPE_WARNING: warning(sb.toString(),throwable); break;
      case TYPE_INFO: info(sb.toString()); break;
    }
  }

    /**
     * Logs debug message without a throwable.
     * @param message log message.
     * @see #debug(String, Throwable)
     */
    public void debug(String message) {
        debug(message, null);
    }

    /**
     * This throws error ONLY if logger is in debug mode or forced and log
     * service do not exist.
     *
     * @param message log message.
     * @param error {@link Throwable} containing the error.
     */
    public void debug(String message, Throwable error) {
        // Debug output appears only when DEBUG is set or debug is force-enabled. Forced mode also
        // writes to the file.
        if (DEBUG || this.forceEnableAll) {
            if (this.forceEnableAll) printInFile(message);
            if (log != null) log.debug(message, error);
            else {
                // no log service
                if (error != null) error(message, error);
            }
        }
    }

    private void printInFile(String msg) {
        // Each line is prefixed with the current time in milliseconds.
        if (ps != null) ps.println(System.currentTimeMillis() + ": " + msg);
    }

    /**
     * This throws info ALWAYS.
     *
     * @param message log message.
     */
    public void info(String message) {
        if (log != null) log.info(message);
    }

    /**
     * This throws warning ALWAYS.
     *
     * @param message log message.
     */
    public void warning(String message) {
        warning(message, null);
    }

    /**
     * This throws warning ALLWAYS.
     *
     * @param message log message.
     * @param error {@link Throwable} containing the error.
     */
    public void warning(String message, Throwable error) {
        if (log != null) log.warning(message, error);
        else {// no log service
            if (error != null) error(message, error);
        }
    }

    /**
     * This throws error ALWAYS.
     *
     * @param message log message.
     */
    public void error(String message) {
        error(message, null);
    }

    /**
     * This throws error ALWAYS.
     *
     * @param message log message.
     * @param error {@link Throwable} containing the error.
     */
    public void error(String message, Throwable error) {
        if (this.log != null) log.error(message, error);
        else {// no log service
            if (error != null) {
                System.err.println(message);
                error.printStackTrace(System.err);
            }
        }
    }

    /**
     * Formats message and trigger logging with formatted message.
     * @param logType Log type.
     * @param file Source file name.
     * @param line Line number in source file.
     * @param cl Class name.
     * @param method Method name.
     * @param format Format string.
     * @param args Params to format with.
     * @param throwable throwable with stack trace.
     */
    private void trace_formatted(int logType, String file, int line, String cl, String method,
            String format, Object[] args, Throwable throwable) {
        // Only IllegalFormatConversionException is caught. Any other formatting exception reaches
        // the caller.
        try {
            //Format with args(if any)
            String message = String.format(format, args);
            //Forward formatted message to basic trace_debug method.
            trace_debug(logType, file, line, cl, method, message, throwable);
        } catch (IllegalFormatConversionException e) {
            // Logs the raw format string as an error, with the formatting exception as its trace.
            trace_debug(TYPE_ERROR, file, line, cl, method,
                    "Invalid log message format: '" + format + "'", e);
        }
    }

    /**
     * Returns Persistend ID - PID.
     *
     * @return Persistent ID.
     */
    public String getPID() {
        return PID;
    }

    /**
     * Returns Human-readable name.
     *
     * @return Descriptive name.
     */
    public String getHUMAN_FRIENDLY_NAME() {
        return HUMAN_FRIENDLY_NAME;
    }
}
