package com.zalnoren.mbs.impl.services.fim;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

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
import org.osgi.util.tracker.ServiceTracker;

/**
 * Base class, which extends <code>Log</code> class and errors and warnings are
 * logged with component id and message. The type of the logged message is set in
 * component name.
 *
 * Each category is represented by a <code>ManagedLogObject</code>, whose debug
 * state is configured through the configuration admin.
 *
 * @see			com.zalnoren.util.ref.Log
 */
public abstract class ManagedLogExt extends Log implements ManagedService, TimerListener, PrivilegedDispatcher {
	
	private static final String LOG_LEVEL_ID = "log.level";
	private static final String LOG_PRINT_LEVEL_ID = "log.print.level";
	
	private final String pid;
	private final ServiceTracker<Timer, Timer> timerTrack;
	private final ServiceRegistration<?> serviceReg;
	private boolean isInitial;
	private Dictionary updatingProps;
	
    /**
     * Constructor.
     */
	public ManagedLogExt(BundleContext bc, String pid) {

		super(bc);
		
		this.pid = pid;
        isInitial = true; 
        updatingProps = null;
		
		// Runs before the ManagedService registration below, so the fixed log objects exist before
		// the first updated() callback can arrive.
		initLogObjects();
		
		timerTrack = new ServiceTracker<Timer, Timer>(bc, Timer.class, null);
		timerTrack.open();
		
		Dictionary<String, Object> props = new Hashtable<String, Object>(1, 1);
		props.put(Constants.SERVICE_PID, pid);
		// Registering under the pid makes ConfigurationAdmin deliver this pid's configuration to
		// updated().
		serviceReg = bc.registerService(ManagedService.class.getName(), this, props);
	}
	
	public void close() {
		timerTrack.close();
		
		try {
			// Unregistering can throw once the bundle has stopped; that case is ignored so
			// super.close() still runs.
			serviceReg.unregister();
		} catch(IllegalStateException ex) {
			//Bundle context is invalidated;
		}
		
		super.close();
		updatingProps = null;
	}

	/**
	 * Updates the service's configuration.
	 * This method should be called by the <code>ConfigurationAdmin</code> 
	 * for the publication of the selected service's configuration.
	 *
	 * @param properties the configuration for this service.
	 */
	public void updated(final Dictionary<String, ?> properties)
			throws ConfigurationException {
		// Under a security manager, the update runs through BaseSecurity's privileged dispatch
		// with id MANAGED_LOG_EXT.
		if (BaseSecurity.hasSecurity()) {
			BaseSecurity.privilegedConfiguration(this, properties);
		} else {
			updatedSecure(properties);
		}
	}

    /**
     * Updates the service's configuration.
     * This method should be called by the <code>ConfigurationAdmin</code>
     * for the publication of the selected service's configuration.
     *
     * @param props the configuration of the logger; nothing is configured
     * if <code>null</code>.
     */
    public void updatedSecure(final Dictionary props) throws ConfigurationException {
        // Debug state is cleared first, so a null or rejected configuration leaves every category
        // with debug off.
        clearPropertiesDebugState();
        if (null == props) {
            return;
        }

        BundleContext bc = this.bc;

        // Only the first configuration is compared with the framework properties; if it differs, a
        // corrected configuration is scheduled and this one is not applied.
        if (isInitial && (bc != null && isConfigUpdated(bc, props)) ) {
            return;
        }

        //Obtain metadata information
        MetaTypeProviderExtern provider = null;
        ServiceReference<MetaDataManager> ref = null;

        try {
    		ref = (bc == null) ? null : bc.getServiceReference(MetaDataManager.class);
            MetaDataManager metaDataManager = (ref == null) ? null : bc.getService(ref);

            provider = (metaDataManager == null) ? 
            		null : metaDataManager.getAggregatedMetaTypeProvider(pid);

        	ObjectClassDefinition ocd = (provider == null) ? 
        			null : provider.getObjectClassDefinition(pid, null);

        	AttributeDefinition attributes[] = (ocd == null) ? 
        			null : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
            //Configure log parameters
            boolean hasDebug = setLogLevel(props.get(LOG_LEVEL_ID));

            for (Enumeration en = props.keys(); en.hasMoreElements();) {
                String property = (String) en.nextElement();
                Object value = props.get(property);

                // The service pid and log.level are not debug categories; log.level was already
                // applied above.
                if (Constants.SERVICE_PID.equals(property)) {
                    continue;
                }

                if (LOG_LEVEL_ID.equals(property)) {
                    continue;
                }

                if (LOG_PRINT_LEVEL_ID.equals(property)) {
                    setPrintLevel(value);
                } else {
                    setDebugProperty(property, value, hasDebug, attributes);
                }
            }
		} 
		catch(IllegalStateException ex) {
			//Bundle context is invalidated
		} catch (ConfigurationException ex) {
            throw ex;
		} catch(Throwable t) {
            throw new ConfigurationException(null, t.getMessage(), t);
        } finally {
        	// The reference is released only if a provider was obtained; when the metadata service
        	// returned no provider, the reference obtained is not released here.
        	if (provider != null) {
	            try {
	        		bc.ungetService(ref);
		        } catch (IllegalStateException e) {
                    // Context ungetted
		        }
        	}
        }
    }
    
