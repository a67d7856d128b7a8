package com.welvera.domovea.homeitems;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Set;

/**
 * Tree node that holds other items by uid. Its content can be restored together with a content
 * version, so a saved state can be put back as it was.
 */
@Item
@Name("HomeItemBranch")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItemBranch managed by HomeItemAdmin.")
@SwaggerIgnore
public interface HomeItemBranch extends HomeItem {
    
    /**
     * the property for topology level
     */
    @Property(access = "RE") 
    @Description("Indicates the position compared with the root (-1 when it is not added, 0 if it is root, else 1..n)")
    public static final String PROPERTY_TOPOLOGY_LEVEL = "topologyLevel";
    
    /**
     * the property for root HomeItemBranch
     */
    @Property(access = "R") 
    @Description("Indicates if it is the root (returns true if it is the root)")
    public static final String PROPERTY_IS_ROOT = "isRoot";

    /**
     * the property for its content (list of element identifiers)
     */
    @Property(access = "R") 
    @Description("Gives the UIDs of all FIs added")
    public static final String PROPERTY_CONTENT = "content";
    
    /**
     * the property for the content version of the group 
     */
    @Property(access = "RE") 
    @Description("Indicates the version of content of group")
    public static final String PROPERTY_CONTENT_VERSION = "contentVersion";
    
    /**
     * Range per the property description: -1 while the branch is not added, 0 for the root, 1..n
     * below it.
     */
    @Getter(PROPERTY_TOPOLOGY_LEVEL)
    public int getTopologyLevel();
    
    /**
     * Exposed with "RE" access like the topology level, unlike the "R" properties content and
     * isRoot.
     */
    @Getter(PROPERTY_CONTENT_VERSION)
    public int getContentVersion();
    
    /**
     * Read-only; reports whether this branch is the root, which the description pairs with
     * topology level 0.
     */
    @Getter(PROPERTY_IS_ROOT)
    public boolean getIsRoot();
    
    /**
     * The swagger hint lists Set and String because the generic element type of the set is not
     * visible at runtime.
     */
    @Getter(PROPERTY_CONTENT)
    @SwaggerReturnTypes({Set.class,
            String.class })
    public Set<String> getContent();
    
    /**
     * Add element that corresponds to the UID.
     */
    @Operation
    @Description("Add element that corresponds to the UID")
    void addElement(@Description("UID element to add.") String elementUid);
    
    /**
     * Remove element that corresponds to the UID.
     */
    @Operation
    @Description("Remove element that corresponds to the UID")
    void removeElement(@Description("UID element to remove.") String elementUid);
    
    /**
     * Add items specified by a list of UIDs.
     */
    @Operation
    @Description("Add items specified by a list of UIDs")
    void addItems(@Description("List of UIDs of items to add to the group.") List<String> itemUids);
    
    
    /**
     * Remove items specified by a list of UIDs.
     */
    @Operation
    @Description("Remove items specified by a list of UIDs")
    void removeItems(@Description("List of UIDs of items to remove from the group.") List<String> itemUids);
    
    /**
     * Returns subBranches Uid.
     */
    Set<String> getSubBranchUids();
    
    /**
     * Returns ItemUids.
     */
    Set<String> getItemUids();
    
    /**
     * Returns true if uid's current BranchItem owns the specified uid 
     * (in its subBranch)
     */
    boolean isSubTreeOwns(@Description("UID of branch to search.") String branchUid);
    
    /**
     * restore content of current branch
     */
	void restoreContent(List<String> itemUids, int contentVersion);
    
}
