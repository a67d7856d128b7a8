package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The common data used when creating a device item.
 */
public abstract class DeviceItemApiData {

	/**
	 * The DA device manager.
	 */
	protected DAApiDeviceManager apiDeviceManager;

	/**
	 * The property manager.
	 */
	protected DAPropertyManager propertyManager;

	/**
	 * The UID of the device item.
	 */
	protected String uid;

	/**
	 * The name of the device item if any.
	 */
	protected String name;

	/**
	 * The tags of the device item.
	 * Once created, it is an unmodifiable {@link Set}; if empty, it is set to {@link CommonUtility#emptySet()}.
	 */
	protected Set<String> tags;

	/**
	 * The internal attributes.
	 */
	protected DAPropertyArray<Object> attributes;

	/**
	 * The API attributes of the item if any.
	 */
	protected DAPropertyArray<Object> apiAttributes;

	public DeviceItemApiData(DAApiDeviceManager apiDeviceManager,
							 DAPropertyManager propertyManager) {
		this.apiDeviceManager = apiDeviceManager;
		this.propertyManager = propertyManager;
	}

	public final String getUID() {
		return uid;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Returns the tags of the device item.
	 *
	 * @return the tags of the device item.
	 */
	public final Set<String> getTags() {
		return tags;
	}

	public final DAPropertyArray<Object> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the API attributes of the item if any.
	 *
	 * @return the API attributes of the item if any.
	 */
	public DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}

	/**
	 * Creates the device item.
	 */
	public void create() {
		// The order matters: the name, tags and attributes steps log or use the UID, so it is
		// created first.
		createItemUID();
		createItemName();
		createItemTags();
		createItemAttributes();
	}

	/**
	 * Creates the UID of the device item.
	 */
	protected abstract void createItemUID();

	/**
	 * Creates the UID of the device item through {@link DAApiUtility#createItemUID(String, OperationAddingSpiDevice, HomeDeviceSpiInternal, int, String)}.<br>
	 * It starts with a <code>counter</code> of <code>0</code> and increments it as long as the generated UID is already used.<br>
	 * Uniqueness is checked against the device items from {@link #getDeviceItems()} if not <code>null</code>, and through {@link #containsUID(String)}.
	 *
	 * @param userDeviceUID     The UID of the device if set by the user.
	 * @param operationAdding   The adding/re-adding DA internal device operation.
	 * @param deviceSpiInternal The internal representation of the SPI device.
	 * @param deviceClass       The fully qualified name of the device class.
	 */
	protected final void createItemUID(String userDeviceUID,
									   OperationAddingSpiDevice operationAdding,
									   HomeDeviceSpiInternal deviceSpiInternal,
									   String deviceClass) {
		// For a name without a dot, lastIndexOf returns -1 and the whole string is kept, e.g.
		// "a.b.Lamp" gives "Lamp" and "Lamp" stays "Lamp".
		deviceClass = deviceClass.substring(deviceClass.lastIndexOf('.') + 1); // keep only the simple class name

		DeviceItems deviceItems = getDeviceItems();
		int counter = 0;
		// The counter starts at 0 and goes up by one for each UID already taken, so the first free
		// candidate wins; the loop has no upper bound.
		do {
			uid = DAApiUtility.createItemUID(userDeviceUID, operationAdding, deviceSpiInternal, counter++, deviceClass);
		} while ((deviceItems != null && deviceItems.containsUID(uid)) || containsUID(uid));
	}

	/**
	 * The same as {@link #createItemUID(String, OperationAddingSpiDevice, HomeDeviceSpiInternal, String)}, but the device is described by its adapter name, SPI UID and parent device.
	 *
	 * @param userDeviceUID            The UID of the device if set by the user.
	 * @param operationAdding          The adding/re-adding DA internal device operation.
	 * @param adapterName              The name of the device adapter.
	 * @param deviceSpiUID             The device SPI UID.
	 * @param parentDeviceSpiInternal  The internal representation of the SPI parent device if any.
	 * @param deviceClass              The fully qualified name of the device class.
	 */
	protected final void createItemUID(String userDeviceUID,
									   OperationAddingSpiDevice operationAdding,
									   String adapterName,
									   String deviceSpiUID,
									   HomeDeviceSpiInternal parentDeviceSpiInternal,
									   String deviceClass) {
		// Same simple-name reduction as in the other overload; a name without a dot is kept whole.
		deviceClass = deviceClass.substring(deviceClass.lastIndexOf('.') + 1); // keep only the simple class name

		DeviceItems deviceItems = getDeviceItems();
		int counter = 0;
		// Candidates are tried with counter 0, 1, 2 and so on until neither the device items nor
		// containsUID report a clash.
		do {
			uid = DAApiUtility.createItemUID(userDeviceUID, operationAdding, adapterName, deviceSpiUID, parentDeviceSpiInternal, counter++, deviceClass);
		} while ((deviceItems != null && deviceItems.containsUID(uid)) || containsUID(uid));
	}

