package com.zalnoren.mbs.impl.services.hdm;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.welnetra.services.metatype.MetaDataManager;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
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
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Log whose debug messages are managed through a configuration. <br>
 * Debug messages are printed if the log level is debug and if the corresponding configuration property is true.
 *
 * @see Log
 */
public class ManagedLogExt extends Log implements ManagedService, TimerListener {

    private static final String LOG_LEVEL_ID = "log.level";
    private static final String LOG_PRINT_LEVEL_ID = "log.print.level";
    /**
     * The id of the configuration.
     */
    private String pid;

    /**
     * The configuration that will be used for logger objects.
     */
    private Dictionary properties;

    /**
     * This is true if updated of configuration is called first time.
     */
    private boolean isInitial;

    /**
     * Updated configuration. If not null then on timer it must be set to ConfigurationAdmin object.
     */
    private Dictionary updatingProps;

    private ServiceRegistration serviceReg;
    private StringBuffer sb;

    /**
     * The names of the properties. It matches the IDs with names.
     */
    private HashMap names;


    /**
     * Registers itself as a ManagedService under pid at once, so updated may be called before the
     * constructor's caller continues.
     */
    public ManagedLogExt(BundleContext bc, String pid) {
        super(bc);
        this.pid = pid;
        sb = new StringBuffer(64);
        names = null;
        properties = null;
        isInitial = true;
        updatingProps = null;
        Hashtable props = new Hashtable(1, 1);
        props.put(Constants.SERVICE_PID, pid);
        serviceReg = bc.registerService((managedServiceClass == null ? managedServiceClass = classForName("org.osgi.service.cm.ManagedService") : managedServiceClass).getName(), this, props);
    }


    public void close() {
        super.close();
        if (serviceReg != null) {
            serviceReg.unregister();
            serviceReg = null;
        }
        updatingProps = null;
        // Cancels a pending write-back that isConfigUpdated may have scheduled.
        TimerRef.removeListener(this, -1);
    }

    public void updated(Dictionary props) throws ConfigurationException {
        if (props == null) {
            names = null;
            properties = null;
            return;
        }
        BundleContext bc = super.bc;
        // On the first delivery, if framework properties or the current log levels differ from the
        // configuration, the merged values are written back asynchronously and this call is
        // skipped. The later updated call carrying them does the real processing.
        if (isInitial && bc != null && isConfigUpdated(bc, props)) {
            //only once i.e. after the creation of the component we get the configuration from Config. Properties 
            //and if they are not set there yet then the intial values are get from the log parameters
            return;
        }
        // Assumes the dictionary holds service.pid plus one more service property. With 0 or 1
        // entries size goes negative and the HashMap constructor throws, which is wrapped into a
        // ConfigurationException below.
        int size = props.size() - 2;//2 is the number of the service properties for service.pid
        names = new HashMap(size, 1);
        // Cleared before parsing so getDebug reports false while the new values are being applied
        // or if they fail.
        properties = null;

        MetaTypeProviderExtern provider = null;
        ServiceReference ref = null;
        try {
            ref = bc == null ? null : bc.getServiceReference((metaDataManagerClass == null ? metaDataManagerClass = classForName("org.welnetra.services.metatype.MetaDataManager") : metaDataManagerClass).getName());
            MetaDataManager metaDataManager = ref == null ? null : (MetaDataManager) bc.getService(ref);
            provider = metaDataManager == null ? null : metaDataManager.getAggregatedMetaTypeProvider(pid);
            ObjectClassDefinition ocd = provider == null ? null : ((MetaTypeProvider) provider).getObjectClassDefinition(pid, null);
            AttributeDefinition[] attributes = ocd == null ? null : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
            Enumeration keys = props.keys();
            String property;
            Object value;
            while (keys.hasMoreElements()) {
                property = (String) keys.nextElement();
                value = props.get(property);
                if (Constants.SERVICE_PID.equals(property)) {
                    continue;
                } else if (LOG_LEVEL_ID.equals(property)) {
                    setLogLevel(value);
                } else if (LOG_PRINT_LEVEL_ID.equals(property)) {
                    setPrintLevel(value);
                } else {
                    setDebugProperty(property, value, attributes);
                }
            }
        } catch (ConfigurationException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new ConfigurationException(null, t.getMessage(), t);
        } finally {
            // Only released when a provider was obtained; a fetched MetaDataManager without a
            // provider keeps its service reference held.
            if (provider != null) {
                try {
                    bc.ungetService(ref);
                } catch (Throwable t) {
                }
            }
        }
        // Published last, so per-property debug flags switch only after every value passed
        // validation.
        properties = props;
    }
 
 

