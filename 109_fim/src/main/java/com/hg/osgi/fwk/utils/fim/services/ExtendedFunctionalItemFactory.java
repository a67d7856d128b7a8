package com.hg.osgi.fwk.utils.fim.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Adds UID bookkeeping to the standard factory so created items can later be enumerated through
 * the manager.
 */
@Item
@Name("Extended Functional Item Factory")
@Version("1.0.0")
// FIM annotations ends here

@SwaggerIgnore
public interface ExtendedFunctionalItemFactory<T extends FunctionalItem> extends FunctionalItemFactory<T> {

	
	/**
	 * Stores a uid to be able to list it
	 * @param uid
	 */
	void storeUID(String uid);
	
	/**
	 * Removes a stored uid
	 * @param uid
	 */
	void removeUID(String uid);
	
}
