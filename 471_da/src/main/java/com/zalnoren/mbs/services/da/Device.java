package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Item abstraction of a physical device. The device presents its functions as
 * device items.
 */
@Item
@Name("Device")
@Description("This item abstracts the physical device.")
@Version("1.0.1")
@ProviderType
@SuppressWarnings("ALL")
public  interface Device extends FunctionalItem {

	/**
	 * Item property for the device status. Readable and evented.
	 */
	@Property(access = "RE")
	@Description("Device status.")
	public static final String STATUS = "status";

	/**
	 * Item property for the device error. Readable and evented.
	 */
	@Property(access = "RE")
	@Description("Device status error.")
	public static final String ERROR = "error";

	/** Item property for the device creation timestamp. */
	@Property(access = "R")
	@Description("Time stamp when device is created.")
	public static final String TIMESTAMP_CREATED = "timestamp.created";

	/**
	 * Item property for the device adapter name.
	 */
	public static final String ADAPTER_NAME = "adapter.name";
	/**
	 * Item property for the device adapter version.
	 */
	public static final String ADAPTER_VERSION = "adapter.version";

	/**
	 * Item property for the firmware vendor.
	 */
	public static final String FIRMWARE_VENDOR = "firmware.vendor";

	/**
	 * Item property for the firmware version.
	 */
	public static final String FIRMWARE_VERSION = "firmware.version";

	/**
	 * Item property for the hardware vendor.
	 */
	public static final String HARDWARE_VENDOR = "hardware.vendor";

	/**
	 * Item property for the hardware version.
	 */
	public static final String HARDWARE_VERSION = "hardware.version";

	/**
	 * Item property for the device model.
	 */
	public static final String MODEL = "model";

	/**
	 * Item property for secured or unsecured devices.
	 */
	public static final String SECURE = "secure";

	/**
	 * Item property for the serial number of the device.
	 */
	public static final String SERIAL_NUMBER = "serial.number";

	public String getName();

	/**
	 * Sets the name of the Device, as later read back through getName().
	 */
	public void setName(String value);

	/**
	 * Returns the {@link #TIMESTAMP_CREATED} property value.
	 * 
	 * @return The timestamp when the Device is created.
	 */
	@Getter(TIMESTAMP_CREATED)
	public long getTimestampCreated();

	/**
	 * Sets the device tags.
	 * 
	 * @param tags The new set of device tags.
	 */
	public void setTags(Set<String> tags);

	/**
	 * Returns the {@link #STATUS} property value.
	 * 
	 * @return The current status of the Device.
	 */
	public DeviceStatus getStatus();

	/**
	 * Returns the {@link #ERROR} property value.
	 * 
	 * @return The current error of the Device.
	 */
	public DeviceError getError();

	/**
	 * Returns the device functional items.
	 * 
	 * @return A set with all device functional items.
	 */
	public Set<FunctionalItem> getItems();

	/**
	 * Returns device item(s) of the given class.
	 * 
	 * @param objectClass The class of the searched device item-s
	 * @return A set with the device item(s) of the specified class.
	 */
	public Set<FunctionalItem> getItems(String objectClass);

	/**
	 * Returns the device item(s) of the given class.
	 * 
	 * @param clazz The expected class of the device items.
	 * @return A set with the item(s) of the expected class.
	 */
	public <T> Set<T> getItems(Class<T> clazz);

	/**
	 * Returns the Device attributes keyed by attribute name. Values are typed only as '?', so
	 * callers must cast each value to the type they expect.
	 */
	public Map<String, ?> getAttributes();

	/**
	 * Returns the class names under which this Device is exposed, as a List of names, in the same
	 * form as DeviceAdmin#getObjectClass().
	 */
	public List<String> getObjectClass();

}
