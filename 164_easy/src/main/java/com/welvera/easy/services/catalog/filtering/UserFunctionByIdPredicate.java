/*
 * Accepts a user function whose id is contained, using equals, in the ids copied at construction.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.UserFunction;

import java.util.ArrayList;
import java.util.Collection;

public class UserFunctionByIdPredicate implements Predicate<UserFunction> {
	
	
	private Collection<Integer> ids;
	
	
	
	public UserFunctionByIdPredicate(Collection<Integer> ids) {
		this.ids = new ArrayList<Integer>(ids);
	}



	@Override
	public boolean apply(UserFunction input) {
		return ids.contains(input.getId());
	}

}
