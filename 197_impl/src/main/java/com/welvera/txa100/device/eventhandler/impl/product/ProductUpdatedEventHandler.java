/*
 * Translates product updates into domovea v2 device events. When the product has mapped device
 * ids, each id gets at most one event, chosen in this order: MOVED if a location is present,
 * otherwise UPDATED with the usage if the usage flag is set, otherwise UPDATED with the name if
 * the name flag is set. When the product has no mapped ids and only its name changed, the full
 * properties of each exported channel are rebuilt and posted as UPDATED. Flags are compared with
 * Boolean.TRUE, so a missing or null flag counts as false.
 */
package com.welvera.txa100.device.eventhandler.impl.product;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.device.eventhandler.impl.activator.AbstractActivatableEventHandler;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Handle the set of any part of a product: the location, the name or the usage.
 * post
 * 
 *      <ul> <li>com/welvera/knxng/device/MOVED: if the device has moved </li>
 * 
 *      <li>com/welvera/knxng/device/UPDATED: if usage or name has been updated. <br/>
 *      If the product is not itself a device and its name is updated,
 *      all its exported channel devices are updated </li> </ul>
 * 
 */
public class ProductUpdatedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {
    private DeviceMapper       deviceMapper;
    private EventAdmin         eventAdmin;
    private DeviceIdentifierMapper deviceIdentifierMapper;
    private ProductDAO productDAO;
    private ChannelDAO channelDAO;
    /**
     * This field holds the same DevicePropertiesUtils type that the other handlers use.
     */
    private DevicePropertiesUtils eventHandlerPropertiesUtils;

    public ProductUpdatedEventHandler(DeviceMapper deviceMapper, EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper, ProductDAO productDAO,
    		ChannelDAO channelDAO, DevicePropertiesUtils eventHandlerPropertiesUtils) {
        this.deviceMapper = deviceMapper;
        this.eventAdmin = eventAdmin;
        this.deviceIdentifierMapper = deviceIdentifierMapper;
        this.productDAO = productDAO;
        this.channelDAO = channelDAO;
        this.eventHandlerPropertiesUtils = eventHandlerPropertiesUtils;
    }

    @Override
    protected void handleEventIfActivated(Event event) {
        // isADevice fetches the mapped ids, and the loop below fetches them a second time from the
        // mapper.
        if(isADevice(event)){
            Long productId = (Long)event.getProperty("product.id");
            for(Integer domoveaV2Id : deviceIdentifierMapper.getDomoveaV2Ids(productId)){
                // A location wins over the other flags. For example, an event with a location and
                // isNameUpdated true yields only MOVED, so the name change is not sent for that
                // device.
                if(isMoved(event)){
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("productId", productId);
                    properties.put("deviceId", domoveaV2Id);
                    properties.put("deviceLocation", event.getProperty("product.location"));
                    // The old location is copied as given and may be null.
                    properties.put("deviceOldLocation", event.getProperty("product.old.location"));
                    eventAdmin.postEvent(new Event("com/welvera/knxng/device/MOVED", properties));
                }else if (Boolean.TRUE.equals(event.getProperty("isUsageUpdated"))){
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("productId", productId);
                    properties.put("deviceId", domoveaV2Id);
                    // Only the usage is sent, in the deviceDescription key.
                    properties.put("deviceDescription", event.getProperty("product.usage"));
                    eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED", properties));
                }else if (Boolean.TRUE.equals(event.getProperty("isNameUpdated"))){
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("productId", productId);
                    properties.put("deviceId", domoveaV2Id);
                    properties.put("deviceName", event.getProperty("product.name"));
                    eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED", properties));
                }
            }
        }else if (Boolean.TRUE.equals(event.getProperty("isNameUpdated"))){
            updateProductChannelsName((Long)event.getProperty("product.id"));
        }
    }
    
    /**
     * update all the exported channel devices of the product
     */
    private void updateProductChannelsName(Long productId){
        // The product is loaded once and shared by every channel's property build, so each rebuilt
        // map carries the product's stored state.
        Product product = productDAO.findById(productId);
        try {
            // Unlike the added-product path, no isDevice filter is applied, so every channel of
            // the product is checked for export.
            List<Channel> channels = channelDAO.getChannels(new ChannelFilterBuilder().withProductIds(Arrays.asList(productId)).build());
            for(Channel channel : channels){
                if (deviceMapper.isAnExportedDevice(channel)){
                    // The whole property map is posted, and the new product name reaches the
                    // channel devices through the rebuilt properties.
                    eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED", eventHandlerPropertiesUtils.getChannelDeviceProperties(channel, product)));
                }
            }
        } catch (DomoveaMappingException e) {
            // An exception stops the loop, so the remaining channels get no UPDATED event.
            logger.error("error while updating product channels name", e);
        }
    }
    
    private boolean isMoved(Event event){
        // Only the presence of a new location marks a move; the old location plays no part in the
        // test.
        return event.getProperty("product.location") != null;
    }
    
    private boolean isADevice(Event event){
        // A product counts as a device when at least one domovea v2 id is mapped to its id.
        return !deviceIdentifierMapper.getDomoveaV2Ids(((Long)event.getProperty("product.id"))).isEmpty();
    }

    @Override
    public Collection<String> getTopics() {
        return Arrays.asList("com/welvera/knxng/services/product/ProductEvent/UPDATED");
    }

}
