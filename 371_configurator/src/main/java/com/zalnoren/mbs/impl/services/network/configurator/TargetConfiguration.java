package com.zalnoren.mbs.impl.services.network.configurator;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;

/**
 * An in-memory representation for a configuration service through which
 * configuration of externally provided configuration properties can be made.
 */
public class TargetConfiguration
{
	private static final String PROP_FILTER    = "filter";
	private static final String PROP_PROPNAME  = "prop";

	private static final String LIST_SEPARATOR = ";";
	private static final char EQUAL_SIGN = '=';
	
	
	private final String filter;
	private final String[] props;
	
	
	/**
	 * Create an in-memory representation of a configuration descriptor for a
	 * externally provided configuration service.
	 * 
	 * @param rawValue
	 *            - raw properties from which will be extracted.
	 * @throws ConfigurationException
	 *             for invalid properties format.
	 */
	public TargetConfiguration(String rawValue) throws ConfigurationException
	{
		// Example: "filter=(a=b); prop=x; prop=y" gives filter "(a=b)" and props {"x","y"}.
		String[] elements = Util.split(rawValue, LIST_SEPARATOR);
		String tmpFilter = null;
		List/*<String>*/ tmpProps = new ArrayList();
		for (int i = 0; i < elements.length; i++)
		{
			// Only the first '=' splits name from value, so a filter value may itself contain '='.
			int index = elements[i].indexOf(EQUAL_SIGN);
			if (index < 0)
			{
				throw new ConfigurationException
						(null, "Unrecognized element in configuration attribute: '"
						+ elements[i] + '\'');
			}
			String name = elements[i].substring(0, index).trim();
			String value = elements[i].substring(index + 1).trim();
			if (name.length() == 0 || value.length() == 0)
			{
				throw new ConfigurationException
						(null, "Incorrect format for configuration element: '"
						+ elements[i] + '\'');
			}
			
			if (PROP_FILTER.equals(name))
			{
				// A repeated filter element silently replaces the earlier one, while prop elements
				// accumulate.
				tmpFilter = value;
			}
			else if (PROP_PROPNAME.equals(name))
			{
				tmpProps.add(value);
			}
			else
			{
				throw new ConfigurationException
						(null, "Unrecognized property for configuration element: '"
						+ name + '\'');
			}
		}
		
		// Both a filter and at least one prop are mandatory; anything less is rejected.
		if (tmpFilter == null)
		{
			throw new ConfigurationException
					(null, "Property 'filter' is required for configuration descriptor: "
					+ rawValue);
		}
		if (tmpProps.isEmpty())
		{
			throw new ConfigurationException
					(null, "Configuration descriptor should contain at least one property: "
					+ rawValue);
		}
		
		filter = tmpFilter;
		props = (String[]) tmpProps.toArray(new String[tmpProps.size()]);
	}
	
	public String getFilter()
	{
		return filter;
	}
	
	public String[] getProps()
	{
		return props;
	}
	
}
