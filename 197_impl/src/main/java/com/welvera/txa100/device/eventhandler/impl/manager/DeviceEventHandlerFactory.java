/*
 * Declarative Services component that builds the full set of device topic handlers on activation
 * and serves them to DeviceEventHandler by topic. The handlers are built from its referenced
 * EventAdmin, DeviceIdentifierMapper, DAOs and DeviceMapper. All handlers share one
 * DevicePropertiesUtils, and the relearning start and finish handlers share one
 * EventHandlerActivator built around this factory. After building the list, it collects the
 * handlers that implement ActivatableEventHandler into a second list exposed through
 * getActivatableEventHandlers. Both lists exist only between activate and deactivate.
 */
package com.welvera.txa100.device.eventhandler.impl.manager;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.device.eventhandler.impl.activator.EventHandlerActivator;
import com.welvera.txa100.device.eventhandler.impl.channel.ChannelMamcUpdatedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.channel.ChannelRemovedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.channel.ChannelUpdatedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.installation.InstallationImportedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.installation.InstallationResetFinishedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.installation.RelearningFinishedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.installation.RelearningStartedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.link.GroupLinkUpdatedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.parameter.ParameterUpdatedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.product.ProductAddedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.product.ProductRemovedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.product.ProductUpdatedEventHandler;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Returns the event handler according to a topic.
 */
@Component
@Service(DeviceEventHandlerFactory.class)
public class DeviceEventHandlerFactory
{

    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private DeviceIdentifierMapper deviceIdentifierMapper;

    @Reference
    private ProductDAO productDAO;

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private DeviceMapper deviceMapper;

    /**
     * Insertion order from initEventHandlers decides lookup priority in getEventHandler.
     */
    private Collection<TopicsEventHandler> topicsEventHandlers;
    /**
     * A subset of topicsEventHandlers, filled only by initActivatableEventHandlers.
     */
    private Collection<ActivatableEventHandler> activatableEventHandlers;

    /**
     * Fresh lists are created on every activation, so a reactivated component rebuilds all
     * handlers with the references bound at that moment. References rebound later are not seen by
     * existing handlers, which keep the objects passed to their constructors.
     */
    @Activate
    protected void activate()
    {
        topicsEventHandlers = new ArrayList<TopicsEventHandler>();
        activatableEventHandlers = new ArrayList<ActivatableEventHandler>();
        initEventHandlers();
    }

    @Deactivate
    protected void deactivate()
    {
        // After this, getEventHandler and getActivatableEventHandlers see null, so they must be
        // called only while the component is active.
        topicsEventHandlers = null;
        activatableEventHandlers = null;
    }

    public TopicsEventHandler getEventHandler(String topic)
    {

        // A linear scan with exact string matching through contains, where the first handler
        // listing the topic wins. A topic listed by two handlers goes to the one added earlier in
        // initEventHandlers.
        for (TopicsEventHandler eventHandler : topicsEventHandlers)
        {
            if (eventHandler.getTopics().contains(topic))
            {
                return eventHandler;
            }
        }
        // No handler lists the topic, and DeviceEventHandler logs this at debug level.
        return null;
    }

