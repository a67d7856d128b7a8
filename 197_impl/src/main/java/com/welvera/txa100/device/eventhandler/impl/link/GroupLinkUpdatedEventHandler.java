/*
 * Republishes device properties for energy products when group links change. For each channel id
 * in the event's channels property, it loads the channel and its product. If the product's
 * commercial reference is in ENERGY_PRODUCT_REFERENCES, it posts device UPDATED events. It posts
 * one per device of the product when DeviceMapper reports the product as exported, otherwise a
 * single one for the channel when the channel itself is exported. The work runs in
 * handleEventIfActivated, overridden from AbstractActivatableEventHandler, and errors go to the
 * inherited logger.
 */
package com.welvera.txa100.device.eventhandler.impl.link;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.txa100.device.eventhandler.impl.activator.AbstractActivatableEventHandler;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Handler for group link event.
 */
public class GroupLinkUpdatedEventHandler extends AbstractActivatableEventHandler
        implements ActivatableEventHandler, TopicsEventHandler {

    /**
     * These are exact, case-sensitive matches on the commercial reference, so a product whose
     * reference is not listed is skipped even if exported.
     */
    private static Collection<String> ENERGY_PRODUCT_REFERENCES = Arrays
            .asList("TE330",
                    "TE331",
                    "WKT660",
                    "TXF121",
                    "TXA230A",
                    "TXA230B");

    private ProductDAO productDAO;
    private ChannelDAO channelDAO;
    private EventAdmin eventAdmin;
    private DevicePropertiesUtils devicePropertiesUtils;
    private DeviceMapper deviceMapper;

    public GroupLinkUpdatedEventHandler(ProductDAO productDAO,
            ChannelDAO channelDAO, EventAdmin eventAdmin,
            DevicePropertiesUtils devicePropertiesUtils, DeviceMapper deviceMapper) {
        this.productDAO = productDAO;
        this.channelDAO = channelDAO;
        this.eventAdmin = eventAdmin;
        this.devicePropertiesUtils = devicePropertiesUtils;
        this.deviceMapper = deviceMapper;
    }

    @Override
    protected void handleEventIfActivated(Event event) {
        // The cast is unchecked: the property is assumed to hold Long channel ids, and a missing
        // property gives null.
        @SuppressWarnings("unchecked")
        Collection<Long> channelIds = (Collection<Long>) event
                .getProperty("channels");
        // A null or empty channels property posts nothing.
        if (!CollectionUtils.isNullOrEmpty(channelIds)) {
            // Each id is handled on its own, so two ids on the same exported energy product post
            // that product's full set of events twice.
            for (Long channelId : channelIds) {

                // get product from channel and check if it is an energy product
                Channel channel = channelDAO.getChannel(channelId);
                // A null product is skipped by the check below.
                Product product = productDAO.findById(channel.getProductId());
                if (product != null
                        && ENERGY_PRODUCT_REFERENCES.contains(product
                                .getCommercialReference())) {

                    // if product is exported, send event containing all channels
                    if(deviceMapper.isAnExportedDevice(product)){
                        // The product test comes first, so an exported product never reaches the
                        // per-channel branch.
                        sendEventForEnergyProductDevices(product);
                    }

                    // else send event containing properties only for this
                    // channel
                    else if(deviceMapper.isAnExportedDevice(channel)){
                        // If neither the product nor the channel is exported, nothing is sent for
                        // this id.
                        sendEventForEnergyProductDevices(channel, product);
                    }

                }
            }
        }
    }

 // send events containing properties of all devices of the product
    private void sendEventForEnergyProductDevices(Product product) {
        // A DomoveaMappingException from building the properties is logged and swallowed. No event
        // is sent for this product, but the remaining channel ids are still processed.
        try {

            Collection<Map<String, Object>> productDevicesProperties = devicePropertiesUtils
                    .getProductDevicesProperties(product);

            for(Map<String, Object> deviceProperties : productDevicesProperties)
                eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED",
                        deviceProperties));

        } catch (DomoveaMappingException e) {
            logger.error("error while sending device update event", e);
        }
    }

 // send event containing properties only for this channel
    private void sendEventForEnergyProductDevices(Channel channel, Product product) {
        // Properties are built before postEvent, so a mapping failure posts nothing. The error is
        // logged and the loop in handleEventIfActivated carries on.
        try {
            eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED",
                    devicePropertiesUtils.getChannelDeviceProperties(channel, product)));
        } catch (DomoveaMappingException e) {
            logger.error("error while sending device update event", e);
        }
    }

    @Override
    public Collection<String> getTopics() {
        // This must match a topic DeviceEventHandler subscribes to, because
        // DeviceEventHandlerFactory routes by exact string equality.
        return Arrays.asList("com/welvera/knxng/services/link/GroupLinkEvent/UPDATED");
    }

}
