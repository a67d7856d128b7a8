/*
 * Defines fixed English message texts for the conditional identity code, where each {} marks a
 * slot for one argument, filled in order.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.condition;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	/**
	 * The bundle is named as a dotted package path ending in messages, alongside the inline
	 * default texts below.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.policyadmin.identity.condition.messages";  

	public static final String LOCALE = "";

	/**
	 * A private constructor stops instances, since the class holds only static constants.
	 */
	private Messages() {
		// Do not instantiate
	}

	public static final String CPIIdentityProvider_UPDATE_POLICY = "Updating policy for identity {}";
	public static final String CPIIdentityProvider_ADD_NEW_ALLOW_POLICY = "Appending new allow policy {}";
	public static final String Activator_ERR_NO_CPA = "Conditional Permission Admin service is unavailable. Conditional Identity is disabled";
	public static final String CPIIdentityProvider_ERR_COMMIT_POLICY = "Conditional Identity failed to commit the condition permission update!";
	public static final String CPIIdentityProvider_ADD_NEW_DENY_POLICY = "Appending new deny policy {}";
	public static final String Activator_ERR_INIT_STORAGE = "Error initializing DB storage";
	/**
	 * This template has two slots, so callers must pass the identity first and then the policy.
	 */
	public static final String CPIIdentityProvider_ERR_UPDATE_POLICY = "Error updating policy for identity {}, policy = {}";
	public static final String CPIIdentityProvider_ERR_SAVE_STORAGE = "Error saving conditional identity storage";
	/**
	 * This template needs three arguments in order: the identity, the allow value and the deny
	 * value.
	 */
	public static final String CPIIdentityProvider_DEBUG_POLICY_IS = "New policy for identity {} is allow = {}, deny = {}";
	public static final String CPIIdentityProvider_ERR_COMMIT_FAILED = "Commit failed!";
	public static final String CPIIdentityProvider_ERR_LOAD_STORAGE = "Error loading conditional identity storage";
	public static final String CPIIdentityProvider_DELETE_POLICY = "Deleting policy for identity {}";
}
