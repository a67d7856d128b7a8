package com.welvera.txa100.product.capacity;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Collection;
import java.util.Map;

/**
 * Maps each product to the counters its group links would add; counters may go negative where
 * links are removed.
 */
public interface GroupLinksRequestsService {

	/**
	 * Hypothesis : All requests are GroupLink.
	 * Results are then the size that would be added to applications.
	 */
	public Map<Product,ProductTablesWithCounters> getProductsAndTheirAddedSize(Collection<Request> groupLinks);
}
