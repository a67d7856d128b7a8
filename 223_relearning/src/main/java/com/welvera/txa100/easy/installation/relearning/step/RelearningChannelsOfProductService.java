package com.welvera.txa100.easy.installation.relearning.step;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.product.model.Product;

/**
 * Relearns one product's channel configuration from the bus, and can be told to stop.
 */
public interface RelearningChannelsOfProductService {
	
	/**
	 * Relearn the configuration of a product from bus
	 */
	void relearnProductConfigurationFromBus(Product product) throws ChannelException;
	
	void stopRelearning();
}
