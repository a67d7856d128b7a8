/*
 * Adapts a GATT SelfTest value to the item-level SelfTestResults interface; each of the six flags
 * is read straight from the wrapped object, with no caching or conversion.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.SelfTestResults;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SelfTest;

public class SelfTestResultsImpl implements SelfTestResults {
	/**
	 * Held as given; a null value would fail on the first getter call.
	 */
	private final SelfTest data;

	public SelfTestResultsImpl(SelfTest data) {
		this.data = data;
	}

	@Override
	public boolean isFailedADXL372() {
		return data.isFailedADXL372();
	}

	@Override
	public boolean isFailedBMM150() {
		return data.isFailedBMM150();
	}

	@Override
	public boolean isFailedMAX44009() {
		return data.isFailedMAX44009();
	}

	@Override
	public boolean isFailedMX25R8035F() {
		return data.isFailedMX25R8035F();
	}

	@Override
	public boolean isFailedTMP116() {
		return data.isFailedTMP116();
	}

	@Override
	public boolean isFailedCRC() {
		return data.isFailedCRC();
	}
}
