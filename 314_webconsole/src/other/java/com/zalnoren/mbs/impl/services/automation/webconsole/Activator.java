/*
 * Registers the automation web console plugin while a RuleAdmin and a RuleTemplateAdmin service
 * are both present. A service tracker filtered on either interface feeds addingService, which
 * records each admin and registers the plugin once both fields are set. removedService unregisters
 * the plugin and releases the service when either admin goes away.
 */
package com.zalnoren.mbs.impl.services.automation.webconsole;

import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.automation.items.RuleTemplateAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator, monitoring the availability of the rule admin and rule template admin services.
 * 
 */
public final class Activator implements BundleActivator, ServiceTrackerCustomizer<FunctionalItem, FunctionalItem>{
	
	/**
	 * LDAP filter matching any service whose objectClass lists either admin interface, so one
	 * tracker watches both.
	 */
	private static final String FILTER = "(|(objectClass=" + RuleAdmin.class.getName() + ")" +
			"(objectClass=" + RuleTemplateAdmin.class.getName() + "))";
	private BundleContext context;
	private volatile RuleAdmin ruleAdmin;
	private volatile RuleTemplateAdmin templateAdmin;
	private volatile SimpleWebConsolePlugin webConsolePlugin;
	private ServiceTracker<FunctionalItem, FunctionalItem> track;

	public void start(BundleContext bc) throws Exception {
		context = bc;
		// The tracker calls back into this object, and open() also delivers matching services that
		// are already registered.
		track = new ServiceTracker<FunctionalItem, FunctionalItem>(context, bc.createFilter(FILTER), this);
		track.open();
	}
	public void stop(BundleContext bc) throws Exception {
		// Closing the tracker calls removedService for each tracked service, which unregisters the
		// plugin.
		track.close();
	}

	public FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
		Object o = null;
		String objectClassProp = Constants.OBJECTCLASS;
		String[] interfaces = (String[]) reference.getProperty(objectClassProp);
		// A service registered under both interfaces sets both fields and returns the template
		// admin, because that check runs last.
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i].equals(RuleAdmin.class.getName())) {
				ruleAdmin = (RuleAdmin)context.getService(reference);
				o = ruleAdmin;
			}
			if (interfaces[i].equals(RuleTemplateAdmin.class.getName())) {
				templateAdmin = (RuleTemplateAdmin)context.getService(reference);
				o = templateAdmin;
			}
		}
		// Registration waits until both admins are known, whichever arrives first.
		if (ruleAdmin != null && templateAdmin != null) {
			webConsolePlugin = new AutomationPlugin().register(context);
		}
		return (FunctionalItem)o;
	}

	public void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
	}

	public void removedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
		// Compared by identity with the object that addingService returned; removing either admin
		// takes the plugin down.
		if (ruleAdmin == service) {
			if (webConsolePlugin != null) {
				webConsolePlugin.unregister();
				webConsolePlugin = null;
			}
			context.ungetService(reference);
			ruleAdmin = null;
		}
		if (templateAdmin == service) {
			if (webConsolePlugin != null) {
				webConsolePlugin.unregister();
				webConsolePlugin = null;
			}
			context.ungetService(reference);
			templateAdmin = null;
		}
	}
}
