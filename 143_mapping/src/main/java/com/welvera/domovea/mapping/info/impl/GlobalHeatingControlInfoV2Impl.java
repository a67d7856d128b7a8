/*
 * Builds a JSON array of nine heating zones from flat, indexed properties once the base conversion
 * has run. The zone names 0 to 8 are registered as localized property names.
 * fixeGlobalHeatingZones reads a name and a state for each index and stores the Gson-serialized
 * array under globalHeatingZones.
 */
package com.welvera.domovea.mapping.info.impl;

import com.google.gson.Gson;
import com.welvera.domovea.devices.objects.GlobalHeatingZone;
import com.welvera.domovea.mapping.info.DeviceInfoV1;

import java.util.List;

public class GlobalHeatingControlInfoV2Impl extends DeviceInfoV2Impl {

  public GlobalHeatingControlInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected List<String> getLocalizedPropertyNames() {
    List<String> names = super.getLocalizedPropertyNames();

    for (int i = 0; i < 9; i++) {
      names.add("TAG_GMS_ZONE_NAME_" + i);
    }

    return names;
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixeGlobalHeatingZones();
  }

  private void fixeGlobalHeatingZones() {
    String propertieName;
    String propertieValue;

    // The array has nine entries even when no zone properties exist, so the JSON always lists nine
    // zones.
    GlobalHeatingZone[] globalHeatingZones = new GlobalHeatingZone[9];

    GlobalHeatingZone zone;
    for (int i = 0; i < globalHeatingZones.length; i++) {

      zone = new GlobalHeatingZone(null, false, null, null, null);

      propertieName = "TAG_GMS_ZONE_NAME_" + i;
      propertieValue = getProperty(propertieName);
      if (propertieValue != null) {
        // An empty name becomes a key numbered from one, so index 0 gives ZONE1. A null name
        // leaves the zone name null.
        if (propertieValue.isEmpty()) {
          propertieValue = getDefaultZoneName(i);
        }
        zone.setName(propertieValue);
      }

      propertieName = "TAG_GMS_ZONE_STATE_" + i;
      propertieValue = getProperty(propertieName);
      if (propertieValue != null) {
        // Boolean.parseBoolean gives true only for "true" in any case; any other text marks the
        // zone inactive.
        zone.setIsActive(Boolean.parseBoolean(propertieValue));
      }

      globalHeatingZones[i] = zone;
    }

    setProperty("globalHeatingZones", new Gson().toJson(globalHeatingZones));
  }

  private static String getDefaultZoneName(int i) {
    return "SERVER.DEVICES.GLOBALHEATINGCONTROL.ZONE" + (i + 1);
  }
}
