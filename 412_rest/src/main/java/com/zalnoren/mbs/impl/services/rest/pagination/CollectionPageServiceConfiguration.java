/*
 * Declares the four paging settings, each with its default and lower bound. Activator builds an
 * instance with Configurable.createConfigurable and passes it each ManagedService update.
 */
package com.zalnoren.mbs.impl.services.rest.pagination;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(name = "REST Paging Service Configuration")
public interface CollectionPageServiceConfiguration extends ManagedService {

	/**
	 * In seconds; CollectionPageServiceImpl multiplies by 1000 to compare against accessor ages
	 * and to set timer delays.
	 */
	@Meta.AD(required = false, deflt = "1200", min = "1",
		description = "Maximum age of Page Accessor in seconds. Changing will affect current cached Page Accessors.")
	public long maxAccessorAge();

	/**
	 * Once this count is reached, adding an accessor first evicts the one with the greatest age.
	 */
	@Meta.AD(required = false, deflt = "10", min = "1",
		description = "Maximum count of cached Page Accessors. Changing will affect current cached Page Accessors.")
	public int maxCachedAccessors();

	@Meta.AD(required = false, deflt = "true",
		description = "Refresh the age of a Page Accessor when it is looked up through the service.")
	public boolean refreshOnGet();
	
	@Meta.AD(required = false, deflt = "true",
		description = "Remove the Page Accessor if the last page in the stored snapshot of elements has been read.")
	public boolean removePageAccessorOnLastReadPage();
}
