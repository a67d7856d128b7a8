/*
 * Joins the factory contract, which stores and removes UIDs, with the manager contract, which
 * lists all UIDs, so a single implementation handles both for one item type T.
 */
package com.hg.osgi.fwk.utils.fim.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Extended Functional Item Admin")
@Version("1.0.0")
// FIM annotations ends here

@SwaggerIgnore
public interface ExtendedFunctionalItemAdmin<T extends FunctionalItem> extends ExtendedFunctionalItemFactory<T>, ExtendedFunctionalItemManager<T> {
	
	
}
