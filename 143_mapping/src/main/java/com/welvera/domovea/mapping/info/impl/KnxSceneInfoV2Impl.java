/*
 * Copies the source device's KNX SceneID into sceneNumber after the base conversion.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.DeviceInfoV1;

public class KnxSceneInfoV2Impl extends DeviceInfoV2Impl {

  public KnxSceneInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
    super(deviceInfoV1);
  }

  @Override
  protected void fixeProperties() {
    super.fixeProperties();

    loadSceneNumber();
  }

  private void loadSceneNumber() {
    String value = deviceInfoV1.getKnxProperty("SceneID");
    if (value != null) {
      // Parsing and printing again normalizes the text, so "007" becomes "7". Non-numeric text
      // throws NumberFormatException.
      int sceneId = Integer.parseInt(value);
      setProperty("sceneNumber", Integer.toString(sceneId));
    }
  }
}
