package com.welvera.txa100.device.eventhandler.impl.installation;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.device.eventhandler.impl.activator.EventHandlerActivator;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Handler for relearnt event. Once relearn has finished, device identifier
 * mapping is not up to date anymore so we trigger cache reinitialization and we
 * send an event containing list of all existing devices in installation, in
 * order to build device mapping again.
 */
public class RelearningFinishedEventHandler implements TopicsEventHandler
{
    /**
     * All three outcomes are listed so that every path out of relearning reaches the finally block
     * and reactivates the handlers.
     */
    private static final Collection<String> TOPICS = Arrays
            .asList("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED",
                    "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED",
                    "com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED");

    private DevicePropertiesUtils devicePropertiesUtils;

    private EventHandlerActivator eventHandlerActivator;

    private EventAdmin eventAdmin;

    private DeviceIdentifierMapper deviceIdentifierMapper;

    public RelearningFinishedEventHandler(
            DevicePropertiesUtils devicePropertiesUtils,
            EventHandlerActivator eventHandlerActivator, EventAdmin eventAdmin,
            DeviceIdentifierMapper deviceIdentifierMapper)
    {
        this.devicePropertiesUtils = devicePropertiesUtils;
        this.eventHandlerActivator = eventHandlerActivator;
        this.eventAdmin = eventAdmin;
        this.deviceIdentifierMapper = deviceIdentifierMapper;
    }

    @Override
    public void handleEvent(Event event)
    {
        // The finally block reactivates the device handlers even if rebuilding the cache or
        // posting the event throws, so they never stay disabled after relearning.
        try
        {
            // Only a successful relearn rebuilds the mapping; on failure or cancel the old cache
            // is kept as it is.
            if("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED".equals(event.getTopic())){
                
                // clear and re-initialize device identifier mapping cache
                deviceIdentifierMapper.clear();
                // The clear must come before the re-initialization, otherwise stale identifiers
                // would survive into the rebuilt cache.
                deviceIdentifierMapper.initializeCache();
                
                // send event to re-build device mapping cache
                // first get all updated devices properties
                Map<String, Object> properties = new HashMap<String, Object>();
                // All devices go out in one RELEARNED event under a single key, rather than one
                // event per device as on import.
                properties.put("relearnedDevicesProperties",
                        devicePropertiesUtils.getAllDevicesProperties());
                // and send event
                
                eventAdmin.postEvent(new Event(
                        "com/welvera/knxng/device/RELEARNED", properties));
            }
        }
        finally
        {
            // reactivate event handler
            eventHandlerActivator.activate();
        }
    }

    @Override
    public Collection<String> getTopics()
    {
        return TOPICS;
    }

}
