/*
 * Exposes a bundle filter on the software updatable and keeps its list of installed dependencies
 * in step with that filter. setFilter checks write permission and syntax, then only stores the
 * string in the configuration under PID. The cached filterString and the dependency list change
 * only when the filter handler calls filterUpdated. This object is set as the handler's listener
 * in register and cleared in unregister.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.things.agent.items.su.BundleSoftwareUpdatable;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;

public class BundleSoftwareUpdatableImpl extends SoftwareUpdatableImpl implements BundleSoftwareUpdatable, FilterListener {
    private final ConfigurationAdmin configurationAdmin;
    private String filterString;
    final FilterHandler filterHandler;

    public BundleSoftwareUpdatableImpl(DownloadManager downloadManager, InstallationManager installationManager, ExecutorService executor,
                                       ConfigurationAdmin configurationAdmin, FilterHandler filterHandler) {
        super(downloadManager, installationManager, executor);
        this.configurationAdmin = configurationAdmin;
        this.filterHandler = filterHandler;
        // Seeds the cached value from the handler, so getFilter returns something before any
        // filterUpdated callback arrives.
        this.filterString = filterHandler.getFilterString();
    }

    @Override
    public <I> ServiceRegistration<I> register(BundleContext bc, FunctionalItemAdminSpi adminSpi) {
        // Attaches this object as the receiver of filter changes before the superclass
        // registration runs.
        filterHandler.setListener(this);
        return super.register(bc, adminSpi);
    }

    @Override
    public void unregister() {
        // The listener is cleared before the superclass unregisters, so the handler no longer
        // calls back into this item.
        filterHandler.setListener(null);
        super.unregister();
    }

    public String getFilter() {
        checkFIPermission("filter", "READ");
        return filterString;
    }

    public void setFilter(String filterString) throws IOException {
        checkFIPermission("filter", "WRITE");
        try {
            // Uses the bundleContext held by the superclass. An invalid string becomes an
            // IllegalArgumentException, and nothing is saved.
            FilterHandler.validateFilterSyntax(bundleContext, filterString);
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException("Invalid filter syntax " + filterString, e);
        }

        // Does not touch filterString. The new value shows up only after the handler reports it
        // through filterUpdated.
        FilterHandler.saveFilterToConfiguration(configurationAdmin, BundleSoftwareUpdatableConfiguration.PID, BundleSoftwareUpdatableConfiguration.FILTER_PROPERTY_ID, filterString);
    }

    @Override
    public void filterUpdated(String newFilterString, Filter newFilter) {
        // The old value is captured before it is overwritten, so the change event carries both the
        // previous and the new string.
        String oldFilterString = filterString;
        filterString = newFilterString;
        propertyChanged("filter", newFilterString, oldFilterString, false);
        // Recomputes the installed dependencies with the already-parsed Filter, not the string.
        updateInstalledDependencies(installedSoftwareManager.update(bundleContext, newFilter));
    }
}
