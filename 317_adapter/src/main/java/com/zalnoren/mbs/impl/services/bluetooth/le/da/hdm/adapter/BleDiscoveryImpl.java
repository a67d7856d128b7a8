/*
 * Discovery item bound to the controller home device: start, startWithTimeout, stop and isStarted
 * forward to that device's BluetoothLEController, wrapping each BluetoothException in an
 * IOException. Scan state changes arrive through stateChanged and are published as the started
 * property. setDeviceSpi must run first, since every operation checks that the controller device
 * is set.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.btle.BluetoothException;
import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.mbs.services.da.items.maintenance.Discovery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Discovery} interface.
 */
public class BleDiscoveryImpl extends DeviceClassObjectSpiImpl implements Discovery
{
	
	private static final Logger LOG = LoggerFactory.getLogger(BleDiscoveryImpl.class);
	
	private static final String[] PROPERTIES = new String[] {
		"started"
	};
	
	private static final String[] OPERATIONS = new String[] {
		"start", "startWithTimeout", "stop"
	};
	
	private HomeDeviceSpiImplController controllerHD = null;
	/**
	 * Last state seen by stateChanged; isStarted ignores it and asks the controller directly.
	 */
	private boolean discoveringState;
	
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * Creates a new instance of the BleDiscoveryImpl.
	 */
	public BleDiscoveryImpl()
	{
		super(Discovery.class.getName(),
				PROPERTIES,
				OPERATIONS,
				null);
		
		discoveringState = false;
	}
	
	void stateChanged(final int state) {
		checkHomeDevice();
		LOG.debug("State changed to {}", state);
		state2Mode(state);
	}
	
	private final void state2Mode(final int state) {
		// -1 and 0 clear the flag and 1 sets it; any other code leaves it unchanged, but the
		// started event still fires with the current value.
		switch (state) {
			case -1:
			case 0:
				discoveringState = false;
				break;
			case 1:
				discoveringState = true;
				break;
		}	
		propertyChanged(PROPERTIES[0], discoveringState);		
		LOG.debug("Discovering changed to {}", discoveringState);
	}

	@Override
	public String getServiceUuid() {
		return "BleDiscovery";
	}
	
	public String getServiceAssignedName() {
		return "BleDiscovery Item";
	}
	
	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}
	
	// ================================================
	// Discovery methods delegated to the underlying DC
	// ================================================
	
	@Override
	protected void checkHomeDevice() {
		// Overrides the base check, so base methods such as propertyChanged and
		// getPropertyMetaData also require controllerHD, which is set only once setDeviceSpi has
		// accepted a HomeDeviceSpiImplController.
		if (controllerHD == null) {
			throw new IllegalStateException("controller home device is null");
		}
	}
	
	@Override
	public void setDeviceSpi(BleDeviceSpi customHomeDevice) {
		super.setCustomHomeDeviceSpi(customHomeDevice);
		// Any other BleDeviceSpi is rejected with IllegalArgumentException, since the operations
		// need its getController.
		if(!(customHomeDevice instanceof HomeDeviceSpiImplController)){
			throw new IllegalArgumentException("home device must be HomeDeviceSpiImplController device");
		}
		this.controllerHD = (HomeDeviceSpiImplController)customHomeDevice;
	}
	
	public boolean isStarted() throws IOException {
		checkHomeDevice();
		BluetoothLEController ctl = controllerHD.getController();
		boolean result = ctl.isDiscovering();
		LOG.debug("BLE discovery isStarted={}", result);
		return result;
	}
	
	public void start() throws IOException {
		checkHomeDevice();
		BluetoothLEController ctl = controllerHD.getController();
		try {
			LOG.debug("Start BLE discovery for controller {}", ctl.getAddress());
			ctl.startLeScan();
		} catch (BluetoothException be) {
			LOG.error("Error starting BLE discovery for controller {}", ctl.getAddress(), be);
			// The controller's exception becomes the cause of the IOException these methods
			// declare.
			throw new IOException("Cannot start BLE discovery", be);
		}
	}
	
	public void startWithTimeout(long timeout) throws IOException {
		checkHomeDevice();
		BluetoothLEController ctl = controllerHD.getController();
		try {
			LOG.debug("Start BLE discovery with timeout {} for controller {}", timeout, ctl.getAddress());
			ctl.startLeScanTimeout(timeout);
		} catch (BluetoothException be) {
			LOG.error("Error starting BLE discovery for controller {}", ctl.getAddress(), be);
			throw new IOException("Cannot start BLE discovery", be);
		}
	}
	
	public void stop() throws IOException {
		checkHomeDevice();
		BluetoothLEController ctl = controllerHD.getController();	
		try {
			LOG.debug("Stop BLE discovery for controller {}", ctl.getAddress());
			ctl.stopLeScan();	
		} catch (BluetoothException be) {
			LOG.error("Error stopping BLE discovery for controller {}", ctl.getAddress(), be);
			throw new IOException("Cannot stop BLE discovery", be);
		}
	}
}
