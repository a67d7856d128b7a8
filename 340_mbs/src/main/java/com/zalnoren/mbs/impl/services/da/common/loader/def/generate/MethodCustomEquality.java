package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.util.Arrays;

/**
 * A map key that makes two methods equal when their names and parameter types are equal, whatever type
 * declares them.
 */
public class MethodCustomEquality {

	private final String name;
	private final Class<?>[] parameterTypes;

	public MethodCustomEquality(String name, Class<?>[] parameterTypes) {
		this.name = name;
		// The array is kept, not copied. Changing it after this key is in a map changes its hash
		// and loses the entry.
		this.parameterTypes = parameterTypes;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MethodCustomEquality)) {
			return false;
		}
		MethodCustomEquality other = (MethodCustomEquality) obj;
		// Only the name and the element-wise parameter classes count; the return type and the
		// declaring class play no part. name must not be null.
		return name.equals(other.name) && Arrays.equals(parameterTypes, other.parameterTypes);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + Arrays.hashCode(parameterTypes);
	}
}
