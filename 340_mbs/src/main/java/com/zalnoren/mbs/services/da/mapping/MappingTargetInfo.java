package com.zalnoren.mbs.services.da.mapping;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Mapping target info is related to a mapping target part. The mapping target
 * refers to the Java instance for which wrapper is created (target by mapping
 * factory). The target is used by external consumer and it is the result of the
 * mapping operation. The target represent the mapping target that is used in
 * external consumers.
 */
@Version("1.0.0")
public class MappingTargetInfo {

	private Set<String> tags;
	private String className;

	/**
	 * Constructor
	 * 
	 * @param className
	 *            The fully qualified java type name of the target part of a
	 *            mapping.
	 * @param tags
	 *            The list of tags associated with the mapping target. May be
	 *            null.
	 * @throws IllegalArgumentException
	 *             If className is null.
	 */
	@Constructor( { "className", "tags" })
	public MappingTargetInfo(String className, Set<String> tags) {
		// className is the only required argument.
		if (className == null) {
			throw new IllegalArgumentException("Class name is 'null'");
		}
		this.className = className;
		// A non-empty set is copied and wrapped as unmodifiable; a null or empty one becomes the
		// shared empty set. getTags therefore never returns null and its result cannot be
		// modified.
		this.tags = (tags != null && !tags.isEmpty()) ? Collections
				.unmodifiableSet(new HashSet<String>(tags))
				: Collections.EMPTY_SET;
	}

	/**
	 * @return The fully qualified java type name of the target part of a
	 *         mapping.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return The list of tags associated with the mapping target.
	 */
	public Set<String> getTags() {
		return tags;
	}
}
