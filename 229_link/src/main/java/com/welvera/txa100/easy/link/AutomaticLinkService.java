package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.model.Product;

import java.util.Collection;

/**
 * Service which is able to create (or update) automatically links between two products
 */
public interface AutomaticLinkService
{

	/** Creates or updates the autolinks according the currently installed channels only!! */
	public boolean createOrUpdateAutolinks(Channel changedChannel);

	/**
	 * Add the EM logic behaviour according to the installed channels and products
	 * @param originProduct
	 * @param otherProductsWithEnergyManagerOnSameArea
	 */
	public void configureEnergyManagers(Collection<Product> originProduct, Collection<Product> otherProductsWithEnergyManagerOnSameArea);
}
