package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

import com.zalnoren.mbs.impl.services.websockets.osgi.WebSocketsActivator;
import com.zalnoren.mbs.impl.services.websockets.util.Constants;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSockets configuration handler which is responsible for changes of the configuration.
 *
 */
public final class WebSocketsConfigurationHandler implements ManagedService {

    private final WebSocketsServerConfiguration serverConfiguration;

    // DI
    private final WebSocketsActivator webSocketsActivator;

    /**
     * Listeners are called in HashSet order, so no update order between them can be relied on; a
     * listener added twice is held once.
     */
    private final Set<ConfigurationUpdate> configurationUpdates = new HashSet<ConfigurationUpdate>();

    /**
     * Guards the listener set and the configuration update so that a listener never sees a
     * half-applied configuration.
     */
    private final Object lock = new Object();

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketsConfigurationHandler.class);

    /**
     * Creates the WebSockets configuration handler by the specified parameters.
     *
     * @param serverConfiguration
     *          the WebSocket configuration
     * @param webSocketsActivator
     *          the activator which is notified when the HTTP context changes
     */
    public WebSocketsConfigurationHandler(final WebSocketsServerConfiguration serverConfiguration,
                                          final WebSocketsActivator webSocketsActivator) {

        this.serverConfiguration = serverConfiguration;
        this.webSocketsActivator = webSocketsActivator;
    }

    /**
     * Registers ConfigurationUpdate handler which will be called when configuration is updated
     *
     * @param configurationUpdate
     *          the configuration update
     * @return the WebSocket configuration
     */
    public WebSocketsServerConfiguration addConfigurationUpdate(final ConfigurationUpdate configurationUpdate) {

        // Returning the configuration under the same lock lets a new listener read the current
        // values without racing an update in progress.
        synchronized (lock) {
            configurationUpdates.add(configurationUpdate);
            return serverConfiguration;
        }
    }

    /**
     * Removes the handler registered by addConfigurationUpdate method
     *
     * @param configurationUpdate the configuration update
     */
    public void removeConfigurationUpdate(final ConfigurationUpdate configurationUpdate) {

        synchronized (lock) {
            configurationUpdates.remove(configurationUpdate);
        }
    }

    /**
     * Removes all registered update handlers
     */
    public void removeAllConfigurationUpdates() {

        synchronized (lock) {
            configurationUpdates.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void updated(Dictionary<String, ?> dictionary) throws ConfigurationException {

        // A null dictionary is ignored here, so the configuration keeps its previous values
        // instead of falling back to defaults.
        if (dictionary == null) {
            LOGGER.debug("The WebSocket Server configuration updated with null parameter (dictionary)");
            return;
        }

        try {
            synchronized (lock) {
                // The old context must be read before the configuration is updated; afterwards it
                // would already hold the new value.
                String oldHttpContext = serverConfiguration.httpContext();
                serverConfiguration.updated(dictionary);
                updateHttpContext(dictionary, oldHttpContext);

                // Listeners run while the lock is held, so a listener that calls add or remove on
                // another thread waiting for this lock will block until all updates finish.
                for (ConfigurationUpdate configurationUpdate : configurationUpdates) {
                    configurationUpdate.update(serverConfiguration);
                }
            }

            LOGGER.debug("The WebSocket Server configuration has been updated!");

        } catch (Exception exc) {
            String msg = "Exception occurred!";
            LOGGER.error(msg, exc);
            throw new ServerException(msg, exc);
        }
    }

    private void updateHttpContext(final Dictionary<String, ?> dictionary, final String oldHttpContext) {
        String newHttpContext = (String) dictionary.get(Constants.HTTP_CONTEXT);

        // The activator is notified only when both contexts are present and they differ; a missing
        // key in the dictionary leaves the activator untouched.
        if (newHttpContext != null && oldHttpContext != null) {
            if (!oldHttpContext.equals(newHttpContext)) {
                webSocketsActivator.updateHttpContext(newHttpContext);
            }
        }
    }

}
