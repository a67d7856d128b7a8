/*
 * Keeps the device identifier mapping in step with installation switches: before an installation
 * opens its cache is cleared, and after it opens the cache is initialized, each time after the
 * base listener's own handling has run.
 */
package com.welvera.knxng.domovea.mapping.switcher.impl;

import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(InstallationSwitcherListener.class)
public class DomoveaMappingInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener {
    
    @Reference
    private DeviceIdentifierMapper deviceIdentifierMapper;

    @Override
    public void onAfterOpening(Long installationId) {
        super.onAfterOpening(installationId);
        // Runs after the base handling, so the cache is initialized only once the new installation
        // is open.
        deviceIdentifierMapper.initializeCache();
    }

    /**
     * Before an installation is opened, the device and channel identifier mapping cache is emptied
     * to avoid identifiers crossing installations.
     */
    @Override
    public void onBeforeOpening(Long installationId) {
        super.onBeforeOpening(installationId);
        deviceIdentifierMapper.clear();
    }

    protected void bindDeviceIdentifierMapper(DeviceIdentifierMapper deviceIdentifierMapper) {
        this.deviceIdentifierMapper = deviceIdentifierMapper;
    }

    protected void unbindDeviceIdentifierMapper(DeviceIdentifierMapper deviceIdentifierMapper) {
        // Clears only when the unbound instance is the one held, so a newer binding survives a
        // late unbind.
        if (this.deviceIdentifierMapper == deviceIdentifierMapper) {
            this.deviceIdentifierMapper = null;
        }
    }
}