    private boolean isConfigUpdated(BundleContext bc, Dictionary props) throws ConfigurationException {
        Integer logLevelObject;
        Integer logPrintLevelObject;
        
	    try {
	    	Bundle b = bc.getBundle();
	        String name = (b == null) ? null : b.getSymbolicName();

	        if (name == null) {
	        	return false;
	        }
	        
	        logLevelObject = PropertyUtils.getInteger(bc,
	                name + ".logLevel", null);
	        logPrintLevelObject = PropertyUtils.getInteger(bc,
	                name + ".logPrintLevel", null);

		} 
		catch(IllegalStateException ex) {
			// An invalid context counts as already updated, so the caller skips applying this
			// configuration.
			return true;
		} 
		catch(Throwable t) {
            throw new ConfigurationException(null, t.getMessage(), t);
        }
        
		boolean isUpdated = false;
		// Cleared after the property lookup, so an early return above leaves the
		// first-configuration check active for the next call.
		isInitial = false;

        // Framework properties <symbolicName>.logLevel and .logPrintLevel take precedence. For
        // example, logLevel 3 against a stored log.level of 4 marks the configuration as out of
        // date.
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
               // This changes the caller's dictionary in place; the same object is later passed to
               // Configuration.update.
               props.put(LOG_LEVEL_ID, logLevelObject);
        	}
        	if (logPrintLevelObject != null) {
               props.put(LOG_PRINT_LEVEL_ID, logPrintLevelObject);
        	}
            
