/*
 * Accepts a parameter catalog whose name is exactly equal (case-sensitive String.equals) to one of
 * the names copied at construction; an empty collection rejects every input.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ParameterCatalog;

import java.util.ArrayList;
import java.util.Collection;

public class ParameterCatalogByNamePredicate implements Predicate<ParameterCatalog> {
	
	private Collection<String> names;
	
	
	public ParameterCatalogByNamePredicate(Collection<String> names) {
		this.names = new ArrayList<String>(names);
	}



	@Override
	public boolean apply(ParameterCatalog input) {
		
		for(String name : names) {
			if(input.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

}
