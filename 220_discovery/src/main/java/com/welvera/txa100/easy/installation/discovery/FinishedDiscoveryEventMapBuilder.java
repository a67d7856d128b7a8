/*
 * Builds the payload of a finished-discovery event. The payload is a map from six fixed keys to
 * lists of decimal id strings: product ids, input channel ids and output channel ids, once for all
 * products and once for the new ones. Set both collections through the fluent setters, then call
 * build. Each half is gathered by getIds, which queries channelDAO once per product.
 */
package com.welvera.txa100.easy.installation.discovery;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishedDiscoveryEventMapBuilder {

	private ChannelDAO channelDAO;
	private Collection<Product> allProducts;
	private Collection<Product> newProducts;

	public FinishedDiscoveryEventMapBuilder(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	public FinishedDiscoveryEventMapBuilder withAllProducts(Collection<Product> allProducts) {
		this.allProducts = allProducts;
		return this;
	}

	public FinishedDiscoveryEventMapBuilder withNewProducts(Collection<Product> newProducts) {
		this.newProducts = newProducts;
		return this;
	}

	/**
	 * All six keys are always put. If a product collection was never set, its keys map to empty
	 * lists instead of being absent.
	 */
	public Map<String, List<String>> build() {
		Map<String, List<String>> eventMap = new HashMap<>();
		Ids ids = getIds(allProducts);
		eventMap.put("allProductIds", ids.getProductIds());
		eventMap.put("allInputIds", ids.getInputIds());
		eventMap.put("allOutputIds", ids.getOutputIds());
		// Each getIds call returns a fresh Ids, so reassigning it here leaves the lists already
		// stored under the "all" keys unchanged.
		ids = getIds(newProducts);
		eventMap.put("newProductIds", ids.getProductIds());
		eventMap.put("newInputIds", ids.getInputIds());
		eventMap.put("newOutputIds", ids.getOutputIds());
		return eventMap;
	}

	private Ids getIds(Collection<Product> products) {
		Ids ids = new Ids();

		if (!CollectionUtils.isNullOrEmpty(products)) {
			Map<String, Object> filter;
			List<Channel> channels;
			for (Product product : products) {
				ids.addProductId(product.getId());
				// The filter holds only this product's id, so ten products mean ten separate DAO
				// queries.
				filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
				channels = channelDAO.getChannels(filter);
				for (Channel channel : channels) {
					// Boolean.TRUE.equals treats a null flag as false. A channel flagged both
					// input and output lands in both lists, and localization channels are left out
					// of both.
					if (Boolean.TRUE.equals(channel.isInput()) && !(channel instanceof LocalizationChannel)) {
						ids.addInputId(channel.getId());
					}
					if (Boolean.TRUE.equals(channel.isOutput()) && !(channel instanceof LocalizationChannel)) {
						ids.addOutputId(channel.getId());
					}
				}
			}
		}

		return ids;
	}

	private class Ids {
		private List<String> productIds = new ArrayList<>();
		private List<String> inputIds = new ArrayList<>();
		private List<String> outputIds = new ArrayList<>();

		public void addOutputId(Long id) {
			outputIds.add(String.valueOf(id));
		}

		public void addInputId(Long id) {
			inputIds.add(String.valueOf(id));
		}

		public void addProductId(long id) {
			productIds.add(String.valueOf(id));
		}

		public List<String> getProductIds() {
			return productIds;
		}

		public List<String> getInputIds() {
			return inputIds;
		}

		public List<String> getOutputIds() {
			return outputIds;
		}
	}
}
