/*
 * Pairs an item filter with the item data held alongside it.
 */
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface ItemConfiguration {

	public ItemConfigurationFilter getFilter();
	
	public ItemConfigurationData getData();

}
