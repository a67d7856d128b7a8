package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.installation.discovery.ParticularDuplicatedProductsHelper;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(ParticularDuplicatedProductsHelper.class)
public class ParticularDuplicatedProductsHelperImpl implements ParticularDuplicatedProductsHelper {
	// CHECKSTYLE:OFF
	private String[] productCatalogReferences = { "000920BB1000", "0009E0CF1000" };
	// CHECKSTYLE:ON
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ChannelDAO channelDao;

	/**
	 * Only products whose catalog reference is in the list are handled; each of them is marked as
	 * not duplicable, and their channels are checked only when more than one such product is
	 * present.
	 */
	public void ignoreChannelsIfDuplicateProducts(Collection<Product> products) {
		Collection<Product> particularsProducts = extractParticularProductFromInstallation(products);

		for (Product product : particularsProducts) {
			product.setCanDuplicate(false);

			// The size is that of the set, so two entries that are equal as Product objects count
			// once.
			if (particularsProducts.size() > 1) {
				ignoreChannelsIfDuplicateProducts(product);
			}
		}
	}

	/**
	 * Removes all channels of the product and marks it as not replaceable, unless one of its channels has a
	 * functional block containing a datapoint with a group address.
	 * 
	 * @param product the product
	 */
	private void ignoreChannelsIfDuplicateProducts(Product product) {
		try {
			int count = 0;
			ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
			Map<String, Object> filterProduct = channelFilterBuilder.withProductIds(Arrays.asList(product.getId()))
					.build();

			List<Channel> channels = channelDao.getChannels(filterProduct);
			// Every functional block of each channel is checked; the loop stops at the
			// first channel that has a block with a datapoint with a group address.
			for (Channel channel : channels) {
				if (!channel.getFunctionalBlocks().isEmpty()
						&& channel.getFunctionalBlocks().stream().anyMatch(fb -> fb.containsDatapointWithGroupAddress())) {
					break;
				}
				count++;
			}
			// True only if no channel stopped the loop. With no channels at all, count and size
			// are both 0, so the empty list is still removed and the product is still marked as
			// not replaceable.
			if (count == channels.size()) {
				channelDao.removeChannels(channels, true);
				product.setCanBeReplaced(false);
			}
		} catch (ChannelException e) {
			// A ChannelException only leaves the product unchanged; the caller is not told.
			logger.error("error occurs when getting channels", e);
		}
	}

	/**
	 * @param products products
	 * @return weather station product
	 */
	private Collection<Product> extractParticularProductFromInstallation(Collection<Product> products) {
		// A HashSet, so products equal to each other are kept once.
		Collection<Product> particularProducts = new HashSet<Product>();
		for (Product p : products) {
			if (isParticularProduct(p)) {
				particularProducts.add(p);
			}
		}
		return particularProducts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean checkIfNotIgnoreChannels(Product product, Collection<Product> existingProducts) {
		boolean notIgnore = false;
		// Any product outside the list keeps its channels. A listed product keeps them only while
		// no listed product already has channels.
		if (!isParticularProduct(product)) {
			notIgnore = true;
		} else if (!configuredWeatherStationExistInInstallation(existingProducts)) {
			notIgnore = true;
		}
		return notIgnore;
	}

	/**
	 * Look if there are Product configured as a Weahter station in the installation.
	 * 
	 * @param products install
	 * @return true if such a product has channels
	 */
	private boolean configuredWeatherStationExistInInstallation(Collection<Product> products) {
		for (Product product : products) {
			Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId()))
					.build();
			List<Channel> channels = channelDao.getChannels(filter);
			// Channels are read for every product, listed or not, until a listed one with channels
			// is found.
			if (isParticularProduct(product) && !CollectionUtils.isNullOrEmpty(channels)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isParticularProduct(Product product) {
		// A null reference never matches.
		return product.getProductCatalogReference() != null
				&& Arrays.asList(productCatalogReferences).contains(product.getProductCatalogReference());
	}

	/**
	 * Called by OSGI.
	 * 
	 * @param channelDao dao
	 */
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	/**
	 * Called by OSGI.
	 * 
	 * @param dao dao
	 */
	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}

}
