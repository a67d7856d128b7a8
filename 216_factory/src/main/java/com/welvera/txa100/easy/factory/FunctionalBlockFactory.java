/*
 * Creates collections of functional blocks either from a catalog channel paired with a product
 * channel, or from a product's device channel. It also reads the parameters of a block from a
 * catalog channel into a map keyed by Long.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;

import java.util.Collection;
import java.util.Map;

public interface FunctionalBlockFactory {
	
	Collection<FunctionalBlock> create(ChannelCatalog catalogChannel, ChannelOfProduct productChannel,  
			Integer differenceWithCatalog, int catalogNumber, int newNumber, MappableChannel parentChannel);
	
	/**
	 * The device variant takes plain int offsets where the catalog variant takes a boxed Integer
	 * difference, so this one cannot receive null.
	 */
	Collection<FunctionalBlock> create(DeviceChannelOfProduct deviceChannel, int offsetWithLastChannel, int lastOfIndex);
	
	Map<Long, Parameter> getParametersOfFunctionalBlockFromCatalog(ChannelCatalog catalogChannel, Integer oldNumber, int catalogNumber, int newNumber);

}
