/*
 * Matches a profile discovery whose product profile equals the one given to the constructor.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;

import java.util.Objects;

public class ProductProfilePredicate implements Predicate<ProfileDiscovery> {

	   private final ProductProfile productProfile;

	   public ProductProfilePredicate(ProductProfile productProfile) {
	      this.productProfile = productProfile;
	   }

	   @Override
	   public boolean apply(ProfileDiscovery input) {
	      // Objects.equals is null-tolerant, so a null profile on the input matches only a
	      // predicate built with null.
	      return Objects.equals(input.getproductProfile(), this.productProfile);
	   }

}
