package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for the SCD device settings.
 * 
 */
@Item
@Name("ScdSettings")
@Version("1.0.0")
@Description("Configures the SCD Settings GATT Service.")
@ProviderType
public interface ScdSettings extends FunctionalItem {

	/**
	 * The property names must stay in step with their getter or setter: interfaceVersion with
	 * getInterfaceVersion, deviceName with setDeviceName, and selfTestResults with
	 * getSelfTestResults.
	 */
	@Property(access = "R")
	@Description("Interface version.")
	static final String PROPERTY_INTERFACE_VERSION	= "interfaceVersion";

	/**
	 * This property is write-only. The interface has setDeviceName but no getter for it.
	 */
	@Property(access = "W")
	@Description("Device name.")
	static final String PROPERTY_DEVICE_NAME		= "deviceName";

	@Property(access = "R")
	@Description("Self-test results.")
	static final String PROPERTY_SELF_TEST_RESULTS	= "selfTestResults";

	static final String OPERATION_SEND_GENERIC_COMMAND
													= "sendGenericCommand";

	static final String OPERATION_MODE_SELECTION	= "modeSelection";

	/**
	 * Returns the device interface version.
	 *
	 * @return the device interface version.
	 * @throws IOException If an I/O error occurs.
	 */
	public int getInterfaceVersion() throws IOException;

	/**
	 * Sets the device name.
	 *
	 * @param deviceName New device name.
	 * @throws IOException If an I/O error occurs.
	 */
	public void setDeviceName(String deviceName) throws IOException;

	/**
	 * Sends a generic command code to the device.
	 *
	 * @param commandCode The command code.
	 * 
	 * @throws IOException If an I/O error occurs.
	 */
	@Operation
	@Description("Sends a generic command code to the device.")
	public void sendGenericCommand(byte commandCode) throws IOException;

	/**
	 * Selects a new working mode for the device.
	 *
	 * @param mode The device working mode.
	 * @throws IOException If an I/O error occurs.
	 */
	@Operation
	@Description("Selects a new working mode for the device.")
	public void modeSelection(byte mode) throws IOException;

	/**
	 * Returns the self-test results.
	 *
	 * @return The self test results.
	 * @throws IOException If an I/O error occurs.
	 */
	public SelfTestResults getSelfTestResults() throws IOException;
}
