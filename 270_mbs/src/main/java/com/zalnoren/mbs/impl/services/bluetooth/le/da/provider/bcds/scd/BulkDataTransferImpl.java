/*
 * Item for a bulk data transfer GATT service, exposing a status property and download, delete and
 * stop operations. download and stop write a control byte to the service's control characteristic,
 * and delete sends a command to the device's settings service. Status reads map numeric codes 0 to
 * 3 to Status values. Incoming records are buffered in a BulkHistoryProducer; when a notification
 * reports status 2, the buffer is processed before the status change is reported.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.BulkDataTransfer;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;

/**
 * Bulk Data Transfer Service item implementation.
 */
public class BulkDataTransferImpl extends AbstractItem implements BulkDataTransfer {

	/**
	 * Built in the constructor with this item; it collects raw packets until process is called.
	 */
	private BulkHistoryProducer bulkHistoryProducer;
	private com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer service;
	private String deviceAddress;

	private final static String[] PROPERTIES = new String[] { "status" };

	private final static String[] OPERATIONS = new String[] { "download", "delete", "stop" };

	
	public BulkDataTransferImpl(String deviceAddress, com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer service, HistoryAdmin history, FunctionalItemHelper fiHelper, Timer timer) {
		// The service must be non-null, because its UUID and name are read here.
		super(BulkDataTransfer.class.getName(), PROPERTIES, OPERATIONS, service.getUuid(), service.getAssignedName());
		this.deviceAddress = deviceAddress;
		this.service = service;
		this.bulkHistoryProducer = new BulkHistoryProducer(this, deviceAddress, history, fiHelper, timer);
	}

	@Override
	public Status getStatus() throws IOException {
		return toStatus(get(() -> service.getBdtStatusCharacteristic().getCurrentStatus()));
	}

	@Override
	public void download() throws IOException {
		// Writes 1 to start the transfer, while stop writes 0.
		run(() -> service.getBdtControlCharacteristic().setControl((byte) 1));
	}

	@Override
	public void stop() throws IOException {
		run(() -> service.getBdtControlCharacteristic().setControl((byte) 0));
		// Reads the status back and reports it. refreshStatus logs a failed read instead of
		// throwing it, so stop still succeeds if only that read fails.
		refreshStatus();
	}

	@Override
	public void delete() throws IOException {
		// Looks up another service on the same device by UUID. The cast requires that service to
		// be an ScdSettings, or a ClassCastException is thrown.
		ScdSettings scdSettings = (ScdSettings) service.getDevice().getService("02A65821-0000-1000-2000-B05CB05CB05C");
		if (scdSettings == null) {
			throw new IOException("Cannot delete bulk data! ScdSettingsService was not found for device: " + deviceAddress);
		}
		// command mode 48 erases the bulk data
		run(() -> scdSettings.getGenericCommandsCharacteristic().setCommandMode(48));
	}

	/**
	 * Package-private hook for record notifications; packets only accumulate here.
	 */
	void bulkDataRecord(byte[] bulkRecord) {
		this.bulkHistoryProducer.addRawPacket(bulkRecord);
	}

	void bulkDataStatusChanged(byte status) {
		// status 2 means the transfer has finished
		if (2 == status) {
			this.bulkHistoryProducer.process();
		}
		// Every status byte is reported, and an unknown code is reported as null.
		propertyChanged(PROPERTIES[0], toStatus(status));
	}

	void refreshStatus() {
		try {
			propertyChanged(PROPERTIES[0], toStatus(get(() -> service.getBdtStatusCharacteristic().getCurrentStatus())));
		} catch (IOException e) {
			ScdItemsProvider.LOG.error("[BulkData: {}] Could not refresh status!", deviceAddress, e);
		}
	}

	/**
	 * For example, 2 maps to FINISHED. Any code outside 0 to 3, including a negative byte widened
	 * to int, returns null.
	 */
	private Status toStatus(int status) {
		switch (status) {
		case 0:
			return BulkDataTransfer.Status.IDLE;
		case 1:
			return BulkDataTransfer.Status.ONGOING;
		case 2:
			return BulkDataTransfer.Status.FINISHED;
		case 3:
			return BulkDataTransfer.Status.ERROR;
		}
		return null;
	}
}
