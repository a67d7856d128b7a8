package com.zalnoren.mbs.impl.services.notification;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.notification.NotificationRule;
import com.zalnoren.mbs.services.notification.NotificationRulesUpdate;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.util.Iterator;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

/**
 * Simple implementation of the NotificationAdmin. This class in addition to the
 * actual NotificationAdmin service provides support for persitant storage of the
 * notification rules.
 * <p>
 * The rules are stored in the service configuration under the
 * <tt>NOTIFICATION_RULES</tt> root.
 */
public class NotificationAdminImpl extends AbstractNotificationAdmin {

	/**
	 * Type of this Configurable service.
	 */
	static final String CONFIG_ROOT = "NOTIFICATION_RULES";

	private static final String PROP_FILTER = "filter";

	private static final String PROP_PID = "pid";

	private static final String PROP_ENABLED = "enabled";

	private static final String NODE_TO = "to";

	// set while the rules are loaded, so that committing them does not store them again
	private boolean disableSave;

	protected NotificationAdminImpl(BundleContext context) {
		super(context, CONFIG_ROOT);
		load();
	}

	/**
	 * Forces a dispatch. The implementation of this method calls
	 * Runnable.run() in an asynchronous way.
	 */
	protected void doDispatch(final Runnable r) {
		// Running the dispatch from a timer callback moves it off the calling thread, so dispatch
		// returns without waiting.
		TimerRef.notifyAfter(new TimerListener() {
			public void timer(int timerId) {
				r.run();
			}
		}, 1, 1);
	}

	/**
	 * disableSave is true while load runs, so committing the loaded rules does not write them
	 * straight back.
	 */
	protected void save(Set rulesSet) {
		if (!disableSave) {
			if (log.getLogLevel() >= 4)
				log.debug(NLS.fmt(Messages.IMPL_SAVING_RULES,
						Integer.toString(rulesSet.size())), null);

			try {
				ConfigNode root = getConfig();

				if (null == root) {
					root = new ConfigNode();

				} else {
					// The existing tree is emptied first so rules removed since the last save do
					// not remain stored.
					root.removeChildren();

					root.reset();
				}

				root.setName(CONFIG_ROOT);

				int index = 0;
				Iterator iter = rulesSet.iterator();
				while (iter.hasNext()) {
					NotificationRule rule = (NotificationRule) iter.next();

					ConfigNode node = ruleToNode(rule);
					// Child names only need to be unique under the root; they are never read back,
					// since load ignores them.
					node.setName(Integer.toString(index++));

					root.addChild(node);

					index++;
				}

				setConfig(root);

				if (log.getLogLevel() >= 4)
					log.debug(Messages.IMPL_RULES_SAVED, null);

			} catch (Exception ex) {
				log.error(Messages.IMPL_ERR_SAVE_RULES, ex);
			}
		}
	}

	/**
	 * Creates a set of NotificationRules from the persistent configuration.
	 */
	private void load() {
		// configurationUpdated also checks this flag, so a configuration event raised during
		// loading does not start a second load.
		disableSave = true;

		if (log.getLogLevel() >= 4) {
			log.debug(Messages.IMPL_LOADING_RULES, null);
		}

		try {
			ConfigNode root = getConfig();

			// An empty or missing configuration leaves the current rules unchanged instead of
			// clearing them.
			if (null != root && root.getChildrenCount() > 0) {
				try {
					NotificationRulesUpdate nru = newNotificationRulesUpdate();
					Set rules = nru.getNotificationRules();

					// The snapshot copy is cleared so the stored rules replace the current ones
					// rather than being added to them.
					rules.clear();
					ConfigNode node = null;
					NotificationRule rule = null;

					Iterator it = root.children().iterator();
					while (it.hasNext()) {
						node = (ConfigNode) it.next();
						rule = nodeToRule(node);
						rules.add(rule);
					}

					if (log.getLogLevel() >= 4) {
						log.debug(NLS.fmt(Messages.IMPL_RULES_LOADED,
								Integer.toString(rules.size())), null);
					}

					// commit fails only if another update committed after this snapshot was taken;
					// the loaded rules are then dropped.
					if (!nru.commit()) {
						log.error(Messages.IMPL_ERR_COMMIT, null);
					}
				} catch (Exception e) {
					// One invalid node, for example a bad filter string, aborts the whole load and
					// keeps the previous rules.
					log.error(Messages.IMPL_ERR_LOAD, e);
				}

			}
		} finally {
			// The finally block resets the flag even when loading throws, so later saves are not
			// silenced.
			disableSave = false;
		}
	}

