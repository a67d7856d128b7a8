/*
 * Joins the factory and manager contracts into one functional item type, so a single
 * implementation both creates or restores items of type T and looks them up. It adds no methods of
 * its own.
 */
package com.welvera.domovea.utils.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name(value = "Extended Functional Item Admin")
@Version("1.0.0")
@SwaggerIgnore
public interface ExtendedFunctionalItemAdmin<T extends FunctionalItem>
        extends ExtendedFunctionalItemFactory<T>, ExtendedFunctionalItemManager<T> {

}
