/*
 * Builds and validates the descriptor for an application-created device from a property map, an
 * existing DeviceDescriptor or a list of item descriptors. Reserved properties are rejected by
 * throwing IllegalArgumentException. Tags and attributes are checked by their verifiers, and item
 * descriptors add their device classes and SPI properties. After the properties are processed,
 * allPropertiesProcessed and then initFinish run. The second and third constructors call them
 * directly. initFinish checks the adapter's mandatory properties, moves string "<class>.type"
 * attributes into the SPI properties, and replaces empty maps with null.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.DeviceAttributesVerifier;
import com.zalnoren.mbs.impl.services.da.common.TagsVerifier;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.services.da.DeviceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DeviceDescriptorCreate extends HomeDeviceDescriptorInternal {
	
	public static final String UID = "UID";
	public static final String PARENT_UID = "parent.UID";
	public static final String DEVICE_CLASSES = "device.classes";
	
	/**
	 * Starting capacity and load factor for the SPI property maps. A capacity of 10 rounds up to a
	 * table of 16 that resizes only once it holds more than 16 entries.
	 */
	private static final int SIZE = 10;
	private static final float LOAD_FACTOR = 1;
	
	private Set<String> tags;
	private DAPropertyArray<Object> attributes;
	/**
	 * Every SPI property, including those merged from the items and "<class>.type" entries; the
	 * map becomes null in initFinish if it is empty.
	 */
	private HashMap<String, String> spiProperties;
	/**
	 * Only the SPI properties added at device level through addDeviceSpiProperty, kept apart from
	 * the item ones.
	 */
	private HashMap<String, String> deviceSpiProperties;
	private ArrayList<DeviceItemDescriptorCreate> itemDescriptors;
	
	/**
	 * Items are prepared before init processes allProperties, so device-level SPI properties added
	 * during init go into the map that already holds the item properties.
	 */
	public DeviceDescriptorCreate(DACore da, AdapterInternal adapterInternal, Map<?, ?> allProperties, ArrayList<DeviceItemDescriptorCreate> itemDescriptors){
		this(da, adapterInternal);
		deviceSpiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		this.itemDescriptors = itemDescriptors;
		this.spiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		if (itemDescriptors != null){
			prepareItems();
		}
		init(allProperties);
	}
	
	/**
	 * Copies the UID, name, tags and attributes from an existing descriptor instead of parsing a
	 * property map.
	 */
	public DeviceDescriptorCreate(DACore da, AdapterInternal adapterInternal, ArrayList<DeviceItemDescriptorCreate> itemDescriptors, DeviceDescriptor deviceDescriptor) {
		this(da, adapterInternal);
		deviceSpiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		this.itemDescriptors = itemDescriptors;
		this.spiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		
		this.uid = deviceDescriptor.getUID();
		this.name = deviceDescriptor.getName();
		
		initTags("tags", deviceDescriptor.getTags());
		// A null result from the deprecated getAttributes falls back to getAttributesValues. If
		// both are null, initAttributes leaves the attributes empty.
		@SuppressWarnings("deprecation")
		Map<String, ?> attributes = deviceDescriptor.getAttributes();
		if (attributes == null){
			attributes = deviceDescriptor.getAttributesValues();
		}
		initAttributes("attributes", attributes);
		
		if (itemDescriptors != null){
			this.prepareItems();
		}
		
		allPropertiesProcessed();
		initFinish();
	}
	
	/**
	 * itemDescriptors must not be null here, because prepareItems is called unconditionally. The
	 * given SPI map is copied, so later changes to the caller's map are not seen.
	 */
	public DeviceDescriptorCreate(DACore da, AdapterInternal adapterInternal, ArrayList<DeviceItemDescriptorCreate> childItemDescriptor, HashMap<String, String> spiProperties){
		this(da, adapterInternal);
		deviceSpiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		itemDescriptors = childItemDescriptor;
		if (spiProperties == null){
			this.spiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		} else {
			this.spiProperties = new HashMap<String, String>(spiProperties);
		}
		prepareItems();
		allPropertiesProcessed();
		initFinish();
	}
	
	/**
	 * Shared setup for the public constructors. The attributes array starts with room for 8
	 * entries, and the SPI maps are left to each caller.
	 */
	private DeviceDescriptorCreate(DACore da, AdapterInternal adapterInternal){
		super(da, adapterInternal);
		attributes = new DAPropertyArray<Object>(8);
	}
	
	/**
	 * Handles a predefined property that has a string value. UID and name are stored, every other
	 * known key is rejected, and false hands the property on to other processing.
	 */
	@Override
	protected boolean isPredefinedPropertyProcessed(String property, String value){
		boolean ret = true;

		if("uid".equalsIgnoreCase(property)) {
			this.uid = value;
		} else if("name".equalsIgnoreCase(property)) {
			this.name = value;
		} else if("status".equalsIgnoreCase(property)) {
			trackErrorProperty("status", "An application creates device but the device status '" + value + "' must not be specified in the device properties");
		} else if("timestamp.created".equalsIgnoreCase(property)) {
			trackErrorProperty("timestamp.created", "An application creates device but the time stamp created '" + value + "' must not be specifies in the device properties");
		} else if("tags".equalsIgnoreCase(property)) {
			trackErrorProperty("tags", "The value of property '" + property + "' must be instance of Set<String>. It's '" + value.getClass().getName() + '\'');
		} else if("attributes".equalsIgnoreCase(property)) {
			trackErrorProperty("attributes", "The value of property '" + property + "' must be instance of Map<String, String>. It's '" + value.getClass().getName() + '\'');
		} else if("objectClass".equalsIgnoreCase(property)) {
			trackErrorProperty("objectClass", "The value of property '" + property + "' will be set automatically. The value '" + value + "' should not be added for this property");
		} else if("factory.uid".equalsIgnoreCase(property)) {
			trackErrorProperty("factory.uid", "The value of property '" + property + "' will be set automatically. The value '" + value + "' should not be added for this property");
		} else if("hardware.vendor".equalsIgnoreCase(property)) {
			trackErrorProperty("hardware.vendor", "The property '" + property + "' must not be specified in the device creation properties. This '" + property + "' should be added in property '" + "attributes");
		} else if("hardware.version".equalsIgnoreCase(property)) {
			trackErrorProperty("hardware.version", "The property '" + property + "' must not be specified in the device creation properties. This '" + property + "' should be added in property '" + "attributes");
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Non-string values for tags and attributes go to their own initializers. Any other key is
	 * handled by the base class.
	 */
	@Override
	protected void processValueNotString(Object key, String property, Object value){
		if ("tags".equalsIgnoreCase(property)){
			initTags(key, value);
		} else if("attributes".equalsIgnoreCase(property)) {
			initAttributes(key, value);
		} else if ("objectClass".equalsIgnoreCase(property)){
			trackErrorProperty("objectClass", "The value of property '" + property + "' will be set automatically. The value '" + value + "' should not be added for this property");
		} else {
			super.processValueNotString(key, property, value);
		}
	}

	public AdapterInternal getAdapterInternal() {
		return adapterInternal;
	}
	
	/**
	 * A null value gives an empty tag set, a Set is checked by TagsVerifier, and any other type
	 * throws.
	 */
	private void initTags(Object key, Object value){
		if (value == null){
			tags = CommonUtility.emptySet();
		} else {
			if (value instanceof Set<?>){
				TagsVerifier verifier = TagsVerifier.verify((Set<?>)value, LogInternal.log, DAApiLog.DEVICES); 
				tags = verifier.getTags();
			} else {
				trackErrorProperty("tags", "The value of property key '" + key + "' must be instance of Set<String>. It's '" + value.getClass().getName() + '\'');
			}
		}
	}
	
	public Set<String> getTags(){
		return tags;
	}
	
	/**
	 * Fills deviceClasses in item order and merges each item's SPI properties into spiProperties.
	 */
	private void prepareItems(){
		int size = itemDescriptors.size();
		deviceClasses = new String[size];
		DeviceItemDescriptorCreate itemDescriptor;
		DeviceItemDescriptorCreateData itemDescriptorData;
		String dcType;
		for (int i = 0; i < size; i++){
			itemDescriptor = itemDescriptors.get(i);
			itemDescriptorData = itemDescriptor.getDescriptorData();
			deviceClasses[i] = itemDescriptorData.getAdapterObjectClassName();
			// Keys that repeat across items are overwritten, so the last item's value is kept.
			spiProperties.putAll(itemDescriptor.getSpiProperties());
			dcType = itemDescriptorData.getAdapterObjectClassType();
			if (dcType != null){
				// For example, class "Switch" with type "binary" adds "Switch.type" = "binary".
				spiProperties.put(deviceClasses[i] + ".type", dcType);
			}
		}
	}
	
	public ArrayList<DeviceItemDescriptorCreate> getItemDescriptors(){
		return itemDescriptors;
	}
	
	/**
	 * A null value is ignored. Otherwise the verifier sets vendor and version and supplies the
	 * attributes that are copied.
	 */
	private void initAttributes(Object key, Object value) {
		if (value == null){
			return;
		}
		// trackErrorProperty throws here, so the Map cast below is only reached with a Map.
		if (!(value instanceof Map<?, ?>)){
			trackErrorProperty(key, "The value of property key '" + key + "' must be instance of Map<String, String>. It's '" + value.getClass().getName() + '\'');
		}
		DeviceAttributesVerifier verifier = DeviceAttributesVerifier.verify((Map<?, ?>)value, false, LogInternal.log, DAApiLog.DEVICES);
		String errorMessage = verifier.getErrorMessage();
		// A verifier error is recorded, and nothing from this map is stored.
		if (errorMessage != null){
			trackErrorPropertyInternal(key, errorMessage);
			return;
		}
		
		vendor = verifier.getVendor();
		version = verifier.getVersion();

		String attribute;
		for (Map.Entry<String, Object> entry : verifier.getAttributes().entrySet()){
			attribute = entry.getKey();
			value = entry.getValue();
			// The base implementation is called on purpose, because this class's override always
			// reports an error and returns true, which would drop every attribute.
			if (super.isAdapterProperty(attribute, attribute, value)){
				continue;
			} else {
				propertyManager.put(attributes, attribute, value);
			}
		}
	}
	
	/**
	 * Device-level SPI properties go into both maps, so the full map and the device-only map stay
	 * in step.
	 */
	@Override
	protected void addDeviceSpiProperty(String name, String value) {
		spiProperties.put(name, value);
		deviceSpiProperties.put(name, value);
	}

	public HashMap<String, String> getSpiProperties(){
		return spiProperties;
	}
	
	/**
	 * Returns the SPI properties added at device level.
	 * 
	 * @return the device SPI properties
	 */
	public HashMap<String, String> getDeviceSpiProperties(){
		return deviceSpiProperties;
	}
	
	/**
	 * Application-created devices have no additional properties; addAdditionalProperty also stores
	 * nothing.
	 */
	@Override
	public DAPropertyArray<String> getAdditionalProperties(){
		return null;
	}
	
	@Override
	public DAPropertyArray<Object> getAttributes(){
		return attributes;
	}
	
	/**
	 * An adapter property given outside "attributes" is reported as an internal error and marked
	 * as handled by returning true.
	 */
	@Override
	protected boolean isAdapterProperty(Object key, String property, Object value){
		trackErrorPropertyInternal(key, "The property '" + property + "' with value '" + value + "' is not be specified in the device creation properties. This property should be added in creation property '" + "attributes" + "' like additional property.");
		return true;
	}
	
	@Override
	protected void addAdditionalProperty(String property, Object value){
		//nothing
	}
	
	/**
	 * Order matters: the mandatory check and the type move both run while the maps are still
	 * non-null, and only then are empty maps turned into null.
	 */
	@Override
	protected void initFinish(){
		checkMandatoryAdapterProperties(adapterInternal);
		setCorrectDCTypeProperties(adapterInternal);
		
		if (spiProperties.size() == 0){
			spiProperties = null;
		}
		if (attributes.size() == 0){
			attributes = null;
		}
	}

	/**
	 * Checks the device-level properties with a null class first, then once for each device class,
	 * unless allPropertiesProcessed has cleared the classes.
	 */
	private void checkMandatoryAdapterProperties(AdapterInternal adapterInternal) {
		adapterInternal.checkMandatoryProperties(null, spiProperties);
		if(deviceClasses != null){
			for (int i = 0; i < deviceClasses.length; i++){
				adapterInternal.checkMandatoryProperties(deviceClasses[i], spiProperties);
			}
		}		
	}
	
	/**
	 * For each adapter device class, a string "<class>.type" attribute is removed and the type the
	 * adapter provides is put into the SPI properties. A non-string value stays in the attributes.
	 */
	private void setCorrectDCTypeProperties(AdapterInternal adapterInternal) {
		String[] adapterDCs = adapterInternal.getDeviceClasses();
		if (adapterDCs == null || attributes.size() == 0) return;
		// Walks the adapter classes from last to first. Removing by index does not disturb the
		// loop, because it indexes adapterDCs, not attributes.
		for (int i = adapterDCs.length; i-- > 0;){
			String dcTypeKey = adapterDCs[i] + ".type";
			int index = attributes.indexOf(dcTypeKey);
			if (index == -1) {
				continue;
			}
			Object dcTypeValue = attributes.getValue(index);
			if (dcTypeValue instanceof String){
				attributes.remove(index);
				String dcTypeValueString = (String)dcTypeValue;
				dcTypeValueString = adapterInternal.getAdapterProvidedDCType(dcTypeValueString, adapterDCs[i], adapter, false);
				// A null adapter-provided type drops the entry completely: it is removed from the
				// attributes and not added to the SPI properties.
				if (dcTypeValueString != null){
					spiProperties.put(dcTypeKey, dcTypeValueString);
				}
			} else {
				//the property with not String value stays in attributes
			}
			// Stops early once no attributes are left to match.
			if (attributes.size() == 0){
				break;
			}
		}	
	}
	
	@Override
	protected void allPropertiesProcessed(){
		if (Utility.hasCreateArgumentWithoutFIClasses(adapterInternal)){
			deviceClasses = null;
		}
		
		if (tags == null){
			tags = CommonUtility.emptySet();
		}
	}
	
	/**
	 * Any tracked property error becomes an IllegalArgumentException, which ends construction at
	 * the first error.
	 */
	@Override
	protected void trackErrorProperty(Object key, String message){
		throw new IllegalArgumentException(message);
	}
}
