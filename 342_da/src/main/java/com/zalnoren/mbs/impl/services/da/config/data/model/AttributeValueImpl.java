/*
 * Pairs a Value with a list of class names; the list is kept as passed, not copied, so later
 * changes to it by the caller show through getClasses.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import java.util.List;

import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.Value;

/**
 * An attribute's value with the class names it applies to.
 */
public class AttributeValueImpl implements AttributeValue {

	private final Value value;
	private final List<String> classes;

	public AttributeValueImpl(Value value, List<String> classes) {
		this.value = value;
		this.classes = classes;
	}

	public Value getValue() {
		return value;
	}

	public List<String> getClasses() {
		return classes;
	}
}
