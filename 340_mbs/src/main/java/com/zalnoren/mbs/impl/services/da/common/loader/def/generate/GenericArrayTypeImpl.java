package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

/**
 * A GenericArrayType built during resolution, from its resolved component type.
 */
public class GenericArrayTypeImpl implements GenericArrayType {

	/**
	 * equals and hashCode are not overridden, so two instances are equal only when they are the
	 * same object.
	 */
	private final Type componentType;

	public GenericArrayTypeImpl(Type componentType) {
		this.componentType = componentType;
	}

	@Override
	public Type getGenericComponentType() {
		return componentType;
	}
}
