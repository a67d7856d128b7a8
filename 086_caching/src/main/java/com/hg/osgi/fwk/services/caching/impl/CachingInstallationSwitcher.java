/*
 * Links the cache to installation lifecycle events handled by the inherited event handler. Before
 * an installation opens, and after an open or close fails, it wipes both the in-memory cache and
 * its persisted copy. After an installation opens, it reloads the cache from persistence. Each
 * override calls super first, so the base handling runs before the cache work.
 */
package com.hg.osgi.fwk.services.caching.impl;

import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.utils.events.AbstractInstallationSwitcherEventHandler;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component(immediate = true)
@Service(CachingInstallationSwitcher.class)
public class CachingInstallationSwitcher extends AbstractInstallationSwitcherEventHandler {

    @Reference
    private CachingManager cachingManager;

    @Override
    @Activate
    protected void activate(BundleContext bc) {

        super.activate(bc);
    }

    @Override
    @Deactivate
    protected void deactivate() {
        super.deactivate();
    }

    @Override
    public void onAfterOpening(Long installationId) {
        super.onAfterOpening(installationId);

        // Runs after the installation is open, so the entries read are the ones persisted for it.
        cachingManager.loadFromPersistence();
    }

    @Override
    public void onBeforeOpening(Long installationId) {
        super.onBeforeOpening(installationId);
        // Clearing before the open means the later loadFromPersistence starts from an empty
        // in-memory map.
        cachingManager.removeFromCacheAndPersistence();
    }

    @Override
    public void onOpenFailed(Long installationId) {
        super.onOpenFailed(installationId);
        cachingManager.removeFromCacheAndPersistence();
    }

    @Override
    public void onCloseFailed(Long installationId) {
        super.onCloseFailed(installationId);
        cachingManager.removeFromCacheAndPersistence();
    }

    /**
     * Called by the component runtime to inject the declared CachingManager reference.
     */
    protected void bindCachingManager(CachingManager cachingManager) {
        this.cachingManager = cachingManager;
    }

    protected void unbindCachingManager(CachingManager manager) {
        // The field is cleared only if the departing service is the one currently bound, so a late
        // unbind of an older reference cannot drop a newer one.
        if (cachingManager == manager) {
            this.cachingManager = null;
        }
    }

}
