/*
 * A plain value implementation of ParameterizedType holding the raw type and argument array passed
 * in. It reports no owner type, so owner information for nested types is not carried.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ParameterizedTypeImpl implements ParameterizedType {

	private final Type rawType;
	private final Type[] actualArguments;

	public ParameterizedTypeImpl(Type rawType, Type[] actualArguments) {
		this.rawType = rawType;
		this.actualArguments = actualArguments;
	}


	@Override
	public Type[] getActualTypeArguments() {
		return actualArguments;
	}

	@Override
	public Type getRawType() {
		return rawType;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}
}
