/*
 * Describes a device type and links it by id to a family and functional item.
 */
package com.welvera.domovea.devices.manager;

import java.util.List;

public interface DeviceType {

	public String getId();

	public String getName();

	public String getDeviceFamilyId();

	public String getFunctionalItemId();

	public List<Adapter> getAdapters();

	public boolean getIsDeprecated();

}
