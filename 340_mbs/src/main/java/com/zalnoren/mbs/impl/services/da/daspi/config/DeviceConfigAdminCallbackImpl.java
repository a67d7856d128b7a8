/*
 * Receives configuration change notifications from the DeviceConfigAdminSpi and forwards them to
 * the configuration manager's configuration thread. Each public entry point runs its Secure
 * counterpart directly, or, when BaseSecurity reports security, as a privileged action through
 * DASpiConfigurationSecurityImpl, whose dispatch method calls the Secure method. Both update and
 * add end in the same configurationsUpdated call.
 */
package com.zalnoren.mbs.impl.services.da.daspi.config;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationManager;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminCallback;

import java.util.Iterator;
import java.util.Set;

public class DeviceConfigAdminCallbackImpl implements DeviceConfigAdminCallback {

    private ConfigurationManager configurationManager;
    private DASpiConfigurationSecurityImpl secImpl;

    public DeviceConfigAdminCallbackImpl(ConfigurationManager configurationManager, DASpiConfigurationSecurityImpl secImpl) {
        this.configurationManager = configurationManager;
        this.secImpl = secImpl;
    }

    public void updateConfigurations(Set<ConfigurationInfo> configurationInfos) {
        if (BaseSecurity.hasSecurity()) {
            // secImpl must be non-null here; it is created only when security was active when
            // DASpiConfigurationManager was constructed.
            this.secImpl.privileged(DASpiConfigurationSecurityImpl.DCAC_UPDATE_CONFIGS, this, configurationInfos);
        } else {
            updateConfigurationsSecure(configurationInfos);
        }
    }

    public void updateConfigurationsSecure(Set<ConfigurationInfo> configurationInfos) {
        // The debug text lists each info as (uid,version), separated by commas; for example, two
        // infos give "The configuration are updated: (a,1),(b,2)".
        if (DASpiLog.getDebugDeviceConfig()) {
            StringBuffer buffer = new StringBuffer(128);
            buffer.append("The configuration are updated: ");
            boolean isNotFirst = false;
            for (Iterator<ConfigurationInfo> it = configurationInfos.iterator(); it.hasNext();) {
                if (isNotFirst) {
                    buffer.append(',');
                } else {
                    isNotFirst = true;
                }

                ConfigurationInfo configurationInfo = it.next();
                buffer.append('(').append(configurationInfo.getUID());
                buffer.append(',').append(configurationInfo.getVersion()).append(')');
            }

            DASpiLog.debugDeviceConfig(buffer.toString());
        }

        this.configurationManager.getConfigurationThread().configurationsUpdated(configurationInfos);
    }

    public void addConfigurations(Set<ConfigurationInfo> configurationInfos) {
        if (BaseSecurity.hasSecurity()) {
            this.secImpl.privileged(DASpiConfigurationSecurityImpl.DCAC_ADD_CONFIGS, this, configurationInfos);
        } else {
            addConfigurationsSecure(configurationInfos);
        }
    }

    /**
     * Added configurations are handled like updates: the configuration thread gets the same
     * configurationsUpdated call, but without debug logging.
     */
    public void addConfigurationsSecure(Set<ConfigurationInfo> configurationInfos) {
        this.configurationManager.getConfigurationThread().configurationsUpdated(configurationInfos);
    }
}
