/*
 * Functional item exposing one operation that copies an existing item found by UID under a new
 * name and returns the copy as T.
 */
package com.welvera.domovea.utils.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerDescription;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerTag;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * {@link FunctionalItemDuplicator} is an interface that exposes the method
 * which duplicates a functional item.
 */
@Item
@Name(value = "FunctionalItemDuplicator")
@SwaggerTag("FunctionalItemDuplicator")
@SwaggerDescription("FunctionalItem interface that expose duplicate method.")
@SwaggerIgnore
@Version("1.0.0")
@Description(value = "Interface that expose duplicate method.")
public interface FunctionalItemDuplicator<T extends FunctionalItem> extends FunctionalItem {

    /**
     * The source is found by uid and the copy receives name. The behavior for an unknown uid, or
     * for a name already in use, is left to the implementation.
     */
    @Operation
    @Description(value = "Duplicate a functional item corresponding.")
    public T duplicate(@Description(value = "UID functional item to duplicate.") String uid,
            @Description(value = "Name for the functional item duplicated.") String name);

}