    private void initEventHandlers()
    {

        // One instance is shared by every handler that needs device properties.
        DevicePropertiesUtils devicePropertiesUtils = new DevicePropertiesUtils(
                deviceMapper, productDAO, channelDAO, deviceIdentifierMapper);

        topicsEventHandlers.add(new ChannelMamcUpdatedEventHandler(eventAdmin,
                deviceIdentifierMapper, devicePropertiesUtils, productDAO,
                channelDAO, deviceMapper));

        topicsEventHandlers.add(new ChannelRemovedEventHandler(eventAdmin,
                deviceIdentifierMapper));

        topicsEventHandlers.add(new ChannelUpdatedEventHandler(productDAO,
                channelDAO, deviceMapper, eventAdmin, deviceIdentifierMapper,
                devicePropertiesUtils));

        topicsEventHandlers.add(new ProductAddedEventHandler(productDAO,
                channelDAO, deviceMapper, eventAdmin, deviceIdentifierMapper,
                devicePropertiesUtils));

        topicsEventHandlers.add(new ProductRemovedEventHandler(eventAdmin,
                deviceIdentifierMapper));

        topicsEventHandlers.add(new ProductUpdatedEventHandler(deviceMapper,
                eventAdmin, deviceIdentifierMapper, productDAO, channelDAO,
                devicePropertiesUtils));

        topicsEventHandlers.add(new ParameterUpdatedEventHandler(eventAdmin,
                channelDAO, productDAO, devicePropertiesUtils, deviceMapper));

        topicsEventHandlers.add(new InstallationImportedEventHandler(
                devicePropertiesUtils, eventAdmin));

        topicsEventHandlers.add(new InstallationResetFinishedEventHandler(
                deviceIdentifierMapper));

        // The activator is given the factory itself rather than a handler list. The same instance
        // goes to both relearning handlers, so the start handler's deactivate and the finish
        // handler's activate go through one object.
        EventHandlerActivator eventHandlerActivator = new EventHandlerActivator(
                this);

        topicsEventHandlers.add(new RelearningFinishedEventHandler(
                devicePropertiesUtils, eventHandlerActivator, eventAdmin,
                deviceIdentifierMapper));

        topicsEventHandlers.add(new RelearningStartedEventHandler(
                eventHandlerActivator));

        topicsEventHandlers.add(new GroupLinkUpdatedEventHandler(productDAO,
                channelDAO, eventAdmin, devicePropertiesUtils, deviceMapper));

        // This must run after every handler is added, otherwise activatable handlers added later
        // would be missing from activatableEventHandlers.
        initActivatableEventHandlers();
    }

    private void initActivatableEventHandlers()
    {
        for (EventHandler eventHandler : topicsEventHandlers)
        {
            // Only handlers implementing ActivatableEventHandler, such as
            // GroupLinkUpdatedEventHandler, are kept.
            if (eventHandler instanceof ActivatableEventHandler)
            {
                activatableEventHandlers
                        .add((ActivatableEventHandler) eventHandler);
            }
        }
    }

    public Collection<ActivatableEventHandler> getActivatableEventHandlers()
    {
        // Returns the field itself, not a copy, and returns null after deactivate.
        return activatableEventHandlers;
    }

    /**
     * Declarative Services binds these static references before activate, so initEventHandlers
     * sees them set.
     */
    protected void bindEventAdmin(EventAdmin eventAdmin)
    {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin)
    {
        // This only clears when the departing service is the one held, so an unbind arriving after
        // a newer bind leaves the newer one in place.
        if (eventAdmin == admin)
        {
            eventAdmin = null;
        }
    }

    protected void bindDeviceIdentifierMapper(
            DeviceIdentifierMapper deviceIdentifierMapper)
    {
        this.deviceIdentifierMapper = deviceIdentifierMapper;
    }

    protected void unbindDeviceIdentifierMapper(DeviceIdentifierMapper mapper)
    {
        if (deviceIdentifierMapper == mapper)
        {
            deviceIdentifierMapper = null;
        }
    }

    protected void bindProductDAO(ProductDAO productDAO)
    {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao)
    {
        if (productDAO == dao)
        {
            productDAO = null;
        }
    }

    protected void bindChannelDAO(ChannelDAO channelDAO)
    {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao)
    {
        if (channelDAO == dao)
        {
            channelDAO = null;
        }
    }

    protected void bindDeviceMapper(DeviceMapper deviceMapper)
    {
        this.deviceMapper = deviceMapper;
    }

    protected void unbindDeviceMapper(DeviceMapper mapper)
    {
        if (deviceMapper == mapper)
        {
            deviceMapper = null;
        }
    }

}
