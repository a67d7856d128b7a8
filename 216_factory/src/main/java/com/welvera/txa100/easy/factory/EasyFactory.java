/*
 * Single access point that hands out the channel, group link, product, functional block and
 * parameter factories.
 */
package com.welvera.txa100.easy.factory;

public interface EasyFactory {
	
	ChannelsFactory getChannelsFactory();
	
	GroupLinkFactory getGroupLinkFactory();
	
	ProductFactory getProductFactory();
	
	FunctionalBlockFactory getFunctionalBlockFactory();
	
	ParameterFactory getParameterFactory();

}
