package com.zalnoren.mbs.impl.services.da.mapping;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This object describes a information of a {@link MappingInfo}'s target. It is a part of the {@link MappingInfo}.
 * 
 * @see MappingInfo
 */
@Version("1.0.0")
public class MappingTargetInfo {

	/** The tags of the target of the mapping */
	private Set<String> tags;
	
	/** The class name of the target of the mapping */
	private String className;
	
	/**
	 * Constructor
	 * 
	 * @param className
	 *            the {@link #getClassName() class name of the mapping target}
	 * @param tags
	 *            the {@link #getTags() tags of the mapping target}
	 */
	@Constructor({ "className", "tags" })
	public MappingTargetInfo(String className, Set<String> tags) {
		// Unlike the source info, the copied tag set is wrapped as unmodifiable, so getTags is
		// read-only in every case.
		if (className == null)
			throw new IllegalArgumentException("Class name is 'null'");
		this.className = className;
		
		// For example, passing {"a"} and then adding "b" to that set leaves this object's tags as
		// {"a"}.
		this.tags = tags != null && !tags.isEmpty()
				? Collections.unmodifiableSet(new HashSet<String>(tags))
				: Collections.EMPTY_SET;
	}
	
	/**
	 * This method returns a unmodifiable {@link Set} of {@link String}s which represent all tags of the mapping target.
	 * It is possible to be a unmodifiable {@link Collections#EMPTY_SET empty set} but not {@code null}. 
	 * 
	 * @return the tags of the mapping target
	 */
	public Set<String> getTags() {
		return this.tags;
	}
	
	/**
	 * This method returns the class name of the mapping target
	 * 
	 * @return the class name of the mapping target
	 */
	public String getClassName() {
		return this.className;
	}
}
