package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.ScalarValue;

/**
 * A single value, kept as its string.
 */
public class ScalarValueImpl implements ScalarValue {

	/**
	 * No conversion here; the reader of the value decides its type.
	 */
	private final String value;

	public ScalarValueImpl(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
