/*
 * Declares a functional item that is left out of Swagger output and has one operation, which
 * returns the set of functional item UIDs. ExtendedFunctionalItemAdmin joins it with the factory
 * that stores and removes those UIDs.
 */
package com.hg.osgi.fwk.utils.fim.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Set;

/**
 * No member here uses T; it lets the admin interface bind one item type for both the factory and
 * the manager.
 */
@Item
@Name("Extended Functional Item Manager")
@Version("1.0.0")
// FIM annotations ends here

@SwaggerIgnore
public interface ExtendedFunctionalItemManager<T extends FunctionalItem> extends FunctionalItem {

	
	/**
	 *  Get registered ids
	 */
	@Operation
	@Description("Get all functional items UIDs")
	Set<String> getAllItems();
	
	
}
