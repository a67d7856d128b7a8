/*
 * Combines an OSGi Filter with a quantifier string, exposed only through getters.
 */
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Filter;

@ConsumerType
public interface ItemConfigurationFilter {
	
	public Filter getFilter();

	public String getQuantifier();
}
