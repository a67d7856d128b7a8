/*
 * Presents an SCD settings GATT service as a ScdSettings item. Each getter or operation reads or
 * writes one characteristic of the wrapped service inside the inherited get and run helpers. The
 * property and operation names, plus the service's UUID and assigned name, are passed to
 * AbstractItem at construction.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.ScdSettings;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.SelfTestResults;

import java.io.IOException;

public class ScdSettingsImpl extends AbstractItem implements ScdSettings {
	private static final String[] PROPERTIES = { "interfaceVersion", "deviceName", "selfTestResults" };
	/**
	 * These names are the operations the item advertises; each matches a public method below.
	 */
	private static final String[] OPERATIONS = { "sendGenericCommand", "modeSelection" };

	private com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings service;

	public ScdSettingsImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings service) {
		super(ScdSettings.class.getName(), PROPERTIES, OPERATIONS, service.getUuid(), service.getAssignedName());
		this.service = service;
	}

	public int getInterfaceVersion() throws IOException {
		return (int) get(() -> service.getInterfaceVersionCharacteristic().getInterfaceVersion());
	}

	public void setDeviceName(String value) throws IOException {
		run(() -> service.getDeviceNameCharacteristic().setDeviceName(value));
	}

	public void sendGenericCommand(byte genericCommand) throws IOException {
		run(() -> service.getGenericCommandsCharacteristic().setCommandMode(genericCommand));
	}

	public void modeSelection(byte selectedMode) throws IOException {
		run(() -> service.getModeSelectionCharacteristic().setMode(selectedMode));
	}

	public SelfTestResults getSelfTestResults() throws IOException {
		// Wraps the raw self-test value in SelfTestResultsImpl to meet the item-level interface.
		return new SelfTestResultsImpl(get(() -> service.getSelfTestResultsCharacteristic().getSelfTestResults()));
	}
}
