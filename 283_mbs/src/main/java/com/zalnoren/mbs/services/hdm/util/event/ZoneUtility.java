package com.zalnoren.mbs.services.hdm.util.event;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.EventHandler;

/**
 * A utility that provides a way to register an EventHandler for a specified
 * topic filter and zone.
 */
public interface ZoneUtility {
        
    /**
     * Register an EventHandler for a specified topic filter and zone. 
     *
     * @param eventHandler the callback handler. An implementation of EventHandler.
     * @param topics a set of topics of interest represented as a String[]
     * @param filter specify further constraints on an EventHandler 
     * @param broadcastEventValue the broadcast event value
     * @param isGlobal whether the handler is registered as global
     */
    void registerEventHandler(EventHandler eventHandler,
            String[] topics, String filter, 
            String broadcastEventValue, boolean isGlobal) 
            throws InvalidSyntaxException;    
    
    /**
     * Unregister the specified EventHandler
     * @param eventHandler the EventHandler to be unregistered
     */    
	void unregisterEventHandler(EventHandler eventHandler);
}
