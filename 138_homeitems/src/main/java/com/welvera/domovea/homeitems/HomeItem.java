package com.welvera.domovea.homeitems;

import com.welvera.domovea.utils.services.FunctionalItemWithExternalId;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Functional item interface for entries kept by HomeItemAdmin; it adds only the uid of a linked
 * functional item to what FunctionalItemWithExternalId already declares.
 */
@Item
@Name("HomeItem")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItem managed by HomeItemAdmin.")
@SwaggerIgnore
public interface HomeItem extends FunctionalItemWithExternalId {
	
	/**
	 * the property for a link to a FunctionalItem
	 */
	public static final String PROPERTY_LINKED_FUNCTIONAL_ITEM_UID = "linkedFunctionalItemUid";
	
    /**
     * Gets the linked FunctionalItem uid.
     * 
     * @return the linked FunctionalItem uid.
     */
    public String getLinkedFunctionalItemUid();

}
