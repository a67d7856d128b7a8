package com.zalnoren.mbs.impl.services.da.rest.dm;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Reads whether the DA REST API is enabled from the configuration with PID mbs.da.core.apis; the
 * default is enabled.
 */
public class ApisConfiguration {

    private static final String PID = "mbs.da.core.apis";
    
    private static final String ID_DA_API = "da.api";
    
    private boolean isDAApiEnabled;
    
    public ApisConfiguration(BundleContext bc) {
        
        // Any failure to read the configuration falls back to the default, enabled.
        boolean readingFailed = readConfiguration(bc);
        
        if (readingFailed) {
            setDefault();
        }
    }
    
    private boolean readConfiguration(final BundleContext bc) {
        
        /*
         * Note: the system and framework bundles do not have access to
         * ConfigurationAdmin service. They are moreover bootstrapped first
         * during start of OSGi framework. --> these bundles have no ConfigurationAdmin
         * service in Activator.start(...)
         */
        ServiceReference<ConfigurationAdmin> configAdminRef;
        ConfigurationAdmin configAdmin;
        try {
            configAdminRef = bc.getServiceReference(ConfigurationAdmin.class);
            configAdmin = configAdminRef == null? null : bc.getService(configAdminRef);
        } catch (IllegalStateException ex) {
            // Thrown when the bundle context is no longer valid.
            return true;
        }
        
        if (configAdmin == null) {
            return true;
        }
        
        Configuration[] configuration;
        try {
            // Any error while listing configurations, including a filter syntax error, is treated
            // as a read failure.
            configuration = configAdmin.listConfigurations("(service.pid=" + PID + ")");
        } catch (Throwable t) {
            return true;
        }
        
        if (configuration == null || configuration.length == 0) {
            return true;
        }
        
        // When several configurations match, only the first is used.
        Dictionary<String, Object> properties = configuration[0].getProperties();
        if (properties == null) {
            return true;
        }
        boolean readingFailed = false;
        try {
            isDAApiEnabled = getBoolean(properties, ID_DA_API, true); 
        } catch (ClassCastException e) {
            readingFailed = true;
        }
        
        try {
            // The ConfigurationAdmin reference is released only once the properties have been read;
            // the early returns after getService leave it held.
            bc.ungetService(configAdminRef);
        } catch (Throwable e) {
            // nothing to do
        }
        return readingFailed;
    }
    
    
    private static boolean getBoolean(Dictionary<String, ?> dictionary, String api, boolean defaultValue) {
        
        // A non-Boolean value for the key causes a ClassCastException here.
        Boolean value = (Boolean) dictionary.get(api);
        return value == null? defaultValue : value;
    }
    
    private void setDefault() {
        
        isDAApiEnabled = true;
    }

    public boolean isDAApiEnabled() {
        
        return isDAApiEnabled;
    }
}
