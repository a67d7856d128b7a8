/*
 * Key of the system property naming the firmware upload path, and its default.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

public final class Constants {
  private Constants() {}

  static final String PROPERTY_FW_UPLOAD_PATH = "mbs.onvif.firmware.upload.path";
  static final String DEFAULT_FW_UPLOAD_PATH = "/upload.htm";
}
