/*
 * Base for a functional item that creates and removes other functional items and is itself
 * registered as one. create checks an EXEC permission and that the class name is one of
 * getSupportedClasses, runs createFunctionalItemInternal through the privileged path as
 * CREATE_ITEM, checks the new item's factory.uid attribute and registers it with this factory's
 * bundle context and admin SPI. remove finds a registered item by uid, confirms its factory.uid
 * service property names this factory, and unregisters it with its stored data cleared.
 * Unregistering the factory also tries to unregister, keeping their data, the items whose
 * factory.uid matches. Creating and removing need the factory registered, since they read its
 * bundle context.
 */
package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.impl.services.fim.Activator;
import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.util.ldap.LDAPFilterUtil;

import java.security.AccessControlContext;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The base abstract class of Functional Item Factories.
 * 
 */
@ConsumerType
public abstract class AbstractFunctionalItemFactory<T extends FunctionalItem>
        extends AbstractFunctionalItem
        implements FunctionalItemFactory<T> {    
    /**
     * Action type handled by this class's dispatchPrivileged; distinct from the base SET_NAME and
     * SET_TAGS values 0 and 1.
     */
    protected static final int CREATE_ITEM = 100;

    /**
     * LDAP filter prefix; the escaped value and a closing parenthesis are appended, so uid f1
     * gives (uid=f1) and the next prefix gives (factory.uid=f1).
     */
    private static final String FI_UID_FILTER_PFX = "(uid=";

    private static final String FACTORY_UID_FILTER_PFX = "(factory.uid=";

    /**
     * Single "supportedClasses" entry, published as a service property by the base registration.
     */
    private final Map attributes;
    
    protected AbstractFunctionalItemFactory(String uid) {
        this(uid, null, null);
    }
    
    protected AbstractFunctionalItemFactory(String uid, List<String> fiInterfaces, AccessControlContext accessControlContext) {
        super(uid, fiInterfaces, accessControlContext);
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are initialised and must not depend on them.
        Set<String> supportedClasses = getSupportedClasses();
        if (supportedClasses == null || supportedClasses.isEmpty()) {
            throw new IllegalArgumentException("A list of supported functional items expected for factory '" + uid + '\'');
        }
        attributes = Collections.singletonMap("supportedClasses", getSupportedClasses());
    }

    public Map<String, ?> getAttributes() {
        return attributes;
    }
    
    /**
     * The context is captured before super.unregister clears it, so the factory's items can still
     * be found afterwards; an unregistered factory does nothing.
     */
    public void unregister() {
        BundleContext aBundleContext;
        synchronized (lock) {
            aBundleContext = bundleContext;
        }
        if (aBundleContext != null) {
            super.unregister();
            unregisterItems(aBundleContext);
        }
    }
    
    /**
     * Returns false on a filter syntax error or when no items match, and true otherwise even if
     * some removals failed; a failure is logged only when item debugging is on, and every service
     * is released in the finally block.
     */
    protected boolean unregisterItems(BundleContext context) {
        checkContext(context);
        ServiceReference[] refs;
        try {
            refs = context.getServiceReferences(
                    FunctionalItem.class.getName(),
                    FACTORY_UID_FILTER_PFX + LDAPFilterUtil.escapeValue(uid) + ')');
        } catch (InvalidSyntaxException e) {
            return false;
        }

        if (refs == null || refs.length == 0) {
            return false;
        }

        for (int i = 0; i < refs.length; i++) {
            FunctionalItem item = (FunctionalItem) context.getService(refs[i]);
            if (item != null) {
                try{
                    unregisterFunctionaItem(item, false);
                } catch (Throwable t) {
                    if (Log.getDebugItems()) {
                        Log.debugItems("Unable to remove functional item '" + item.getUID() + '\'', t);
                    }
                } finally {
                    context.ungetService(refs[i]);
                }
            }
        }
        return true;
    }
    
    /**
     * Permission, supported class and non-null properties are checked before any privileged work;
     * a null result from createFunctionalItemInternal is an error.
     */
    public T create(String className, Map<String, ?> creationProperties) {
        checkFIPermission("create", "EXEC");
        checkFunctionalItemsClass(className);
        if (creationProperties == null) {
            throw new IllegalArgumentException("Null creation properties not allowed by factory '" + uid + '\'');
        }
        @SuppressWarnings("unchecked")
        T item = (T) doPrivileged(CREATE_ITEM, className, creationProperties, null);
        if (item == null) {
            throw new IllegalArgumentException("The factory '" + uid + "' was not able to create functional item for '"
                    + className + "' and creation properties '" + creationProperties + '\'');
        }
        BundleContext context;
        synchronized (lock) {
            context = bundleContext;
        }
        checkContext(context);
        registerFunctionalItem(item, context);
        return item;
    }
    
    /**
     * Runs inside the privileged action; return null when no item can be built. The item needs a
     * factory.uid attribute equal to this factory's uid, or registration rejects it.
     */
    protected abstract T createFunctionalItemInternal(String className,
            Map<String, ?> creationProperties);
    
    public void remove(String functionalItemUID) {
        checkFIPermission("remove", "EXEC");
        if (functionalItemUID == null) {
            Activator.throwIllegalArgumentException("Unable to remove functional item with 'null' UID", Log.ITEMS);
        }
        BundleContext context;
        synchronized (lock) {
            context = bundleContext;
        }
        checkContext(context);
        ServiceReference[] refs = null;
        try {
            refs = context.getServiceReferences(
                        FunctionalItem.class.getName(),
                        FI_UID_FILTER_PFX + LDAPFilterUtil.escapeValue(functionalItemUID) + ')');
        } catch (InvalidSyntaxException e) {}
        // Only the first matching reference is checked and used.
        if (refs == null ||
                refs.length == 0 ||
                !uid.equals(refs[0].getProperty("factory.uid"))) {
            Activator.throwIllegalArgumentException("Unable to find functional item '" + functionalItemUID + "' created by factory '"
                    + uid + '\'', Log.ITEMS);
        }
        FunctionalItem item = (FunctionalItem) context.getService(refs[0]);
        if (item == null) {
            Activator.throwIllegalArgumentException("No functional item with UID '" + functionalItemUID + '\'', Log.ITEMS);
        }
        try {
            unregisterFunctionaItem(item, true);
        } finally {
            context.ungetService(refs[0]);
        }
    }
    
    /**
     * Only AbstractFunctionalItem subclasses can be registered, and they receive this factory's
     * admin SPI.
     */
    protected void registerFunctionalItem(FunctionalItem item, BundleContext context) {
        if (item instanceof AbstractFunctionalItem) {
            checkFunctionalItemsAttributes(item);
            ((AbstractFunctionalItem) item).register(context, fiAdminSpi);
        } else {
            Activator.throwIllegalArgumentException("The register operation is not provided by factory UID '" + uid + '\'', Log.ITEMS);
        }
    }

    protected void unregisterFunctionaItem(FunctionalItem item, boolean clearItemData) {
        if (item instanceof AbstractFunctionalItem) {
            ((AbstractFunctionalItem) item).unregister(clearItemData);
        } else {
            Activator.throwIllegalArgumentException("The unregister operation is not provided by factory UID '" + uid + '\'', Log.ITEMS);
        }
    }

    protected void checkFunctionalItemsClass(String className) {
        if (getSupportedClasses().contains(className) == false) {
            throw new IllegalArgumentException("The '" + className + "' is not supported by factory '" + uid + '\'');
        }
    }

    protected void checkFunctionalItemsAttributes(FunctionalItem item) {
        // uid.equals also rejects a missing attribute, because a null value never matches.
        Object factoryUID = item.getAttributes().get("factory.uid");
        if (!uid.equals(factoryUID)) {
            throw new IllegalArgumentException(new StringBuilder().append("The functional item '").append(item.getUID())
                    .append("' should have an attribute '").append("factory.uid").append("' with value '")
                    .append(uid).append('\'').toString());
        }
    }
    
    private void checkContext(BundleContext context) {
        // A null context means the factory is not registered, which is reported as closed.
        if (context == null) {
            throw new IllegalStateException("The factory '" + uid + "' is closed.");
        }
    }
    
    /**
     * CREATE_ITEM returns the new item; other types go to the base for name and tags.
     */
    protected Object dispatchPrivileged(int type, Object first, Object second, Object third) {
        switch (type) {
        case CREATE_ITEM:
            return createFunctionalItemInternal((String) first, (Map<String, ?>) second);
        default: 
            return super.dispatchPrivileged(type, first, second, third);
        }     
    }
}
