package com.zalnoren.mbs.impl.services.network.configurator;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Manager for network configurations.
 */
public class NetConfigurationsManager implements ManagedServiceFactory 
{
	static final String FACTORY_PID = "network.configurator.factory.pid";
	
	private static final String FACTORY_NAME = "Network Configurator Factory Configuration";
	
	// The following map holds all the active configuration instances managed by the bundle,
	// selectable by PID.
	private final Map/*<String pid, NetConfiguration netConfig>*/ configs = new HashMap();
	
	private ServiceRegistration serviceReg;
	
	
	public void start(BundleContext context)
	{
		if (Activator.debug) Activator.debug("[Configurator] Start NetConfigurationsManager.");

		// Register the service that offers network configurations
		Dictionary regProps = new Hashtable(1, 1.0f);
		// Configuration Admin delivers factory configurations to updated and deleted by matching
		// this PID.
		regProps.put(Constants.SERVICE_PID, FACTORY_PID);
		serviceReg = context.registerService
				(ManagedServiceFactory.class.getName(), this, regProps);
	}
	
	public void stop(BundleContext context)
	{
		if (Activator.debug) Activator.debug("[Configurator] Stop NetConfigurationsManager.");
		
		if (serviceReg != null)
		{
			serviceReg.unregister();
			serviceReg = null;
		}
	}
	
	/**
	 * Get all registered network configurations.
	 * 
	 * @return list of all registered network configurations.
	 */
	public NetConfiguration[] getConfigurations()
	{
		NetConfiguration[] configurations;
		// The map is shared with Configuration Admin callbacks, so reads copy it out under the
		// same lock.
		synchronized (configs)
		{
			configurations = (NetConfiguration[])
					configs.values().toArray(new NetConfiguration[configs.size()]);
		}
		return configurations;
	}
	
	/**
	 * Get all network configurations which are subscribed for the given interface change event.
	 * 
	 * @param topic - symbolic name of an interface change event (trigger) from which the
	 * 				configurations subscribe.
	 * @return list of all registered network configurations which are subscribed for the
	 * 				given trigger.
	 */
	public NetConfiguration[] getConfigurations(String topic)
	{
		List/*<NetConfiguration>*/ result = new ArrayList();
		synchronized (configs)
		{
			for (Iterator it = configs.values().iterator(); it.hasNext(); )
			{
				NetConfiguration cfg = (NetConfiguration)it.next(); 
				String[] topics = cfg.getTriggers();
				for (int i = 0; i < topics.length; i++)
				{
					// The topic must be non-null; matching is exact, and break keeps a
					// configuration listing a trigger twice from being returned twice.
					if (topic.equals(topics[i]))
					{
						result.add(cfg);
						break;
					}
				}
			}
		}
		return (NetConfiguration[])
			result.toArray(new NetConfiguration[result.size()]);
	}

	//+ ManagedServiceFactory
	public String getName()
	{
		return FACTORY_NAME;
	}
	
	
	public void updated(String pid, Dictionary properties)
	throws ConfigurationException
	{
		if (Activator.debug) Activator.debug("[Configurator] Configuration updated: " + pid);
		
		synchronized (configs)
		{
			// The old entry is removed before parsing, so if the new properties are invalid the
			// PID ends up with no configuration at all rather than the stale one.
			configs.remove(pid);
			NetConfiguration config = new NetConfiguration(properties);
			configs.put(pid, config);
		}
	}
	

	public void deleted(String pid)
	{
		if (Activator.debug) Activator.debug("[Configurator] Configuration deleted: " + pid);
		
		synchronized (configs)
		{
			// Removing an unknown PID is a no-op.
			configs.remove(pid);
		}
	}
	//- ManagedServiceFactory
	
}
