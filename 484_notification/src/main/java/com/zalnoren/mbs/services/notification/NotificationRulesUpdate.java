package com.zalnoren.mbs.services.notification;

import java.util.Set;

/**
 * The interface that allows transactional modification of the notification rules. The changes are
 * applied by the {@link #commit() commit} method.
 * 
 */
public interface NotificationRulesUpdate {

	/**
	 * The rules for the event notification. This set should be changed before the rules are
	 * committed.
	 * 
	 * @return a set of notification rules.
	 */
	Set<NotificationRule> getNotificationRules();

	/**
	 * Applies the changed notification rules.
	 * 
	 * @return <code>true</code> if this commit was successful; <code>false</code> otherwise.
	 */
	boolean commit();

}
