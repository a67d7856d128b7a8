/*
 * A single OSGi EventHandler subscribed to channel, product, channel-parameter, group-import and
 * group-link topics. It asks DeviceEventHandlerFactory for the handler matching each event's exact
 * topic and passes the event on, or logs at debug level when none matches.
 */
package com.welvera.txa100.device.eventhandler.impl.manager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties
({
    @Property(name = EventConstants.EVENT_TOPIC,
            value =
            {
                    "com/welvera/knxng/services/channel/ChannelEvent/*",
                    "com/welvera/knxng/services/product/ProductEvent/*",
                    "com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED",
                    "com/welvera/knxng/device/group/IMPORTED",
                    "com/welvera/knxng/services/link/GroupLinkEvent/UPDATED" }),
})
public class DeviceEventHandler implements EventHandler
{

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private DeviceEventHandlerFactory deviceEventHandlerFactory;

    // The method is synchronized, so events are handed to the delegate handlers one at a time.
    // This includes the relearning start and end events that switch handlers off and on.
    @Override
    public synchronized void handleEvent(Event event)
    {

        EventHandler eventHandler = deviceEventHandlerFactory
                .getEventHandler(event.getTopic());
        if (eventHandler != null)
        {
            eventHandler.handleEvent(event);
        } else
        {
            logger.debug("no handler from topic {}", event.getTopic());
        }

    }

    protected void bindDeviceEventHandlerFactory(
            DeviceEventHandlerFactory deviceEventHandlerFactory)
    {
        this.deviceEventHandlerFactory = deviceEventHandlerFactory;
    }

    protected void unbindDeviceEventHandlerFactory(
            DeviceEventHandlerFactory factory)
    {
        // Clearing only when it is the same instance keeps a replacement factory that was bound
        // beforehand from being dropped.
        if (this.deviceEventHandlerFactory == factory)
        {
            this.deviceEventHandlerFactory = null;
        }
    }

}
