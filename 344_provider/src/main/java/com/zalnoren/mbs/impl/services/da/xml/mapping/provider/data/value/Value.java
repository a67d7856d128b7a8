package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

/**
 * A value read from a mapping file; each kind builds the object it stands for when a mapping runs.
 *
 * @param <T> what the value holds as read from the file
 */
public abstract class Value<T> {

	/** The value as read from the file. */
	protected T value;

	public Value(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/** The object this value stands for, built with the mapping's variables. */
	public abstract Object constructObjectValue(VariableContainer container, XMLMappingProvider xmlMappingProvider,
			XMLMappingData xmlMappingData, FunctionalItemHelper fiHelper) throws Exception;

	/** Whether the value may change between runs of the mapping (it reads variables or scripts). */
	public abstract boolean isChangeablePropertyValue();

	/** Values are equal when they are of the same kind and hold equal contents (as Property compares them). */
	@Override
	public boolean equals(Object obj) {
		// getClass, not instanceof, keeps equals symmetric: two kinds holding the same contents
		// are never equal.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Object other = ((Value<?>) obj).value;
		// Two null contents are equal.
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		// Agrees with equals, but different kinds with equal contents share a hash. Changing the
		// protected value after it goes into a hash set changes its hash.
		return value == null ? 0 : value.hashCode();
	}
}
