/*
 * Starts the bundle by registering a ManagedService under the PID Jackson, and on each
 * configuration update registers a Jackson JSON provider as a MessageBodyReader and
 * MessageBodyWriter service. start creates the configuration object and wraps it in a
 * JacksonConfigurationHandler whose updated callback leads to registerProvider. The stopped and
 * updating flags, guarded by this object's monitor, coordinate registerProvider with stop: an
 * update marks itself as running, and stop waits until it ends before unregistering both services.
 */
package com.zalnoren.mbs.impl.services.rest.provider.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.cfg.JaxRSFeature;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

    /**
     * Set by stop so that later registerProvider calls fail; cleared again by start.
     */
    private volatile boolean stopped = false;
    /**
     * True while registerProvider runs; stop waits on the monitor until it is false.
     */
    private volatile boolean updating = false;

    @JsonInclude(value = Include.NON_EMPTY, content = Include.NON_NULL)
    SecureJacksonJaxbJsonProvider secureJacksonJaxbJsonProvider = new SecureJacksonJaxbJsonProvider();
    private volatile BundleContext context;
    private volatile ServiceRegistration<?> jsonJaxrsProviderReg;
    private ServiceRegistration managedSR;
    /**
     * Service PID of the handler; it matches the id in the OCD annotation on JacksonConfiguration.
     */
    static final String JACKSON_CONFIGURATION = "Jackson";

    private static Logger LOGGER = LoggerFactory.getLogger(Activator.class);

    public void start(BundleContext context) throws ConfigurationException {
        this.context = context;
        // Reset the flags so a bundle started again after stop accepts updates.
        synchronized (this) {
            stopped = false;
            updating = false;
        }

        JacksonConfiguration configuration = Configurable.createConfigurable(
                JacksonConfiguration.class, (Map) null);
        // Without a configuration object no handler can be registered, so start fails.
        if (configuration == null) {
            String reason = "The standaloneServerConfiguration is null";
            LOGGER.error(reason);
            throw new ConfigurationException(null, reason);
        }

        //securing JacksonConfiguration with JacksonConfigurationHandler
        JacksonConfigurationHandler handler = new JacksonConfigurationHandler(configuration, this);
        Dictionary<String, String> dictionary = new Hashtable<String, String>();
        dictionary.put(Constants.SERVICE_PID, JACKSON_CONFIGURATION);

        // No provider service exists until Configuration Admin calls the handler's updated method,
        // which it does with null when no configuration exists yet.
        managedSR = context.registerService(ManagedService.class.getName(), handler, dictionary);
        LOGGER.info("JacksonConfigurationHandler is registered as a ManagedService Service");
    }

    public void stop(BundleContext context) {
        // Wait for configuration ends
        synchronized (this) {
            // Set before waiting so no new update can begin while stop drains the current one.
            stopped = true;
            while (updating) {
                try {
                    // Woken by notifyAll in registerProvider; the loop and timeout recheck
                    // updating in case a notification is missed.
                    wait(3000);
                } catch (InterruptedException e) {
                }
            }
        }

        // The handler goes first so no further updates arrive, then the provider service is
        // removed.
        if (managedSR != null) {
            managedSR.unregister();
            managedSR = null;
        }
        if (jsonJaxrsProviderReg != null) {
            jsonJaxrsProviderReg.unregister();
            jsonJaxrsProviderReg = null;
        }
    }

    void registerProvider(JacksonConfiguration configuration) throws ConfigurationException {
        BundleContext ctx;
        // Check if bundle is stopped
        synchronized (this) {
            // context is null if start has not run.
            if (this.stopped || this.context == null) {
                throw new ConfigurationException(null, "Jackson provider bundle is already stopped");
            } else {
                // Get bundle context
                ctx = this.context;
                // Mark that notification is currently working
                this.updating = true;
            }
        }

        try {
            // Register the provider for the configuration.
            Dictionary<String, Object> properties = new Hashtable<String, Object>(1);
            properties.put("javax.ws.rs", Boolean.TRUE);

            boolean serializeNullIsOn = configuration.isSerializeNullIsOn();
            LOGGER.info("The Jackson provider is configured to serialize property with value null: "
                    + serializeNullIsOn);
            // With null serialization on, a fresh provider is built; otherwise the instance in the
            // field is reused across updates.
            SecureJacksonJaxbJsonProvider jaxbJsonProvider = serializeNullIsOn ? new SecureJacksonJaxbJsonProvider()
                    : this.secureJacksonJaxbJsonProvider;

            // Each update unregisters the previous registration before overwriting this field.
            if (this.jsonJaxrsProviderReg != null) {
                this.jsonJaxrsProviderReg.unregister();
                this.jsonJaxrsProviderReg = null;
            }
            // One object is registered under both interface names. Unknown JSON properties are
            // ignored, untyped JSON arrays bind to Object arrays, exceptions and root values are
            // not wrapped, and an empty body is accepted.
            this.jsonJaxrsProviderReg = ctx.registerService(
                    new String[] { MessageBodyReader.class.getName(), MessageBodyWriter.class.getName() },
           (JacksonJsonProvider) jaxbJsonProvider
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, false)
                            .configure(DeserializationFeature.WRAP_EXCEPTIONS, false)
                            .configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY,
                                    true)
                            .configure(SerializationFeature.WRAP_EXCEPTIONS, false)
                            .configure(SerializationFeature.WRAP_ROOT_VALUE, false)
                            .configure(JaxRSFeature.ALLOW_EMPTY_INPUT, true), 
                            properties);
            LOGGER.info("Jackson Provider is registered as a Service");
        } finally {
            // Finish the notification and wake up a waiting stop()
            synchronized (this) {
                // Runs even when registration throws, so stop is never left waiting on a failed
                // update.
                this.updating = false;
                this.notifyAll();
            }
        }
    }
}
