/*
 * Wraps a list of values as one array-value; the constructor keeps the given list itself, so later
 * changes to it show through getValue.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import java.util.List;

import com.zalnoren.mbs.services.da.config.ListValue;
import com.zalnoren.mbs.services.da.config.Value;

/**
 * A list of values (an array-value).
 */
public class ListValueImpl implements ListValue {

	private final List<Value> value;

	public ListValueImpl(List<Value> value) {
		this.value = value;
	}

	public List<Value> getValue() {
		return value;
	}
}
