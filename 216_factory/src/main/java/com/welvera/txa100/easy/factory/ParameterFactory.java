/*
 * Creates Parameter objects: a single function parameter from an old and a new offset, and maps
 * keyed by Long built from a catalog channel or a device channel. It also makes a parameter for
 * product sync and private parameters for a product channel.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;

import java.util.Map;

public interface ParameterFactory {
	
	Parameter createFunctionParameter(int oldOffset, int newOffset);
	
	Map<Long, Parameter> create(ChannelCatalog catalogChannel,
			Integer oldNumber, int catalogNumber, int newNumber);
	
	Map<Long, Parameter> create(DeviceChannelOfProduct devChan,
			int catalogNumber, int newNumber);

	/**
	 * Converts block parameters into a map of the nested ParametersOfUserFunction.Parameter type,
	 * still keyed by Long.
	 */
	Map<Long, ParametersOfUserFunction.Parameter> fromMapOfParameter(Map<Long, Parameter> parametersOfFuncBlock);

	Parameter createParameterForProductAMSync();

	/**
	 * Unlike create, this needs the product channel as well as the catalog channel.
	 */
	Map<Long, Parameter> createPrivateParameters(ChannelCatalog catalogChannel,
			ChannelOfProduct productChannel, Integer oldNumber, int catalogNumber,
			int newNumber);

}
