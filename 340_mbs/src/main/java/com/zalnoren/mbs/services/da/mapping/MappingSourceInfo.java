package com.zalnoren.mbs.services.da.mapping;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mapping source info is related to a mapping source part. The mapping source
 * refers to the Java instance that is used to represent some resource and
 * corresponds to a fully qualified source class name.
 */
@Version("1.0.0")
public class MappingSourceInfo {

	/**
	 * Fully qualified source class name, matched by MappingAdmin.getMappingsByClass.
	 */
	private String className;
	private String name;
	private Set<String> tags;
	private Map<String, FunctionalItemObject<?>> attributes;

	/**
	 * Constructor
	 * 
	 * @param className
	 *            Fully qualified java type name of the source part of a mapping.
	 * @param name
	 *            A human readable name for the mapping source. May be null.
	 * @param tags
	 *            The list of tags associated with the mapping source. May be
	 *            null.
	 * @param attributes
	 *            Additional attributes associated with the mapping source. May
	 *            be null.
	 * @throws IllegalArgumentException
	 *             If className is null.
	 */
	@Constructor( { "className", "name", "tags", "attributes" })
	public MappingSourceInfo(String className, String name, Set<String> tags,
			Map<String, FunctionalItemObject<?>> attributes) {
		// Only className is required; name may stay null.
		if (className == null) {
			throw new IllegalArgumentException("Class name is 'null'");
		}
		this.className = className;
		this.name = name;
		// A null or empty set becomes the shared empty set, so getTags never returns null. A
		// non-empty set is copied, so later changes by the caller are not seen here.
		this.tags = (tags != null && !tags.isEmpty()) ? new HashSet<String>(tags)
				: Collections.EMPTY_SET;
		// Same rule as tags: a null or empty map becomes the shared empty map, and a non-empty one
		// is copied. The copy can still be modified through getAttributes.
		this.attributes = (attributes != null && !attributes.isEmpty()) ? new HashMap<String, FunctionalItemObject<?>>(attributes)
				: Collections.EMPTY_MAP;
	}

	/**
	 * @return The fully qualified java type name of the source part of a
	 *         mapping.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return A human readable name for the mapping source.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The list of tags associated with the mapping source.
	 */
	public Set<String> getTags() {
		return tags;
	}

	/**
	 * @return Additional attributes associated with the mapping source.
	 */
	public Map<String, FunctionalItemObject<?>> getAttributes() {
		return attributes;
	}
}