            updatingProps = props;
            Timer timer = timerTrack.getService();
            if (timer != null) {
            	// The Configuration.update is postponed to the timer callback instead of being
            	// made inside updated(). If no Timer is available, the corrected props are never
            	// stored.
            	timer.addNotifyListener(this, 5, 0, 1L, -1); 
            }
        }
        
        return isUpdated;
    }
    
    /**
     * Timer callback: stores the props prepared by isConfigUpdated through ConfigurationAdmin; the
     * param value is ignored.
     */
    public void timer(int param) {
        BundleContext bc = this.bc;
    	// Fields are copied to locals because close() can set them to null at the same time.
    	Dictionary updatingProps = this.updatingProps;

        if (bc != null && updatingProps != null) {
        	ConfigurationAdmin admin = null;
            ServiceReference<ConfigurationAdmin> ref = null;
            
	        try {
    			ref = bc.getServiceReference(ConfigurationAdmin.class);
	            admin = (ref == null) ? null : bc.getService(ref);
	            
	            if (admin == null) {
	    	    	if (getDebug()) {
	    	    		debug("ConfigurationAdmin is not available", null);
	    	    	}
	    	    	return;
	            }
                Configuration config = admin.getConfiguration(pid);
                config.update(updatingProps);
        	} 
        	catch(Throwable t) {
        		error(t.getMessage(), t);
        	} finally {
        		if (admin != null) {
	                try {
	            		bc.ungetService(ref);
			        } catch (IllegalStateException e) {
	                    // Context ungetted
			        }
        		}
	        }
    	}
    }
    
	private boolean setLogLevel(Object value) throws ConfigurationException {
		if(!(value instanceof Integer)) {
            throw new ConfigurationException("log.level", "The value must be instance of Integer");
		}
		
		int logLevel = ((Integer)value).intValue();
		
		setLogLevel(logLevel);
		// 4 is the debug log level
		return (4 == logLevel); 
	}
	
	private void setPrintLevel(Object value) throws ConfigurationException {
		if(!(value instanceof Integer)) {
            throw new ConfigurationException("log.print.level", "The value must be instance of Integer");
		}

		int printLevel = ((Integer)value).intValue();

		setPrintLevel(printLevel);
	}
	
	private void setDebugProperty(String property, Object value, boolean hasDebug, AttributeDefinition attributes[]) 
	throws ConfigurationException {
		// Non-Boolean entries are not debug switches and are skipped without an error.
		if (!(value instanceof Boolean)) {
			return;
		}
		
		String name = property;
		
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				// The metatype attribute name, if one matches, replaces the raw key in the message
				// prefix.
				if (attributes[i].getID().equals(property)) {
					name = attributes[i].getName();
					break;
				}
			}
		}
		
		// A new object from getProp is not stored here, so its debug flag only takes effect if
		// getLogObject keeps it.
		getProp(property, name).setDebug(hasDebug && ((Boolean)value).booleanValue());
	}
	
	//
	//	MANAGED LOG OBJECT RELATED STUFF
	//
    /**
     * Logs a messages with a given exceptions as an error.
     */
	public void logError(ManagedLogObject logObject, String message, Throwable throwable) {
		error(logObject.formatMessage(message), throwable);
	}

    /**
     * Logs a messages with a given exceptions as a warning.
     */
	public void logWarning(ManagedLogObject logObject, String message, Throwable throwable) {
		warning(logObject.formatMessage(message), throwable);
	}

    /**
     * Logs a message as an info.
     */
	public void logInfo(ManagedLogObject logObject, String message) {
		info(logObject.formatMessage(message));
	}

    /**
     * Logs a messages with a given exceptions as a debug output.
     */
	public void logDebug(ManagedLogObject logObject, String message, Throwable throwable) {
		if (logObject.hasDebug()) {
			debug(logObject.formatMessage(message), throwable);
		}
	}

    /**
     * Creates a <code>ManagedLogObject</code> with a given id.
     *
     * @param			id the id which identifies the piece of code.
     * @return	a <code>ManagedLogObject</code> which can be used to distinguish
     * between different parts of the code.
     */
	public ManagedLogObject createLogObject(String id) {
		// Objects created this way always show their id, because no display name is given.
		return new ManagedLogObject(id, null, getLogHeader());
	}

    /**
     * Returns the stored log property.
     */
	private ManagedLogObject getProp(String id, String name) {
		ManagedLogObject logObject = getLogObject(id);
		
		if (logObject == null) {
			logObject = new ManagedLogObject(id, name, getLogHeader());
		} else {
			// An existing object keeps its debug flag; only its prefix is rebuilt with the current
			// header and name.
			logObject.setDisplayMsgPrefix(getLogHeader(), name);
		}
		
		return logObject;
	}
	
	/**
	 * Returns the logger prefix header.
	 * So every logger object has this name in prefix.
	 */
	protected abstract String getLogHeader();
	
	/**
     * Returns the stored log object.
     */
	protected abstract ManagedLogObject getLogObject(String id);
	
	/**
	 * Initializes the fixed log objects.
	 */
	protected abstract void initLogObjects();
	
	/**
	 * Clears the debug state of component properties.
	 */
	protected abstract void clearPropertiesDebugState();
}
