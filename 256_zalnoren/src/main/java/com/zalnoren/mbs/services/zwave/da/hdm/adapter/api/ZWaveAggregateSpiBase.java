/*
 * Base for aggregate device classes. It keeps the ZWaveMetaDeviceClass helpers and answers
 * per-child UID postfixes from a map that subclasses fill. It makes the wake-up, NIF,
 * initial-read, poll and get-after-set hooks no-ops.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import java.util.HashMap;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class ZWaveAggregateSpiBase extends ZWaveMetaDeviceClass implements ZWaveAggregateDeviceClassSpi {

	protected HashMap<ZWaveDeviceClassSpi, String> zwaveDCSpiToUIDPostfix;

	@Override
	public <T extends ZWaveDeviceClassSpi> String getUIDPostfix(T zwaveDeviceClassSpi) {
		// Returns null both when the map was never created and when the child has no entry, so a
		// caller cannot tell the two cases apart.
		return zwaveDCSpiToUIDPostfix != null ? zwaveDCSpiToUIDPostfix.get(zwaveDeviceClassSpi) : null;
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	@Override
	public void processWakeUp() {
	}

	@Override
	public void processNIF() {
	}

	@Override
	public void doInitialRead() {
	}

	@Override
	public void doFakeInitialRead() {
	}

	@Override
	public void poll() throws Exception {
	}
}
