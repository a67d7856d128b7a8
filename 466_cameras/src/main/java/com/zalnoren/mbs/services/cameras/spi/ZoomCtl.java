package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;

/**
 * This is an accessory class which invokes its camera driver in order to 
 * execute the supported zoom operations.
 * 
 * It gives a package level access to the camera to the following zoom 
 * commands:
 *    - zoomIn, zoomOut
 */
final class ZoomCtl implements ZoomControl
{
  /**
   * The camera to which this class belongs.
   */
  private final Cam camera;
  
  private static final String MEASURE_CLAZZ = "ZoomCtl";
  
  ZoomCtl(Cam camera)
  {
    this.camera = camera;
  }

  /* 
   * See the javadoc of ZoomControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.ZoomControl#zoomIn(int)
   */
  public void zoomIn(int steps) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "zoomIn." + camera.getCameraID() 
          + "(" + steps + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      // Command code 64 zooms in by the given number of steps, not range-checked here.
      camera.driver.control(camera, 64, new Integer(steps));
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "zoomIn." + camera.getCameraID()
            + "(" + steps + ")");
    }
  }

  /* 
   * See the javadoc of ZoomControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.ZoomControl#zoomOut(int)
   */
  public void zoomOut(int steps) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "zoomOut." + camera.getCameraID() 
          + "(" + steps + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      
      // Command code 128 zooms out by the given number of steps.
      camera.driver.control(camera, 128, new Integer(steps));
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "zoomOut." + camera.getCameraID() 
            + "(" + steps + ")");
    }
  }
}