	/**
	 * Returns the device items instance of the device the device item is part of, if any.
	 *
	 * @return the device items instance of the device the device item is part of, if any.
	 */
	protected abstract DeviceItems getDeviceItems();

	/**
	 * Checks whether there are UIDs with the given <code>uid</code> value.
	 *
	 * @param uid The given value for UID.
	 * @return <code>true</code>, if there are UIDs with the given <code>uid</code> value;<br> <code>false</code>, otherwise.
	 */
	protected boolean containsUID(String uid) {
		return apiDeviceManager.containsDeviceUID(uid) || apiDeviceManager.containsDeviceItemUID(uid); // a device or another device item may already use this UID
	}

	/**
	 * Creates the name of the device item if any.
	 */
	protected void createItemName() {
		// The DCO name takes priority; the SPI device name is used only when the DCO has none, and
		// the name may still end up null.
		name = getDCOSpiName();
		if (name == null) {
			name = getDeviceSpiName();
		}
	}

	/**
	 * Returns the SPI name of the SPI device.
	 *
	 * @return the SPI name of the SPI device.
	 */
	protected abstract String getDeviceSpiName();

	/**
	 * Returns the SPI name of the device class object the device item is part of, if any.
	 *
	 * @return the SPI name of the DCO.
	 */
	protected abstract String getDCOSpiName();

	/**
	 * Create the tags of the device item.
	 * The SPI tags as well as the additional tags are added to the {@link #tags} field.
	 */
	private void createItemTags() {
		Set<String> spiTags = getSpiTags();
		Set<String> additionalTags = getAdditionalTags();

		// A null set counts as zero, so both sources missing or empty gives the shared empty set
		// and no HashSet is allocated.
		int size = (additionalTags == null ? 0 : additionalTags.size()) + (spiTags == null ? 0 : spiTags.size());
		if (size == 0) {
			this.tags = CommonUtility.emptySet();
			return;
		}

		// The capacity is the sum of both sizes with load factor 1, so duplicates across the two
		// sets only leave spare room and never force a rehash.
		tags = new HashSet<String>(size, 1);

		// SPI tags are added first, but since this is a set the order has no effect on the result.
		if (spiTags != null) {
			if (DAApiLog.getDebugDevices()) DAApiLog.debugDevices("The following spi tags for device item '" + uid + "' will be added - '" + spiTags + '\'');
			tags.addAll(spiTags);
		}
		if (additionalTags != null) {
			if (DAApiLog.getDebugDevices()) DAApiLog.debugDevices("The following additional tags for device item '" + uid + "' will be added - '" + additionalTags + '\'');
			tags.addAll(additionalTags);
		}
		if (DAApiLog.getDebugDevices()) DAApiLog.debugDevices("The following tags for device item '" + uid + "' will be set - '" + tags + '\'');

		// Wrapped last so that getTags always returns a set that cannot be modified, as the field
		// contract states.
		tags = Collections.unmodifiableSet(tags);
	}

	protected abstract Set<String> getAdditionalTags();

	/**
	 * Returns the SPI tags of the device item.
	 *
	 * @return the SPI tags of the device item.
	 */
	protected abstract Set<String> getSpiTags();

	/**
	 * Creates the internal attributes of the device item and the API attributes of the item if any.
	 */
	private void createItemAttributes() {
		// The attributes helper must be created before its results are read; the internal and the
		// API attributes both come from it.
		DeviceItemAttributes attributes = getDeviceItemAttributes();
		attributes.create();
		this.attributes = attributes.getAttributes();
		this.apiAttributes = attributes.getApiAttributes();
	}

	/**
	 * Returns the attributes of the device item.
	 *
	 * @return the attributes of the device item.
	 */
	protected abstract DeviceItemAttributes getDeviceItemAttributes();

}
