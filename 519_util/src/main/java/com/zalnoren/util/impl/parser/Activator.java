package com.zalnoren.util.impl.parser;

import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the console's {@link ParserService}: registers it and keeps its table of command groups
 * in step with the registered {@link PluggableCommands} services. A group's name is the service
 * property {@code group}, or else the service's {@link PluggableCommands#getGroupName()}; the
 * services of one group are kept together, the one with the higher ranking (then the lower id) first.
 */
public class Activator implements BundleActivator, ServiceListener {

	private static final String PLUGGABLE = PluggableCommands.class.getName();

	private BundleContext bc;
	private final Hashtable groups = new Hashtable();
	private ServiceRegistration registration;

	public void start(BundleContext context) throws Exception {
		bc = context;
		context.addServiceListener(this, "(objectClass=" + PLUGGABLE + ')');
		refresh(null);
		registration = context.registerService(ParserService.class.getName(),
				new ParserServiceImpl(context, groups), null);
	}

	public void stop(BundleContext context) throws Exception {
		context.removeServiceListener(this);
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
		groups.clear();
		bc = null;
	}

	public void serviceChanged(ServiceEvent event) {
		refresh(event.getType() == ServiceEvent.UNREGISTERING ? event.getServiceReference() : null);
	}

	/**
	 * Rebuilds the group table from the currently registered command services.
	 *
	 * @param leaving a service that is being unregistered, left out; or null
	 */
	private synchronized void refresh(ServiceReference leaving) {
		BundleContext context = bc;
		if (context == null) {
			return;
		}
		ServiceReference[] refs;
		try {
			refs = context.getServiceReferences(PLUGGABLE, null);
		} catch (InvalidSyntaxException e) {
			return; // not with a null filter
		}
		Hashtable fresh = new Hashtable();
		for (int i = 0; refs != null && i < refs.length; i++) {
			if (refs[i].equals(leaving)) {
				continue;
			}
			String group = groupName(context, refs[i]);
			if (group == null) {
				continue;
			}
			List<ServiceReference> same = (List<ServiceReference>) fresh.get(group);
			if (same == null) {
				fresh.put(group, same = new ArrayList<ServiceReference>());
			}
			same.add(refs[i]);
		}
		for (Object same : fresh.values()) {
			// compareTo orders by ranking, then by id (lower id ranks higher): highest first
			Collections.sort((List<ServiceReference>) same, Collections.reverseOrder());
		}
		groups.keySet().retainAll(fresh.keySet());
		groups.putAll(fresh);
	}

	private static String groupName(BundleContext context, ServiceReference ref) {
		Object group = ref.getProperty("group");
		if (group != null) {
			return group.toString();
		}
		PluggableCommands commands = (PluggableCommands) context.getService(ref);
		if (commands == null) {
			return null;
		}
		try {
			return commands.getGroupName();
		} finally {
			context.ungetService(ref);
		}
	}
}
