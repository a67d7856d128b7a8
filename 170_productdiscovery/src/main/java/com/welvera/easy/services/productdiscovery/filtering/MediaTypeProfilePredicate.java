/*
 * Matches a profile discovery whose media type equals the one fixed at construction.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;

import java.util.Objects;

public class MediaTypeProfilePredicate implements Predicate<ProfileDiscovery> {

	   private final MediaType mediaType;

	   public MediaTypeProfilePredicate(MediaType mediaType) {
	      this.mediaType = mediaType;
	   }

	   @Override
	   public boolean apply(ProfileDiscovery input) {
	      // Objects.equals makes a null media type on both sides count as a match, without
	      // throwing.
	      return Objects.equals(input.getMediaType(), mediaType);
	   }
}
