/*
 * Reacts to product REMOVED or RESET events by sending one domovea v2 device REMOVED event for
 * each device id mapped to the product. Each event carries the product id and the device id. After
 * each event is posted, the product's id mapping is removed.
 */
package com.welvera.txa100.device.eventhandler.impl.product;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.device.eventhandler.impl.activator.AbstractActivatableEventHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Handle the delete of a product. 
 * post
 *	<ul>
 *		<li>com/welvera/knxng/device/REMOVED: for each domovea v2 device mapped to the product </li> 
 *	</ul>
 *
 */
public class ProductRemovedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {

    private EventAdmin eventAdmin;
    private DeviceIdentifierMapper deviceIdentifierMapper;
 
    public ProductRemovedEventHandler(EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper){
        this.eventAdmin = eventAdmin;
        this.deviceIdentifierMapper = deviceIdentifierMapper;
    }

    @Override
    protected void handleEventIfActivated(Event event) {
    	// The "product.id" property must be a Long for this cast to succeed.
    	Long productId = (Long)event.getProperty("product.id");
    	// When no ids are mapped, the loop body never runs, so no event is posted and no mapping
    	// is removed.
    	Collection<Integer> domoveaIds = deviceIdentifierMapper.getDomoveaV2Ids(productId);
    	for(Integer domoveaId : domoveaIds){
	        Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("productId",productId);
            properties.put("deviceId", domoveaId);
	        eventAdmin.postEvent(new Event("com/welvera/knxng/device/REMOVED", properties));
			// This runs inside the loop, after the event for the current id has been posted.
			deviceIdentifierMapper.removeTxa100Id(productId);
    	}
    }
    
    @Override
    public Collection<String> getTopics() {
        return Arrays.asList("com/welvera/knxng/services/product/ProductEvent/REMOVED",
        		"com/welvera/knxng/services/product/ProductEvent/RESET");
    }

}
