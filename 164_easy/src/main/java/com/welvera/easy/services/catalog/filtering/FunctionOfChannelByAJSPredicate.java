/*
 * Accepts a channel function whose AJS value is in the list copied at construction, checked with
 * List.contains (and so Integer.equals); an empty list rejects everything.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.FunctionOfChannel;

import java.util.ArrayList;
import java.util.List;

public class FunctionOfChannelByAJSPredicate implements Predicate<FunctionOfChannel> {
	
	private List<Integer> ajsList;
	
	public FunctionOfChannelByAJSPredicate(List<Integer> ajsList) {
		this.ajsList = new ArrayList<Integer>(ajsList);
	}

	@Override
	public boolean apply(FunctionOfChannel input) {
		return ajsList.contains(input.getAJS());
	}

}
