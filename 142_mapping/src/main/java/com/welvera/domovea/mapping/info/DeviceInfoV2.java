/*
 * V2 device contract: item properties plus adapter, a grouped-command exclusion flag and
 * configuration beans.
 */
package com.welvera.domovea.mapping.info;

import com.welvera.domovea.devices.objects.DeviceConfigurationBean;

import java.util.List;

public interface DeviceInfoV2 extends ItemInfoV2 {
	public String getAdapter();

	public boolean isExcludedOfGroupedCommands();

	public List<DeviceConfigurationBean> getConfiguration();
}
