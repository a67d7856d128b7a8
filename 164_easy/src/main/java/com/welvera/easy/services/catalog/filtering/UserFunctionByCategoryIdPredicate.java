/*
 * Accepts a user function whose category id is contained, using equals, in the ids copied at
 * construction.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.UserFunction;

import java.util.ArrayList;
import java.util.Collection;

public class UserFunctionByCategoryIdPredicate implements Predicate<UserFunction> {
	
	
	private Collection<Integer> categoryIds;
	
	
	
	public UserFunctionByCategoryIdPredicate(Collection<Integer> categoryIds) {
		this.categoryIds = new ArrayList<Integer>(categoryIds);
	}



	@Override
	public boolean apply(UserFunction input) {
		return categoryIds.contains(input.getCategoryid());
	}

}
