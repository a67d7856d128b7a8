/*
 * Decides whether a source device item may take part in a mapping by checking its name, tags and
 * attributes against the mapping's source info. The public entry point reads the mapping UID and
 * source info from the mapping, then runs three private checks in order, each of which logs its
 * own reason for a mismatch when mapping debug is on. The class holds no state and is used only
 * through its static method.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.mapping;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceInfoInternal;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Matches the source info of the mapping with the metadata of the source
 * device item
 *
 */
public class ItemMappingSourceInfoMatcher {

  /**
   * Private so the class is used only through its static method.
   */
  private ItemMappingSourceInfoMatcher() {}

  /**
   * Returns true only when name, tags and attributes all match; the adapter name, device SPI UID
   * and mapping UID are used only in the debug messages.
   */
  public static boolean matchesSourceMapping(String adapterName, String deviceSpiUID,
      DeviceClassObjectSpiAddingData sourceDCOSpiData,
      MappingInfoInternal mappingInfoInternal) {
    // The guard keeps the long message from being built when mapping debug is off.
    if (HDMSpiLog.getDebugMapping()) {
      HDMSpiLog.debugMapping("Matching the ItemMetadata for device item '" + sourceDCOSpiData.getDeviceClass() + "' of HomeDeviceSpi '" + deviceSpiUID +
              "' from adapter '" + adapterName + "' against the mapping source info for mapping '" +
              mappingInfoInternal.getUID() + '\'');
    }

    String mappingUID = mappingInfoInternal.getUID();
    MappingSourceInfoInternal sourceMappingInfoInternal = mappingInfoInternal.getMappingSourceInfoInternal();
    // The && chain stops at the first failing check, so a name mismatch skips the tag and
    // attribute checks and only one mismatch message is logged.
    return (matchName(adapterName, deviceSpiUID, mappingUID, sourceMappingInfoInternal.getName(), sourceDCOSpiData)
            && matchTags(adapterName, deviceSpiUID, mappingUID, sourceMappingInfoInternal.getTags(), sourceDCOSpiData)
            && matchAttributes(adapterName, deviceSpiUID, mappingUID, sourceMappingInfoInternal.getAttributes(), sourceDCOSpiData));
  }

  // matches when both the required 'name' and the device item name are null,
  // or when they are equal
  private static boolean matchName(String adapterName,
      String deviceSpiUID, String mappingUID, String name, DeviceClassObjectSpiAddingData sourceDCOSpiData) {
    String deviceClass = sourceDCOSpiData.getDeviceClass();
    String sourceItemName = sourceDCOSpiData.getName();
    // A null required name is not a wildcard: a null item name matches only a null required name,
    // and a non-null item name must equal the required one, so a required null with item name "x"
    // fails at the equals branch.
    if (sourceItemName == null) {
      if (name == null) {
        return true;
      } else {
        if (HDMSpiLog.getDebugMapping()) {
          HDMSpiLog.debugMapping("The name '" + sourceItemName + "' of device item '" + deviceClass + "' does not match the required mapping source info" +
                  " 'name' '" + name + "' for mapping '" + mappingUID + "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID +
                  "' for protocol adapter '" + adapterName + "' will not be created");
        }
        return false;
      }
    } else if (sourceItemName.equals(name)) {
      return true;
    } else {
      if (HDMSpiLog.getDebugMapping()) {
        HDMSpiLog.debugMapping("The name '" + sourceItemName + "' of device item '" + deviceClass + "' does not match the required mapping source info" +
                " 'name' '" + name + "' for mapping '" + mappingUID + "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID +
                "' for protocol adapter '" + adapterName + "' will not be created");
      }
      return false;
    }
  }

