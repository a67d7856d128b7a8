/*
 * Builds a JSON array of four shading fronts from the indexed name properties after the base
 * conversion, and registers those names as localized property names. Unlike the zone conversions,
 * every front gets a name.
 */
package com.welvera.domovea.mapping.info.impl;

import com.google.gson.Gson;
import com.welvera.domovea.devices.objects.ShadingFront;
import com.welvera.domovea.mapping.info.DeviceInfoV1;

import java.util.List;

public class WeatherAutomatismInfoV2Impl extends DeviceInfoV2Impl {

  public WeatherAutomatismInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected List<String> getLocalizedPropertyNames() {
    List<String> names = super.getLocalizedPropertyNames();

    for (int i = 0; i < 4; i++) {
      names.add("TAG_SHADING_FRONT_NAME_" + i);
    }

    return names;
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixeFronts();
  }

  private void fixeFronts() {
    String propertieName;
    String propertieValue;

    // The array has four entries even when no front properties exist.
    ShadingFront[] shadingFronts = new ShadingFront[4];

    ShadingFront shadingFront;
    for (int i = 0; i < shadingFronts.length; i++) {

      shadingFront = new ShadingFront(null, false);

      propertieName = "TAG_SHADING_FRONT_NAME_" + i;
      propertieValue = getProperty(propertieName);
      // Both a null and an empty name fall back to a key numbered from one, so index 2 gives
      // FRONT3.
      if (propertieValue == null || propertieValue.isEmpty()) {
        propertieValue = getDefaultFrontName(i);
      }
      shadingFront.setName(propertieValue);

      shadingFronts[i] = shadingFront;
    }

    setProperty("shadingFronts", new Gson().toJson(shadingFronts));
  }

  private static String getDefaultFrontName(int i) {
    return "SERVER.DEVICES.WEATHERAUTOMATISM.FRONT" + (i + 1);
  }
}
