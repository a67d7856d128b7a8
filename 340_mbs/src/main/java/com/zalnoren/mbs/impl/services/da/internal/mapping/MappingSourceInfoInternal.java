/*
 * Describes a mapping source by class name, name, tag set and named attribute objects; the
 * constructor stores each value once and getters return it.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;

import java.util.Map;
import java.util.Set;

public class MappingSourceInfoInternal {

    private String className;

    private String name;

    private Set<String> tags;

    private Map<String, FunctionalItemObject<?>> attributes;

    public MappingSourceInfoInternal(String className, String name, Set<String> tags,
	    Map<String, FunctionalItemObject<?>> attributes) {
	this.className = className;
	this.name = name;
	this.tags = tags;
	// Tags and attributes are kept by reference with no copy or wrapper, unlike the unmodifiable
	// tag set in MappingTargetInfoInternal.
	this.attributes = attributes;
    }

    public String getClassName() {
	return this.className;
    }

    public String getName() {
	return this.name;
    }

    public Set<String> getTags() {
	return this.tags;
    }

    public Map<String, FunctionalItemObject<?>> getAttributes() {
	return this.attributes;
    }
}
