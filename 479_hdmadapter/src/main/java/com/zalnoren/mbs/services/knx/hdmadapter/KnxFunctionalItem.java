package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base class for all KNX smart-house devices that are handled by the Service Layer.
 */
public abstract class KnxFunctionalItem extends KnxDeviceClass implements FunctionalItem {

	/**
	 * The same DeviceItemInfo object is also passed to the superclass; getAttributes reads its
	 * attributes.
	 */
	protected final DeviceItemInfo itemInfo;
	
	/**
	 * Constructs a Service Layer {@code FunctionalItem} with specified device object and the given {@code datapoints}.
	 * @param knxDevice the KNX device object
	 * @param objectClass the {@code objectClass}
	 * @param datapoints the data points this KNX functional item
	 * depends on
	 */
	protected KnxFunctionalItem(KnxDevice knxDevice, Class<?> objectClass,
								Datapoint... datapoints) {
		// The cast picks the String-type constructor over the Map one, since both accept null.
		this(knxDevice, objectClass, (String) null, datapoints);
	}

	/**
	 * Constructs a Service Layer {@code FunctionalItem} with specified device object and the given {@code datapoints}.
	 * @param knxDevice the KNX device object
	 * @param objectClass the {@code objectClass}
	 * @param type the {@code deviceItemType}
	 * @param datapoints the data points this KNX functional item
	 * depends on
	 */	
	protected KnxFunctionalItem(KnxDevice knxDevice, Class<?> objectClass,
								String type, Datapoint... datapoints) {
		this(knxDevice, new DeviceItemInfo(objectClass, type), datapoints);
	}

	/**
	 * Constructs a Service Layer {@code FunctionalItem} with specified device object and the given {@code datapoints}.
	 * @param knxDevice the KNX device object
	 * @param objectClass the {@code objectClass}
	 * @param attributes the attributes for describing the
	 * {@code FunctionalItem}
	 * @param datapoints the data points this KNX functional item
	 * depends on
	 */	
	protected KnxFunctionalItem(KnxDevice knxDevice, Class<?> objectClass,
								Map<String, ?> attributes, Datapoint... datapoints) {
		this(knxDevice, new DeviceItemInfo(objectClass, attributes), datapoints);
	}

	/**
	 * Constructs a Service Layer {@code FunctionalItem} with specified device object and the given {@code datapoints}.
	 * @param knxDevice the KNX device object
	 * @param deviceItemInfo the {@code deviceItemInfo} of the KNX functional item device
	 * @param datapoints the data points this KNX functional item
	 * depends on
	 */	
	protected KnxFunctionalItem(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
								Datapoint... datapoints) {
		super(knxDevice, deviceItemInfo, datapoints);
		this.itemInfo = deviceItemInfo;
	}
	
	/**
	 * Return {@code null} by default.
	 * 
	 * @see FunctionalItem#getUID()
	 */
	public String getUID() {
		return null;
	}

	/**
	 * Return {@code null} by default.
	 * 
	 * @see FunctionalItem#getName()
	 */
	public String getName() {
		return null;
	}

	/**
	 * By default NOP.
	 * 
	 * @see FunctionalItem#setName(String)
	 */
	public void setName(String name) {
	}
	
	/**
	 * By default returns a singleton set of the KNX {@code deviceItemType}, or {@code null} if there is no type.
	 * 
	 * @see FunctionalItem#getTags()
	 */	
	public Set<String> getTags() {
		String type = getType();
		return (type == null) ? null : Collections.singleton(type);
	}
	
	/**
	 * By default NOP.
	 * 
	 * @see FunctionalItem#setTags(Set)
	 */	
	public void setTags(Set<String> tags) {
	}

	/**
	 * Returns null by default.
	 * 
	 * @see FunctionalItem#getObjectClass()
	 */	
	public List<String> getObjectClass() {
		return null;
	}

	public static final String NAMESPACE_KNX = "knx.";
	public static final String ATTRIBUTE_DPT = NAMESPACE_KNX + "dpt";

	protected Map<String, Object> itemAttributes;
	
	/**
	 * Returns the attributes of this functional item. On the first call the {@code da.} attributes of the
	 * defined {@code DeviceItemInfo} object {@code (itemInfo)} are copied and {@link #fillAttributes()} is called.
	 * 
	 * @see FunctionalItem#getAttributes()
	 */	
	public final Map<String, ?> getAttributes() {
		if(itemAttributes == null) {
			itemAttributes = new HashMap<String, Object>();
			if(itemInfo != null && itemInfo.getAttributes() != null) {
				for (Map.Entry<String, ?> entry : itemInfo.getAttributes().entrySet()) {
					if(entry.getKey().startsWith("da.")) {
						itemAttributes.put(entry.getKey(), entry.getValue());
					}
				}
			}
			// Runs after the copy, so attributes it sets replace copied ones with the same key.
			fillAttributes();
		}
		
		return itemAttributes;
	}
	
	/**
	 * Returns null by default.
	 * 
	 * @see FunctionalItem#getItemMetadata()
	 */	
	public  ItemMetadata getItemMetadata() {		
		return null;
	}
	
	/**
	 * Called on the first call of {@link #getAttributes()} to fill in the device's attributes.
	 */
	protected abstract void fillAttributes();

	/**
	 * Set device attributes. A {@code null} value removes the attribute.
	 * 
	 * @param attributeKey the name of the attribute
	 * @param attributeValue the value of the attribute
	 * @return the previous value of the attribute, or {@code null}
	 */
	protected Object setAttribute(String attributeKey, Object attributeValue) {
		if(attributeValue == null) {
			return itemAttributes.remove(attributeKey);
		} else {
			return itemAttributes.put(attributeKey, attributeValue);
		}
   	}
	
}
