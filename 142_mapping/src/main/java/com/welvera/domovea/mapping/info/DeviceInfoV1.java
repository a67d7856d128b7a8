/*
 * Extends the V1 item contract with getting and setting named KNX properties.
 */
package com.welvera.domovea.mapping.info;

public interface DeviceInfoV1 extends ItemInfoV1 {

	public void setKnxProperty(String name, String value);

	public String getKnxProperty(String name);
}
