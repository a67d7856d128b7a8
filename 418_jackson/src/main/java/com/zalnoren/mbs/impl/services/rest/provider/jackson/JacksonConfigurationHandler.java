/*
 * Receives Configuration Admin updates for the Jackson PID, passes the properties to the
 * JacksonConfiguration and then asks the Activator to register the provider again, going through
 * PrivilegedRunner when a security manager is installed.
 */
package com.zalnoren.mbs.impl.services.rest.provider.jackson;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonConfigurationHandler implements ManagedService, PrivilegedDispatcher {

    private final JacksonConfiguration jacksonConfiguration;
    private final Activator activator;

    private static final int TYPE_REGISTER_SERVICE = 0;

    private final static Logger LOGGER = LoggerFactory.getLogger(JacksonConfigurationHandler.class);

    public JacksonConfigurationHandler(JacksonConfiguration jacksonConfiguration, Activator activator) {
        this.jacksonConfiguration = jacksonConfiguration;
        this.activator = activator;
    }

    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        LOGGER.info("The Jackson configuration is received");

        // Any failure, including the ConfigurationException from a stopped bundle, is logged and
        // not rethrown, so Configuration Admin never sees an error from this method.
        try {
            // Updated first so registerProvider reads the new value.
            jacksonConfiguration.updated(properties);

            // register Jackson JaxRS provider
            if (System.getSecurityManager() != null) {
                PrivilegedRunner.doPrivileged(null, this, TYPE_REGISTER_SERVICE, null);
            } else {
                activator.registerProvider(jacksonConfiguration);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while trying to register the Jacjson provider!", e);
        }
    }

    /**
     * Ignores all its arguments and always re-registers the provider.
     */
    public Object dispatchPrivileged(final int type, final Object payload, Object second, Object third,
            Object fourth) throws Exception {

        activator.registerProvider(jacksonConfiguration);
        return null;
    }
}