    /**
     * Clears isInitial once the bundle name is known. Framework properties
     * "<symbolicName>.logLevel" and ".logPrintLevel" take precedence; when neither they nor the
     * configuration supply a level, the current one is filled in. For example, with logLevel 3 set
     * and the config holding 2, props becomes 3 and an update is scheduled.
     */
    private boolean isConfigUpdated(BundleContext bc, Dictionary props) throws ConfigurationException {
        Integer logLevelObject;
        Integer logPrintLevelObject;
        try {
            Bundle b = bc.getBundle();
            String name = b == null ? null : b.getSymbolicName();
            // Without a symbolic name isInitial stays true, so the check is retried on each later
            // update.
            if (name == null) {
                return false;
            }
            logLevelObject = PropertyUtils.getInteger(bc, name + ".logLevel", null);
            logPrintLevelObject = PropertyUtils.getInteger(bc, name + ".logPrintLevel", null);
        } catch (Throwable t) {
            throw new ConfigurationException(null, t.getMessage(), t);
        }

        isInitial = false;
        boolean isUpdated = false;
        if (logLevelObject != null) {
            isUpdated = !logLevelObject.equals(props.get(LOG_LEVEL_ID));
        } else if (props.get(LOG_LEVEL_ID) == null) {
            isUpdated = true;
            logLevelObject = new Integer(getLogLevel());
        }

        if (logPrintLevelObject != null) {
            isUpdated = isUpdated || !logPrintLevelObject.equals(props.get(LOG_PRINT_LEVEL_ID));
        } else if (props.get(LOG_PRINT_LEVEL_ID) == null) {
            isUpdated = true;
            logPrintLevelObject = new Integer(getPrintLevel());
        }
        if (isUpdated) {
            if (logLevelObject != null) {
                // This mutates the dictionary passed in by Configuration Admin; the same object is
                // later handed to config.update.
                props.put(LOG_LEVEL_ID, logLevelObject);
            }
            if (logPrintLevelObject != null) {
                props.put(LOG_PRINT_LEVEL_ID, logPrintLevelObject);
            }
            updatingProps = props;
            // Deferred through the timer rather than done inline, so the configuration is not
            // updated from inside its own updated callback.
            TimerRef.notifyAfter(this, 1, -1);
        }
        return isUpdated;
    }

