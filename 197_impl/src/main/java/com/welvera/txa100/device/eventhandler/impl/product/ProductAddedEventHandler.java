/*
 * Batches products announced during a discovery run and emits domovea v2 device ADDED events once
 * the run ends. Each ADDED product event loads the product and appends it to the productsAdded
 * buffer, which is kept across calls. A discovery or cyclic-discovery STARTED event empties the
 * buffer. Every other subscribed topic (the six FINISHED, CANCELED and FAILED topics) drains it. A
 * product exported as a whole registers its ids and posts one event per property map. Otherwise
 * each of its exported channels is registered and posted on its own.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the adding of a new product. 
 * post 
 *  <ul>
 *      <li>com/welvera/knxng/device/ADDED if the product or one of its channels should be exported to domovea v2</li>
 *  </ul>
 *
 */
public class ProductAddedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {

    /**
     * A local logger is used for this handler's error messages.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    
    private ProductDAO         productDAO;
    private ChannelDAO         channelDAO;
    private DeviceMapper       deviceMapper;
    private EventAdmin         eventAdmin;
    private DeviceIdentifierMapper deviceIdentifierMapper;
    private DevicePropertiesUtils devicePropertiesUtils;
    /**
     * This buffer holds the products added since the last STARTED event or the last drain, kept in
     * arrival order.
     */
    private List<Product> productsAdded = new ArrayList<>();

    public ProductAddedEventHandler(ProductDAO productDAO, ChannelDAO channelDAO, DeviceMapper deviceMapper, 
    		EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper, DevicePropertiesUtils devicePropertiesUtils){
        this.productDAO     = productDAO;
        this.channelDAO     = channelDAO;
        this.deviceMapper   = deviceMapper;
        this.eventAdmin = eventAdmin;
        this.deviceIdentifierMapper = deviceIdentifierMapper;
        this.devicePropertiesUtils = devicePropertiesUtils;
    }
    
    @Override
    protected void handleEventIfActivated(Event event) {
    	try{
    		if ("com/welvera/knxng/services/product/ProductEvent/ADDED".equals(event.getTopic())){
    			// If the product is not found, getProduct throws, the catch below logs the error,
    			// and nothing is buffered.
    			Product product = getProduct((Long) event.getProperty("product.id"));
    			productsAdded.add(product);
    		}else if (("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED".equals(event.getTopic())
    				|| "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED".equals(event.getTopic()))){
    			// Products left over from a run that never reached an end event are discarded
    			// here, so they are not emitted with the next run.
    			productsAdded.clear();
    		}else{
    			// The buffer is copied and then cleared before any work starts. If a mapping
    			// exception interrupts the loop, the products still left in the copy are not
    			// treated, and they are not kept for a later run either.
    			List<Product> productsToTreat = new ArrayList<>(productsAdded);
    			productsAdded.clear();
    			for(Product p : productsToTreat){
	    			if (deviceMapper.isAnExportedDevice(p)){
	                    // Ids are registered before the events are posted, so handlers of the
	                    // ADDED event can already resolve them.
	                    deviceIdentifierMapper.putDeviceIds(p);
	                    sendEvents(p, "com/welvera/knxng/device/ADDED");
	    			}else{
	    				// When a product is not exported as a whole, it falls back to exporting
	    				// its channels one by one.
	    				postChannelDeviceEvents(p);
	    			}
    			}
    		}
    	}catch (DomoveaMappingException e){
    		logger.error("error while processing product added event", e);
        }
    }

    private void sendEvents(Product product, String topic) throws DomoveaMappingException{
        // A product can give several property maps, and each map becomes its own ADDED event.
        Collection<Map<String, Object>> deviceProperties = devicePropertiesUtils.getProductDevicesProperties(product);
        for (Map<String, Object> properties :  deviceProperties){
			eventAdmin.postEvent(new Event(topic, properties));
        }
    }

    private void postChannelDeviceEvents(Product product) throws DomoveaMappingException{
        // The query keeps only this product's channels that match the isDevice(false) filter.
        Map<String, Object> filters = new ChannelFilterBuilder()
                                                .withProductIds(Arrays.asList(product.getId()))
                                                .withIsDevice(false).build();
        List<Channel> devices = channelDAO.getChannels(filters);
        for(Channel channel : devices){
        	if (deviceMapper.isAnExportedDevice(channel)){
        		// As for products, the channel's ids are registered before its event is posted.
        		deviceIdentifierMapper.putDeviceIds(channel);
        		eventAdmin.postEvent(new Event("com/welvera/knxng/device/ADDED", devicePropertiesUtils.getChannelDeviceProperties(channel, product)));
        	}
        }
    }
    
    private Product getProduct(Long productId) throws DomoveaMappingException{
    	Product product =  productDAO.findById(productId);
    	// A missing product becomes a mapping exception with the id in its message, so the
    	// caller's single catch handles it.
    	if (product == null){
    		throw new DomoveaMappingException("no product found with id "+productId);
    	}
    	return product;
    }

    @Override
    public Collection<String> getTopics() {
        // Only ADDED and the two STARTED topics are tested by name in handleEventIfActivated, and
        // every other topic in this list drains the buffer.
        return Arrays.asList("com/welvera/knxng/services/product/ProductEvent/ADDED",
        		"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED",
        		"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED",
        		"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED", 
        		"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED",
        		"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED",
        		"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED",
        		"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED",
        		"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED");
    }
}
