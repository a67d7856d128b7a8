package com.zalnoren.mbs.services.fim.util.groups;

import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.spi.data.FunctionalItemSecureSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Utility class that represents a set of static FIM based group operations.
 * 
 * This class follows the <i>function pattern</i>. Each functions that support
 * errors management through the last boolean parameter <code>continueOnErrors</code>
 * strictly depends of this parameter and could throw the same exceptions that the basic
 * supported functionality of the custom sub-tree implementation throws if and only if 
 * the parameter is set to default false value or to 
 * <code>true</code> but the exception is thrown due to malformed arguments problems. 
 * 
 * <i>Note:</i> A <code>null</code> <code>tag</code> is rejected with an {@link IllegalArgumentException}.
 */
public final class GroupUtil {
    //===================================================================================================================
    // Constants
    //===================================================================================================================
    /**
     * Depth (level) parameter that indicates that all deep levels of a given group definition should be traversed.  
     */
    public static final int DEPTH_FULL = -1;

    //===================================================================================================================
    // Functional methods
    //===================================================================================================================
    
    /**
     * Gets a list of custom sub tree contained items of a given {@link Group} that 
     * represents a custom sub tree element and matches with the specified filter expression and 
     * depth (level), set as one of the constants. 
     * <br>
     * Depending on custom sub-tree implementation, its contained levels and their nature element may behave 
     * in different way according to specified <code>depth</code> value. Some of the implementations can have
     * own level dependent access limitation mechanisms that has to compute thus appropriately.
     * 
     * @param group a {@link Group} from the custom sub-tree structure that represent an aggregating element.
     * @param filter items filter criteria that follows the same syntax as a {@link Filter} specification, 
     * for example the following: <code>(tag=LivingRoom)</code>. If <code>null</code> is passed 
     * no aggregation of sub tree items will be done, i.e. all fetched items will be returned.
     * @param depth depth of traversing a custom sub-tree relative to the containers specified by <code>group</code> object
     * @return result set containing fetched items or an <code>empty set</code> if no matched items found
     * 
     * @see #DEPTH_FULL
     */
    public static Set<FunctionalItem> getItems(Group group, String filter, int depth) {
        // Rejects depths below DEPTH_FULL before any traversal, so an invalid depth never produces
        // a partial result.
        checkDepth(depth);
        
        Set<FunctionalItem> ret = new HashSet<FunctionalItem>();
        
        // The filter string is parsed once here and the same Filter object is reused at every
        // level; a malformed expression fails before any item is read.
        getItemsInternal(group.getItems(), createFilter(filter), depth, ret);

        // The collected set is wrapped in a FunctionalItemSecureSet before it is returned, so
        // callers receive the wrapper rather than the HashSet that was filled.
        return new FunctionalItemSecureSet<FunctionalItem>(ret);
    }

    /**
     * Removes the {@link FunctionalItem}s of all depth levels of the given {@link Group} that match a filter expression.
     * <p>
     * Items that do not match the filter are kept; if such an item is a group, its own items are traversed
     * according to the depth value.
     * 
     * @param group the {@link Group} whose items are to be removed.
     * @param filter items filter criteria. See parameter <code>filter</code> in {@link #getItems(Group, String, int)}
     * description for details
     * @param depth depth of traversing a custom sub-tree relative to the containers specified by <code>group</code> object
     * @param continueOnErrors indicates if the process of removing
     * of custom sub-tree contained items (sub-containers and device objects) will continue to remove 
     * the rest items if problem occurs. If so, some items could be left in the sub-tree structure 
     * because of partial removal.
     * 
     */
    public static void removeItems(Group group, String filter, int depth, boolean continueOnErrors) {
        checkDepth(depth);
        // The root flag is true only for this outermost call. Security and state errors thrown for
        // items of the given group itself then propagate even when continueOnErrors is true.
        removeItemsInternal(group, createFilter(filter), depth, true, continueOnErrors);
    }

