package com.zalnoren.mbs.impl.services.da.common.loader;

/**
 * The prefix and suffix that an API loader puts around a device class name to name the classes it generates
 * (e.g. "generated.hdm." + "a.b.Lamp" + "Impl").
 */
public class GeneratingData {

	private final String prefix;
	private final String suffix;

	/**
	 * Neither part is checked. The generated class name is prefix, then the device class name,
	 * then suffix.
	 */
	public GeneratingData(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}
}
