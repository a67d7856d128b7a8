/*
 * Turns one raw configuration dictionary into a fixed descriptor. The descriptor holds
 * comma-separated lists of bundles, triggers, interfaces and system properties, an action code,
 * and target configurations. The constructor does all parsing once. It fails with a
 * ConfigurationException on an unknown action, or on a configuration entry that
 * TargetConfiguration rejects. The getters then hand back the stored arrays themselves, not
 * copies.
 */
package com.zalnoren.mbs.impl.services.network.configurator;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * In-memory representation of Net Configurator configuration descriptor.
 */
public class NetConfiguration
{
	/**
	 * Action codes produced from the bundle.action text; ACTION_NONE means the key was absent or
	 * empty.
	 */
	public static final int ACTION_NONE    = 0;
	public static final int ACTION_START   = 1;
	public static final int ACTION_STOP    = 2;
	public static final int ACTION_RESTART = 3;
	
	
	private static final String PROP_BUNDLE         = "bundle";
	private static final String PROP_ACTION         = "bundle.action";
	private static final String PROP_TRIGGER        = "trigger";
	private static final String PROP_INTERFACE      = "interface";
	private static final String PROP_SYSPROP        = "sysprop";
	private static final String PROP_CONFIGURATION  = "configuration";
	
	private static final String VAL_ACTION_START    = "start";
	private static final String VAL_ACTION_STOP     = "stop";
	private static final String VAL_ACTION_RESTART  = "restart";
	
	/**
	 * Shared by all list properties, including the configuration list, whose entries use
	 * semicolons for their own inner fields.
	 */
	private static final String LIST_SEPARATOR      = ",";
	
	private final String[] bundles;
	private final int action;
	private final String[] triggers;
	private final String[] interfaces;
	private final String[] sysProps;
	private final TargetConfiguration[] configurations;
	
	
	/**
	 * Create a Net Configurator configuration descriptor.
	 * 
	 * @param properties - raw properties from which will be extracted.
	 * @throws ConfigurationException for invalid properties format.
	 */
	public NetConfiguration(Dictionary properties) throws ConfigurationException
	{
		String val = (String)properties.get(PROP_BUNDLE);
		// A missing or empty value gives an empty array rather than null, so loops over it need no
		// null check; otherwise "a, b" splits to "a" and "b".
		if (val != null && val.length() != 0)
			bundles = Util.split(val, LIST_SEPARATOR);
		else
			bundles = new String[0];
		
		// bundle.action is optional:
		val = (String)properties.get(PROP_ACTION);
		if (val != null && val.length() != 0)
		{
			// Matching is exact and case-sensitive, so "Start" or " start" falls through to the
			// exception branch.
			if (VAL_ACTION_START.equals(val))
			{
				action = ACTION_START;
			}
			else if (VAL_ACTION_STOP.equals(val))
			{
				action = ACTION_STOP;
			}
			else if (VAL_ACTION_RESTART.equals(val))
			{
				action = ACTION_RESTART;
			}
			else
			{
				throw new ConfigurationException
						(PROP_ACTION, "Unrecognized value: '" + val + '\'');
			}
		}
		else
		{
			action = ACTION_NONE;
		}

		val = (String)properties.get(PROP_TRIGGER);
		if (val != null && val.length() != 0)
			triggers = Util.split(val, LIST_SEPARATOR);
		else
			triggers = new String[0];

		val = (String)properties.get(PROP_INTERFACE);
		if (val != null && val.length() != 0)
			interfaces = Util.split(val, LIST_SEPARATOR);
		else
			interfaces = new String[0];
		
		
		val = (String)properties.get(PROP_SYSPROP);
		if (val != null && val.length() != 0)
			sysProps = Util.split(val, LIST_SEPARATOR);
		else
			sysProps = new String[0];

		
		val = (String)properties.get(PROP_CONFIGURATION);
		if (val != null && val.length() != 0)
		{
			// Each comma-separated piece is one semicolon-delimited descriptor parsed by
			// TargetConfiguration; the first bad piece aborts the whole constructor with that
			// exception.
			String[] rawValues = Util.split(val, LIST_SEPARATOR);
			configurations = new TargetConfiguration[rawValues.length];
			for (int i = 0; i < rawValues.length; i++)
			{
				configurations[i] = new TargetConfiguration(rawValues[i]);
			}
		}
		else
		{
			configurations = new TargetConfiguration[0];
		}
	}
	
	public String[] getBundleSymbolicNames()
	{
		// Returns the internal array, so changes made by the receiver alter this descriptor.
		return bundles;
	}

	public int getAction()
	{
		return action;
	}

	public String[] getTriggers()
	{
		return triggers;
	}

	public String[] getInterfaces()
	{
		return interfaces;
	}
	
	public String[] getSysProps() {
		return sysProps;
	}
	
	public TargetConfiguration[] getConfigurations()
	{
		return configurations;
	}
	
}
