package com.welvera.domovea.homeitems.services;

import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This interface defines the properties and operations that a HomeItem factory must have.
 */
@Item
@Name("Home Item Admin")
@Version("1.0.0")
@Description("Home Item Admin")
@SwaggerUID(value = HomeItemAdmin.HOME_ITEM_FACTORY_UID, prefixOperationId = "homeItemAdmin")
public interface HomeItemAdmin extends ExtendedFunctionalItemAdmin<HomeItem>, ResettableService {

    /**
     * Also passed to SwaggerUID above, so changing it changes the identifier exposed in the
     * generated API description.
     */
    String HOME_ITEM_FACTORY_UID = "fim:homeitems:admin";


    /**
     * This property returns the UID of the root group.
     */
    @Property(access = "RE")
    @Description("UID of root group (null if there is no group).")
    String PROPERTY_ROOT_UID = "rootUid";

    /**
     * Backs the read-only rootUid property; as its description states, it returns null when no
     * group exists.
     */
    @Getter(HomeItemAdmin.PROPERTY_ROOT_UID)
    String getRootUid();


    /**
     * This operation creates and registers a HomeItemGroup.
     */
    @Operation
    @Description("Creates and registers a HomeItemGroup.")
    HomeItemGroup createGroupWithName(@Description("The name of the group to create.") final String name);


    /**
     * This operation moves a HomeItemGroup to new HomeItemGroup parent.
     */
    @Operation
    @Description("Moves a HomeItemGroup to new HomeItemGroup parent.")
    boolean moveGroupToGroupParent(@Description("UID of group to move") final String groupUid,
                                @Description("UID of new parent group") final String parentUid);


    /**
     * This operation returns all parent groups of a FunctionalItem.
     */
    @Operation
    @Description("Gets all parent groups of a FunctionalItem.")
    @SwaggerReturnTypes( { List.class, String.class } )
    List<String> getParents(@Description("UID of a FunctionalItem") final String itemUid);


    /**
     * This operation returns the UIDs of the FunctionalItems already added in a group.
     */
    @Operation
    @Description("Gets UIDs of FunctionalItems already added in a group.")
    @SwaggerReturnTypes( { List.class, String.class } )
    List<String> getUidsOfItemsAlreadyAdded();


    /**
     * Carries no FIM annotation, so it stays off the exposed item model and is only reachable by
     * Java callers.
     */
    int getMaximumNumberHomeitemGroups();


    /**
     * Not annotated either; it gives the deepest allowed group nesting level.
     */
    int getMaximumTopologyLevel();


    /**
     * Not annotated; it supplies the executor for event work, which the caller does not own and
     * should not shut down.
     */
    ExecutorService getEventExecutor();
}
