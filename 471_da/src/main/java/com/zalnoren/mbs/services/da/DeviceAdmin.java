package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Device item admin represents all devices created through the operation
 * create.
 */
@Item
@Name("Device Admin")
@Description("This item administrates all devices.")
@Version("1.1.1")
@ProviderType
@SuppressWarnings("ALL")
public  interface DeviceAdmin extends FunctionalItemFactory<Device> {

	/** UID of the device admin item. */
	public static final String DEVICE_ADMIN_UID = "da:device:admin";

	/** Item property identifying the attributes. */
	public static final String ATTRIBUTES = "attributes";

	/** Item property identifying the items. */
	public final static String ITEMS = "items";

	/** Item property identifying the available protocol adapters. */
	@Property(access = "RE")
	@Description("Available protocol adapters.")
	public final static String PROPERTY_ADAPTER_INFOS = "adapterInfos";

	/** Item operation identifier for getting information for specific adapter by name. Returns AdapterInfo. */
	public final static String OPERATION_GET_ADAPTER_INFO = "getAdapterInfo";

	/** Item operation identifier for create device by specific UID and attributes. Returns Device. */
	public final static String OPERATION_CREATE = "create";

	/** Item operation identifier for create device by device descriptor. Returns Device. */
	public final static String OPERATION_CREATE_DEVICE = "createDevice";

	/** Item operation identifier for remove device by specific UID. */
	public final static String OPERATION_REMOVE = "remove";

	/** Item operation identifier for removing device. */
	public final static String OPERATION_REMOVE_DEVICE = "removeDevice";

	/** Item operation identifier for cancel removing device. */
	public final static String OPERATION_CANCEL_REMOVE = "cancelRemove";

	/** Item event identifier for event on device recreate. */
	@OperationEvent
	public final static String OPERATION_RECREATE_DEVICE = "reCreateDevice";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device UID.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_UID = "device.uid";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device Item name.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_NAME = "device.name";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the set
	 * with the Device Item tags.
	 */
	@OperationEventProperty(value = {OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE}, type = { Set.class, String.class })
	public static final String DEVICE_TAGS = "device.tags";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device Adapter name.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_ADAPTER_NAME = "adapter.name";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device Adapter version.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_ADAPTER_VERSION = "adapter.version";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device firmware vendor.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_FIRMWARE_VENDOR = "firmware.vendor";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device firmware version.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_FIRMWARE_VERSION = "firmware.version";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device hardware vendor.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_HARDWARE_VENDOR = "hardware.vendor";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device hardware version.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_HARDWARE_VERSION = "hardware.version";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device model.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_MODEL = "model";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that returns whether the
	 * Device is secure or not.
	 */
	@OperationEventProperty(value = {OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE}, type = Boolean.class)
	public static final String DEVICE_SECURE = "secure";

	/**
	 * EventArgs of {@link #OPERATION_CREATE}, {@link #OPERATION_REMOVE} and
	 * {@link #OPERATION_RECREATE_DEVICE} operation events that identifies the
	 * Device serial number.
	 */
	@OperationEventProperty({OPERATION_CREATE, OPERATION_REMOVE, OPERATION_RECREATE_DEVICE})
	public static final String DEVICE_SERIAL_NUMBER = "serial.number";

	/**
	 * Returns all AdapterInfos that are available.
	 * 
	 * @return The set of all AdapterInfo objects.
	 */
	public abstract Set<AdapterInfo> getAdapterInfos();

	/**
	 * Returns the AdapterInfo that corresponds to the referenced adapterName.
	 * 
	 * @param adapterName The name of the adapter.
	 * @return The AdapterInfo that corresponds to the adapter name.
	 */
	@Operation
	@Description("Returns information for specific protocol adapter.")
	public abstract AdapterInfo getAdapterInfo(@Description("Name of the protocol adapter which is required.") final String adapterName);

	/**
	 * Creates/re-creates the Device according to the passed parameters.<br>
	 * Upon successful Device creation an event will be generated via the Operation
	 * Event channel.
	 * 
	 * @param uid        The unique identifier of the Device as String.
	 * @param attributes The initial property values of the Device.
	 * @return the created device.
	 */
	@Override
	@OperationEvent
	public Device create(String uid, Map<String, ?> attributes);

	/**
	 * Creates/re-creates the Device according to the passed parameters.<br>
	 * Upon successful Device creation an event will be generated via the Operation
	 * Event channel.
	 * 
	 * @param descriptor An instance of the DeviceDescriptor, which describes
	 *                   the Device to be created.
	 * @return the created device.
	 */
	@Operation
	@OperationEvent(OPERATION_CREATE)
	@Description("Creates and registers a Device using device descriptor for initial property values.")
	public Device createDevice(@Description("Initial device property values.") DeviceDescriptor descriptor);

	/**
	 * Removes the Device with the specified UID.<br>
	 * On remove an event is generated via the Operation Event channel with the
	 * corresponding deviceUID.<br>
	 * 
	 * @param uid The UID of the Device to be removed.
	 */
	@OperationEvent
	public void remove(String uid);

	/**
	 * Removes the Device with the specified UID using the specified remove argument.<br>
	 * On remove an event is generated via the Operation Event channel with the
	 * corresponding deviceUID.<br>
	 * 
	 * @param uid			 The UID of the Device to be removed.
	 * @param removeArgument One of the arguments supported according to
	 *                       {@link AdapterInfo#getRemoveArguments()}.
	 */
	@Operation
	@OperationEvent(OPERATION_REMOVE)
	@Description("Removes the specified device with specified remove argument.")
	public void removeDevice(@Description("The UID of the Device to be removed.") String uid,
			@Description("Supported remove argument.") RemoveArgument removeArgument);

	/**
	 * Forces the communication adapter to cancel removing the device with the
	 * specified UID.
	 * 
	 * @param uid The UID of the removing device.
	 */
	@Operation
	@Description("Forces the adapter to cancel a device remove operation.")
	public void cancelRemove(@Description("The UID of the removing Device.") String uid);

	/**
	 * Returns the UID of this admin item; DEVICE_ADMIN_UID is the constant declared for it. Note
	 * that the event argument keys declared above share their string values with the Device
	 * property keys, e.g. DEVICE_ADAPTER_NAME and Device.ADAPTER_NAME are both "adapter.name", and
	 * DEVICE_UID equals DeviceEventConstants.PROPERTY_DEVICE_UID. A rename on one side must be
	 * made on the other, or events and properties stop lining up.
	 */
	public String getUID();

	/**
	 * Returns the attributes of this DeviceAdmin.
	 * 
	 * @return The attributes.
	 */
	public Map<String, ?> getAttributes();

	/**
	 * Returns the CreationMetadata for the functional item with the given UID.
	 * 
	 * @param uid The UID of the functional item.
	 * @return The CreationMetadata of the requested functional item.
	 */
	public CreationMetadata getCreationMetadata(String uid);

	/**
	 * Returns the class names under which this admin item is exposed, as a List in the same form
	 * as Device#getObjectClass().
	 */
	public List<String> getObjectClass();

	/**
	 * Returns the class names this factory reports as supported. Being a Set, each name appears at
	 * most once, and callers should not rely on any order.
	 */
	public Set<String> getSupportedClasses();

}
