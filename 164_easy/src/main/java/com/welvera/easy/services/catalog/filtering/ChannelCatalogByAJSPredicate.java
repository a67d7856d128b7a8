/*
 * Guava predicate that accepts a channel catalog when at least one of its functions has an AJS
 * value that appears in the given list.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.FunctionOfChannel;

import java.util.List;

public class ChannelCatalogByAJSPredicate implements Predicate<ChannelCatalog> {
	private List<Integer> ajsList;
	
	public ChannelCatalogByAJSPredicate(List<Integer> ajsList) {
		super();
		this.ajsList = ajsList;
	}



	@Override
	public boolean apply(ChannelCatalog input) {
		// The outer loop runs over the wanted values and the inner loop over the catalog's
		// functions. The first Integer.equals match returns true, and an empty list rejects every
		// catalog.
		for(Integer ajs : ajsList) {
			for (FunctionOfChannel function : input.getFunctions().getFunction()) {
				if (function.getAJS().equals(ajs)) {
					return true;
				}
			}
		}
		return false;
	}

}
