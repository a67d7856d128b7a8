/*
 * Holds the log texts of the notification admin classes, each formatted by NLS.fmt with {0} and
 * {1} taking the call's arguments in order; texts with no placeholder are logged as they stand.
 */
package com.zalnoren.mbs.impl.services.notification;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.notification.messages"; //$NON-NLS-1$

	public static final String LOCALE = ""; //$NON-NLS-1$

	private Messages() {
		// Do not instantiate
	}

	/**
	 * {0} is the filter built by getProviderPids, logged when the framework rejects its syntax.
	 */
	public static final String ABSTR_ERR_INVALID_FILTER = "Invalid notification type! The generated filter is invalid: {0}";

	public static final String IMPL_CONF_UPDATED = "Configuration updated.";

	public static final String IMPL_ERR_SAVE_RULES = "Failed to save rules.";

	/**
	 * {0} is the rule and {1} the notification; logged for any send failure other than a missing
	 * provider.
	 */
	public static final String ABSTR_ERR_PROCESS_RULE = "Failed to process rule {0}. Notification not send: {1}";

	public static final String ABSTR_NO_RULES = "No matching rules found!";

	public static final String IMPL_ERR_COMMIT = "Failed to commit rules.";

	public static final String IMPL_ERR_LOAD = "Failed to load rules.";

	public static final String ABSTR_ERR_NO_PROVIDER = "Cannot obtain notification provider with PID {0}";

	public static final String ABSTR_DISPATCHING_MSG = "Dispatching message. Message filter map: {0}";

	/**
	 * Logged at debug level when no provider matches the rule's pid by service.pid or
	 * provider.type.
	 */
	public static final String ERR_DISPATCH_NO_PID = "Message dispatch failed, provider {0} is missing";

	public static final String ABSTR_SENDING_NOTIFICATION = "Sending notification {0}";

	public static final String IMPL_SAVING_RULES = "Saving {0} rule(s)...";

	public static final String IMPL_LOADING_RULES = "Loading rules...";

	public static final String IMPL_RULES_SAVED = "Rules saved.";

	public static final String IMPL_RULES_LOADED = "{0} rule(s) loaded.";

	public static final String ABSTR_PROCESSING_RULE = "Processing rule {0}";
}
