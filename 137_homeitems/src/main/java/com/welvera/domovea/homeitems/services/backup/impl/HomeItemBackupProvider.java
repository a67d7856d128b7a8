/*
 * Backs up and restores HomeItem objects through the shared abstract backup provider, using the
 * HomeItemAdmin service as both the factory and the manager. Before backup, items are reordered so
 * that groups come first. On restore, the base items are restored first, then each group's saved
 * content list is pushed into its running service. This second step needs the BundleContext stored
 * by activate.
 */
package com.welvera.domovea.homeitems.services.backup.impl;

import com.google.gson.reflect.TypeToken;
import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.backup.impl.AbstractFunctionalItemBackupProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Reference;

public class HomeItemBackupProvider extends AbstractFunctionalItemBackupProvider<HomeItem> {
    /**
     * Serves as both factory and manager through casts in getFactory and getManager, so the bound
     * admin must implement both interfaces or a ClassCastException is thrown.
     */
    @Reference
    private HomeItemAdmin admin;
    private BundleContext bundleContext;
    
    /**
     * Stores the context that restoreContent needs to look up group services by uid, and rejects
     * null up front.
     */
    protected void activate(BundleContext bundleContext) {
        if(bundleContext == null) {
            throw new IllegalArgumentException("BundleContext must not be null.");
        }
        this.bundleContext = bundleContext;
    }
    
    @Override
    public String getDataVersion() {
        return "0.0.1";
    }

    @Override
    protected ExtendedFunctionalItemFactory<HomeItem> getFactory() {
        return (ExtendedFunctionalItemFactory<HomeItem>) admin;
    }

    @Override
    protected ExtendedFunctionalItemManager<HomeItem> getManager() {
        return (ExtendedFunctionalItemManager<HomeItem>) admin;
    }

    @Override
    protected String getFilename() {
        return getFilename(HomeItem.class);
    }

    @Override
    protected List<HomeItem> getAllItemsToBackup() {
        // Sorting a copy leaves the list returned by super unchanged.
        List<HomeItem> items = new ArrayList<>(super.getAllItemsToBackup());
        items.sort((item1, item2) -> compareToHomeItem(item1, item2));
        return items;
    }
    
    // Groups come first, ordered by topology level and then by timestamp, so parents are restored before their content.
    private int compareToHomeItem(HomeItem item1, HomeItem item2) {
        if(item1 instanceof HomeItemGroup) {
            if(item2 instanceof HomeItemGroup) {
                // Example: a group at level 1 with timestamp 500 sorts before a group at level 2
                // with timestamp 100, because timestamps are only compared when levels are equal.
                // Non-groups compare as 0, and List.sort is stable, so they keep their order from
                // super after all groups.
                return ((HomeItemGroup) item1).getTopologyLevel() == ((HomeItemGroup) item2).getTopologyLevel() ?
                        (((HomeItemGroup) item1).getItemTimestamp() == ((HomeItemGroup) item2).getItemTimestamp() ? 0 :
                        ((HomeItemGroup) item1).getItemTimestamp() < ((HomeItemGroup) item2).getItemTimestamp() ? -1 : 1) :
                        ((HomeItemGroup) item1).getTopologyLevel() < ((HomeItemGroup) item2).getTopologyLevel() ? -1 : 1;
            } else {
                return -1;
            }
        } else if(item2 instanceof HomeItemGroup) {
            return 1;
        } else {
            return 0;
        }
    }
    
    @Override
    protected void restoreItems(Set<FunctionalItemBackup> items) {
        // Content is restored only after the base restore, because restoreContent reaches each
        // group through its service looked up by uid.
        super.restoreItems(items);
        
        if(items != null) {
            for(FunctionalItemBackup functionalItemBackup : items) {
                restoreContent(functionalItemBackup);
            }
        }
    }

    private void restoreContent(FunctionalItemBackup item) {
        // Matches only entries whose objectClass equals HomeItemGroup's exact class name.
        if(HomeItemGroup.class.getName().equals(item.getObjectClass())) {
            Type typeListString = new TypeToken<List<String>>(){}.getType();
            List<String> uids = convert(item.getProperties().get("content"), typeListString);
            Type typeInteger = new TypeToken<Integer>(){}.getType();
            int contentVersion = convert(item.getProperties().get("contentVersion"), typeInteger);
            // Passes the stored content uids and content version to the group service with the
            // backup's uid.
            FIUtils.withServiceByUid(item.getUid(), HomeItemGroup.class, bundleContext, service -> service.restoreContent(uids, contentVersion));
        }
    }
}