    // ///////////////////////////////////////////////
    // TimerListener interface implementation:
    // ///////////////////////////////////////////////

	
    public void timer(int event) {
		// Copied into a local so a concurrent close setting the field to null cannot change it
		// midway.
		Dictionary updatingProps = this.updatingProps;
		if (super.bc == null || updatingProps == null) {
			return;
		}
        try {
            ServiceReference ref = super.bc.getServiceReference((configurationAdminClass == null ? configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin") : configurationAdminClass).getName());
            ConfigurationAdmin admin = ref == null ? null : (ConfigurationAdmin) super.bc.getService(ref);
            if (admin == null) {
                if (getDebug()) {
                    debug("ConfigurationAdmin is not available", null);
                }
                return;
            }
            Configuration config = admin.getConfiguration(pid);
            // The ConfigurationAdmin service reference is never released here.
            config.update(updatingProps);
        } catch (Throwable t) {
            error(t.getMessage(), t);
        }
    }

    private void setLogLevel(Object value) throws ConfigurationException {
        if (value instanceof Integer) {
            setLogLevel(((Integer) value).intValue());
        } else {
            throw new ConfigurationException(LOG_LEVEL_ID, "The value must be instance of Integer");
        }
    }

    private void setPrintLevel(Object value) throws ConfigurationException {
        if (value instanceof Integer) {
            setPrintLevel(((Integer) value).intValue());
        } else {
            throw new ConfigurationException(LOG_PRINT_LEVEL_ID, "The value must be instance of Integer");
        }
    }

    /**
     * Only Boolean values are accepted. The display name comes from the matching metatype
     * attribute when one exists, otherwise the property key itself is used.
     */
    private void setDebugProperty(String property, Object value, AttributeDefinition[] attributes) throws ConfigurationException {
        if (value instanceof Boolean) {
            String name = property;
            if (attributes != null) {
                for (int i = 0; i < attributes.length; i++) {
                    if (attributes[i].getID().equals(property)) {
                        name = attributes[i].getName();
                        break;
                    }
                }
            }
            /**
             * Note that even if the current property is present in the configuration it doesn't exist it in properties
             * field in case it is added for the first time.
             */
            names.put(property, name);
        } else {
            throw new ConfigurationException(property, "The value must be instance of Boolean");
        }
    }

    /**
     * Logs error message, prints it and prints information about exception of occurred.
     *
     * @param header   the header of the message.
     * @param property the key of the property the message refers to.
     * @param message  the message.
     * @param th       the exception.
     */
    public void logError(String header, String property, String message, Throwable th) {
        error(formatMessage(header, property, message), th);
    }

    /**
     * Logs warning message, prints it and prints information about exception of occurred.
     *
     * @param header   the header of the message.
     * @param property the key of the property the message refers to.
     * @param message  the message.
     * @param th       the exception.
     */
    public void logWarning(String header, String property, String message, Throwable th) {
        warning(formatMessage(header, property, message), th);
    }

    public void logInfo(String header, String property, String message) {
        info(formatMessage(header, property, message));
    }

    /**
     * Prints debug message and information about the cause of occurred exception if debug is enabled for the property.
     *
     * @param header   the header of the message.
     * @param property the key of the property the message refers to.
     * @param message  the message.
     * @param th       the exception.
     */
    public void logDebug(String header, String property, String message, Throwable th) {
        // Checked first so the message string is not built when debugging is off.
        if (getDebug(property)) {
            debug(formatMessage(header, property, message), th);
        }
    }

    /**
     * Checks if debug is enabled for given property.
     *
     * @param property the key of property.
     * @return true if debug is enabled, otherwise false.
     */
    public boolean getDebug(String property) {
        // A local copy, because updated can replace or clear the field concurrently.
        Dictionary properties = this.properties;
        if (!getDebug() || properties == null) {
            return false;
        }
        // A non-Boolean value for this key would throw ClassCastException, although updated
        // rejects those before publishing.
        Boolean value = (Boolean) properties.get(property);
        return value != null && value.booleanValue();
    }

    private String formatMessage(String header, String property, String message) {
        // The buffer is shared, so building the message is serialized, and it is emptied in
        // finally even when appending throws.
        synchronized (sb) {
            try {
                sb.append('[').append(header).append(']');
                sb.append(' ');
                sb.append('[').append(getDisplayName(property)).append(']');
                sb.append(' ');
                sb.append(message);
                return sb.toString();
            } finally {
                sb.setLength(0);
            }
        }
    }

    private String getDisplayName(String property) {
        HashMap names = this.names;
        String name = names == null ? null : (String) names.get(property);
        return name == null ? property : name;
    }
	
	
    // ///////////////////////////////////////////////////
    // static elements
    // ///////////////////////////////////////////////////    

    static Class managedServiceClass;
    static Class metaDataManagerClass;
    static Class configurationAdminClass;

    /**
     * Turns a missing class into a NoClassDefFoundError so callers need not handle a checked
     * exception. The lazy caches it fills are unsynchronized, but repeated loading yields the same
     * class.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
