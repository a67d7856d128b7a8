package com.zalnoren.mbs.impl.services.da.config.data.model;

import org.osgi.framework.Filter;

import com.zalnoren.mbs.services.da.config.ItemConfigurationFilter;

/**
 * Which items a configuration applies to: an LDAP filter (null: every item) and a quantifier.
 */
public class ItemFilterImpl implements ItemConfigurationFilter {

	/** The filter of an item without an item-filter: no filter, quantifier "+". */
	private static final ItemFilterImpl DEFAULT = new ItemFilterImpl(null, "+");

	private final Filter filter;
	private final String quantifier;

	public ItemFilterImpl(Filter filter, String quantifier) {
		this.filter = filter;
		this.quantifier = quantifier;
	}

	public static ItemFilterImpl getDefaultInstance() {
		return DEFAULT;
	}

	public Filter getFilter() {
		return filter;
	}

	public String getQuantifier() {
		return quantifier;
	}
}
