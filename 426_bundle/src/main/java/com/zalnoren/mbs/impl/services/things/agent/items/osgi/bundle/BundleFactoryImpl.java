/*
 * Exposes installed OSGi bundles as functional items. Only bundles whose manifest headers match a
 * configurable filter are registered. The compiled filter and its source string are swapped
 * together under a lock. After each swap, updated walks every installed bundle, unregistering
 * items whose bundle no longer matches and creating items for matching bundles that have none.
 * install and createFunctionalItemInternal install a bundle, optionally start it, and return its
 * item. setFilter only validates and persists a new value; the live filter changes only when
 * updated is called with it.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle;
import com.zalnoren.mbs.services.things.agent.items.osgi.bundle.BundleFactory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleFactoryImpl extends AbstractFunctionalItemFactory<com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle> implements BundleFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(BundleFactoryImpl.class);
    /**
     * This is read once at class load. When it is null, the install paths call installBundleSecure
     * directly instead of through doPrivileged.
     */
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();
    /**
     * Shared filters for the empty and "*" cases, so neither needs parsing by the framework.
     */
    private static final NeverMatchingFilter NEVER_MATCHING_FILTER = new NeverMatchingFilter();
    private static final AlwaysMatchingFilter ALWAYS_MATCHING_FILTER = new AlwaysMatchingFilter();
    public static final Class<?>[] CLASS_ARRAY_STRING = new Class[]{String.class};
    public static final Class<?>[] CLASS_ARRAY_BOOLEAN = new Class[]{Boolean.class};
    /**
     * Guards the filter swap and bundle walk in updated, item lookup-and-create in
     * initBundleItemSync, and filter reads in isBundleMatching. Java monitors are reentrant, so
     * updated can reach both of the others while holding it.
     */
    private final Object lock = new Object();
    /**
     * A bundle with this id gets its item flagged as the management bundle.
     */
    private final long currentBundleID;
    /**
     * Both metadata fields are built lazily on the first getCreationMetadata call and then reused.
     */
    private Map<String, FieldMetadata> defaultCreationMetadata;
    private CreationMetadata creationMetadata;
    /**
     * Source text of filter, compared in updateFilter to skip rebuilding an unchanged value.
     */
    private String filterString;
    private ConfigurationAdmin configurationAdmin;
    private Filter filter;

    public BundleFactoryImpl(BundleContext context, ConfigurationAdmin configurationAdmin, Map<String, Object> properties) {
        super("edge:services:bundles");
        this.currentBundleID = context.getBundle().getBundleId();
        this.configurationAdmin = configurationAdmin;
        String filterString = (String)properties.get("filter");
        filterString = convertFilter(filterString);

        try {
            // On bad syntax the factory still starts, but with a never-matching filter and
            // filterString left null, so the next updated call always rebuilds.
            this.initializeFilter(context, filterString);
        } catch (InvalidSyntaxException e) {
            LOGGER.warn("Could not initialize filter", e);
            this.filter = NEVER_MATCHING_FILTER;
        }

    }

    public String getFilter() {
        this.checkFIPermission("filter", "READ");
        return this.filterString;
    }

    public void setFilter(String filterString) throws IOException {
        this.checkFIPermission("filter", "WRITE");

        try {
            // The created filter is discarded. This call only checks syntax, so a bad value throws
            // before the stored configuration is touched.
            createFilter(this.bundleContext, filterString);
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException("Illegal filter value: " + filterString, e);
        }

        Configuration configuration = this.configurationAdmin.getConfiguration("com.zalnoren.mbs.things.agent.items.osgi.bundle.pid");
        Dictionary<String, Object> properties = configuration.getProperties();
        // Null when the configuration has no properties yet, so a fresh table is started.
        if (properties == null) {
            properties = new Hashtable<>(2);
        }

        // Only the persisted value changes here; this.filter and this.filterString stay as they
        // were.
        properties.put("filter", convertFilter(filterString));
        configuration.update(properties);
    }

    public void updated(BundleContext bundleContext, Map<String, Object> properties) {
        // The lock is held across the whole bundle walk, so isBundleMatching and
        // initBundleItemSync callers wait until every bundle reflects the new filter.
        synchronized(this.lock) {
            try {
                String filterString = (String)properties.get("filter");
                filterString = convertFilter(filterString);
                this.updateFilter(bundleContext, filterString);
                // Runs even when the filter is unchanged, so any matching bundle still lacking an
                // item gets one.
                this.updateBundles();
            } catch (InvalidSyntaxException e) {
                // initializeFilter throws before assigning anything, so the previous filter stays
                // active and this logs the old string.
                LOGGER.warn("Could not crate filter {}", this.filterString, e);
            }

        }
    }

    private void updateFilter(BundleContext bundleContext, String filterString) throws InvalidSyntaxException {
        // Example: receiving "(Bundle-Vendor=x)" twice rebuilds and notifies only the first time.
        if (this.filterString == null || !this.filterString.equals(filterString)) {
            String oldFilterString = this.filterString;
            this.initializeFilter(bundleContext, filterString);
            // Listeners are notified only after the new filter is in place, with the new value
            // before the old.
            this.propertyChanged("filter", filterString, oldFilterString, false);
        }

    }

    private void initializeFilter(BundleContext bundleContext, String filterString) throws InvalidSyntaxException {
        this.filter = createFilter(bundleContext, filterString);
        // Assigned only after createFilter succeeds, so a failure leaves both fields unchanged.
        this.filterString = filterString;
    }

    private static String convertFilter(String filterString) {
        return Configurable.STRING.convert(filterString, "");
    }

    // An empty filter matches no bundle, "*" matches every bundle.
    private static Filter createFilter(BundleContext bundleContext, String filterString) throws InvalidSyntaxException {
        if (filterString != null && !filterString.isEmpty()) {
            // Any other string is parsed by the framework, which throws InvalidSyntaxException on
            // bad text; the result is matched against bundle headers.
            return filterString.equals("*") ? ALWAYS_MATCHING_FILTER : bundleContext.createFilter(filterString);
        } else {
            return NEVER_MATCHING_FILTER;
        }
    }

    private void updateBundles() {
        org.osgi.framework.Bundle[] bundles = this.bundleContext.getBundles();

        for (org.osgi.framework.Bundle bundle : bundles) {
            this.updateBundle(bundle);
        }

    }

    private void updateBundle(org.osgi.framework.Bundle osgiBundle) {
        // Lookup by numeric bundle id; null means no item exists for this bundle.
        com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle bundleFunctionalItem = Util.findBundle(this.bundleContext, osgiBundle.getBundleId());
        // A non-matching bundle loses its item only when it is a BundleImpl. A matching bundle
        // that already has an item is left alone.
        if (!this.isBundleMatching(osgiBundle)) {
            if (bundleFunctionalItem instanceof BundleImpl) {
                ((BundleImpl)bundleFunctionalItem).unregister();
            }
        } else if (bundleFunctionalItem == null) {
            try {
                // Thrown when all three UID attempts in initBundleItem fail. The walk then
                // continues with the next bundle.
                this.initBundleItemSync(osgiBundle);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Could not initialize bundle {}.", osgiBundle.getSymbolicName());
            }
        }

    }

    public Set<String> getSupportedClasses() {
        return Collections.singleton(com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle.class.getName());
    }

    public CreationMetadata getCreationMetadata(String uid) {
        try {
            // The uid argument is ignored; every call returns the same metadata object.
            if (this.defaultCreationMetadata == null) {
                this.initDefaultMetadata();
            }

            if (this.creationMetadata == null) {
                this.creationMetadata = new CreationMetadata("1.0.0", "edge:services:bundles", this.defaultCreationMetadata);
            }
        } catch (Exception e) {
            LOGGER.error("Something went wrong when trying to obtain creation metadata.", e);
            // Any failure, including the NoSuchMethodException declared by initDefaultMetadata,
            // reaches callers as IllegalArgumentException.
            throw new IllegalArgumentException("Something went wrong when trying to obtain creation metadata.", e);
        }

        return this.creationMetadata;
    }

    /**
     * Intentionally empty: items register themselves via BundleImpl.register in initBundleItem,
     * and only when the bundle matches.
     */
    protected void registerFunctionalItem(FunctionalItem item, BundleContext context) {
    }

    @Override
    protected com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle createFunctionalItemInternal(String uid, Map<String, ?> properties) {
        // These keys match the creation metadata. A missing "-s" gives null, which
        // installBundleSecure treats as false. Values of other types fail the casts with
        // ClassCastException.
        String location = (String)properties.get("location");
        Boolean isStartOn = (Boolean)properties.get("-s");
        // Under a security manager, the install runs with this code's own permissions rather than
        // the caller's.
        return SECURITY_MANAGER != null ? AccessController.doPrivileged((PrivilegedAction<com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle>)() -> {
            return this.installBundleSecure(location, isStartOn);
        }) : this.installBundleSecure(location, isStartOn);
    }

    public com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle install(String location, boolean autoStart) throws BundleException {
        this.checkFIPermission("install", "EXEC");
        if (SECURITY_MANAGER != null) {
            try {
                // PrivilegedExceptionAction lets the checked BundleException escape the lambda.
                // Since it is the only checked exception thrown inside, the cast on unwrapping
                // holds.
                return AccessController.doPrivileged((PrivilegedExceptionAction<com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle>)() -> {
                    return this.installBundleSecure(location, autoStart);
                });
            } catch (PrivilegedActionException e) {
                throw (BundleException)e.getException();
            }
        } else {
            return this.installBundleSecure(location, autoStart);
        }
    }

    private com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle installBundleSecure(String location, Boolean autoStart) {
        try {
            // Boolean.TRUE.equals maps both null and false to false. BundleException is rewrapped
            // because createFunctionalItemInternal cannot throw checked exceptions.
            return this.installBundleSecure(location, Boolean.TRUE.equals(autoStart));
        } catch (BundleException e) {
            LOGGER.error("Could not install bundle from {}.", location, e);
            throw new IllegalArgumentException("Could not install bundle from " + location, e);
        }
    }

    private com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle installBundleSecure(String location, boolean autoStart) throws BundleException {
        // Per OSGi, a location already installed returns the existing bundle. initBundleItemSync
        // then returns that bundle's existing item, if it has one.
        org.osgi.framework.Bundle bundle = this.bundleContext.installBundle(location);
        if (autoStart) {
            try {
                // A start failure is only logged; the bundle stays installed and still gets an
                // item.
                BundleOperationHandler.execDoPrivileged(bundle::start);
            } catch (BundleException | RuntimeException e) {
                // The exception is the last array element, so SLF4J logs its stack trace.
                LOGGER.warn("Could not start bundle {}, installed from location {}.", new Object[]{bundle, location, e});
            }
        }

        // An item is returned even when the bundle does not match the filter; it is simply not
        // registered.
        return this.initBundleItemSync(bundle);
    }

    public void remove(String functionalItemUID) {
        this.checkFIPermission("remove", "EXEC");

        try {
            com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle bundleItem = Util.findBundle(this.bundleContext, functionalItemUID);
            // This IllegalArgumentException is caught by the outer catch and rewrapped, so callers
            // always see the "Could not remove" message.
            if (!(bundleItem instanceof BundleImpl)) {
                LOGGER.error("No bundle item matched for UID {}.", functionalItemUID);
                throw new IllegalArgumentException("No bundle item matched for UID " + functionalItemUID);
            } else {
                ((BundleImpl)bundleItem).uninstallBundle(false);
            }
        } catch (Exception e) {
            LOGGER.error("Could not remove functional item with uid {}", functionalItemUID, e);
            throw new IllegalArgumentException("Could not remove functional item with uid " + functionalItemUID, e);
        }
    }

    public com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle initBundleItemSync(org.osgi.framework.Bundle bundle) {
        synchronized(this.lock) {
            // Lookup and creation share the lock, so once the first caller registers an item, a
            // concurrent call for the same bundle returns it instead of creating another.
            com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle bundleItem = Util.findBundle(this.bundleContext, bundle.getBundleId());
            if (bundleItem != null) {
                return bundleItem;
            } else {
                LOGGER.debug("Creating functional item for installed bundle {} ...", bundle);
                return this.initBundleItem(bundle);
            }
        }
    }

    // If the UID is taken, retries with the version appended, then with the bundle id as well.
    public com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle initBundleItem(org.osgi.framework.Bundle bundle) {
        // Computed once; a non-matching bundle still gets a BundleImpl, but it is never
        // registered.
        boolean bundleMatches = this.isBundleMatching(bundle);
        boolean isManagementBundle = this.currentBundleID == bundle.getBundleId();
        // Example: symbolic name "org.example.foo", version 1.2.0, id 42 tries
        // "Bundle:org.example.foo", then "Bundle:org.example.foo:1.2.0", then
        // "Bundle:org.example.foo:1.2.0:42".
        BundleImpl bundleItem = new BundleImpl("Bundle:" + bundle.getSymbolicName(), bundle, isManagementBundle);

        try {
            if (bundleMatches) {
                bundleItem.register(this.bundleContext, this.fiAdminSpi);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("Cannot register bundle item with UID {}.", bundleItem.getUID(), e);
            String bundleItemUID = bundleItem.getUID() + ":" + bundle.getVersion().toString();
            bundleItem = new BundleImpl(bundleItemUID, bundle, isManagementBundle);

            try {
                if (bundleMatches) {
                    bundleItem.register(this.bundleContext, this.fiAdminSpi);
                }
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Cannot register bundle item with UID {} either.", bundleItem.getUID(), ex);
                bundleItemUID = bundleItemUID + ":" + bundle.getBundleId();
                bundleItem = new BundleImpl(bundleItemUID, bundle, isManagementBundle);
                // A third failure propagates as IllegalArgumentException, which updateBundle logs
                // and skips.
                if (bundleMatches) {
                    bundleItem.register(this.bundleContext, this.fiAdminSpi);
                }
            }
        }

        return bundleItem;
    }

    private void initDefaultMetadata() throws NoSuchMethodException {
        this.defaultCreationMetadata = new HashMap<>();
        // "location" takes a String and "-s" a Boolean, the same keys createFunctionalItemInternal
        // reads.
        FieldMetadata locationMetadata = FieldMetadata.createGenericFieldMetadata("location", CLASS_ARRAY_STRING, "Bundle location.", null, null, null);
        this.defaultCreationMetadata.put("location", locationMetadata);
        FieldMetadata startMetadata = FieldMetadata.createGenericFieldMetadata("-s", CLASS_ARRAY_BOOLEAN, "Start option.", null, null, null);
        this.defaultCreationMetadata.put("-s", startMetadata);
    }

    public boolean isBundleMatching(org.osgi.framework.Bundle bundle) {
        synchronized(this.lock) {
            // Matched against the bundle's manifest headers. Taking the lock ensures the read sees
            // a filter that updated has fully assigned.
            return this.filter.match(bundle.getHeaders());
        }
    }
}
