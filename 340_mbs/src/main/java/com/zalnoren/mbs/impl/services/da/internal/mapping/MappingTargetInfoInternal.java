package com.zalnoren.mbs.impl.services.da.internal.mapping;

import java.util.Collections;
import java.util.Set;

/**
 * Describes a mapping target by class name and a read-only view of its tags.
 */
public class MappingTargetInfoInternal {

	/**
	 * Stores the class name of the mapping target.
	 */
	private String className;
	
	/**
	 * Stores the unmodifiable set of tags of the mapping target.
	 */
	private Set<String> tags;
	
	public MappingTargetInfoInternal(String className, Set<String> tags) {
		this.className = className;
		// The view still reflects later changes to the caller's set, and a null set throws
		// NullPointerException here.
		this.tags = Collections.unmodifiableSet(tags);
	}

	/**
	 * Returns the class name of the mapping target.
	 * @return the class name of the mapping target
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * Returns the unmodifiable set of tags of the mapping target.
	 * @return the set of tags
	 */
	public Set<String> getTags() {
		return this.tags;
	}
}
