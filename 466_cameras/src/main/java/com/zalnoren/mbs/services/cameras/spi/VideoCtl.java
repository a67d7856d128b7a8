package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.VideoControl;

import java.net.URL;
import java.util.Map;

/**
 * This is an accessory class which invokes its camera driver in order to 
 * collect the information according getting a video stream from the camera.
 * 
 * It gives a package level access to the camera to the following video 
 * commands:
 *    - getVideoURL(Map props), getSupportedFormats(), 
 *    getSupportedResolutions(String videoFormat),
 *    getSupportedProtocols()
 */
final class VideoCtl implements VideoControl
{
  /**
   * The camera to which this class belongs.
   */
  private final Cam camera;
  
  /**
   * Measurements of this class are recorded under the same tag as StreamProfileCtl.
   */
  private static final String MEASURE_CLAZZ = "StreamProfileCtl";
  
  VideoCtl(final Cam camera)
  {
    this.camera = camera;
  }

  /* 
   * See the javadoc of VideoControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.VideoControl#
   * getVideoURL(java.util.Map)
   */
  public URL getVideoURL(final Map streamParams) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "getVideoURL." + camera.getCameraID() 
          + "(" + streamParams + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      // Command code 2 asks for the stream URL; the parameter map is passed unchanged, null
      // included.
      final URL res = (URL) camera.driver.control(camera, 
          2, streamParams);
      return res;
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "getVideoURL." + camera.getCameraID() 
            + "(" + streamParams + ")");
    }
  }

  /* 
   * See the javadoc of VideoControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.VideoControl#
   * getSupportedFormats()
   */
  public String[] getSupportedFormats() throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "getSupportedFormats." + camera.getCameraID() 
          + "()");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      
      // Command code 512 lists video formats; the answer is cast directly, so null stays null.
      return  (String[]) camera.driver.control(camera, 
          512, null);
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "getSupportedFormats." + camera.getCameraID() 
            + "()");
    }
  }

  /* 
   * See the javadoc of VideoControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.VideoControl#
   * getSupportedResolutions(java.lang.String)
   */
  public int[] getSupportedResolutions(final String videoFormat)
      throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "getSupportedResolutions." + camera.getCameraID() 
          + "(" + videoFormat + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      
      // Command code 2048 lists resolutions for the given format; the format string is passed
      // unchanged.
      return (int[]) camera.driver.control(camera, 
          2048, videoFormat);
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "getSupportedResolutions." + camera.getCameraID() 
            + "(" + videoFormat + ")");
    }
  }

  /* 
   * See the javadoc of VideoControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.VideoControl#
   * getSupportedProtocols()
   */
  public String[] getSupportedProtocols() throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "getSupportedProtocols." + camera.getCameraID() 
          + "()");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
    
      // Command code 1024 lists streaming protocols.
      return (String[]) camera.driver.control(camera, 1024, null);
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "getSupportedProtocols." + camera.getCameraID() 
            + "()");
    }
  }

}
