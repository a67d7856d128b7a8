package com.welvera.txa100.product.capacity.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductSize;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.easy.services.installation.DD2Utils;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.product.capacity.ProductCapacityService;
import com.welvera.txa100.product.capacity.ProductTablesWithCounters;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Checks group link requests against the tables of their products: each product's counters start
 * from the group addresses its data points hold now, the requests' adds and removes are applied,
 * and the resulting size is compared with the product's maximum sizes from the catalog. Answers
 * null when every product has room, else the id of the first product that would be full (the
 * callers read the result this way, not as the count the interface's comment tells of).
 */
@Component
@Service
public class ProductCapacityServiceImpl implements ProductCapacityService {

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private CatalogService catalogService;

	@Override
	public Long hasEnoughSpace(Collection<Request> groupLinks) {
		// Insertion order decides which product is reported: the first one, in order of first
		// appearance in the requests, that would not fit.
		Map<Long, ProductTablesWithCounters> tables = new LinkedHashMap<Long, ProductTablesWithCounters>();
		for (Request request : groupLinks) {
			Object productId = request.getProperty("productId");
			Object datapointId = request.getProperty("datapointId");
			Object address = request.getProperty("groupAddress");
			// A request missing any of the three properties counts for no product and cannot make
			// a product full.
			if (productId == null || datapointId == null || address == null) {
				continue;
			}
			// The id may come as any Number; taking longValue keeps one map entry per product
			// whatever boxed type the request holds.
			Long id = ((Number) productId).longValue();
			ProductTablesWithCounters counters = tables.get(id);
			if (counters == null) {
				// A product's current addresses are loaded once, before its first request is
				// applied, so the requests' adds and removes act on top of them.
				counters = currentTables(id);
				tables.put(id, counters);
			}
			// A request with a null type throws NullPointerException here. A type starting with
			// neither "add" nor "remove" passes both flags false.
			String type = request.getType();
			counters.addInfos(((Number) datapointId).longValue(), toGroupAddress(request, address.toString()),
					type.startsWith("add"), type.startsWith("remove"));
		}
		for (Map.Entry<Long, ProductTablesWithCounters> entry : tables.entrySet()) {
			// The product is looked up only now; a null product from the DAO gets the default
			// maximum sizes from maxSize.
			if (!fits(entry.getValue().getProductSize(), maxSize(productDAO.findById(entry.getKey())))) {
				return entry.getKey();
			}
		}
		// Also reached when no request had all three properties, since the map is then empty.
		return null;
	}

	/** The counters of the group addresses the product's data points hold now. */
	private ProductTablesWithCounters currentTables(Long productId) {
		ProductTablesWithCounters counters = new ProductTablesWithCounters();
		for (Channel channel : channelDAO.getChannels(new ChannelFilterBuilder().withProductIds(Arrays.asList(productId)).build())) {
			for (DataPoint datapoint : channel.getDatapointList()) {
				for (GroupAddress groupAddress : datapoint.getAddressSet()) {
					// Every address a data point holds now is counted as an add, the same as an
					// added link.
					counters.addInfos(datapoint.getId(), groupAddress, true, false);
				}
			}
		}
		return counters;
	}

	/** Extended addresses are written "serial:address", plain ones as hex with their type beside. */
	private GroupAddress toGroupAddress(Request request, String address) {
		// A colon marks the extended form; such an address never reads groupAddressType.
		if (address.contains(":")) {
			return new ExtendedGroupAddress(address);
		}
		Object type = request.getProperty("groupAddressType");
		// A type name that TypeGroupAddress does not know makes valueOf throw
		// IllegalArgumentException.
		return type == null ? new GroupAddress(address) : new GroupAddress(address, TypeGroupAddress.valueOf(type.toString()));
	}

	/**
	 * The catalog's maximum sizes; a product unknown to the catalog gets the defaults: no limit on
	 * group addresses and associations, no room for serial numbers.
	 */
	private ProductSize maxSize(Product product) {
		// Products without a DD2 or catalog reference get the defaults without the catalog being
		// asked.
		if (product == null || product.getDD2() == null || product.getDD2().getProductCatalogReference() == null) {
			return new ProductSize();
		}
		ProductCatalog catalog = DD2Utils.getProductInCatalog(product, catalogService);
		if (catalog == null) {
			return new ProductSize();
		}
		return new ProductSize(catalog.getMaxAssociation(), catalog.getMaxGroupAddress(), catalog.getMaxSerialNumber());
	}

	/**
	 * All three limits must hold. A null maximum for serial numbers counts as 0, so a product
	 * using even one serial number fails when the catalog sets none.
	 */
	private boolean fits(ProductSize size, ProductSize max) {
		return size.getNbAssociation() <= max.getNbAssociation() && size.getNbGroupAddress() <= max.getNbGroupAddress()
				&& size.getNbSerialNumber() <= (max.getNbSerialNumber() == null ? 0 : max.getNbSerialNumber());
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		// Only the instance being unbound is cleared, so an unbind that arrives after a
		// replacement was bound leaves the new reference in place.
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO channelDAO) {
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService catalogService) {
		if (this.catalogService == catalogService) {
			this.catalogService = null;
		}
	}
}
