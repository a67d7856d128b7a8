/*
 * Receives OSGi Event Admin events about BLE characteristic changes and device state changes,
 * picks out the TDL device's status, bulk-status and bulk-data values, and forwards them to the
 * bound TDLItemsProvider. The component subscribes to exactly the two topics it switches on. The
 * device address is read from "Address" and passed on unchanged with each forwarded value. The
 * provider is injected by the bind method and cleared on unbind.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(
        service = EventHandler.class,
        property = {"event.topics=mbs/btle/characteristic/changed",
                "event.topics=mbs/btle/device/state/changed"})
public class EventHandlerImpl implements EventHandler {
	// Holds the provider set by setTdlProvider; every forwarding call in handleEvent goes through
	// it.
	TDLItemsProvider provider;

	@Override
	public void handleEvent(Event event) {
		String devAddress = (String) event.getProperty("Address");

		switch (event.getTopic()) {
			case "mbs/btle/characteristic/changed": {
				// UUIDs are matched with case-sensitive equals against upper-case literals, so a
				// lower-case UUID string falls through every branch and is ignored.
				String charUUID = (String) event.getProperty("Char.UUID");
				byte[] charPayload = (byte[]) event.getProperty("Value");

				//STATUS CHARACTERISTIC
				if ("5D5B1447-F938-4E72-BA34-624F902FA851".equals(charUUID)) {
					// Narrowed to byte; the log masks with 0xFF so a value such as (byte)0xA5
					// prints as "a5" rather than the sign-extended "ffffffa5".
					byte status = (byte) BtUtils.characteristicGetIntValue(charPayload, 17, 0);
					provider.statusInformation(devAddress, status);
					if (TDLItemsProvider.LOG.isDebugEnabled()) {
						TDLItemsProvider.LOG.debug("Status information notification received from TDL {}: {}", devAddress, Integer.toHexString(status & 0xFF));
					}
					// BULK TRANSFER CONTROL CHARACTERISTIC
				} else if ("F242E492-88B7-462E-8889-E55716A49AFD".equals(charUUID)) {
					// Control notifications are only logged; nothing is forwarded to the provider.
					if (TDLItemsProvider.LOG.isDebugEnabled()) {
						TDLItemsProvider.LOG.debug("Bulk transfer control notification received from TDL {}: {}", devAddress, BtUtils.bytesToHexstring(charPayload));
					}
					// BULK TRANSFER STATUS CHARACTERISTIC
				} else if ("F242E492-88B7-462E-8889-E55716A49AFC".equals(charUUID)) {
					byte status = (byte) BtUtils.characteristicGetIntValue(charPayload, 17, 0);
					provider.bulkDataStatusChanged(devAddress, status);
					if (TDLItemsProvider.LOG.isDebugEnabled()) {
						TDLItemsProvider.LOG.debug("Bulk transfer status notification from TDL {}: {}", devAddress, Integer.toHexString(status & 0xFF));
					}
					//BULK TRANSFER DATA CHARACTERISTIC
				} else if ("F242E492-88B7-462E-8889-E55716A49AFE".equals(charUUID)) {
					// The raw payload is handed over as-is, without parsing here.
					provider.bulkDataRecord(devAddress, charPayload);
					if (TDLItemsProvider.LOG.isDebugEnabled()) {
						TDLItemsProvider.LOG.debug("Bulk transfer data notification received from TDL {}: {}", devAddress, BtUtils.bytesToHexstring(charPayload));
					}
				}
				break;
			}
			case "mbs/btle/device/state/changed": {
				Integer deviceState = (Integer) event.getProperty("State");
				// Events without a State property are dropped.
				if (deviceState != null) {
					provider.deviceStatusChanged(devAddress, deviceState);
				}
				break;
			}
		}
	}

	@Reference(target = "(service.pid=mbs.bluetooth.le.da.items.provider.bcds.tdl)")
	void setTdlProvider(BleDeviceClassProvider tdlProvider) {
		// The target filter selects the provider by its service pid, and the cast requires that
		// service to be a TDLItemsProvider.
		this.provider = (TDLItemsProvider) tdlProvider;
	}

	void unsetTdlProvider(BleDeviceClassProvider tdlProvider) {
		this.provider = null;
	}
}
