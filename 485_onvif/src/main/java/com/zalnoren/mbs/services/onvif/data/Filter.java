package com.zalnoren.mbs.services.onvif.data;

/**
 * One filter expression of an event subscription: the dialect URI that says how the value is read
 * and the expression itself.
 */
public class Filter {

	private final String dialect;
	private final String value;

	/**
	 * The dialect decides how the value is read. Neither one is checked here.
	 */
	public Filter(String dialect, String value) {
		this.dialect = dialect;
		this.value = value;
	}

	public String getDialect() {
		return dialect;
	}

	public String getValue() {
		return value;
	}
}