	public void configurationUpdated(String[] configTree, int updateEvent) {
		if (log.getLogLevel() >= 4) {
			log.debug(Messages.IMPL_CONF_UPDATED, null);
		}
		try {
			if (!disableSave) {
				load();
			}
		} catch (Throwable canThrowEverything) {
			canThrowEverything.printStackTrace();
		}
	}

	/**
	 * Creates a NotificationRule from a node. The node is expected to hold
	 * the optional <tt>filter</tt> property, the <tt>pid</tt> and
	 * <tt>enabled</tt> properties and a <tt>to</tt> child whose children are
	 * named after the recipients.
	 * 
	 * @param node a ConfigNode holding the rule data.
	 * @return a NotificationRule as defined by the specified <tt>node</tt>.
	 * @throws Exception if the specified node does not specify a valid rule.
	 */
	private static NotificationRule nodeToRule(ConfigNode node)
			throws Exception {

		String filterStr = (String) node.getProperty(PROP_FILTER);
		String providerPid = (String) node.getProperty(PROP_PID);

		// FrameworkUtil.createFilter throws InvalidSyntaxException on a malformed string, which
		// aborts this rule and the load.
		Filter filter = (null != filterStr) ? FrameworkUtil
				.createFilter(filterStr) : null;

		Boolean enabledBool = (Boolean) node.getProperty(PROP_ENABLED);
		// A missing enabled property means disabled.
		final boolean enabled = ((null != enabledBool) && enabledBool
				.booleanValue());

		ConfigNode tmpNode = null;
		String[] recipients = new String[0];

		try {
			tmpNode = node.getChild(NODE_TO);
		} catch (Exception e) {
			tmpNode = null;
		}

		if (null != tmpNode) {
			int rcount = tmpNode.getChildrenCount();
			recipients = new String[rcount];

			if (rcount > 0) {
				int i = 0;
				ConfigNode rnode = null;
				Iterator it = tmpNode.children().iterator();
				while (it.hasNext()) {
					rnode = (ConfigNode) it.next();
					// Recipients are stored as child node names, as ruleToNode writes them, not as
					// property values.
					recipients[i++] = rnode.getName();
				}
			}
		}

		NotificationRule rule = new NotificationRule(filter, providerPid,
				recipients, enabled);

		return rule;
	}

	/**
	 * Creates a ConfigNode out of a NotificationRule.
	 * 
	 * @param rule a NotificationRule.
	 * @return a ConfigNode holding the persistent format of the specified
	 *         NotificationRule.
	 */
	private static ConfigNode ruleToNode(NotificationRule rule) {
		ConfigNode node = new ConfigNode();

		Filter filter = rule.getFilter();
		if (null != filter) {
			// The filter is stored as its string form and parsed again by nodeToRule, so the two
			// must stay consistent.
			node.setProperty(PROP_FILTER, filter.toString());
		}

		node.setProperty(PROP_PID, rule.getProviderPid());
		node.setProperty(PROP_ENABLED, rule.isEnabled() ? Boolean.TRUE
				: Boolean.FALSE);

		ConfigNode rnode = new ConfigNode(NODE_TO);

		String[] recipients = rule.getRecipients();
		for (int i = 0; i < recipients.length; i++) {
			ConfigNode tmp = new ConfigNode(recipients[i]);
			rnode.addChild(tmp);
		}

		node.addChild(rnode);
		return node;
	}
}
