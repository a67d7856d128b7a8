/*
 * Produces data points in maps keyed by Long, either from a catalog channel with an old and a new
 * number, or from a product's device channel. It can also produce private data points for a
 * product channel.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;

import java.util.Map;

public interface DataPointFactory {

	Map<Long, DataPoint> create(ChannelCatalog catalogChannel,
			Integer oldNumber, Integer newNumber);

	Map<Long, DataPoint> create(DeviceChannelOfProduct deviceChannel);

	Map<Long, DataPoint> createPrivateDataPoints(
			ChannelOfProduct productChannel, Integer newNumber);
	

}
