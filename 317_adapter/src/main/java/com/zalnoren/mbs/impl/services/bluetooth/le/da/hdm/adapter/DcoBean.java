/*
 * Groups a DC provider ID, a GATT service UUID and an array of DCOs; fields are set only in the
 * constructor, and the getters return the stored references, the array included.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;

public class DcoBean {
	private String dcProviderId;
	private String gattServiceUuid;
	private BleDcSpi[] dcos;

	public DcoBean(String dcProviderId, String gattServiceUuid, BleDcSpi[] dcos) {
		this.dcProviderId = dcProviderId;
		this.gattServiceUuid = gattServiceUuid;
		this.dcos = dcos;
	}

	public String getDcProviderID() {
		return dcProviderId;
	}

	public String getGattServiceUuid() {
		return gattServiceUuid;
	}

	public BleDcSpi[] getDcos() {
		return dcos;
	}
}
