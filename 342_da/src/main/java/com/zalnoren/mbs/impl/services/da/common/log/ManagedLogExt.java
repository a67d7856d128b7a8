package com.zalnoren.mbs.impl.services.da.common.log;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Extensibility of <code>Log</code> class with <code>MetaType</code>
 * extensions.
 * <p>
 * As a result all log objects for which debugging can be turned on/off are
 * visualized as properties in GUI.
 * </p>
 *
 */
public abstract class ManagedLogExt extends Log implements ManagedService {

    /** The property id of the log level. */
    private static final String LOG_LEVEL_ID = "log.level"; //$NON-NLS-1$

    /** The property id of the print level. */
    private static final String LOG_PRINT_LEVEL_ID = "log.print.level"; //$NON-NLS-1$

    /** A persistent identifier for the log entity. */
    private String pid;

    /** The registration for the ManagedService implementation. */
    private ServiceRegistration<ManagedService> serviceReg;

    /** Indicates whether the <code>logLevel</code> bundle property has not been set. */
    private boolean hasNoPropertyLogLevel;

    /** Indicates whether the <code>logPrintLevel</code> bundle property has not been set. */
    private boolean hasNoPropertyLogPrintLevel;

    /**
     * Constructs the service with specified bundle context and pid. Prepares the
     * instance for service.
     *
     * @param bc
     *            the bundle context.
     * @param pid
     *            the pid of the log instance.
     */
    protected ManagedLogExt(final BundleContext bc, final String pid) {
        // The base Log must be built first, because the steps below read bc and may log errors.
        super(bc);

        this.pid = pid;
        // The bundle-property flags are set before any configuration arrives, so updated() already
        // knows which levels are fixed by properties.
        processSystemProperties();
        // Log objects are created before registration, because the ManagedService can be called
        // back as soon as it is registered.
        initLogObjects();

        final Hashtable<String, Object> props = new Hashtable<String, Object>(1, 1);
        props.put(Constants.SERVICE_PID, pid);
        // Registering under the pid ties this instance to the configuration with that pid.
        serviceReg = bc.registerService(ManagedService.class, this, props);
    }

    /**
     * Unregister the managed service, so the component could be collected from GC
     * if it is the case.
     */
    @Override
    public void close() {
        super.close();

        // The null check and reset let close run more than once without unregistering twice.
        if (serviceReg != null) {
            serviceReg.unregister();
            serviceReg = null;
        }
    }

    /**
     * Process the bundle's properties to see if the log level and print level are
     * specified via properties.
     */
    private void processSystemProperties() {
        // Both flags start true, so when the bundle or its name is missing, configuration may set
        // both levels.
        hasNoPropertyLogLevel = true;
        hasNoPropertyLogPrintLevel = true;

        try {
            final Bundle b = bc.getBundle();
            final String name = b == null ? null : b.getSymbolicName();
            if (name == null) {
                return;
            }

            final String logLevelString = PropertyUtils.getProperty(bc, name + ".logLevel", null); //$NON-NLS-1$
            final String logPrintLevelString = PropertyUtils.getProperty(bc, name + ".logPrintLevel", null); //$NON-NLS-1$
            // A level found as a bundle property takes precedence: its flag turns false and later
            // configuration leaves that level alone.
            hasNoPropertyLogLevel = (logLevelString == null);
            hasNoPropertyLogPrintLevel = (logPrintLevelString == null);

        } catch (final IllegalStateException e) { // happens when this bundle or
            // the system bundle is
            // stopping
            ;
        } catch (final Throwable t) {
            error(t.getMessage(), t);
        }
    }

    /**
     * Applies the configuration, in a privileged block when security is on.
     *
     * @param props
     *            A Dictionary of properties for this managed service.
     *
     * @throws ConfigurationException
     */
    @Override
    public void updated(final Dictionary<String, ?> props) throws ConfigurationException {
        // With a security manager on, the update runs through the privileged dispatcher, which
        // comes back to updatedSecure.
        if (BaseSecurity.hasSecurity()) {
            BaseSecurity.privilegedConfiguration(BaseSecurity.MANAGED_LOG_EXT, this, props);

        } else {
            updatedSecure(props);
        }
    }

    /**
     * @see #updated(Dictionary props)
     */
    public void updatedSecure(final Dictionary<String, ?> configProps) throws ConfigurationException {
        // Debug state is cleared first, so a deleted configuration (null) leaves all log objects
        // with debug off.
        clearPropertiesDebugState();

        if (configProps == null) {
            return;
        }

        // The copy is sized for the entries plus room for two more at load factor 1; the caller's
        // dictionary itself is not changed.
        final Hashtable<String, Object> props = new Hashtable<String, Object>(configProps.size() + 2, 1);
        for (final Enumeration<String> keys = configProps.keys(); keys.hasMoreElements();) {
            final String key = keys.nextElement();
            props.put(key, configProps.get(key));
        }

        updateProperties(props);
    }

