/*
 * Fluent builder that collects optional product criteria and turns them into a key-to-value map
 * read by ResourceFilterProduct. Each with-method stores one field and returns the same builder,
 * so calls chain in any order and a later call for the same field replaces the earlier value.
 * build then copies every field that is set into the map under its fixed key.
 */
package com.welvera.easy.product.filter;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This helper/factory class is used to prepare a filter that can be used
 * to filter products.
 *
 */
public class ProductFilterBuilder {

	private List<Long> ids;
	private MediaType mediaType;
	private ProductProfile productProfile;
	private Boolean isRfMixte;
	private SerialNumber serialNumber;
	private IndividualAddress individualAddress;
	private Boolean isRfUnidir;
	private RelearningState relearningState;

	public ProductFilterBuilder() {
	}

	public ProductFilterBuilder withIds(final List<Long> ids) {
		this.ids = ids;
		return this;
	}

	/**
	 * A null id is ignored and leaves any list set earlier by withIds or withId in place; a
	 * non-null id replaces it with a fixed-size one-element list.
	 */
	public ProductFilterBuilder withId(Long id) {
		if (id != null) {
			this.ids = Arrays.asList(id);
		}
		return this;
	}

	public ProductFilterBuilder withMediaType(final MediaType mediaType) {
		this.mediaType = mediaType;
		return this;
	}

	public ProductFilterBuilder withProductProfile(final ProductProfile productProfile) {
		this.productProfile = productProfile;
		return this;
	}

	public ProductFilterBuilder withRfMixte(final Boolean isRfMixte) {
		this.isRfMixte = isRfMixte;
		return this;
	}

	public ProductFilterBuilder withSerialNumber(final SerialNumber sn) {
		this.serialNumber = sn;
		return this;
	}

	public ProductFilterBuilder withIndividualAddress(final IndividualAddress ia) {
		this.individualAddress = ia;
		return this;
	}

	/**
	 * Takes a primitive, so once this is called the isRfUnidir key is always emitted; unlike
	 * withRfMixte, it cannot reset the field to null.
	 */
	public ProductFilterBuilder withRfUnidir(final boolean isRfUnidir) {
		this.isRfUnidir = isRfUnidir;
		return this;
	}

	public ProductFilterBuilder withRelarningState(final RelearningState relearningState) {
		this.relearningState = relearningState;
		return this;
	}

	/**
	 * Creates a Map that can be used as a product filter.
	 * The produced Map might be empty, so a client has to check for it.
	 *
	 * @return A preconfigured Map that can be used as a filter.
	 */
	public Map<String, Object> build() {
		// A fresh HashMap per call, so the builder can be reused. Null fields and an empty id list
		// add no key; for example, only withMediaType(m) yields {product.media=m}. No
		// product.location key is produced here.
		final Map<String, Object> filter = new HashMap<>();

		if (ids != null && !ids.isEmpty()) {
			filter.put("product.id", ids);
		}
		if (mediaType != null) {
			filter.put("product.media", mediaType);
		}
		if (productProfile != null) {
			filter.put("product.profile", productProfile);
		}
		if (isRfMixte != null) {
			filter.put("product.isRfMixte", isRfMixte);
		}
		if (serialNumber != null) {
			filter.put("product.serialNumber", serialNumber);
		}
		if (individualAddress != null) {
			filter.put("product.individualAddress", individualAddress);
		}
		if (isRfUnidir != null) {
			filter.put("product.isRfUnidir", isRfUnidir);
		}
		if (relearningState != null) {
			filter.put("relearningState", relearningState);
		}

		return filter;
	}
}
