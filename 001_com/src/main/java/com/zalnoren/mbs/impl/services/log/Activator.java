/*
 * Brings up the log stack: start and stop go through SecurityUtil.doPrivileged back into
 * dispatchPrivileged, which runs start0 or stop0 by operation code. start0 reads system
 * properties, builds the shared LogStackConfig, the framework appender and the file appenders
 * (including groups read from a log groups file), then registers the LogService. Two optional
 * extensions, one for slf4j and one for java.util.logging, are loaded by class name and started or
 * stopped as their bundles resolve or unresolve, through synchronized add and remove methods
 * guarded by flags. A ServiceTracker hands the current ExtConfigurationAdmin to the file appender
 * factory as it appears and disappears.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.SystemEventsTracker;
import com.zalnoren.mbs.impl.services.log.service.LogReaderFactory;
import com.zalnoren.mbs.impl.services.log.service.LogServiceFactory;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.log.LogIntrospectorPlugin;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public final class Activator implements BundleActivator, SynchronousBundleListener, PrivilegedDispatcher, ServiceTrackerCustomizer<ExtConfigurationAdmin, ExtConfigurationAdmin> {
    private static final String SLF4J_NAME = "com.zalnoren.mbs.osgi.log.slf4j";
    private static final String JUL_NAME = "com.zalnoren.mbs.osgi.log.jul";
    private static final String SLF4J_ACTIVATOR = "com.zalnoren.mbs.impl.services.slf4j.SLF4JActivator";
    private static final String JUL_HANDLER_CLASS = "com.zalnoren.mbs.impl.services.log.jul.LogHandler";

    /**
     * Public and static, so it is reachable without an instance; it is null before start0 opens it
     * and again after stop0 closes it.
     */
    public static ServiceTracker<LogIntrospectorPlugin, LogIntrospectorPlugin> tracker = null;

    private static final String BUNDLE_SUFF = ".bundle";

    private static final String LOG_GROUPS_FILE_PROP = "mbs.log.groups.file";
    private static final String LOG_GROUP_NAME = "log.group.name";
    private static final String LOG_GROUP_DIR = "log.dir";
    private static final String LOG_GROUP_FILE_BASE = "log.file.base";
    private static final String LOG_GROUP_BUNDLES = "bundle.symbolicNames";

    /**
     * Levels run 1 to 4 (BaseLogger treats 2 as warning, 3 as info, 4 as debug); start0 replaces
     * this only with a value from mbs.log.level.default inside that range.
     */
    static int DEFAULT_LOG_LEVEL = 3;

    private LogExtensionActivator slf4JActivator;
    private LogExtensionActivator julLogHandler;
    private LogStackConfig logStackConfig;
	private ServiceRegistration<LogService> logServiceReg;
    private LogServiceFactory logFactory;
    private LogReaderFactory logReader;
    private LogContextTracker lTracker;
    private FileLogAppenderFactory fileAppenderFactory;
    private FrameworkLogAppender fwAppender;
    /**
     * Each flag turns true only after its extension started without an exception and false only
     * after it stopped, so the add and remove methods do nothing when called again in the same
     * state.
     */
    private boolean slf4j = false;
    private boolean jul = false;
    private boolean logAppenderStrict;

    private BundleContext context;
    private BaseLogger logger;
    private SecurityUtil su = new SecurityUtil(false);

    /**
     * Kept so stop0 can release the SystemEventsTracker fetched in start0; null when no such
     * service was registered at start.
     */
    private ServiceReference<SystemEventsTracker> systemEventsTrackerRef;


    @Override
    public void start(BundleContext context) throws Exception {
        try {
            // Operation code 0 maps to start0 in dispatchPrivileged; any exception start0 throws
            // is caught here, so start itself returns normally.
            su.doPrivileged(this, 0, context);
        } catch (Exception e) {
		}
	}

    private void start0(BundleContext context) throws Exception {
        this.context = context;

        tracker = new ServiceTracker<>(context, LogIntrospectorPlugin.class, null);
        tracker.open();

        // This activator is the customizer, so addingService may run during open();
        // fileAppenderFactory is still null then, which is why the service is fetched again once
        // the factory exists.
        cmTracker = new ServiceTracker<>(context, ExtConfigurationAdmin.class, this);
        cmTracker.open();


        // Comma-separated names, each trimmed: "a, b" gives [a, b]. The list stays null when the
        // property is absent.
        String prop = System.getProperty("log.skipped.bundles");
        if (prop != null) {
            StringTokenizer st = new StringTokenizer(prop, ",", false);
            skippedBundleNames = new ArrayList<String>(st.countTokens());
            while (st.hasMoreTokens()) {
                skippedBundleNames.add(st.nextToken().trim());
            }
        }

        prop = System.getProperty("mbs.log.appender.default.strict");
        // Only "true" in any letter case enables strict mode; a missing or other value leaves it
        // false.
        logAppenderStrict = "true".equalsIgnoreCase(prop);

        StackIntrospector.createStackIntrospector(context);
        logStackConfig = new LogStackConfig(context);

        // Falls back to 3 when the property is missing or not a number; a parsed value outside
        // 1..4, such as 5, is ignored and the static default keeps its current value.
        int defaultLogLevel = 3;
        try {
            String propToCheck = System.getProperty("mbs.log.level.default");
            if (propToCheck != null) {
                defaultLogLevel = Integer.parseInt(propToCheck);
            }
        } catch(NumberFormatException e){
            // Do nothing
        }
        if (defaultLogLevel >= 1 && defaultLogLevel <= 4) {
            // BaseLogger copies this field into a static final constant when its class
            // initializes, so an update after that point is not seen by it.
            Activator.DEFAULT_LOG_LEVEL = defaultLogLevel;
        }
        logger = new BaseLogger(getClass().getName(), logStackConfig);


        // Published statically for LogContextBundle; stop0 clears it before closing the config.
        LogContextBundle.globalConfig = logStackConfig;

        // Any Throwable from creating or registering the framework appender is dropped; if the
        // constructor fails, fwAppender stays null, which slf4jAdded, slf4jRemoved and stop0 check
        // for.
        try {
            fwAppender = new FrameworkLogAppender(context);
            fwAppender.register();
        } catch (Throwable t) {
        }
        this.fileAppenderFactory = new FileLogAppenderFactory(context, logStackConfig);
        // Covers a configuration admin that addingService saw while the factory did not exist yet.
        ExtConfigurationAdmin ext = cmTracker.getService();
        if (ext != null) {
            this.fileAppenderFactory.setConfigAdmin(ext);
        }

        // The null directory passes verifyLogsDir, so the default appender is always built here.
        FileLogAppender.defaultAppender = createFileAppender("Default", null, null, null);

        // Group appenders are added to the factory before the factory itself is registered.
        readLogGroups();
        this.fileAppenderFactory.register();
        lTracker = new LogContextTracker(context);

        // A symbolic name ending in ".bundle" activates both extensions at once; otherwise they
        // follow the RESOLVED state of their own bundles, checked now and then through
        // bundleChanged. A bundle that holds the extension classes itself counts as a ".bundle".
        if (!context.getBundle().getSymbolicName().endsWith(BUNDLE_SUFF)
                && context.getBundle().getEntry(SLF4J_ACTIVATOR.replace('.', '/') + ".class") == null) {
            context.addBundleListener(this);
            // check for RESOLVED bundles
            final Bundle[] bundles = context.getBundles();
            for (int i = 0; i < bundles.length; i++) {
                // Bundles in any other state, ACTIVE included, are skipped by this scan.
                if (bundles[i].getState() != Bundle.RESOLVED) {
                    continue;
                }
                if (SLF4J_NAME.equals(bundles[i].getSymbolicName())) {
                    slf4jAdded();
                } else if (JUL_NAME.equals(bundles[i].getSymbolicName())) {
                    julAdded();
                }
            }
        } else {
            slf4jAdded();
            julAdded();
        }

        logReader = new LogReaderFactory(context, logStackConfig);
        logFactory = new LogServiceFactory(logStackConfig, lTracker);
        logServiceReg = context.registerService(LogService.class, logFactory, null);
        // SystemEventsTracker is optional; when it is absent, initEventListener receives null.
        systemEventsTrackerRef = context.getServiceReference(SystemEventsTracker.class);
        SystemEventsTracker systemEventsTracker = null;
        if(systemEventsTrackerRef != null){
            systemEventsTracker = context.getService(systemEventsTrackerRef);
        }
        logFactory.initEventListener(context, systemEventsTracker);
    }
    /**
     * Reads blocks of key=value lines from the file named by mbs.log.groups.file (default
     * ../log_groups.prs, relative to the working directory); a blank or # line ends a block. A
     * block creates a FileLogAppender only when log.group.name, log.dir and bundle.symbolicNames
     * were all given; log.file.base is optional and other keys are ignored.
     */
    private void readLogGroups() {
        String logGroupsFile = System.getProperty(LOG_GROUPS_FILE_PROP, "../log_groups.prs");

        // Check file
        File file = new File(logGroupsFile);
        // A missing path or a directory means no groups, without any error.
        if (!file.isFile()) {
            return;
        }

        // Read data
        BufferedReader reader = null;
        // A read error ends parsing silently; groups stored before it remain.
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            String groupName = null;
            String groupDir = null;
            String groupFile = null;
            String groupBundles = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if ((line.length() == 0) || ((line.length() > 0) && (line.charAt(0) == '#'))) {
                    // Empty or comment line, store group and continue with next configuration block
                    if ((groupName != null) && (groupDir != null) && (groupBundles != null)) {
                        createFileAppender(groupName, groupDir, groupFile, groupBundles);
                    }
                    // The reset happens for incomplete blocks too, so their keys never carry into
                    // the next block.
                    groupName = null;
                    groupDir = null;
                    groupFile = null;
                    groupBundles = null;
                    continue;
                }

                // Split at the first '=' with no trimming: "log.dir=a=b" gives key log.dir and
                // value "a=b", and spaces around the '=' stay part of the key or value.
                int ind = line.indexOf('=');
                if (ind == -1) {
                    continue;
                }
                String key = line.substring(0, ind);
                String val = line.substring(ind + 1);
                // An empty value is ignored, so an earlier value for the same key in the block is
                // kept; a later non-empty one replaces it.
                if (val.length() == 0) {
                    continue;
                }
                if (LOG_GROUP_NAME.equals(key)) {
                    groupName = val;
                } else if (LOG_GROUP_DIR.equals(key)) {
                    groupDir = val;
                } else if (LOG_GROUP_FILE_BASE.equals(key)) {
                    groupFile = val;
                } else if (LOG_GROUP_BUNDLES.equals(key)) {
                    groupBundles = val;
                }
            }

            // Stores the last block, which needs no trailing blank line.
            if ((groupName != null) && (groupDir != null) && (groupBundles != null)) {
                createFileAppender(groupName, groupDir, groupFile, groupBundles);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
	public void stop(BundleContext bc) throws Exception {
        try {
            // Operation code 1 runs stop0; exceptions from it are caught, so stop returns
            // normally.
            su.doPrivileged(this, 1, context);
        } catch (Exception e) {
		}
	}

    private void stop0(BundleContext bc) throws Exception {
        // start0 adds the bundle listener only for symbolic names without the .bundle suffix.
        if (!bc.getBundle().getSymbolicName().endsWith(BUNDLE_SUFF)) {
            bc.removeBundleListener(this);
        }
        // Extensions are removed first, while fwAppender and fileAppenderFactory still exist,
        // because slf4jRemoved detaches its appenders from both.
        this.slf4jRemoved();
        this.julRemoved();
        if (null != logReader){
            logReader.close();
            logReader = null;
        }
        if (null != logServiceReg) {
            logServiceReg.unregister();
            logServiceReg = null;
        }
        if (lTracker != null) {
            lTracker.dispose();
        }
        if(systemEventsTrackerRef != null){
            this.context.ungetService(systemEventsTrackerRef);
        }
        if (null != logFactory) {
            bc.removeFrameworkListener(logFactory);
            bc.removeBundleListener(logFactory);
            bc.removeServiceListener(logFactory);
            logFactory = null;
        }
        if (null != fwAppender) {
            fwAppender.close();
            fwAppender = null;
        }
        if (fileAppenderFactory != null) {
            fileAppenderFactory.dispose();
        }

        LogContextBundle.globalConfig = null;
        if (null != logStackConfig) {
            logStackConfig.close();
            logStackConfig = null;
        }
        if (cmTracker != null) {
            cmTracker.close();
            cmTracker = null;
        }
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }

    /**
     * Called synchronously for each bundle event; only RESOLVED and UNRESOLVED events of the two
     * extension bundles act, and the flag checks make repeated events do nothing.
     */
    public void bundleChanged(BundleEvent be) {
        final Bundle bundle = be.getBundle();
        final int type = be.getType();
        if (SLF4J_NAME.equals(bundle.getSymbolicName())) {
            if (type == BundleEvent.RESOLVED) {
                slf4jAdded();
            } else if (type == BundleEvent.UNRESOLVED) {
                slf4jRemoved();
            }
        } else if (JUL_NAME.equals(bundle.getSymbolicName())) {
            if (type == BundleEvent.RESOLVED) {
                julAdded();
            } else if (type == BundleEvent.UNRESOLVED) {
                julRemoved();
            }
        }
    }

    /**
     * Loads the slf4j extension by name through this class's own class loader, so it starts only
     * when that class is visible there. The flag is set only after every step succeeds, so a
     * failure is logged at level 1 and a later RESOLVED event tries again.
     */
    private synchronized void slf4jAdded() {
        if (slf4j) {
            return;
        }

        Class<?> activatorClass = null;
        try {
            activatorClass = Class.forName(SLF4J_ACTIVATOR);
            this.slf4JActivator = (LogExtensionActivator) activatorClass.newInstance();
            slf4JActivator.init(logStackConfig, lTracker);
            slf4JActivator.start(this.context);

            // The framework appender is absent when it could not be created in start0
            if (fwAppender != null) {
                fwAppender.extAppenderAdded(slf4JActivator.getExtensionAppender(fwAppender));
            }
            fileAppenderFactory.createExtAppenders(slf4JActivator);

            this.slf4j = true;
        } catch (Exception e) {
            logger.log(1, "Cannot activate slf4j fragment", new Object[] { e },
                    context.getBundle(), null);
        }
    }

    private synchronized void slf4jRemoved() {
        if (!(slf4j)) {
            return;
        }

        try {
            if (slf4JActivator != null) {
                // Fields are read into locals and null-checked because this also runs from stop0,
                // where start0 may not have set them; if stop throws, the flag stays true and a
                // later call tries again.
                FrameworkLogAppender fwApp = this.fwAppender;
                if (fwApp != null) {
                    fwApp.extAppenderRemoved();
                }
                FileLogAppenderFactory fAppFactory = this.fileAppenderFactory;
                if (fAppFactory != null) {
                    fAppFactory.clearExtAppenders();
                }

                slf4JActivator.stop(this.context);
                slf4JActivator = null;
            }
            this.slf4j = false;
        } catch (Exception e) {
            logger.log(1, "Error deactivating slf4j fragment", new Object[] { e },
                    context.getBundle(), null);
        }
    }

    /**
     * Uses the public no-argument constructor; as with slf4j, jul turns true only on success and a
     * failure is logged at level 1.
     */
    private synchronized void julAdded() {
        if (jul) {
            return;
        }

        try {
            Class<?> clazz = Class.forName(JUL_HANDLER_CLASS);
            julLogHandler = (LogExtensionActivator) clazz.getConstructor().newInstance();
            julLogHandler.init(logStackConfig, lTracker);
            julLogHandler.start(this.context);
            this.jul = true;
        } catch (Exception e) {
            logger.log(1, "Cannot activate jul fragment", null,
                    context.getBundle(), null);
        }
    }


    private synchronized void julRemoved() {
        // Returns early when the handler was not started, including when it was never created.
        if (!this.jul || julLogHandler == null) {
            return;
        }
        try {
            this.julLogHandler.stop(this.context);
            this.jul = false;
        } catch (Exception e) {
            logger.log(1, "Error deactivating jul fragment", new Object[] { e },
                    context.getBundle(), null);
        }
    }


    /**
     * Runs inside the privileged call from SecurityUtil: code 0 passes arg0 to start0, code 1 to
     * stop0, any other code does nothing; the result is always null and arg1 to arg3 are unused.
     */
    public Object dispatchPrivileged(int type, Object arg0, Object arg1, Object arg2, Object arg3) throws Exception {
        switch (type) {
            case 0:
                start0((BundleContext) arg0);
                break;
            case 1:
                stop0((BundleContext) arg0);
                break;
            default:
                // Unknown operation.
        }
        return null;
    }


    /**
     * Returns null without creating anything when the directory fails verifyLogsDir; otherwise the
     * appender is added to the factory before it registers itself.
     */
    private FileLogAppender createFileAppender (String groupName, String groupDir, String groupFile,
                                        String groupBundles)
    {
        if (!verifyLogsDir(groupDir)) {
            logger.log(1, "Logs folder outside allowed storage",
                    new Object[] { groupDir }, context.getBundle(), null);
            return null;
        }
        FileLogAppender appender = new FileLogAppender(context, groupName, groupDir, groupFile,
                groupBundles, logAppenderStrict);
        fileAppenderFactory.addAppender(appender);
        appender.register();
        return appender;
    }

    /**
     * Accepts null or empty, otherwise requires the canonical path to lie inside the current
     * working directory, found by walking parents. With working directory /opt/app, "logs/a"
     * resolves to /opt/app/logs/a and reaches /opt/app, so true; "../x" resolves to /opt/x, the
     * walk passes the root to null and returns false. An IOException also gives false.
     */
    private boolean verifyLogsDir(String logsDir) {
        if (logsDir == null || logsDir.length() == 0) {
            return true;
        }

        File base = null;
        try {
            base = new File(".").getCanonicalFile();

            String cannonicalPath = new File(logsDir).getCanonicalPath();
            File current = new File(cannonicalPath);
            while (current != null) {
                if (current.equals(base)) {
                    break;
                }
                current = current.getParentFile();
            }
            return current != null;
        } catch (IOException e) {
            // Do nothing
        }
        return false;
    }
    /**
     * Opened in start0 with this activator as customizer, then closed and set to null in stop0.
     */
    static ServiceTracker<ExtConfigurationAdmin, ExtConfigurationAdmin> cmTracker;
    public static List<String> skippedBundleNames = null;

    @Override
    public ExtConfigurationAdmin addingService(
            ServiceReference<ExtConfigurationAdmin> reference) {
        // Returning null would make the tracker ignore this service; a non-null one goes to the
        // file appender factory once that exists.
        ExtConfigurationAdmin ext = this.context.getService(reference);
        if (ext != null && fileAppenderFactory != null) {
            fileAppenderFactory.setConfigAdmin(ext);
        }
        return ext;
    }

    /**
     * Property changes of the configuration admin service need no action here.
     */
    @Override
    public void modifiedService(
            ServiceReference<ExtConfigurationAdmin> reference,
            ExtConfigurationAdmin service) {
    }

    @Override
    public void removedService(
            ServiceReference<ExtConfigurationAdmin> reference,
            ExtConfigurationAdmin service) {
        // Detaches the admin from the factory before releasing the service obtained in
        // addingService.
        if (fileAppenderFactory != null) {
            this.fileAppenderFactory.setConfigAdmin(null);
        }
        this.context.ungetService(reference);
    }
}
