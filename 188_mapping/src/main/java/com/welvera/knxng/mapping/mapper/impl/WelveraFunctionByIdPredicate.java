package com.welvera.knxng.mapping.mapper.impl;

import com.google.common.base.Predicate;
import com.welvera.knxng.mapping.hagerfunction.entities.WelveraFunction;

/**
 * Matches a WelveraFunction whose id equals the given int; the input and its id must not be null.
 */
public class WelveraFunctionByIdPredicate implements Predicate<WelveraFunction>{

	private int welveraFunction;
	
	public WelveraFunctionByIdPredicate(int welveraFunction) {
		this.welveraFunction = welveraFunction;
	}
	
	@Override
	public boolean apply(WelveraFunction input) {
		return input.getId().intValue() == welveraFunction;
	}

}
