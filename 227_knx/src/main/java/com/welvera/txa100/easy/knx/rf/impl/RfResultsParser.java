/*
 * Converts a raw RF discovery record into a Product through the injected ProductFactory, accepting
 * only records of exactly 24 bytes; null, empty or wrongly sized input is logged and yields null.
 */
package com.welvera.txa100.easy.knx.rf.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.factory.ProductFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfResultsParser {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private ProductFactory productFactory;

	public RfResultsParser(final ProductFactory productFactory) {
		this.productFactory = productFactory;
	}

	public Product parseRfDiscoveryResult(final byte[] blob) {
		Product product = null;
		if ((blob == null) || (blob.length == 0)) {
			this.logger.warn("The result of the RF discovery is a null or empty blob.");
			return product;
		}

		// expected size of an RF discovery record
		final int blobSupposedSize = 24;
		// A blob of, say, 23 or 25 bytes is rejected here with an error log rather than passed to
		// the factory.
		if (blobSupposedSize != blob.length) {
			this.logger.error("The size of the result of the RF discovery should be {}, but is {}. Aborting.",
			        blobSupposedSize, blob.length);
			return product;
		} else {
			product = getProductDataFromRecord(blob);

		}
		return product;
	}

	/*
	 * Private methods
	 */
	private Product getProductDataFromRecord(final byte[] record) {

		// Checked only when assertions are enabled; parseRfDiscoveryResult has already enforced
		// the length.
		assert record.length == 24;

		return this.productFactory.create(record);

	}
}
