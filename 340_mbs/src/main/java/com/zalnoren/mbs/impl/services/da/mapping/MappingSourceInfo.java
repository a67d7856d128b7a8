package com.zalnoren.mbs.impl.services.da.mapping;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This object describes a information of a {@link MappingInfo}'s source. It is a part of the {@link MappingInfo}.
 * 
 * @see MappingInfo
 */
@Version("1.0.0")
public class MappingSourceInfo {

	/** The class name of the source of the mapping */
	private String className;
	
	/** The name of the source of the mapping */
	private String name;
	
	/** The tags of the source of the mapping */
	private Set<String> tags;
	
	/** The attributes of the source of the mapping */
	private Map<String, FunctionalItemObject<?>> attributes;
	
	/**
	 * Constructor
	 * 
	 * @param className
	 *            the {@link #getClassName() class name of the mapping source}
	 * @param name
	 *            the {@link #getName() name of the mapping source}
	 * @param tags
	 *            the {@link #getTags() tags of the mapping source}
	 * @param attributes
	 *            the {@link #getAttributes() attributes of the mapping source}
	 */
	@Constructor({ "className", "name", "tags", "attributes" })
	public MappingSourceInfo(String className, String name, Set<String> tags, Map<String, FunctionalItemObject<?>> attributes) {
		// Only the class name is required; name may be null, and null or empty tags and attributes
		// fall back to shared empty collections.
		if (className == null)
			throw new IllegalArgumentException("Class name is 'null'");
		this.className = className;
		
		this.name = name;
		// Non-empty tags are copied so later changes to the caller's set don't show here, but the
		// copy is returned as-is and stays modifiable.
		this.tags = tags != null && !tags.isEmpty() 
				? new HashSet<String>(tags) 
				: Collections.EMPTY_SET;
		// Attributes are copied the same way; an empty or null map becomes the shared immutable
		// EMPTY_MAP, so writes through getAttributes fail only in that case.
		this.attributes = attributes != null && !attributes.isEmpty() 
				? new HashMap<String, FunctionalItemObject<?>>(attributes) 
				: Collections.EMPTY_MAP;
	}
	
	/**
	 * This method returns the class name of the source of the mapping.
	 * 
	 * @return the class name of the mapping source
	 */
	public String getClassName() {
		return this.className;
	}
	
	/**
	 * This method returns the name of the source of the mapping.
	 * 
	 * @return the name of the mapping source
	 */
	public String getName() {
		// May be null, since the constructor does not check the name.
		return this.name;
	}
	
	/**
	 * This method returns the tags of the source of the mapping. 
	 * It is possible to be a unmodifiable {@link Collections#EMPTY_SET empty set} 
	 * but not {@code null}.
	 * 
	 * @return the tags of the mapping source
	 */
	public Set<String> getTags() {
		return this.tags;
	}
	
	/**
	 * This method returns the attributes of the source of the mapping. 
	 * It is possible to be a unmodifiable {@link Collections#EMPTY_MAP empty map} 
	 * but not {@code null}.
	 * 
	 * @return the attributes of the mapping source
	 */
	public Map<String, FunctionalItemObject<?>> getAttributes() {
		return this.attributes;
	}
}
