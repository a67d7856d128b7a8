/*
 * Gives a script access to functional items, covering listing, property reads and writes,
 * operation calls and registering new items. At construction it checks once whether the owner
 * bundle can load the FunctionalItem class. When it cannot, getItems, listItems and register throw
 * NoClassDefFoundError. UID lookups go through the shared ItemsMap, which hides items the current
 * caller may not access, and property and operation calls go to the helper's invoker. Registration
 * fetches the admin SPI with the owner's access context and registers the item with the caller's.
 */
package com.zalnoren.mbs.impl.services.scripting.core.bindings;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.scripting.bindings.FIMAccess;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FIMAccessImpl implements FIMAccess {

    private final BundleContext bc;
    private final Logger log;
    private final AccessControlContext ownerAcc;
    private final ItemsMap items;
    /**
     * Written only by loadFIM during construction.
     */
    protected boolean fimLoaded;
    private final FunctionalItemHelper fimHelper;
    private final FunctionalItemInvoker invoker;

    /**
     * Creates new instance of this class. The class will return in its values only the services accessible by the passed <code>owner</code> bundle.
     *
     * @param owner the owner bundle of this instance
     * @param items the collection of items currently registered as Functional Items
     */
    public FIMAccessImpl(Bundle owner, AccessControlContext ownerAcc, FunctionalItemHelper fimHelper, ItemsMap items) {
        bc = owner.getBundleContext();
        log = LoggerFactory.getLogger("FIMAccess");
        this.ownerAcc = ownerAcc;
        // Runs before the remaining fields are set; it uses only the bundle and fimLoaded.
        loadFIM(owner);
        this.fimHelper = fimHelper;
        // Fetched once and reused by every get, set and invoke.
        invoker = fimHelper.getInvoker();
        this.items = items;
    }

    public Map<String, FunctionalItem> getItems() {
        checkFIM();
        // Returns the shared map itself, so what the caller sees follows service changes and the
        // caller's own permissions.
        return items;
    }

    public List<FunctionalItem> listItems(String ldapFilter) throws InvalidSyntaxException {
        checkFIM();
        // The LDAP filter narrows the FunctionalItem references; bad syntax throws
        // InvalidSyntaxException.
        Collection<ServiceReference<FunctionalItem>> references = bc.getServiceReferences(FunctionalItem.class, ldapFilter);
        if (references == null) {
            return Collections.emptyList();
        }
        List<FunctionalItem> result = new ArrayList<FunctionalItem>(references.size());
        for (ServiceReference<FunctionalItem> reference : references) {
            // References are matched to map entries by their "uid" service property, and a
            // reference without one is skipped.
            String uid = (String) reference.getProperty("uid");
            if (uid == null) {
                log.warn("FunctionalItem UID property not found in ServiceReference: " + reference);
                continue;
            }
            FunctionalItem item = items.get(uid);
            // A UID the map does not return, for instance an item the caller may not access, still
            // adds a null. For example, three references where one lacks a uid and one is hidden
            // give a list of two, one of them null.
            if (item == null) {
                log.warn("FunctionalItem with UID '" + uid + "' not found!");
            }
            result.add(item);
        }
        return result;
    }

    public void register(final AbstractFunctionalItem item) {
        checkFIM();
        // Captured before entering the privileged block, which would otherwise apply the owner's
        // context instead.
        final AccessControlContext callerContext = AccessController.getContext();

        // obtain the admin SPI with the owner's rights, register the item with the caller's rights
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                ServiceReference<FunctionalItemAdminSpi> reference = bc.getServiceReference(FunctionalItemAdminSpi.class);
                FunctionalItemAdminSpi spi = reference != null ? bc.getService(reference) : null;
                // Reached when no SPI is registered or it cannot be obtained.
                if (spi == null) throw new IllegalStateException("FunctionalItemAdminSpi service not available!");
                try {
                    return AccessController.doPrivileged(new PrivilegedAction<Void>() {
                        @Override
                        public Void run() {
                            item.register(bc, spi);
                            return null;
                        }
                    }, callerContext);
                } finally {
                    // Balances the getService above, whether or not the item's registration
                    // throws.
                    bc.ungetService(reference);
                }
            }
        }, ownerAcc);
    }

    public FunctionalItemHelper getHelper() {
        // When a security manager is installed, the caller needs GET permission on the helper
        // service; without one, nothing is checked.
        checkHelperPermission();
        return fimHelper;
    }

    public FunctionalItemInvoker getInvoker() {
        checkHelperPermission();
        return invoker;
    }

    public Object get(FunctionalItem item, String property) throws InvocationTargetException {
        return invoker.getProperty(item, property);
    }

    public Object get(String itemUID, String property) throws InvocationTargetException {
        // Goes through getItem, so an unknown or hidden UID throws IllegalArgumentException
        // instead of handing null to the invoker.
        FunctionalItem item = getItem(itemUID);
        return invoker.getProperty(item, property);
    }

    public void set(FunctionalItem item, String property, Object value) throws InvocationTargetException {
        invoker.setProperty(item, property, value);
    }

    public void set(String itemUID, String property, Object value) throws InvocationTargetException {
        invoker.setProperty(getItem(itemUID), property, value);
    }

    public Object invoke(FunctionalItem item, String operation, Object... parameters) throws InvocationTargetException {
        return invoker.invokeOperation(item, operation, parameters);
    }

    public Object invoke(String itemUID, String operation, Object... parameters) throws InvocationTargetException {
        return invoker.invokeOperation(getItem(itemUID), operation, parameters);
    }

    private void checkFIM() {
        if (!fimLoaded) {
            // Raised as an Error, so callers catching Exception do not intercept it.
            throw new NoClassDefFoundError("Failed to load " + FunctionalItem.class + " for bundle '" + bc.getBundle().getSymbolicName() + "'!");
        }
    }

    private void checkHelperPermission() {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new ServicePermission(FunctionalItemHelper.class.getName(), ServicePermission.GET));
        }
    }

    private void loadFIM(final Bundle bundle) {
        // Runs with this code's own privileges, so loading through the bundle does not depend on
        // the script caller's permissions.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                try {
                    // Succeeds only if the owner bundle can resolve the item class by name.
                    bundle.loadClass(FunctionalItem.class.getName());
                    fimLoaded = true;
                } catch (ClassNotFoundException ex) {
                    fimLoaded = false;
                }
                return null;
            }
        });
    }

    private FunctionalItem getItem(String itemUID) {
        // Uses the filtered get, so an item the caller may not access counts as not found.
        FunctionalItem item = items.get(itemUID);
        if (item == null) {
            throw new IllegalArgumentException("Item with UID '" + itemUID + "' not found!");
        }
        return item;
    }

}