    /**
     * Traverses configuration properties and processes log level and all debug
     * properties
     *
     * @throws ConfigurationException
     */
    protected void updateProperties(final Dictionary<String, ?> props) throws ConfigurationException {
        final BundleContext bc = this.bc;
        ServiceReference ref = null;
        MetaTypeProviderExtern provider = null;
        try {
            // Metatype lookup is best effort; when any step is missing, attributes stay null and
            // ids serve as display names.
            ref = (bc == null) ? null : bc.getServiceReference(MetaDataManager.class.getName());
            final MetaDataManager metaDataManager = (ref == null) ? null : (MetaDataManager) bc.getService(ref);
            provider = (metaDataManager == null) ? null
                    : metaDataManager.getAggregatedMetaTypeProvider(pid);
            final ObjectClassDefinition ocd = (provider == null) ? null : provider.getObjectClassDefinition(pid, null);
            final AttributeDefinition[] attributes = (ocd == null) ? null : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

            // log.level must be present as an Integer, otherwise the whole update fails; its
            // result gates every debug flag below.
            final boolean hasDebug = setLogLevel(props.get(LOG_LEVEL_ID));

            // the log level may be disabled when bundle property has been set
            for (final Enumeration<String> en = props.keys(); en.hasMoreElements();) {
                final String property = en.nextElement();
                final Object value = props.get(property);
                // The pid and the level, already handled, are skipped; every other key must be
                // log.print.level or a Boolean debug flag.
                if (Constants.SERVICE_PID.equals(property) || LOG_LEVEL_ID.equals(property)) {
                    continue;
                }
                if (LOG_PRINT_LEVEL_ID.equals(property)) {
                    setPrintLevel(value);
                } else {
                    setDebugProperty(property, value, hasDebug, attributes);
                }
            }
        } catch (final IllegalStateException e) {
            // An IllegalStateException is swallowed, so a partially applied update is left as it
            // is.
            ; // happens when this bundle or the system bundle is stopping
        } catch (final ConfigurationException ex) {
            throw ex;
        } catch (final Throwable t) {
            // Any other failure is wrapped as a ConfigurationException with no property name.
            throw new ConfigurationException(null, t.getMessage(), t);
        } finally {
            // The service is released only when a provider was obtained, so a manager that
            // returned no provider stays got.
            if (provider != null) {
                try {
                    bc.ungetService(ref);
                } catch (final Throwable ignored) {
                    ;
                }
            }
        }
    }

    /**
     * @return a reference to properties from ConfigurationAdmin or null if the call
     *         is early and ConfigurationAdmin is not available
     */
    protected Dictionary<String, Object> getConfigurationProperties() {
        if (bc == null) {
            return null;
        }

        // Null is returned when ConfigurationAdmin is missing or any call throws; the failure is
        // logged.
        Dictionary<String, Object> props = null;
        try {
            final ServiceReference ref = bc.getServiceReference(ConfigurationAdmin.class.getName());
            final ConfigurationAdmin admin = (ref == null) ? null : (ConfigurationAdmin) bc.getService(ref);
            if (admin == null) {
                if (getDebug()) {
                    debug("ConfigurationAdmin is not available", null); //$NON-NLS-1$
                }
                return null;
            }

            final Configuration config = admin.getConfiguration(pid);
            // The service is released only on success; if getConfiguration throws, it stays got.
            props = config.getProperties();
            bc.ungetService(ref);
        } catch (final Throwable t) {
            error(t.getMessage(), t);
        }
        return props;
    }

    /**
     * Sets the log level for the log instance.
     *
     * @param value
     *            the value got from configuration for log level.
     *
     * @throws ConfigurationException
     *             when the syntax of the value is incorrect.
     */
    private boolean setLogLevel(final Object value) throws ConfigurationException {
        // Null or any non-Integer is rejected, even when a bundle property fixes the level.
        if (!(value instanceof Integer)) {
            throw new ConfigurationException(LOG_LEVEL_ID, "The value must be instance of Integer"); //$NON-NLS-1$
        }

        // The configured value is ignored when a bundle property set the level, but the check
        // below still reads the real current level.
        if (hasNoPropertyLogLevel) {
            final int logLevel = ((Integer) value).intValue();
            setLogLevel(logLevel);
        }

        // 4 is the debug log level
        return getLogLevel() == 4;
    }

    /**
     * Sets the print level for the log instance.
     *
     * @param value
     *            the value got from configuration for log print level.
     *
     * @throws ConfigurationException
     *             when the syntax of the value is incorrect.
     */
    private void setPrintLevel(final Object value) throws ConfigurationException {
        // The type is checked even when the bundle property makes the value unused.
        if (!(value instanceof Integer)) {
            throw new ConfigurationException(LOG_PRINT_LEVEL_ID, "The value must be instance of Integer"); //$NON-NLS-1$
        }

        if (hasNoPropertyLogPrintLevel) {
            setPrintLevel(((Integer) value).intValue());
        }
    }

