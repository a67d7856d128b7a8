package com.welvera.knxng.services.easyexport.impl;

import com.welvera.knxng.services.easyexport.ExportManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class aims to provide an implementation of the
 * {@link InstallationSwitcherListener} service. It is notified of an
 * installation switch in order to clear the domovea export data.
 * 
 */
@Component(immediate = true)
@Service(value = InstallationSwitcherListener.class)
public class DomoveaExportInstallationSwitcher extends AbstractInstallationSwitcherListener
        implements InstallationSwitcherListener
{

    /** The logger */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Mandatory static reference, so the listener is active only while an ExportManager is
     * available.
     */
    @Reference
    private ExportManager domoveaExportManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBeforeOpening(final Long installationId)
    {
        // The base class handling runs before the export data is cleared.
        super.onBeforeOpening(installationId);
        // Export data belongs to the previous installation and must not survive a switch.
        domoveaExportManager.clearData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpenFailed(final Long installationId)
    {
        logger.debug("onOpenFailed method called for installationId:{}", installationId);
        // Cleared here too, so no stale data from the previous installation remains after a failed
        // open.
        domoveaExportManager.clearData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCloseFailed(final Long installationId)
    {
        logger.debug("onCloseFailed method called for installationId:{}", installationId);
        // A failed close also leaves the export data in an uncertain state, so it is discarded.
        domoveaExportManager.clearData();
    }

    /**
     * @param domoveaExportManager
     *            the domoveaExportManager to set
     */
    protected void bindDomoveaExportManager(final ExportManager domoveaExportManager)
    {
        this.domoveaExportManager = domoveaExportManager;
    }

    /**
     * @param domoveaExportManager
     *            the domoveaExportManager to unset
     */
    protected void unbindDomoveaExportManager(final ExportManager domoveaExportManager)
    {
        // Only clears the field if the unbound service is the one currently held, so a late unbind
        // of an old instance does not drop a newer one.
        if (this.domoveaExportManager == domoveaExportManager)
        {
            this.domoveaExportManager = null;
        }
    }

}
