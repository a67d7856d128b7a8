package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * A WildcardType built during resolution, from its resolved upper and lower bounds.
 */
public class WildcardTypeImpl implements WildcardType {

	private final Type[] upperBounds;
	private final Type[] lowerBounds;

	/**
	 * Both arrays are kept and returned as given, not copied. equals and hashCode are not
	 * overridden, so two instances are equal only by identity.
	 */
	public WildcardTypeImpl(Type[] upperBounds, Type[] lowerBounds) {
		this.upperBounds = upperBounds;
		this.lowerBounds = lowerBounds;
	}

	@Override
	public Type[] getUpperBounds() {
		return upperBounds;
	}

	@Override
	public Type[] getLowerBounds() {
		return lowerBounds;
	}
}