    /**
     * Sets the debug level for the specified debug object. which can differ from id
     * for some configurations.
     *
     * @param id
     *            the id (or pid) of the property which is processed.
     * @param value
     *            the value of the property.
     * @param hasDebug
     *            indicates whether the debug is turned on/off for all executions of
     *            this method.
     * @param attributes
     *            attribute definitons of the attributes from MetaTypeService
     *
     * @throws ConfigurationException
     *             when the syntax of the value is incorrect.
     */
    private void setDebugProperty(final String id, final Object value, final boolean hasDebug, final AttributeDefinition[] attributes) throws ConfigurationException {
        // Every debug property must be a Boolean, or the whole update fails.
        if (!(value instanceof Boolean)) {
            throw new ConfigurationException(id, "The value must be instance of Boolean"); //$NON-NLS-1$
        }
        String name = id;
        // The display name is the metatype attribute name for this id when one matches; otherwise
        // the id itself.
        if (attributes != null) {
            for (int i = attributes.length; i-- > 0;) {
                if (attributes[i].getID().equals(id)) {
                    name = attributes[i].getName();
                    break;
                }
            }
        }
        // A flag turns debug on only if it is true and the log level is 4.
        setLogData(id, name, hasDebug && ((Boolean) value).booleanValue());
    }

    /**
     * Detects the corresponding log object and set its debug fields if needed,
     * according to its id (or pid).
     *
     * @param id
     *            the id (or pid) which distinguishes uniquely the log object.
     * @param name
     *            the name which is shown as configuration property.
     * @param hasDebug
     *            indicates whether debug messages should be shown.
     */
    protected void setLogData(final String id, final String name, final boolean hasDebug) {
        final ManagedLogObject logObject = getLogObject(id);
        // Ids with no matching log object are ignored.
        if (logObject == null) {
            return;
        }

        logObject.set(name, hasDebug);
    }

    /**
     * Wrapper for a log call. Builds the prefix of the log message and then passes
     * the call to be logged.
     *
     * @param logObject
     *            the shared log object.
     * @param message
     *            the message to log.
     * @param t
     *            the cause exception or null when n/a.
     */
    public void logError(final ManagedLogObject logObject, final String message, final Throwable t) {
        error(logObject.formatMessage(message), t);
    }

    /**
     * Wrapper for a log call. Builds the prefix of the log message and then passes
     * the call to be logged.
     *
     * @param logObject
     *            the shared log object.
     * @param message
     *            the message to log.
     * @param t
     *            the cause exception or null when n/a.
     */
    public void logWarning(final ManagedLogObject logObject, final String message, final Throwable t) {
        warning(logObject.formatMessage(message), t);
    }

    /**
     * Wrapper for a log call. Builds the prefix of the log message and then passes
     * the call to be logged.
     *
     * @param logObject
     *            the shared log object.
     * @param message
     *            the message to log.
     */
    public void logInfo(final ManagedLogObject logObject, final String message) {
        info(logObject.formatMessage(message));
    }

    /**
     * Wrapper for a log call.
     *
     * The call is logged only if this occassion has been registered as debug
     * displayable. Builds the prefix of the debug message and then passes the
     * call to be logged.
     *
     * @param logObject
     *            the shared log object.
     * @param message
     *            the message to log.
     * @param t
     *            the cause exception or null when n/a.
     */
    public void logDebug(final ManagedLogObject logObject, final String message, final Throwable t) {
        // The message is formatted only when debug is on, which saves building the string
        // otherwise.
        if (logObject.hasDebug()) {
            debug(logObject.formatMessage(message), t);
        }
    }

    /**
     * Creates a shared log object for use by call of logging methods called in
     * corresponding place of the application from different running threads.
     *
     * @param id
     *            the id of the log object.
     *
     * @return the log object.
     */
    public ManagedLogObject createLogObject(final String id) {
        // The object starts with debug off and no layer; its prefix uses the id until
        // configuration supplies a display name.
        final ManagedLogObject logObject = new ManagedLogObject(id, null, getLogHeader());
        return logObject;
    }

    /**
     * Creates a log object for use by call of logging methods called in certain
     * level of the application (the log methods could be called from different
     * threads).
     *
     * @param layer
     *            the log layer.
     * @param id
     *            the id of the log object.
     *
     * @return the log object.
     */
    public ManagedLogObject createLogObject(final String layer, final String id) {
        final ManagedLogObject logObject = new ManagedLogObject(id, layer, getLogHeader());
        return logObject;
    }

    /**
     * Gets the header to be prepended before all messages.
     *
     * @return the header of the log.
     */
    protected abstract String getLogHeader();

    /**
     * Gets the corresponding log object according to its id (or pid).
     *
     * @param id
     *            the id (or pid) which distinguishes uniquely the log object.
     */
    protected abstract ManagedLogObject getLogObject(final String id);

    /**
     * Initiates all log objects fields, possibly with system property values.
     */
    protected abstract void initLogObjects();

    /**
     * Clears the debug state of the log objects before new properties are applied.
     */
    protected abstract void clearPropertiesDebugState();

}
