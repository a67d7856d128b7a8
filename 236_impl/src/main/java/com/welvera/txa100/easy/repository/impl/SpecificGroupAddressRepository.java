package com.welvera.txa100.easy.repository.impl;

import com.welvera.easy.common.model.ContinuousTreeSetWithRange;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;

/**
 * A group address repository tied to one media type, product profile and mode, which lets
 * generateAddress pick a range.
 */
public class SpecificGroupAddressRepository extends GenericGroupAddressRepository {

	private MediaType mediaType;
	private ProductProfile productProfile;
	private boolean isETSMode = true;

	public SpecificGroupAddressRepository(MediaType mediaType, ProductProfile productProfile, boolean isETSMode,
			final ContinuousTreeSetWithRange continuousTreeSetWithRange) {
		super(continuousTreeSetWithRange);
		this.mediaType = mediaType;
		this.productProfile = productProfile;
		this.isETSMode = isETSMode;
	}

	/**
	 * @return the mediaType
	 */
	public MediaType getMediaType() {
		return this.mediaType;
	}

	/**
	 * @return the productProfile
	 */
	public ProductProfile getProductProfile() {
		return this.productProfile;
	}

	/**
	 * @return the isETSMode
	 */
	public boolean isETSMode() {
		return this.isETSMode;
	}

	/**
	 * Checks whether this repository matches the given media type, product
	 * profile and installation mode. A null product profile in this repository
	 * matches any product profile.
	 * 
	 * @param mediaType
	 * @param productProfile
	 * @param isInstallationInETSMode
	 * @return true if the properties are the same as the ones of the object
	 */
	public boolean isMatching(final MediaType mediaType, final ProductProfile productProfile,
			final boolean isInstallationInETSMode) {
		// productProfile must not be null
		boolean isMatching = mediaType.equals(this.getMediaType());
		// A null profile in the repository is a wildcard, so the TP repositories match any
		// profile; a null argument throws.
		isMatching &= productProfile.equals(this.getProductProfile()) || getProductProfile() == null;
		// ETS-mode and non-ETS repositories for the same media are told apart only by this flag.
		isMatching &= isInstallationInETSMode == this.isETSMode();
		return isMatching;
	}
}
