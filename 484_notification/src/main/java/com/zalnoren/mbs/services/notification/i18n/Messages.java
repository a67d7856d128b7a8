/*
 * Holds the English display strings for notification priorities and severities and for the
 * provider-added log message; callers use the constants directly, e.g.
 * Notification.getPriorityString returns PRIORITY_MEDIUM ("Normal") for PRIORITY_NORMAL.
 */
package com.zalnoren.mbs.services.notification.i18n;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Defines constants for all strings used in the product that should be externalized for the purpose
 * of localization.
 */
public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.notification.i18n.messages"; //$NON-NLS-1$
	public static final String LOCALE = "";
	public static final String SEVERITY_SERIOUS = "Serious";
	/**
	 * Placeholders are filled in order by NLS.fmt in the activator: {0} the provider type, {1} its
	 * PID, {2} the configuration dictionary.
	 */
	public static final String ADDED_NEW_PROVIDER = "Added new provider of type {0} and PID {1}. Configuration: {2}";
	public static final String SEVERITY_MEDIUM = "Medium";
	public static final String PRIORITY_MEDIUM = "Normal";
	public static final String PRIORITY_LOW = "Low";
	public static final String PRIORITY_URGENT = "Urgent";
	public static final String PRIORITY_HIGH = "High";
	public static final String SEVERITY_FATAL = "Fatal";
	public static final String SEVERITY_CRITICAL = "Critical";
	public static final String SEVERITY_MINIMAL = "Minimal";

	private Messages() {
	}
}
