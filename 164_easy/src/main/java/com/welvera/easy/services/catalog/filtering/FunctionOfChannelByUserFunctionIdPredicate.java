/*
 * Accepts a channel function that has at least one user function whose id is among the ids copied
 * at construction.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;

import java.util.ArrayList;
import java.util.List;

public class FunctionOfChannelByUserFunctionIdPredicate implements Predicate<FunctionOfChannel> {
	
	private List<Integer> userFunctionIds;
	
	public FunctionOfChannelByUserFunctionIdPredicate(List<Integer> userFunctionIds) {
		this.userFunctionIds = new ArrayList<Integer>(userFunctionIds);
	}

	@Override
	public boolean apply(FunctionOfChannel input) {
		for(Integer userFunctionId : userFunctionIds) {
			// A function with no user functions is skipped on every pass of the loop, so it is
			// rejected.
			if(input.getUserFunctions()==null) {
				continue;
			}
			for (UserFunctionOfChannel userFunction : input.getUserFunctions().getUserFunction()) {
				// Calling equals on the wanted id means a null user function id simply does not
				// match.
				if(userFunctionId.equals(userFunction.getId())) {
					return true;
				}
			}
		}
		
		return false;
	}

}
