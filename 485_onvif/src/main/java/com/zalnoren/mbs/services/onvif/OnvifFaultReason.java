package com.zalnoren.mbs.services.onvif;

/**
 * The reason text of a SOAP fault a device returned, with the language the device gave for it.
 */
public class OnvifFaultReason {

	private final String text;
	private final String language;

	public OnvifFaultReason(String text, String language) {
		this.text = text;
		this.language = language;
	}

	public String getText() {
		return text;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Returns only the text; the language is not part of the string.
	 */
	public String toString() {
		return text;
	}
}