    /**
     * Adds a new tag (String) to a list of custom sub-tree contained items specified by a given {@link Group} argument.
     * 
     * @param group the group whose items are updated
     * @param filter items filter criteria. See parameter <code>filter</code> in {@link #getItems(Group, String, int)}
     * description
     * @param depth depth of traversing a custom sub-tree relative to the containers specified by <code>group</code> object
     * @param tag a tag (String) to be added
     * @param continueOnErrors indicates if the process of adding a tag to
     * the items from the custom sub-tree from concrete depth level will continue if problem on 
     * certain item level occurs. If so, the items which are not reached even by the updating 
     * tags process or occurred there stay without that tag.
     * 
     */
    public static void addTag(Group group, String filter, int depth, String tag, boolean continueOnErrors) {
        // This check runs before the depth check and before the filter is parsed, so a null tag is
        // reported first.
        if (tag == null) {
            throw new IllegalArgumentException("Null tags not allowed");
        }
        checkDepth(depth);
        
        setTagsInternal(group, createFilter(filter), depth, continueOnErrors, tag, false);        
    }

    /**
     * Removes a tag (String) from a list of custom sub-tree contained items specified by a given {@link Group} argument.
     * 
     * @param group the group whose items are updated
     * @param filter items filter criteria. See parameter <code>filter</code> in {@link #getItems(Group, String, int)}
     * description
     * @param depth depth of traversing a custom sub-tree relative to the containers specified by <code>group</code> object
     * @param tag a tag (String) to be removed
     * @param continueOnErrors indicates if the process of removing a given tag from
     * the items from the custom sub-tree from concrete depth level will continue if problem on 
     * certain item level occurs. If so, the items which are not reached even by the updating 
     * tags process or occurred there stay with that tag.
     * 
     */
    public static void removeTag(Group group, String filter, int depth, String tag, boolean continueOnErrors) {
        if (tag == null) {
            throw new IllegalArgumentException("Null tags not allowed");
        }
        checkDepth(depth);
        
        setTagsInternal(group, createFilter(filter), depth, continueOnErrors, tag, true);
    }    
    
    //===================================================================================================================
    // Private helpers
    //===================================================================================================================
    
    /**
     * Helps to check the specified <code>depth</code> to be valid.
     */
    private static void checkDepth(int depth) {
        // DEPTH_FULL (-1) is the lowest accepted value. A depth of 0 still visits the direct items
        // of the group but does not descend into nested groups.
        if (depth < DEPTH_FULL) {
            throw new IllegalArgumentException("Invalid depth " + depth);
        }
    }
    
    /**
     * Helps to traverse a certain sub-tree levels and to get all contained FIM custom sub-tree items 
     * from these levels that match to a filter and according to the depth (level) value. The matching items 
     * will be added to the specified result set <code>ret</code>.
     */
    private static void getItemsInternal(Set<FunctionalItem> items, Filter filter, int depth, Set<FunctionalItem> ret) {
        for (FunctionalItem item : items) {
            try {
                // A null filter matches every item. A matching group is added and is still
                // descended into, so both the group and its members can appear in the result.
                if (filter == null || filter.matches(getProperties(item))) {
                    ret.add(item);
                }

                if (depth == 0 || !(item instanceof Group)) {
                    continue;
                }

                Group group = (Group) item;
                
                // A positive depth counts down by one per level, for example 2, 1, 0, so with 2
                // items three levels down are reached. DEPTH_FULL stays -1 and never reaches 0, so
                // the whole sub-tree is traversed.
                getItemsInternal(group.getItems(), filter, depth > 0 ? depth -1 : DEPTH_FULL, ret);
            } catch (SecurityException e) {
                if (Log.getPropertyDebug(Log.UTIL)) {
                    Log.debug(Log.UTIL, "Could not get items from group", e);
                }
            } catch (IllegalStateException e) {
                if (Log.getPropertyDebug(Log.UTIL)) {
                    Log.debug(Log.UTIL, "Could not get items from group", e);
                }
            }
        }
    }    
    
    /**
     * Helps to traverse a certain sub-tree levels and to remove all contained FIM custom sub-tree items from these levels 
     * from and according to the depth (level) value that's match to the filter criteria.     
     *   
     * @param root indicates the current hierarchical and recursive level of traverse and remove operation 
     */
    private static void removeItemsInternal(Group group, Filter filter, int depth, boolean root, boolean continueOnErrors) {
        Set<FunctionalItem> items;
        try {
            items = group.getItems();
        } catch (RuntimeException e) {
            manageRemoveError(e, continueOnErrors);
            return;
        }

        for (FunctionalItem item : items) {
            try {
                // A matching item is removed together with its position in the tree and is not
                // descended into. A matching sub-group's contents are therefore not filtered
                // separately.
                if (filter == null || filter.matches(getProperties(item))) {
                    // Removing through the group while iterating its item set relies on getItems
                    // returning a set that tolerates this.
                    group.removeItem(item.getUID());
                    
                    continue;
                }
                
                if (depth == 0 || !(item instanceof Group)) {
                    continue;                            
                }
               
                // Nested calls pass root as false, so below the top level, security and state
                // errors follow continueOnErrors.
                removeItemsInternal((Group) item, filter, depth > 0 ? depth -1 : DEPTH_FULL, false, continueOnErrors);
            } catch (SecurityException e) {
                // errors on the root level are always rethrown
                manageRemoveError(e, continueOnErrors && !root);
            } catch (IllegalStateException e) {
                // errors on the root level are always rethrown
                manageRemoveError(e, continueOnErrors && !root);
            } catch (RuntimeException e) {
                // may be UnsupportedOperationException or something else not declared exception
                manageRemoveError(e, continueOnErrors);
            }            
        }
    }
    
