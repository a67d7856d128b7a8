/*
 * Switches the topology when the installation changes. The base handler delivers opening events,
 * and each callback runs the base class logic first. Before an installation opens, the cached and
 * persisted topology is wiped. After it opens, the tree is reloaded from persistence, or a default
 * tree is built when the store is empty.
 */
package com.hg.osgi.fwk.services.topology.impl;

import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.TopologyInstallationSwitcher;
import com.hg.osgi.fwk.utils.events.AbstractInstallationSwitcherEventHandler;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component(immediate = true)
@Service
public class TopologyInstallationSwitcherImpl extends AbstractInstallationSwitcherEventHandler  implements TopologyInstallationSwitcher{

    @Reference
    private LocationsService locationsService;

    @Activate
    @Override
    protected void activate(BundleContext bc) {
        super.activate(bc);
    }

    @Deactivate
    @Override
    protected void deactivate() {
        super.deactivate();
    }

    @Override
    public void onAfterOpening(Long installationId) {
        super.onAfterOpening(installationId);
        // Also clears the lazy-load flag, so later reads use this freshly loaded cache.
        locationsService.loadFromPersistence();
    }

    @Override
    public void onBeforeOpening(Long installationId) {
        super.onBeforeOpening(installationId);
        locationsService.removeFromCacheAndPersistence();
    }

    protected void bindLocationsService(LocationsService locationsService) {
        this.locationsService = locationsService;
    }

    protected void unbindLocationsService(LocationsService service) {
        // Clears only when the departing instance is the one held, so a replacement bound first is
        // kept.
        if (this.locationsService == service) {
            this.locationsService = null;
        }
    }
}
