/*
 * Receives OSGi events on four Bluetooth LE topics and routes each one to the injected adapter,
 * keyed by controller and device address. A controller state change goes to that controller's
 * Bluetooth LE controller. An added device gets a home device if the adapter's filter allows it,
 * then has its BLE device attached and is initialized. Removal is passed to the adapter, and a
 * device state change is forwarded only to home devices that already exist. handleEvent needs the
 * adapter reference to be bound first.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class receive various events from GATT driver. 
 */
@Component(
	service = EventHandler.class,
	property = {
		"event.topics=mbs/btle/controller/state/changed", 
		"event.topics=mbs/btle/device/added",
		"event.topics=mbs/btle/device/removed",
		"event.topics=mbs/btle/device/state/changed"
	})
public class EventHandlerImpl implements EventHandler {
	
	private static final Logger LOG = LoggerFactory.getLogger(EventHandlerImpl.class);

	private HomeProtocolAdapterImpl adapter = null;
	
	@Reference(target = "(service.pid=mbs.bluetooth.le.da.hdm.adapter)")
	void setHomeProtocolAdapter(HomeProtocolAdapter adapter){
		// The bound service must really be a HomeProtocolAdapterImpl, or this cast throws
		// ClassCastException.
		this.adapter = (HomeProtocolAdapterImpl)adapter;
	}
	
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		LOG.debug("Handle topic {}", topic);
		if (topic.equals("mbs/btle/controller/state/changed")) {
			// The cast unboxes the property, so a missing "State" property throws
			// NullPointerException.
			int state = (int) event.getProperty("State");
			String address = (String) event.getProperty("Address");
			adapter.getController(address).getBluetoothLeController().stateChanged(state);
		} else if (topic.equals("mbs/btle/device/added")) {
			String address = (String) event.getProperty("Address");
			String ctrlAddress = (String) event.getProperty("ControllerAddress");
			LOG.debug("Init device {} from controller {}", address, ctrlAddress);
			HomeDeviceSpiImpl hd = this.adapter.getDevice(ctrlAddress, address);
			// Fetched before the null check because both the filter and setBluetoothLeDevice below
			// need it.
			BluetoothLEDevice device =  this.adapter.getController(ctrlAddress).getController().getDevice(address); 
			if (hd == null) {
				if (adapter.isAllowed(device)) {
					adapter.btleDeviceDiscovered(ctrlAddress, address);
					// Read again after discovery; it stays null when the filter rejects the
					// device, which skips the block below.
					hd = this.adapter.getDevice(ctrlAddress, address);				
				} else {
					LOG.debug("Device {} was not allowed to hdm due to configuration filter.",address);
				}
			}
			// Runs for known and newly discovered devices alike; the BLE device must be set first
			// because initHomeDevice throws IllegalStateException without it.
			if (hd != null) {
				hd.setBluetoothLeDevice(device);
				hd.initHomeDevice();
			}
		} else if (topic.equals("mbs/btle/device/removed")) {
			String address = (String) event.getProperty("Address");
			String ctrlAddress = (String) event.getProperty("ControllerAddress");
			LOG.debug("Remove device {}", address);
			this.adapter.homeDeviceRemoved(ctrlAddress, address);
		} else if (topic.equals("mbs/btle/device/state/changed")) {
			String address = (String) event.getProperty("Address");
			String ctrlAddress = (String) event.getProperty("ControllerAddress");
			HomeDeviceSpiImpl hd = this.adapter.getDevice(ctrlAddress, address);
			// devices filtered out by configuration have no home device
			if (hd != null) {
				LOG.debug("Handle event {} from device {} - {}", topic, address, hd.getName());
				// The state is read only after the null check, so a filtered-out device's event is
				// never unboxed.
				int bleDeviceState = (int) event.getProperty("State");
				hd.bleDeviceStateChanged(bleDeviceState);
			}
		}
	}
}
