/*
 * Offers read and write access to the group addresses of KNX datapoints, exposed as a device
 * class. Each public operation takes a functional item UID and looks up the FunctionalItem service
 * with that uid. From the item's attributes it derives a KNX device UID and a device class name,
 * and it resolves the device as either this device or one of its children. It then works on the
 * datapoints held by that device's wrapper for the class. A write builds a new DatapointInfo and
 * pushes it into the owning device, the target device's configuration and the matching
 * configurable. It then asks the home device admin SPI, when one is present, to refresh the
 * device. The item-level accessors at the end return null or do nothing.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.da.items.DatapointConfig;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceClassInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClass;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatapointConfigImpl extends KnxDeviceClass implements DatapointConfig {
	
	/**
	 * Pair of a KNX device UID and a device class name, derived from one functional item.
	 */
	static class DatapointConfigID {
		final String id;
		final String deviceClass;
		
		DatapointConfigID(String id, String deviceClass) {
			this.id = id;
			this.deviceClass = deviceClass;
		} 
	}
	
	public static final Logger LOGGER = LoggerFactory.getLogger(DatapointConfigImpl.class);
	/**
	 * Attribute key storing the KNX UID of the provisioned device.
	 */
	static final String ATTRIBUTE_KNX_UID = "knx.uid";
	
	private static final String[] PROPERTY_NAMES = null;
	/**
	 * These names, with no properties, make up the DeviceClassInfo that describes this object as a
	 * DatapointConfig.
	 */
	private static final String[] OPERATION_NAMES = { 
												"getDatapointNames",
												"getGroupAddresses",
												"getGroupAddressesString",
												"setGroupAddresses",
												"setGroupAddressesString" 
											};
	private static final DeviceClassInfo DEVICE_CLASS_INFO = new DeviceClassInfo(DatapointConfig.class, null, 
																					PROPERTY_NAMES, OPERATION_NAMES,  
																					null, null);

	private final BundleContext context;
	
	public DatapointConfigImpl(KnxDeviceImpl device) {
		super(device, DEVICE_CLASS_INFO, null);
		// The adapter context's bundle context, used to look up FunctionalItem services by uid.
		this.context = device.knxAdapter.context.getBundleContext();
	}
	
	/*------------------------------------------ DatapointConfig implementation ------------------------------------------*/

    /** 
     * {@inheritDoc}
     */
	public String[] getDatapointNames(String functionItemUID) {
		// Every public operation follows this pattern: resolve the functional item to an (id,
		// device class) pair, then delegate to the private overload with the same name.
		DatapointConfigID configID = getDataPointConfigID(functionItemUID);
		return getDatapointNames(configID.id, configID.deviceClass);
	}

    /** 
     * {@inheritDoc}
     */
	public int[] getGroupAddresses(String functionItemUID, String datapointName) {
		DatapointConfigID configID = getDataPointConfigID(functionItemUID);
		return getGroupAddresses(configID.id, configID.deviceClass, datapointName);
	}

    /** 
     * {@inheritDoc}
     */
	public String[] getGroupAddressesString(String functionItemUID, String datapointName) {
		DatapointConfigID configID = getDataPointConfigID(functionItemUID);
		return getGroupAddressesString(configID.id, configID.deviceClass, datapointName);
	}

    /** 
     * {@inheritDoc}
     */
	public void setGroupAddresses(String functionItemUID, String datapointName, int[] groupAddresses) {
		DatapointConfigID configID = getDataPointConfigID(functionItemUID);
		setGroupAddresses(configID.id, configID.deviceClass, datapointName, groupAddresses);
	}

    /** 
     * {@inheritDoc}
     */
	public void setGroupAddressesString(String functionItemUID, String datapointName, String[] groupAddresses) {
		DatapointConfigID configID = getDataPointConfigID(functionItemUID);
		setGroupAddressesString(configID.id, configID.deviceClass, datapointName, groupAddresses);
	}
	
	/*------------------------------------------ end DatapointConfig implementation ------------------------------------------*/

	/*------------------------------------------ Private methods ------------------------------------------*/
	
	private String[] getDatapointNames(String id, String deviceClass) {
		assertNonNullParameters(id, deviceClass);

		// findTargetDevice throws IllegalArgumentException when the id matches neither this device
		// nor one of its children.
		KnxDeviceClassWrapper wrapper = findTargetDevice(this.knxDevice, id).getDeviceClassWrapper(deviceClass);

		// Only names whose datapoint is non-null are listed. For example, {a→dp, b→null} yields
		// ["a"]. A null or empty map, or one holding only null values, yields an empty array.
		if (wrapper.datapoints != null && wrapper.datapoints.size() > 0) {
			List<String> list = new ArrayList<String>(wrapper.datapoints.size());
			for (Map.Entry<String, ?> dp : wrapper.datapoints.entrySet()) {
				if (dp.getValue() != null) {
					list.add(dp.getKey());
				}
			}
			
			if (!list.isEmpty()) {
				return list.toArray(new String[list.size()]);
			}
		}
		
		return new String[0];
	}

	private int[] getGroupAddresses(String id, String deviceClass, String datapointName) {
		assertNonNullParameters(id, deviceClass, datapointName);

		KnxDeviceImpl targetDevice = findTargetDevice(this.knxDevice, id);
		KnxDeviceClassWrapper wrapper = targetDevice.getDeviceClassWrapper(deviceClass);

		// containsKey separates unknown names, which throw, from known names mapped to a null
		// datapoint, which yield NO_ADDRESS below.
		if (!wrapper.datapoints.containsKey(datapointName)) {
			throw new IllegalArgumentException("Unknown data point name: " + datapointName);
		}
		
		Datapoint datapoint = wrapper.datapoints.get(datapointName);
		DatapointInfo datapointInfo = datapoint != null ? datapoint.getDatapointInfo() : null;
		
		return datapointInfo != null ? datapointInfo.getAddresses() : DatapointInfo.NO_ADDRESS;
	}
	
	private String[] getGroupAddressesString(String id, String deviceClass, String datapointName) {
		int[] groupAddresses = getGroupAddresses(id, deviceClass, datapointName);
		String[] result = new String[groupAddresses.length];
		
		for (int i = 0; i < result.length; i++) {
			// Each int address is formatted by KnxProtocolAdapter.toGroupAddressString, and the
			// result keeps the same order; an empty address array gives an empty result.
			result[i] = KnxProtocolAdapter.toGroupAddressString(groupAddresses[i]);
		}

		return result;
	}
	
	private void setGroupAddresses(String id, String deviceClass, String datapointName, int[] groupAddresses) {
		assertNonNullParameters(id, deviceClass, datapointName);
		
		KnxDeviceImpl targetDevice = findTargetDevice(this.knxDevice, id);
		
		KnxDeviceClassWrapper wrapper = targetDevice.getDeviceClassWrapper(deviceClass);
		if (!wrapper.datapoints.containsKey(datapointName)) {
			throw new IllegalArgumentException("Unknown data point name: " + datapointName);
		}
		
		// A null argument clears the addresses by storing NO_ADDRESS.
		if (groupAddresses == null) {
			groupAddresses = DatapointInfo.NO_ADDRESS;
		}

		DatapointInfo datapointInfo0;
		DatapointInfo datapointInfo1;
		
		Datapoint datapoint = wrapper.datapoints.get(datapointName);
		if (datapoint == null) {
			throw new IllegalStateException("Data point not used by the device class, addresses cannot be updated: " + datapointName);
		}

		datapointInfo0 = datapoint.getDatapointInfo();
		// No info is configured yet, so the type and flags come from the provider's defaults for
		// this datapoint name, and a missing provider throws IllegalStateException.
		if (datapointInfo0 == null) {
			/* address so far not configured: create new one {@link DatapointInfo} instance */
			KnxDeviceClassProvider provider = wrapper.provider;
			if (provider == null) {
				throw new IllegalStateException("Device class provider not available, addresses cannot be updated: " + datapointName);
			}
				
			/* retrieve default type and flags */
			DatapointType type = DatapointType.getDatapointType(provider.getDatapointDefaultType(datapointName));
			int flags = DatapointInfo.parseFlags(provider.getDatapointDefaultFlags(datapointName));
			datapointInfo1 = new DatapointInfo(type, groupAddresses, flags);
		} else {
			//and update addresses only
			if (Arrays.equals(datapointInfo0.getAddresses(), groupAddresses)) {
				return;
			}
			datapointInfo1 = new DatapointInfo(datapointInfo0.getType(), groupAddresses, datapointInfo0.getFlags());
		}

		/*--------------------update configuration and registered services --------------------*/
		KnxDeviceImpl knxDevice = (KnxDeviceImpl) this.knxDevice;
		// Called on the device owning this object, with the previous info, which is null when none
		// was configured, and the replacement.
		knxDevice.setDatapointInfo(datapointInfo0, datapointInfo1);
		
		// The device class configuration maps the datapoint name to a datapoint id, and that id
		// keys the info in the target device's configuration.
		String datapointId = (String) wrapper.deviceClassConfig.getProperty(datapointName);
		targetDevice.deviceConfig.setDatapointInfo(datapointId, datapointInfo1);
		
		// The configurable is chosen by isExternal: true selects the manual configurable and false
		// the wizard configurable.
		knxDevice.knxAdapter.context.getKnxConfigurable(knxDevice.isExternal).deviceUpdated(targetDevice);
		
		knxDevice.updateAddressToDeviceClasses(true);

		// The configuration is already updated at this point, so a failed refresh is only logged
		// and not rethrown.
		try {
			HomeDeviceAdminSpi homeDeviceAdmin = knxDevice.knxAdapter.getHomeDeviceAdminSpi();
			if (homeDeviceAdmin != null) {
				homeDeviceAdmin.homeDeviceRefresh(targetDevice, wrapper.deviceClass, null);
			}
		} catch (Exception e) {
			LOGGER.error("[KNX][Adapter][DatapointConfig] Datapoint addresses updated {}, error refreshing properties...", datapointInfo1, e);
		}
	}

	private void setGroupAddressesString(String id, String deviceClass, String datapointName, String[] groupAddresses) {
		// A null array stays null and becomes NO_ADDRESS in setGroupAddresses; each string is
		// parsed by KnxUtil.toAddress with '/' as the separator.
		int[] addresses = null;
		if (groupAddresses != null) {
			addresses = new int[groupAddresses.length];
			for (int i = 0; i < addresses.length; i++) {
				addresses[i] = KnxUtil.toAddress(groupAddresses[i], '/');
			}
		}
		
		setGroupAddresses(id, deviceClass, datapointName, addresses);
	}
	
	/**
	 * Datapoint value updates need no handling here because this class only configures addresses.
	 */
	@Override
	protected void handleDatapointUpdated(Datapoint datapoint, long timestamp) {
		// do nothing
	}
	
	/**
	 * Searches a device that have the given <code>id</code>.
 	 * 
	 * @param knxDevice the {@link KnxDeviceImpl} object to search for
	 * @param id the Knx Device id
	 * @return {@link KnxDeviceImpl}
	 * @throws IllegalArgumentException if such a device have not been found
	 */
	private static KnxDeviceImpl findTargetDevice(KnxDevice knxDevice, String id) {
		// The device's own UID is checked first; otherwise only UIDs listed by getChildUIDs are
		// resolved, through the adapter.
		KnxDeviceImpl device = (KnxDeviceImpl) knxDevice;
		if (id.equals(device.getUID())) {
			return device;
		}
		
		String[] children = device.getChildUIDs();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (id.equals(children[i])) {
					return (KnxDeviceImpl) device.knxAdapter.getKnxDevice(id);
				}					
			}
		}
		
		throw new IllegalArgumentException("Unknown device class object id: " + id);
	}

	
	private static void assertNonNullParameters(String id, String deviceClass) {
		if (id == null) {
			throw new IllegalArgumentException("Null device class object id.");
		}
		if (deviceClass == null) {
			throw new IllegalArgumentException("Null device class.");
		}
	}

	private static void assertNonNullParameters(String id, String deviceClass, String datapointName) {
		assertNonNullParameters(id, deviceClass);
		if (datapointName == null) {
			throw new IllegalArgumentException("Null datapoint name.");
		}
	}
	
	private DatapointConfigID getDataPointConfigID(String targetDeviceItemUID) {
		FunctionalItem targetDeviceItem = getFunctionalItem(targetDeviceItemUID);
		if (targetDeviceItem == null) {
			throw new IllegalArgumentException("Functional item with uid '" + targetDeviceItemUID + "' not found");
		}
		// If the item has no knx.uid attribute, the id is null and the next step fails with "Null
		// device class object id.".
		String uid = (String) targetDeviceItem.getAttributes().get(ATTRIBUTE_KNX_UID);
		String deviceClass = targetDeviceItem.getObjectClass().get(0);
		// A mapping attribute overrides the first object class with its source.class entry.
		if (targetDeviceItem.getAttributes().containsKey("mapping")) {
			@SuppressWarnings("unchecked")
			Map<String, String> mapping = (Map<String, String>) targetDeviceItem.getAttributes().get("mapping");
			deviceClass = mapping.get("source.class");
		}
		return new DatapointConfigID(uid, deviceClass);
	}

	private FunctionalItem getFunctionalItem(String itemUID) {
		if (itemUID == null) {
			throw new IllegalArgumentException("Null functional item uid");
		}
		
		try {
			// The uid is escaped so the filter stays a single equality test. When several items
			// match, the first reference returned is used, and no match yields null.
			Collection<ServiceReference<FunctionalItem>> items = this.context.getServiceReferences(FunctionalItem.class, "(uid=" + escapeFilterValue(itemUID) + ")");
			return items != null && !items.isEmpty() ? this.context.getService(items.iterator().next()) : null;
		} catch (InvalidSyntaxException ex) {
			// A bad filter syntax is rethrown as IllegalArgumentException with the original
			// exception as its cause.
			IllegalArgumentException exception = new IllegalArgumentException("Cannot find functional item with UID " + itemUID);
			exception.initCause(ex);
			throw exception;
		}
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP filter value.
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// For example, "a(b)" becomes "a\(b\)".
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/*------------------------------------------ end Private methods ------------------------------------------*/

	/*------------------------------------------ KnxDevicClass implementation ------------------------------------------*/

	/** 
     * {@inheritDoc}
     */
	public String getUID() {
		// This object is not a functional item itself, so the item-level accessors return null and
		// the setters ignore their input.
		return null;
	}
	
    /** 
     * {@inheritDoc}
     */
	public String getName() {
		return null;
	}

    /** 
     * {@inheritDoc}
     */
	public void setName(String name) {
		/* do nothing */
	}

    /** 
     * {@inheritDoc}
     */
	public Set<String> getTags() {
		return null;
	}

    /** 
     * {@inheritDoc}
     */
	public void setTags(Set<String> tags) {
		/* do nothing */
	}

    /** 
     * {@inheritDoc}
     */
	public List<String> getObjectClass() {
		return null;
	}

    /** 
     * {@inheritDoc}
     */
	public Map<String, ?> getAttributes() {
		return null;
	}

    /** 
     * {@inheritDoc}
     */
	public ItemMetadata getItemMetadata() {
		return null;
	}
	
	/*------------------------------------------ end KnxDevicClass implementation ------------------------------------------*/
	
}
