/*
 * Exposes the device configurations held by a tracked DeviceConfigAdminSpi service to the DA
 * configuration layer, as an SpiConfigurationManager registered under the ID da.spi.config. The
 * constructor builds a DeviceConfigAdminSpiTracker that shares the caller's lock. It builds a
 * security dispatcher only when BaseSecurity reports security. init must run before open, because
 * the tracker's addingService uses the configuration manager and the callback that init installs.
 * Each query asks the tracker for the currently bound service and reports it as unregistered when
 * none is bound.
 */
package com.zalnoren.mbs.impl.services.da.daspi.config;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.config.SpiConfigurationManager;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class DASpiConfigurationManager implements SpiConfigurationManager {

    public static final String ID = "da.spi.config";
    private DeviceConfigAdminSpiTracker deviceConfigAdminSpiTracker;
    private DASpiConfigurationSecurityImpl secImpl;

    public DASpiConfigurationManager(Activator activator, DACore da, Object lock) {
        this.deviceConfigAdminSpiTracker = new DeviceConfigAdminSpiTracker(activator, da, lock);
        // secImpl stays null without security; the callback dispatches through it only when
        // BaseSecurity.hasSecurity() is true.
        this.secImpl = BaseSecurity.hasSecurity() ? new DASpiConfigurationSecurityImpl(da) : null;
    }

    public void init(ConfigurationManager configurationManager) {
        this.deviceConfigAdminSpiTracker.setConfigurationManager(configurationManager, secImpl);
    }

    public String getID() {
        return ID;
    }

    public void open(BundleContext bc) {
        this.deviceConfigAdminSpiTracker.open(bc);
    }

    public void close() {
        this.deviceConfigAdminSpiTracker.close();
    }

    public Set<DeviceConfiguration> getConfigurations(boolean hasToThrowException) {
        DeviceConfigAdminSpi configAdminSpi = this.deviceConfigAdminSpiTracker.getConfigAdminSpi();
        // When no service is bound and hasToThrowException is false, the caller gets null rather
        // than an empty set, so callers must tell "no service" apart from "no configurations".
        if (configAdminSpi == null) {
            if (hasToThrowException) {
                Utility.throwIllegalStateException("Can not get device configurations. DeviceConfigAdminSpi service is already unregistered",
                		DASpiLog.DEVICE_CONFIG);
            }
            
            return null;
        }
        return configAdminSpi.getConfigurations();
    }

    public DeviceConfiguration getConfiguration(Object configurationID) {
        // The ID is cast directly, so a non-String argument fails with ClassCastException before
        // the service is consulted.
        String configUID = (String)configurationID;
        DeviceConfigAdminSpi configAdminSpi = this.deviceConfigAdminSpiTracker.getConfigAdminSpi();
        if (configAdminSpi == null) {
            Utility.throwIllegalStateException("Can not get device configuration by configuration uid '" +
                    configUID + "'. DeviceConfigAdminSpi service is already unregistered",
                	DASpiLog.DEVICE_CONFIG);
            return null;
        }
        return configAdminSpi.getConfiguration(configUID);
    }
    
    public Set<ConfigurationInfo> getConfigurationIDs(boolean hasToThrowException) {
        DeviceConfigAdminSpi configAdminSpi = this.deviceConfigAdminSpiTracker.getConfigAdminSpi();
        if (configAdminSpi == null) {
            if (hasToThrowException) {
                Utility.throwIllegalStateException("Can not get config infos. DeviceConfigAdminSpi service is already unregistered",
                		DASpiLog.DEVICE_CONFIG);
            }
            return null;
        }

        Set<DeviceConfiguration> configurations = configAdminSpi.getConfigurations();
        // An empty result short-circuits to CommonUtility.emptySet() instead of allocating a new
        // set.
        if (configurations.isEmpty()) {
            return CommonUtility.emptySet();
        }

        // Infos are collected into a HashSet, so configurations whose infos are equal yield one
        // entry; for example, three configurations with two equal infos give a set of two.
        Set<ConfigurationInfo> configInfos = new HashSet<ConfigurationInfo>(configurations.size());
        for (DeviceConfiguration configuration : configurations) {
            configInfos.add(configuration.getInfo());
        }
        return configInfos;
    }
}
