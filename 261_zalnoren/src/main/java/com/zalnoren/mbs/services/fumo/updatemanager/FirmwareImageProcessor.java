package com.zalnoren.mbs.services.fumo.updatemanager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for firmware image processing.
 */
public interface FirmwareImageProcessor {
  /**
   * Name of the service property an implementation can use to list the media types it accepts as
   * updateType.
   */
  public static final String PROP_SUPPORTED_MIME_TYPES = "mime.types";
  
  /**
   * Unpacks the firmware image.
   * 
   * @param inputStream the firmware image stream
   * @param updateType the update type (the media type)
   * @throws IOException if the inputStream cannot be read or the image cannot be processed
   *     correctly
   */
  public void unpackImage(InputStream inputStream, String updateType) throws IOException;
}
