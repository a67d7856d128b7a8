package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.easy.product.model.Product;

/**
 * Constant ids for the shared queues. The product types get their id from setProduct.
 */
public enum RequestQueueType {
	/** Highest priority queue, cannot be associated to a {@link Product} */
	HIGH_PRIORITY("highPriority"),
	/**
	 * Default queue for all "read"(s) and write protected"write" requests,
	 * cannot be associated to a {@link Product}
	 */
	DEFAULT("default"),
	/**
	 * Workflow queue, only {@link Request} that are part of a Workflow and can
	 * be executed now are queued in that one. Cannot be associated to a
	 * {@link Product}
	 */
	WORKFLOW("workflow"),
	/**
	 * Product queue types, their id is taken from the {@link Product} they are
	 * associated to.
	 */
	PRODUCT, PRODUCT_RESTART, PRODUCT_LOCALIZATION, PRODUCT_RESTART_AND_LOCALIZATION;

	/**
	 * Enum constants are singletons, so this state is shared by every user of a product type; the
	 * last setProduct call wins.
	 */
	private String id;
	private Product product;

	private RequestQueueType() {
		// Product types begin with an empty id, so getType("") matches the first product type
		// until a product is set.
		id = "";
	}

	private RequestQueueType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		// A null product is ignored, leaving the id and product unchanged.
		if (product != null) {
			this.id = String.valueOf(product.getId());
			this.product = product;
		}
	}

	/**
	 * Find the {@link RequestQueueType} associated to passed id
	 * 
	 * @return <code>null</code> if none found
	 */
	public static RequestQueueType getType(String id) {
		for (RequestQueueType type : RequestQueueType.values()) {
			// The first constant whose id matches wins, so two product types set to the same
			// product resolve to the earlier one.
			if (type.id.equals(id)) {
				return type;
			}
		}
		return null;
	}
}
