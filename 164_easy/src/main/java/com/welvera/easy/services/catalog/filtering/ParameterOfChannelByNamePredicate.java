/*
 * Accepts a channel parameter whose name is exactly equal (case-sensitive String.equals) to one of
 * the names copied at construction; an empty collection rejects every input.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ParameterOfChannel;

import java.util.ArrayList;
import java.util.Collection;

public class ParameterOfChannelByNamePredicate implements Predicate<ParameterOfChannel> {
	
	private Collection<String> names;
	
	
	public ParameterOfChannelByNamePredicate(Collection<String> names) {
		this.names = new ArrayList<String>(names);
	}



	@Override
	public boolean apply(ParameterOfChannel input) {
		
		for(String name : names) {
			if(input.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

}