  // if set is empty - no need to match it
  private static boolean matchTags(String adapterName,
      String deviceSpiUID, String mappingUID, Set<String> tags, DeviceClassObjectSpiAddingData sourceDCOSpiData) {
    // An empty required set matches any item, even one with null tags; the set itself must be
    // non-null because isEmpty is called on it directly.
    if (tags.isEmpty()) {
      return true;
    }

    String deviceClass = sourceDCOSpiData.getDeviceClass();
    Set<String> sourceItemTags = sourceDCOSpiData.getTags();
    // Required tags are non-empty here, so an item with no tag set cannot satisfy them.
    if (sourceItemTags == null) {
      if (HDMSpiLog.getDebugMapping()) {
        HDMSpiLog.debugMapping("There are no tags of source device item '" +
                deviceClass + "' to match the required mapping source info tags for mapping '" + mappingUID +
                "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID + "' for protocol adapter '" + adapterName +
                "' will not be created");
      }
      return false;
    }

    // Every required tag must be in the item's tags, and extra item tags are ignored: required {a,
    // b} matches item {a, b, c} but fails on b against item {a}.
    for (String tag : tags) {
      if (sourceItemTags.contains(tag)) {
        continue;
      }
      if (HDMSpiLog.getDebugMapping()) {
        HDMSpiLog.debugMapping("The tags of device item '" + deviceClass +
                "' does not match the required mapping source info tags for mapping '" + mappingUID +
                "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID + "' for protocol adapter '" + adapterName +
                "' will not be created");
      }
      return false;
    }
    return true;
  }

  // if map is empty - no need to match it. if a key is missing or its value is different - false.
  private static boolean matchAttributes(String adapterName,
      String deviceSpiUID, String mappingUID, Map<String, FunctionalItemObject<?>> attributes, DeviceClassObjectSpiAddingData sourceDCOSpiData) {
    // An empty attribute requirement matches any item, so the item's attributes are not read.
    if (attributes.isEmpty()) {
      return true;
    }

    String deviceClass = sourceDCOSpiData.getDeviceClass();
    DAPropertyArray<Object> sourceItemAttributes = sourceDCOSpiData.getAttributes();
    // With at least one required attribute, an item with no attributes or an empty array can never
    // match.
    if (sourceItemAttributes == null || sourceItemAttributes.size() == 0) {
      if (HDMSpiLog.getDebugMapping()) {
        HDMSpiLog.debugMapping("The attributes of device item '" +
                deviceClass + "' does not match the required mapping source info attributes for mapping '" + mappingUID +
                "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID + "' for protocol adapter '" + adapterName +
                "' will not be created");
      }
      return false;
    }

    // The property array is copied into a map, sized to its entry count, so each required key is
    // found with one lookup.
    Map<String, Object> sourceItemAttributesMap = new HashMap<String, Object>(sourceItemAttributes.size());
    sourceItemAttributes.toMap(sourceItemAttributesMap);

    for(Iterator<Map.Entry<String, FunctionalItemObject<?>>> iterator = attributes.entrySet().iterator(); 
        iterator.hasNext();) {

      Map.Entry<String, FunctionalItemObject<?>> mapEntry = iterator.next();

      // A key present with a null value is rejected the same way as a missing key.
      Object sourceItemAttrValue = sourceItemAttributesMap.get(mapEntry.getKey());
      if(sourceItemAttrValue == null) {
        if (HDMSpiLog.getDebugMapping()) {
          HDMSpiLog.debugMapping("The attributes of device item '" +
                  deviceClass + "' does not match the required mapping source info attributes for mapping '" + mappingUID +
                  "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID + "' for protocol adapter '" + adapterName +
                  "' will not be created");
        }
        return false;
      }

      // The unchecked cast lets the wildcard-typed entry value be passed to the helper, which
      // reads only its raw value.
      if(matchAttributeToFIObject(sourceItemAttrValue, (FunctionalItemObject<Object>)mapEntry.getValue())) {
        continue;
      }
      if (HDMSpiLog.getDebugMapping()) {
        HDMSpiLog.debugMapping("The attributes of device item '" +
                deviceClass + "' does not match the required mapping source info attributes for mapping '" + mappingUID +
                "'. The device item mapping for HomeDeviceSpi '" + deviceSpiUID + "' for protocol adapter '" + adapterName +
                "' will not be created");
      }
      return false;
    }

    return true;
  }

  /**
   * Unwraps the raw value of the required FunctionalItemObject and compares it with the item's
   * attribute value using TypeUtil.deepEquals, so the check looks at content rather than at the
   * wrapper object.
   */
  private static boolean matchAttributeToFIObject(Object sourceAttributeValue,
      FunctionalItemObject<Object> attributeValue) {
    Object attrRawValue = attributeValue.value();     
    return TypeUtil.deepEquals(sourceAttributeValue, attrRawValue);
  }

}
