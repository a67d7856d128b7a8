package com.zalnoren.mbs.services.eventadmin.remote;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * This class provides access to locale messages.
 */
@Deprecated
public final class Messages extends NLS {

	/** The bundle name containing locale specific messages. */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.eventadmin.remote.messages"; //$NON-NLS-1$
	/** The locale. */
	public static final String LOCALE = ""; //$NON-NLS-1$

	/**
	 * Same text as the literal used in AbstractSubscriptionsManager; {0} is the configured limit.
	 */
	public static final String MAX_SUBSCRIPTIONS = "Maximum number of subscriptions reached: {0}"; //$NON-NLS-1$
	/**
	 * {0} is the manager instance.
	 */
	public static final String MANAGER_DEACTIVATED = "SubscriptionManager {0} deactivated!"; //$NON-NLS-1$

	private Messages() {
	}

	// initialize resource bundle
	static {
		NLS.initializeMessages(BUNDLE_NAME,  Messages.class);
	}
}
