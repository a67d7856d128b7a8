/*
 * Publishes the DeviceConfigAdmin service and answers its read queries from the SPI configuration
 * manager. Each public query checks BaseSecurity.hasSecurity: when it is on, the call goes through
 * DAApiConfigurationSecurityImpl, which dispatches back to the matching Secure method; otherwise
 * the Secure method is called directly. setSpiConfigurationManager must be called before any
 * query. Registration errors are logged only while the core is still open.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.config.SpiConfigurationManager;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfigAdmin;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DeviceConfigAdminImpl implements DeviceConfigAdmin {

	private DACore da;
	private BundleContext bc;

	private SpiConfigurationManager spiConfigurationManager;
	private ServiceRegistration<DeviceConfigAdmin> servReg;

	private DAApiConfigurationSecurityImpl secImpl;

	public DeviceConfigAdminImpl(final BundleContext bc, final DACore da, final DAApiConfigurationSecurityImpl secImpl) {
		this.bc = bc;
		this.da = da;
		this.secImpl = secImpl;
	}

	public void setSpiConfigurationManager(final SpiConfigurationManager spiConfigurationManager) {
		this.spiConfigurationManager = spiConfigurationManager;
	}

	public void registerDeviceConfigAdmin() {
		try {
			// registerService throws IllegalStateException when the bundle context is no longer
			// valid; that is expected during shutdown, so it is logged only if the core is not
			// closed.
			servReg = bc.registerService(DeviceConfigAdmin.class, this, null);
		} catch (IllegalStateException ex) {
			if (da.isClosed()) return;

			DAApiLog.errorDeviceConfig(ex.getMessage(), ex);
		}
	}

	public void unregisterDeviceConfigAdmin() {
		// The field is cleared before unregistering, so a second call finds null and returns at
		// once.
		ServiceRegistration<DeviceConfigAdmin> servReg = this.servReg;
		this.servReg = null;

		if (servReg == null) return;

		try {
			servReg.unregister();
		} catch (IllegalStateException ex) {
			if (da.isClosed()) return;

			DAApiLog.errorDeviceConfig(ex.getMessage(), ex);
		}
	}

	public Set<DeviceConfiguration> getConfigurations() {
		if (BaseSecurity.hasSecurity()) {
			@SuppressWarnings("unchecked")
			Set<DeviceConfiguration> privileged = (Set<DeviceConfiguration>) secImpl.privileged(DAApiConfigurationSecurityImpl.DCA_GET_CONFIGS, this);
			return privileged;
		} else {
			return getConfigurationsSecure();
		}
	}

	public Set<DeviceConfiguration> getConfigurationsSecure() {
		// The manager's set is copied into a new HashSet unless it is empty, in which case a
		// shared empty set from CommonUtility is returned.
		Set<DeviceConfiguration> allConfigurations = spiConfigurationManager.getConfigurations(true);
		if (allConfigurations.isEmpty()) return CommonUtility.emptySet();

		return new HashSet<DeviceConfiguration>(allConfigurations);
	}

	public DeviceConfiguration getConfiguration(final String uid) {
		if (BaseSecurity.hasSecurity()) {
			return (DeviceConfiguration) secImpl.privileged(DAApiConfigurationSecurityImpl.DCA_GET_CONFIG, this, uid);
		} else {
			return getConfigurationSecure(uid);
		}
	}

	public DeviceConfiguration getConfigurationSecure(final String uid) {
		// A null UID is rejected here, before the manager is asked, so both the direct and the
		// privileged path throw the same error.
		if (uid == null) throw new IllegalArgumentException("UID is null.");

		return (DeviceConfiguration) spiConfigurationManager.getConfiguration(uid);
	}

	public Set<ConfigurationInfo> getConfigurationInfos() {
		if (BaseSecurity.hasSecurity()) {
			@SuppressWarnings("unchecked")
			Set<ConfigurationInfo> privileged = (Set<ConfigurationInfo>) secImpl.privileged(DAApiConfigurationSecurityImpl.DCA_GET_CONFIG_INFOS, this);
			return privileged;
		} else {
			return getConfigurationInfosSecure();
		}
	}

	public Set<ConfigurationInfo> getConfigurationInfosSecure() {
		// Returns the manager's set of configuration IDs as given, without the empty-set or copy
		// handling used by getConfigurationsSecure.
		return spiConfigurationManager.getConfigurationIDs(true);
	}

}
