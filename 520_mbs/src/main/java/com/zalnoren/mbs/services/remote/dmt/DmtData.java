package com.zalnoren.mbs.services.remote.dmt;

/**
 * A node value as remote callers send and receive it: the format (an
 * org.osgi.service.dmt.DmtData FORMAT_* constant), the format name for raw formats, and the
 * value in a form that JSON carries (a string, number, boolean or byte array).
 */
public class DmtData {

	/**
	 * One of the FORMAT_* constants of org.osgi.service.dmt.DmtData. It decides how value is to be
	 * read.
	 */
	private int format;
	/**
	 * Set for raw formats, where the format constant alone does not name the data.
	 */
	private String formatName;
	private Object value;

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toString() {
		return "DmtData [format=" + format + ", formatName=" + formatName + ", value=" + value + "]";
	}
}
