package com.zalnoren.mbs.services.notification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Filter;

/**
 * The rules for the automatic event notification dispatching.
 * <p>
 * Notification rules provide the ability to hook and control the event notification in flexible
 * manner.
 * </p>
 * 
 */
@SuppressWarnings("rawtypes")
public final class NotificationRule {

	/**
	 * These names are the attribute keys the rule filter is meant to match against a notification.
	 */
	public static final String SEVERITY = "severity";
	public static final String PRIORITY = "priority";
	public static final String SUBSYSTEM = "subsystem";

	/**
	 * A null filter matches any notification, as getFilter documents.
	 */
	private final Filter filter;
	private final String providerPid;
	private final String[] recipients;
	private final boolean enabled;

	/**
	 * Creates new notification rule which redirects the matched notifications to specific recipient
	 * group using provider with specified provider pid. The <code>filter</code> parameter is a
	 * LDAP filter that must match with specific attributes (<var>severity</var>,
	 * <var>priority</var> and <var>subsystem</var>) from the notification object.
	 * 
	 * @param filter the condition that must match with specific attributes (<var>severity</var>,
	 *            <var>priority</var>) from the notification object.
	 * @param providerPid the persistent identifier of the provider used to transfer the
	 *            notification; must not be <code>null</code>.
	 * @param recipients the recipient list on which the notification will be redirected; must not
	 *            be <code>null</code> or empty.
	 * @param enabled allows enabling/disabling the rule without changing its filter.
	 * @throws IllegalArgumentException if the argument is invalid.
	 */
	public NotificationRule(final Filter filter, final String providerPid, final String[] recipients,
				final boolean enabled) {
		if (null == providerPid) {
			throw new IllegalArgumentException("providerPid");
		} else if (null == recipients || 0 == recipients.length) {
			throw new IllegalArgumentException("recipients");
		}
		this.filter = filter;
		this.providerPid = providerPid;
		// The recipients array is cloned both here and in getRecipients, so the rule stays the
		// same after creation; equals and hashCode depend on that.
		this.recipients = recipients.clone();
		this.enabled = enabled;
	}

	/**
	 * Creates new notification rule which redirects the matched notifications to specific recipient
	 * group using provider with specified provider pid. The <code>filter</code> parameter is a
	 * LDAP filter that must match with specific attributes (<var>severity</var>, and
	 * <var>priority</var>) from the notification object. The rule will be enabled.
	 * 
	 * @param filter the condition that must match with specific attributes (<var>severity</var>,
	 *            <var>priority</var>) from the notification object.
	 * @param providerPid the persistent identifier of the provider used to transfer the
	 *            notification; must not be <code>null</code>.
	 * @param recipients the recipient list on which the notification will be redirected; must not
	 *            be <code>null</code> or empty.
	 * @throws IllegalArgumentException if the argument is invalid.
	 */
	public NotificationRule(final Filter filter, final String providerPid, final String[] recipients) {
		this(filter, providerPid, recipients, true);
	}

	/**
	 * The condition that must match the notification parameters.
	 * 
	 * @return the filter associated with this rule or <code>null</code> to match any notification.
	 */
	public Filter getFilter() {
		return this.filter;
	}

	/**
	 * The identifier of the provider service that transfers the notifications.
	 * 
	 * @return the provider identifier.
	 */
	public String getProviderPid() {
		return this.providerPid;
	}

	/**
	 * The recipient list of the notifications.
	 * 
	 * @return the recipient list of the notifications.
	 */
	public String[] getRecipients() {
		return recipients.clone();
	}

	/**
	 * Allows enabling/disabling the rule without changing its filter. Disabled rules won't be used
	 * to dispatch notifications.
	 * 
	 * @return <code>true</code> if rule is used to process notifications; <code>false</code>
	 *         otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public String toString() {
		return "NotificationRule [enabled=" + enabled + ", filter=" + filter + ", providerPid=" + providerPid
					+ ", recipients=" + Arrays.asList(recipients) + ']';
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (filter == null ? 0 : filter.hashCode());
		result = prime * result + (providerPid == null ? 0 : providerPid.hashCode());
		// This hash uses the distinct recipients regardless of their order, as equals does.
		result = prime * result + new HashSet<String>(Arrays.asList(recipients)).hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		return isEqualTo((NotificationRule) obj);
	}

	private boolean isEqualTo(final NotificationRule other) {
		if (enabled != other.enabled) {
			return false;
		} else if (filter == null) {
			if (other.filter != null) {
				return false;
			}
		} else if (!filter.equals(other.filter)) {
			return false;
		}
		if (providerPid == null) {
			if (other.providerPid != null) {
				return false;
			}
		} else if (!providerPid.equals(other.providerPid)) {
			return false;
		}
		// Recipients are compared as unordered collections with the same length.
		if (!equals(recipients, other.recipients)) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the arrays as sets of the same length, ignoring the order of the elements.
	 */
	private static boolean equals(final String[] a, final String[] b) {
		if (a == b) {
			return true;
		} else if (a == null || b == null) {
			return false;
		}
		int length = a.length;
		if (b.length != length) {
			return false;
		}
		// Duplicates collapse in the set, so {"a","a","b"} equals {"a","b","b"}: the same length
		// and the same distinct members.
		Set<String> set = new HashSet<String>(length);
		for (int i = 0; i < length; i++) {
			set.add(a[i]);
		}
		for (int i = 0; i < length; i++) {
			set.remove(b[i]);
		}
		return set.isEmpty();
	}

}
