package com.zalnoren.mbs.impl.services.notification;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.notification.Notification;
import com.zalnoren.mbs.services.notification.NotificationAdmin;
import com.zalnoren.mbs.services.notification.NotificationException;
import com.zalnoren.mbs.services.notification.NotificationRule;
import com.zalnoren.mbs.services.notification.NotificationRulesUpdate;
import com.zalnoren.mbs.services.notification.spi.NotificationProvider;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Abstract implementation of the NotificationAdmin. Concrete implementations
 * must extend this class and must implement the abstract methods.
 */
public abstract class AbstractNotificationAdmin extends BaseConfigurable
		implements NotificationAdmin {
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private static final String SERVICE = NotificationProvider.class.getName();

	/**
	 * Port-specific BundleContext.
	 */
	private final BundleContext bundleContext;

	/**
	 * ServiceTracker which monitors the registered NotificationProvider
	 * services.
	 */
	private final ServiceTracker tracker;

	/**
	 * The rules rulesSet.
	 */
	private final Set rulesSet = new HashSet();

	/**
	 * Holds the modification count of rulesSet.
	 */
	private int modificationCount = 0;

	/**
	 * The logger utility.
	 */
	protected final Log log;

	/**
	 * Creates a NotificationAdmin using the specified <tt>context</tt> and
	 * <tt>configRoot</tt>.
	 * 
	 * @param context
	 *            a port-specific BundleContext.
	 * @param configRoot
	 *            the ConfigTree root of this NotificationAdmin.
	 */
	protected AbstractNotificationAdmin(BundleContext context,
			String configRoot) {
		super(configRoot);
		this.bundleContext = context;
		log = new Log(context);

		tracker = new ServiceTracker(context, SERVICE, null);
		tracker.open();
	}

	/**
	 * Obtains a list of the registered notification provider types. The methods
	 * checks all registered NotificationProvider services and collect their
	 * <tt>provider.type</tt> properties. The returned array must contain the
	 * property values (if any exist) in any order.
	 * 
	 * @return an array with all notification types or an empty array.
	 */
	public String[] getProviderTypes() {
		return getServicePropsAsList(SERVICE, null, "provider.type");
	}

	/**
	 * Obtains the set of all pids of registered NotificationProvider services
	 * of a particular notification <tt>type</tt>.
	 * 
	 * @param type
	 *            the notification type.
	 * @return an array with all pids or an empty array.
	 */
	public String[] getProviderPids(String type) {
		// The type is escaped so characters such as '(' or '*' in it match literally instead of
		// changing the filter's structure.
		String filter = "(&(" + "objectClass" + "=" + SERVICE + ")" + "("
				+ "provider.type" + "=" + escapeFilterValue(type) + "))";
		// A null class name leaves the objectClass test inside the filter as the only restriction
		// on service type.
		return getServicePropsAsList(null, filter, "service.pid");
	}

	/**
	 * Creates a NotificationRulesUpdate. The update allows atomic updates of
	 * the NotificationRules. The returned <tt>NotificationRulesUpdate</tt> can
	 * be used in an <tt>if (doUpdate && nru.commit())</tt> stament to perform
	 * transactional updates.
	 * <p>
	 * If the <tt>NotificationAdmin</tt> is registered with configuration
	 * support then the configuration of the service is updated after a
	 * successful update.
	 * 
	 * @return a NotificationRulesUpdate.
	 */
	public final NotificationRulesUpdate newNotificationRulesUpdate() {
		return new NotificationRulesUpdateImpl();
	}

	/**
	 * Sends the notification in <tt>n</tt> to the specified <tt>recipients</tt>
	 * with the NotificationProvider identified by <tt>providerPid</tt>.
	 * 
	 * @param n
	 *            the notification to be send.
	 * @param recipients
	 *            the message recipients.
	 * @param providerPid
	 *            the pid of the NotificationProvider to be used for sending.
	 * @throws NotificationException
	 *             if the Notification can not be send.
	 * @throws IllegalArgumentException
	 *             if no provider for <tt>providerPid</tt> is available.
	 */
	public final void send(Notification n, String[] recipients,
			String providerPid) throws NotificationException {
		NotificationProvider p = getNotificationProvider(providerPid);

		if (null == p) {
			throw new IllegalArgumentException();
		}

		// Level 4 is the debug threshold used throughout; the check skips building the formatted
		// message when debug output is off.
		if (log.getLogLevel() >= 4) {
			log.debug(NLS.fmt(Messages.ABSTR_SENDING_NOTIFICATION, n), null);
		}

		p.send(n, recipients);
	}

	/**
	 * Dispatches a notification according to the current rules set.
	 * 
	 * @return <tt>false</tt> if no matching NotificationRule was found for the
	 *         <tt>notification</tt>; <tt>true</tt> otherwise.
	 */
	public final boolean dispatch(Notification notification) {
		Set matchingRules = new HashSet();

		Dictionary filterMap = new Hashtable(4);
		// Severity and priority go in as Integer objects so numeric comparisons in rule filters
		// such as (severity>=3) can match.
		filterMap.put("severity", new Integer(
				notification.getSeverity()));
		filterMap.put("priority", new Integer(
				notification.getPriority()));
		Object subsystem = notification.getSubsystem();
		// A null subsystem is left out, because a Hashtable rejects null values; filters testing
		// subsystem then fail to match.
		if (subsystem != null)
			filterMap.put("subsystem", subsystem);

		if (log.getLogLevel() >= 4) {
			log.debug(NLS.fmt(Messages.ABSTR_DISPATCHING_MSG, filterMap), null);
		}

		// Rules are only read under this lock, so a concurrent commit cannot swap the set halfway
		// through matching.
		synchronized (rulesSet) {
			Iterator i = rulesSet.iterator();

			while (i.hasNext()) {
				NotificationRule r = (NotificationRule) i.next();
				Filter f = r.getFilter();

				// A rule with no filter matches every notification, but only when it is enabled.
				if (r.isEnabled() && (f == null || f.match(filterMap))) {
					// matching rule found.
					matchingRules.add(r);
				}
			} // eof while processing rules.
		} // eof synchronized rulesSet

		boolean hasMatches = !matchingRules.isEmpty();
		if (hasMatches) {
			// Sending happens outside the lock and through doDispatch, so slow providers never
			// hold rulesSet or block the caller.
			doDispatch(new NotificationDispatcherThread(matchingRules,
					notification));
		} else {
			if (log.getLogLevel() >= 4)
				log.debug(Messages.ABSTR_NO_RULES, null);
		}

		return hasMatches;
	}

	/**
	 * A hook called when this service is about to be stopped. Can be overriden
	 * if an extending class need to perform some action. The implementation of
	 * this methods closes the ServiceTracker which monitors all
	 * NotificationProvider services.
	 */
	protected void close() {
		tracker.close();
	}

	/*
	 * Abstract section
	 */

	/**
	 * Forces a dispatch() call. The implementation must perform asynchronously
	 * processing of the execution of the Runnable <tt>r</tt>.
	 * 
	 * @param r
	 *            the Runnable to be executed.
	 */
	protected abstract void doDispatch(Runnable r);

	/**
	 * Notification of NotificationRules change. Updates the current
	 * configuration with the provided <tt>rulesSet</tt>.
	 * 
	 * @param rulesSet
	 *            a Set with NotificationRule objects.
	 */
	protected abstract void save(Set rulesSet);

	// ------------------------------------------------------------------------
	// Helper section
	// ------------------------------------------------------------------------

	/**
	 * Escapes the characters which have a special meaning in an LDAP filter
	 * value.
	 */
	private static String escapeFilterValue(String value) {
		// String.valueOf turns a null type into the text "null", so no exception is thrown for a
		// missing type.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each special character gets one backslash, so "a(b" becomes "a\(b".
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Obtains the NotificationProvider service referenced by <tt>pid</tt>. The
	 * method utilizes the ServiceTracker instance used for monitoring the
	 * registered services to check whether the there is a service matching the
	 * passed <tt>pid</tt>.
	 * 
	 * @param pid
	 *            a pid by which a service must be looked for.
	 * @return a valid NotificationProvider or <tt>null</tt>.
	 */
	private NotificationProvider getNotificationProvider(String pid) {
		// The tracker's cached references are used, so no filter is built and only providers the
		// tracker currently sees are found.
		ServiceReference[] refs = tracker.getServiceReferences();

		// Try looking by service.pid
		for (int i = 0; null != refs && i < refs.length; i++) {
			ServiceReference ref = refs[i];
			if (pid.equals(ref.getProperty("service.pid"))) {
				return (NotificationProvider) tracker.getService(ref);
			}
		}

		// Try looking by provider.type
		for (int i = 0; null != refs && i < refs.length; i++) {
			ServiceReference ref = refs[i];
			if (pid.equals(ref.getProperty("provider.type"))) {
				return (NotificationProvider) tracker.getService(ref);
			}
		}

		if (log.getLogLevel() >= 2) {
			log.warning(NLS.fmt(Messages.ABSTR_ERR_NO_PROVIDER, pid), null);
		}

		return null;
	}

	/**
	 * This method collects a set of service property values by using the
	 * BundleContext. The passed parameters are used for creating a suitable
	 * service query.
	 * 
	 * @param clazz
	 *            a string used for query creation.
	 * @param filter
	 *            a string used for query creation.
	 * @param prop
	 *            the name of the property which values must be collected.
	 * @return an array with all values of the required property or an empty
	 *         array.
	 */
	private String[] getServicePropsAsList(String clazz, String filter,
			String prop) {
		// Callers get an empty array, never null, when nothing matches or the filter is invalid.
		String[] ret = EMPTY_STRING_ARRAY;

		try {

			ServiceReference[] refs = bundleContext.getServiceReferences(clazz,
					filter);

			if (null != refs && refs.length > 0) {
				// The set drops duplicate values, so two providers sharing one type report it
				// once.
				Set types = new HashSet(refs.length);

				for (int i = 0; i < refs.length; i++) {
					Object type = refs[i].getProperty(prop);
					// Non-String values, including a missing property, are skipped.
					if (type instanceof String) {
						types.add(type);
					}
				}

				ret = (String[]) types.toArray(new String[types
						.size()]);
			}

		} catch (InvalidSyntaxException e) {
			if (log.getLogLevel() >= 2) {
				log.warning(NLS
						.fmt(Messages.ABSTR_ERR_INVALID_FILTER,
								filter), e);
			}
		}

		return ret;
	}

	/*
	 * Inner classes
	 */

	/**
	 * Implementation of a NotificationRulesUpdate. The NotificationRulesUpdate
	 * interface is used in making atomic updates of all NotificationRules.
	 */
	private class NotificationRulesUpdateImpl implements
			NotificationRulesUpdate {
		private final int updateCounter;

		private final Set updateRules;

		NotificationRulesUpdateImpl() {
			synchronized (rulesSet) {
				// The counter and the copy are taken under one lock, so the snapshot and its
				// version always agree.
				updateCounter = modificationCount;
				updateRules = new HashSet(rulesSet);
			}
		}

		public Set getNotificationRules() {
			return updateRules;
		}

		public boolean commit() {
			synchronized (rulesSet) {
				// Optimistic check: if any other update committed after this snapshot was taken,
				// this one is refused and the caller must start over.
				if (updateCounter != modificationCount) {
					return false;
				}

				// Incrementing before replacing the rules makes every other open update fail on
				// commit.
				modificationCount++;
				rulesSet.clear();
				rulesSet.addAll(updateRules);

				// save runs while the lock is still held, so stored configuration follows the
				// order of the commits.
				save(updateRules);

				return true;
			}
		}
	}

	/**
	 * Implementation of a Runnable used for processing of the dispatched
	 * messages.
	 */
	private class NotificationDispatcherThread implements Runnable {
		private final Set rules;

		private final Notification notification;

		NotificationDispatcherThread(Set rules, Notification notification) {
			// The set is the fresh one built in dispatch, so it is not shared with rulesSet.
			this.rules = rules;
			this.notification = notification;
		}

		public void run() {
			Iterator i = rules.iterator();

			while (i.hasNext()) {
				NotificationRule rule = (NotificationRule) i.next();

				if (log.getLogLevel() >= 4) {
					log.debug(NLS.fmt(Messages.ABSTR_PROCESSING_RULE, rule),
							null);
				}

				// A failing rule is logged and skipped, so the remaining matching rules are still
				// sent.
				try {
					send(notification, rule.getRecipients(), rule
							.getProviderPid());
				} catch (IllegalArgumentException e) {
					if (log.getLogLevel() >= 4) {
						log
								.debug(
										NLS
												.fmt(Messages.ERR_DISPATCH_NO_PID,
														rule.getProviderPid()),
										null);
					}
				} catch (Throwable t) {
					// just log any other errors.
					log
							.error(NLS.fmt(Messages.ABSTR_ERR_PROCESS_RULE,
									rule, notification), t);
				}
			}
		}
	}
}
