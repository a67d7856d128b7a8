package com.ge.dspmicro.machineadapter.opcua.impl.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The OPC UA machine adapter's texts, from the "messages" resource bundle of this package; a missing key gives the
 * key itself in exclamation marks.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ge.dspmicro.machineadapter.opcua.impl.util.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