    /**
     * Helps to deal with exceptions thrown from the main Grouping component.
     */
    private static void manageRemoveError(RuntimeException e, boolean continueOnErrors) {
        if (Log.getPropertyDebug(Log.UTIL)) {
            Log.debug(Log.UTIL, "Could not remove items from group", e);
        }

        if (!continueOnErrors) {
            // The original exception is rethrown unchanged, so callers see the same type the group
            // implementation threw.
            throw e;
        }        
    }
    
    /**
     * Helps to traverse a certain sub-tree levels and to add/remove tags to new or to already existing or not yet
     * updated FIM custom sub-tree item objects.
     */
    private static void setTagsInternal(Group group, Filter filter, int depth, boolean continueOnErrors, String tag, boolean remove) {
        Set<FunctionalItem> items;
        
        try {
            items = group.getItems();
        } catch (RuntimeException e) {
            // A group whose items cannot be listed is skipped as a whole when continueOnErrors is
            // set; otherwise the error stops the update.
            if (Log.getPropertyDebug(Log.UTIL)) {
                Log.debug(Log.UTIL, "Could not set item tags", e);
            }
            
            if (continueOnErrors) {
                return;
            }
            
            throw e;
        }

        for (FunctionalItem item : items) {
            try {
                if (filter == null || filter.matches(getProperties(item))) {
                    // A copy of the current tags is edited and written back in one setTags call.
                    // Adding a tag that is already present, or removing one that is absent, still
                    // calls setTags with an unchanged set.
                    Set<String> tags = new HashSet<String>(item.getTags());

                    if (remove) {
                        tags.remove(tag);
                    } else {
                        tags.add(tag);
                    }
                    
                    item.setTags(tags);                  
                }

                if (depth == 0 || !(item instanceof Group)) {
                    continue;
                }

                // Recursion happens whether or not the group itself matched. A failure inside a
                // sub-group that is not rethrown does not stop its siblings.
                setTagsInternal((Group) item, filter, depth > 0 ? depth -1 : DEPTH_FULL, continueOnErrors, tag, remove);
            } catch (RuntimeException e) {
                if (Log.getPropertyDebug(Log.UTIL)) {
                    Log.debug(Log.UTIL, "Could not set item tags", e);
                }
                
                if (continueOnErrors) {
                    continue;    
                }                
                
                throw e;
            }
        }        
    }
    
    /**
     * Helps to collect queried properties.
     */
    private static Map<String, Object> getProperties(FunctionalItem item) {
        Map<String, Object> properties = new HashMap<String, Object>();
        // The fixed keys are written after the attributes, so an attribute named uid, name, tags
        // or objectClass is overridden by the item's own value.
        properties.putAll(item.getAttributes());
        properties.put("uid", item.getUID());
        properties.put("name", item.getName());
        properties.put("tags", item.getTags());
        properties.put("objectClass", item.getObjectClass());

        // drop entries with null values
        for (Iterator<Map.Entry<String, Object>> iter = properties.entrySet().iterator(); iter.hasNext();) {
            if (iter.next().getValue() == null) {
                iter.remove();
            }
        }

        return properties;
    }
    
    /**
     * Helps to create a {@link Filter} instance, or <code>null</code> if no filter is given.
     */
    private static Filter createFilter(String filter) {
        try {
            return filter != null ? FrameworkUtil.createFilter(filter) : null;
        } catch (InvalidSyntaxException e) {
            // A syntax error is converted to the IllegalArgumentException used for all malformed
            // arguments in this class.
            throw new IllegalArgumentException("Invalid filter", e);
        }
    }
    
    /**
     * Hidden constructor.
     */
    private GroupUtil() {
    }

}
