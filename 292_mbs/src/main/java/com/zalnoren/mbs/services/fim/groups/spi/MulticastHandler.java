package com.zalnoren.mbs.services.fim.groups.spi;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * 
 * Operations for setting values over multiple items. The multicast handlers
 * allow to set properties over multiple items or invoke operations over them.
 *
 * @param <T> The type of the handled functional items
 */
@ConsumerType
public interface MulticastHandler<T extends FunctionalItem> {

	/**
	 * Key naming the item object class that a multicast handler serves.
	 */
	final String ITEMS_OBJECTCLASS = "items.objectClass";

	/**
	 * Key carrying a filter that selects the items a multicast handler serves.
	 */
	final String ITEMS_FILTER = "items.filter";
	
	/**
	 * Initialize the multicast capability.
	 *
	 * @param itemClass The class of the items that the multicast handler can
	 * handle.
	 * @param items Group function items
	 * @return The multicast handler that can handle the given items.
	 */
	public T init(String itemClass, Set<T> items);
	/**
	 * Adds the given items to the multicast handling.
	 * 
	 * @param itemJson The item class.
	 * @param items Group function items
	 * @param defaultBehavior Whether the default behavior applies
	 */
	public void add(String itemJson, Set<T> items, boolean defaultBehavior);
	
	/**
	 * Removes the given items from the multicast handling.
	 * 
	 * @param itemJson The item class.
	 * @param items Group function items
	 * @param defaultBehavior Whether the default behavior applies
	 */
	public void remove(String itemJson, Set<T> items, boolean defaultBehavior);
}
