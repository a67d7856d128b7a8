package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implemented by the adapter, while SPIs only call it. Each instance is bound to one device,
 * channel and security mode.
 */
@ProviderType
public interface ZWaveNetworkAccess {

	public ZWaveController getController();

	public ZWaveDevice getDevice();

	public int getChannel();

	public boolean isSecure();

	/**
	 * Sets the {@link MessageListener} that will be invoked to process received
	 * Z-Wave messages.
	 * 
	 * @param listener
	 *            the listener to set
	 * @param listenerContext
	 *            a {@link MessageListenerConfiguration} that describes on which
	 *            channels and command classes and commands the listener should
	 *            be invoked on.
	 */
	public void setListener(MessageListener listener, MessageListenerConfiguration listenerContext);

	/**
	 * Notifies that a property of the device class object has changed.
	 * 
	 * @see ZWaveDeviceClassSpi#getDeviceClassInterface()
	 */
	public void deviceClassObjectPropertyChanged(String propertyName, Object object);

	/**
	 * Lets an SPI skip a full poll when this returns true.
	 */
	public boolean isFullPollDisabled();

	/**
	 * @param commandClassId
	 *            the command class id which version is needed
	 * @return version of command class id
	 */
	public int getCommandClassVersion(int commandClassId);

	public Map<String, Object> getDefaultPropertyMetaData(String interfaceName, String camelProperty);

	public Map<String, String> getDefaultOperationMetaData(String interfaceName, String operationName);

}
