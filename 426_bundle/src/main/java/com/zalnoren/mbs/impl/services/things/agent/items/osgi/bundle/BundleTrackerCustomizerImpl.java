/*
 * Mirrors an OSGi bundle tracker's events onto bundle functional items. When a bundle is added,
 * the factory creates its item. When a bundle changes, its item is updated, created or
 * unregistered, depending on whether the factory still matches the bundle. When a bundle is
 * removed, its item is unregistered. Items are found as services by bundle id through
 * Util.findBundle on the stored context. Add and change handling run inside
 * AccessController.doPrivileged when a security manager exists, while removal runs directly.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customization for the bundle tracker used for registering and unregistering bundle items.
 */
public class BundleTrackerCustomizerImpl implements BundleTrackerCustomizer<Bundle> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BundleTrackerCustomizerImpl.class);
    /**
     * Read once when the class initializes, so a security manager installed later does not switch
     * these callbacks to the privileged path.
     */
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    private final BundleContext context;
    private final BundleFactoryImpl bundleItemFactory;

    /**
     * Constructs the customizer with given context and factory for given bundles.
     *
     * @param bundleFactory the factory associated with customizer.
     * @param context the context on which customizer operates.
     */
    public BundleTrackerCustomizerImpl(BundleFactoryImpl bundleFactory, BundleContext context) {
        this.bundleItemFactory = bundleFactory;
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle addingBundle(Bundle bundle, BundleEvent event) {
        // doPrivileged makes permission checks stop at this frame, so the factory work is judged
        // by this code's permissions rather than those of the thread delivering the tracker event.
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                handleBundleInstalledSecure(bundle);
                return null;
            });
        } else {
            handleBundleInstalledSecure(bundle);
        }
        // Returning the non-null bundle tells the tracker to keep tracking it, so modifiedBundle
        // and removedBundle are called for it later, even if no item was created.
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modifiedBundle(Bundle bundle, BundleEvent event, Bundle object) {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                handleBundleChangedSecure(bundle);
                return null;
            });
        } else {
            handleBundleChangedSecure(bundle);
        }
    }

    @Override
    public void removedBundle(Bundle bundle, BundleEvent event, Bundle object) {
        // Runs without doPrivileged, unlike the add and change paths.
        handleBundleUninstalled(bundle);
    }

    private void handleBundleInstalledSecure(Bundle bundle) {
        try {
            this.bundleItemFactory.initBundleItemSync(bundle);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught and logged; any other exception from the
            // factory goes back to the tracker.
            LOGGER.warn("Could not create functional item for bundle {}.", bundle.getSymbolicName());
        }
    }

    private void handleBundleUninstalled(Bundle bundle) {
        com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle bundleItem = Util
                .findBundle(this.context, bundle.getBundleId());

        // Null means no item service carries this bundle id, for example when the factory never
        // created one.
        if (bundleItem == null) {
            LOGGER.debug("Could not find functional item for uninstalled bundle {}.", bundle);
            return;
        }

        if (bundleItem instanceof BundleImpl) {
            LOGGER.debug("Removing functional item for uninstalled bundle {} ...", bundle);
            try {
                ((BundleImpl) bundleItem).unregister();
            } catch (Exception e) {
                LOGGER.error("Failed to remove functional item for uninstalled bundle {}.", bundle, e);
            }
        } else {
            LOGGER.warn("Unexpected instance of functional item for uninstalled bundle {}.", bundle);
        }
    }

    private void handleBundleChangedSecure(Bundle bundle) {
        com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle bundleItem = Util
                .findBundle(this.context, bundle.getBundleId());

        // The factory's match result decides the branch: a match leads to creating or updating the
        // item, and no match leads to unregistering any existing item.
        if (this.bundleItemFactory.isBundleMatching(bundle)) {
            // exists now, does not exist before
            if (bundleItem == null) {
                LOGGER.debug("Could not find functional item for updated bundle {}.", bundle);
                // The bundle has started to match without an item, so the item is created just as
                // on add.
                this.bundleItemFactory.initBundleItemSync(bundle);
                return;
            }

            if (bundleItem instanceof BundleImpl) {
                LOGGER.debug("Updating functional item for bundle {} ...", bundle);
                try {
                    ((BundleImpl) bundleItem).updateFunctionalItemProperties(bundle);
                } catch (Exception e) {
                    LOGGER.error("Failed to update functional item for bundle {}.", bundle, e);
                }
            } else {
                LOGGER.warn("Unexpected instance of functional item for uninstalled bundle {}.", bundle);
            }

            return;
        }

        // exists before, does not exist now
        unregisterNonMatchingBundle(bundleItem, bundle);
    }

    /**
     * A null item means nothing was registered, so it returns quietly. Exceptions from unregister
     * are not caught here and reach the tracker callback.
     */
    private static void unregisterNonMatchingBundle(com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle
            bundleItem, Bundle bundle) {
        if (bundleItem instanceof BundleImpl) {
            LOGGER.debug("Unregistering functional item for bundle {} ...", bundle);
            ((BundleImpl) bundleItem).unregister();
        } else if (bundleItem == null) {
            return;
        } else {
            LOGGER.warn("Unexpected instance of functional item for bundle {}.", bundle);
        }
    }

}
