/*
 * Converts up to six RGB presets, stored as "r;g;b" percentages, into hex colour strings. It
 * stores them as a JSON list under presets after the base conversion.
 */
package com.welvera.domovea.mapping.info.impl;

import com.google.gson.Gson;
import com.welvera.domovea.mapping.info.DeviceInfoV1;

import java.util.ArrayList;
import java.util.List;

public class LightInfoV2Impl extends DeviceInfoV2Impl {

  public LightInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    fixePresetsLight();
  }

  private void fixePresetsLight() {
    String name;
    String preset;

    List<String> presets = new ArrayList<String>();

    for (int i = 0; i < 6; i++) {
      name = "TAG_RGB_PRESET_" + i;

      preset = getProperty(name);
      // A missing preset, or one without exactly three parts, converts to null and is skipped. The
      // list therefore keeps only valid presets, in index order.
      preset = rgbConvert(preset);
      if (preset != null) {
        presets.add(preset);
      }
    }

    // When no preset is valid, the presets property is left as it was.
    if (!presets.isEmpty()) {
      setProperty("presets", new Gson().toJson(presets));
    }
  }

  private static String rgbConvert(String rgb) {
    String[] components;

    if (rgb != null) {
      components = rgb.split(";");
      if (components.length == 3) {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        int rgbValueInRange255;
        for (String component : components) {
          // Each percentage is scaled to 0 to 255 and clamped. For example, "100;50;0" gives 255,
          // 128 (127.5 rounds up) and 0, which is "#FF8000". A non-integer part throws
          // NumberFormatException.
          rgbValueInRange255 = Math.max(0,
              Math.min(255, (int) Math.round(Integer.parseInt(component) * 255.0 / 100.0)));
          sb.append(String.format("%02X", rgbValueInRange255));
        }

        return sb.toString();
      }
    }

    return null;
  }
}
