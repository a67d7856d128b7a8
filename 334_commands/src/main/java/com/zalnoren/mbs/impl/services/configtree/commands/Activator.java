/*
 * Publishes the ConfigTree commands as a PluggableCommands service while a ConfigTreeAdmin service
 * is present. One tracker, opened in start, follows both ConfigTreeAdmin and Configurable services
 * through an OR filter. The first ConfigTreeAdmin seen is stored and triggers the creation and
 * registration of the commands under group "cft". While it stays bound, each arriving or leaving
 * Configurable refreshes the commands' cache list. When that admin leaves, the registration is
 * withdrawn and all state is cleared so a later admin can bind.
 */
package com.zalnoren.mbs.impl.services.configtree.commands;

import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.util.Arrays;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	private BundleContext bc;
	private ServiceTracker tracker;
	private ConfigCommands configCommands = null;
	private ServiceRegistration sReg = null;
	private ServiceReference cftRef;

	// Tracks both Configurable and ConfigTreeAdmin services
	private static final String FILTER = new StringBuilder("(|(objectClass=")
			.append(Configurable.class.getName()).append(')').append('(')
			.append(Constants.OBJECTCLASS).append('=')
			.append(ConfigTreeAdmin.class.getName()).append("))").toString();

	public void start(BundleContext bc) throws InvalidSyntaxException {
		this.bc = bc;
		tracker = new ServiceTracker(this.bc, bc.createFilter(FILTER), this);
		tracker.open();
	}

	public void stop(BundleContext bc) {
		tracker.close();
	}

	/**
	 * Non-null only between binding an admin and its removal; both Configurable branches check it
	 * before touching configCommands.
	 */
	protected static ConfigTreeAdmin cftAdmin;

	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		// Binds only when nothing is bound; a second ConfigTreeAdmin matches neither branch and is
		// ignored.
		if ((cftRef == null) && (service instanceof ConfigTreeAdmin)
				&& (sReg == null)) {
			cftRef = reference;
			cftAdmin = (ConfigTreeAdmin) service;
			configCommands = new ConfigCommands(new Log(bc));
			sReg = bc.registerService(PluggableCommands.class.getName(),
					configCommands, createRegistrationProps());
		} else if ((cftAdmin != null) && (service instanceof Configurable)) {
			configCommands.updateCacheList();
		}
		// The tracker keeps the reference, not the service, so removedService receives a
		// ServiceReference as its service argument.
		return reference;
	}

	private static Hashtable createRegistrationProps() {
		Hashtable regProps = new Hashtable(5);
		regProps.put("group", "cft");
		regProps.put("description", "Holds the ConfigTree commands.");
		return regProps;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	 * Configurable is detected here through the objectClass property, since the tracked object is
	 * the reference rather than the service.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if ((reference == cftRef) && (sReg != null)) {
			sReg.unregister();
			configCommands.release();
			cftAdmin = null;
			cftRef = null;
			sReg = null;
		} else if ((cftAdmin != null) && Arrays.asList((String[]) reference.getProperty(Constants.OBJECTCLASS))
				.contains(Configurable.class.getName())) {
			configCommands.updateCacheList();
		}
	}

}
