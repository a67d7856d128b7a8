/*
 * Holds the log configuration of one bundle, registered as a ManagedService and a MetaTypeProvider
 * under a pid built from a prefix and the bundle's symbolic name. Each logger name added with
 * addLogger appears as an optional level attribute in the generated definition. updated stores the
 * bundle-wide level through LogContext and every other configured key as a per-logger level.
 * getLevel resolves a logger's level from its own entry, then the bundle level, then the static
 * globalConfig shared by all instances.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.impl.services.log.meta.AD;
import com.zalnoren.mbs.impl.services.log.meta.OCD;
import com.zalnoren.mbs.impl.services.log.util.Util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class LogContextBundle extends LogContext implements MetaTypeProvider
{
	
	/**
	 * Maps logger names to levels; a null value or LEVEL_INHERIT means fall back to the bundle
	 * level.
	 */
	protected final Map<String, Number> levels = new HashMap<String, Number>();
	
	public static LogContext globalConfig;
	
	private final Bundle bundle;
	
	private final String pid;
	
	private final String name;
	
	private ServiceRegistration<?> reg;
	
	/**
	 * The pid falls back to the bundle id when there is no symbolic name; the display name tries
	 * the Bundle-Name header before the id.
	 */
	public LogContextBundle(Bundle bundle, String pidPrefix, String namePrefix)
	{
		this.bundle = bundle;
		String tmp = bundle.getSymbolicName();
		if (null == tmp)
		{
			tmp = String.valueOf(bundle.getBundleId());
		}
		pid = pidPrefix + tmp;
		
		tmp = bundle.getSymbolicName();
		if (null == tmp)
		{
			tmp = bundle.getHeaders().get("Bundle-Name");
		}
		if (null == tmp)
		{
			tmp = String.valueOf(bundle.getBundleId());
		}
		name = namePrefix + tmp;
	}
	
	public final String getPid()
	{
		return pid;
	}
	
	protected final int LEVEL_INHERIT = -1;
	
	/**
	 * For example, with levels x=-1, a bundle level 3 and a global level 5, getLevel(x) returns 3.
	 * With no bundle level it returns 5, and an unknown name behaves like an inheriting one.
	 */
	public final Number getLevel(String name)
	{
		Number level = levels.get(name);
		if ((null == level || level.intValue() == LEVEL_INHERIT))
		{
			level = super.getLevel(name);
		}
		
		if ((null == level || level.intValue() == LEVEL_INHERIT) && null != globalConfig)
		{
			level = globalConfig.getLevel(name);
		}
		
		return level;
	}
	
	/**
	 * Returns the bundle-wide level alone, without per-logger entries or the global fallback.
	 */
	protected final Number getLevelBase(String name)
	{
		return super.getLevel(name);
	}
	
	public final Bundle getBundle()
	{
		return bundle;
	}
	
	/**
	 * Adds the name with a null level, so it inherits and shows up in the metatype definition; an
	 * existing level is kept.
	 */
	public final void addLogger(String name)
	{
		if (!levels.containsKey(name))
		{
			levels.put(name, null);
		}
	}
	
	/**
	 * A null context leaves the object unregistered.
	 */
	public final void register(BundleContext bc)
	{
		if (null == bc)
		{
			return;
		}
		
		Dictionary<String, String> props = new Hashtable<String, String>(2);
		props.put(Constants.SERVICE_PID, pid);
		reg = bc.registerService(
						new String[]
						{ ManagedService.class.getName(), MetaTypeProvider.class.getName() },
						this,
						props);
	}
	
	public final void close()
	{
		if (reg != null)
		{
			reg.unregister();
			reg = null;
		}
	}
	
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException
	{
		super.updated(properties);
		
		// Null properties reset every known logger to inherit but keep the names, so they still
		// appear in getObjectClassDefinition; the loop runs over a copy of the key set.
		if (null == properties)
		{
			for (Object name : new HashSet<String>(levels.keySet()))
			{
				levels.put((String) name, null);
			}
			return;
		}
		
		Enumeration<String> e = properties.keys();
		String key;
		while (e.hasMoreElements())
		{
			key = e.nextElement();
			// Every other key, including level, is stored as a per-logger level. Keys from earlier
			// updates that are absent now keep their old values.
			if (Constants.SERVICE_PID.equals(key))
			{
				continue;
			}
			
			levels.put(key, Util.getNumber(key, properties));
		}
	}
	
	/**
	 * No locales are offered.
	 */
	public final String[] getLocales()
	{
		return null;
	}
	
	/**
	 * Builds a new definition on each call from the current logger names, ignoring id and locale.
	 * The bundle-level attribute is required, and each logger name except an empty one or the
	 * bundle-level id adds an optional level attribute.
	 */
	public final ObjectClassDefinition getObjectClassDefinition(String id, String locale)
	{
		OCD ocd = new OCD(pid, name, "This is the log configuration for bundle " + name);
		ocd.addAttributeDefinition(AD.LOG_LEVEL_BUNDLE, true);
		
		Iterator<String> i = levels.keySet().iterator();
		String key;
		while (i.hasNext())
		{
			key = i.next();
			if (key.length() == 0)
			{
				continue;
			}
			
			if (AD.LOG_LEVEL_BUNDLE.getID().equals(key))
			{
				continue;
			}
			
			ocd.addAttributeDefinition(AD.newLogLevel(key, "Logger: " + key, "Log configuration per bundle component"), false);
		}
		
		return ocd;
	}
	
	public String toString()
	{
		return new StringBuffer()
						.append("LogContextBundle [")
						.append("pid=").append(pid)
						.append(", bundle=").append(bundle)
						.append(", levels=").append(levels)
						.append(", globalConfig=").append(globalConfig)
						.append(']').toString();
	}
	
}
