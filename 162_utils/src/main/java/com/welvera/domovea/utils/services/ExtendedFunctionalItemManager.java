/*
 * Lookup contract for items of type T that is itself a functional item. All three lookups are
 * deprecated. The first two are exposed as operations, while the filter lookup carries no
 * @Operation.
 */
package com.welvera.domovea.utils.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Set;

import org.osgi.framework.BundleContext;

@Item
@Name(value = "Extended Functional Item Manager")
@Version("1.0.0")
@SwaggerIgnore
public interface ExtendedFunctionalItemManager<T extends FunctionalItem> extends FunctionalItem {

    @Operation
    @Description(value = "Get all functional items")
    @SwaggerReturnTypes({ Set.class, FunctionalItem.class })
    @Deprecated
    public Set<T> getAllItems();

    @Operation
    @Description(value = "Get a functional item by uid")
    @Deprecated
    public T getItemByUid(@Description(value = "Unique functional item identifier.") String uid);

    @Description(value = "Get a set of functional item ")
    @Deprecated
    public <I> Set<I> getItemsByFilter(String filter, Class<I> itemClass, BundleContext bundleContext);
}
