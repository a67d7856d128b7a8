/*
 * Declares a functional item for a Bluetooth LE device. The deviceState property, read through
 * getDeviceState, reports one of five BleDeviceState values. The connect and disconnect operations
 * establish or drop the connection. The OPERATION_ constants hold those method names as strings.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

@Item
@Name("BleDevice")
@Version("1.0.0")
@Description("Provides basic operations of a Bluetooth LE device.")
@ConsumerType
public interface BleDevice extends FunctionalItem {

	/** Possible device states. */
	public enum BleDeviceState {

		/**
		 * Each constant stores a display label that value() and toString() both return, so
		 * CONNECTED prints as "Connected" rather than as its enum name.
		 */
		DISCONNECTED("Disconnected"),
		INITIALIZING("Initializing"),
		CONNECTING("Connecting"),
		CONNECTED("Connected"),
		DISCONNECTING("Disconnecting");

		private BleDeviceState(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Set once by the constructor. name() still returns the upper-case constant name.
		 */
		private String value;

	}

	@Property
	@Description("Indicates the current device state.")
	public final static String PROPERTY_DEVICE_STATE = "deviceState";

	/**
	 * Returns the current device state.
	 * 
	 * @return The current device state.
	 */
	@Getter(PROPERTY_DEVICE_STATE)
	public BleDeviceState getDeviceState();

	@Operation
	@Description("Establishes a connection to the Bluetooth device.")
	public void connect() throws IOException;

	@Operation
	@Description("Disconnects the Bluetooth device.")
	public void disconnect() throws IOException;
	
	/**
	 * These strings match the method names connect and disconnect exactly.
	 */
	static final String OPERATION_CONNECT = "connect";
	static final String OPERATION_DISCONNECT = "disconnect";
	
}
