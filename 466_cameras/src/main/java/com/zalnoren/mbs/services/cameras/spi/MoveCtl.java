package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.MoveControl;

/**
 * This is an accessory class which invokes its camera driver in order to 
 * execute the supported move operations.
 * 
 * It gives a package level access to the camera to the following move 
 * commands:
 *    - up, left, right, down
 */
final class MoveCtl implements MoveControl
{
  /**
   * The camera to which this class belongs.
   */
  private final Cam camera;
  
  /**
   * Tag under which every measurement of this class is begun and ended; begin and end calls must
   * use the same tag and label to pair up.
   */
  private static final String MEASURE_CLAZZ = "MoveCtl";
  
  MoveCtl(Cam camera)
  {
    this.camera = camera;
  }
  
  
  /* 
   * See the javadoc of MoveControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.MoveControl#down(int)
   */
  public void down(int degrees) throws CameraException
  {
    // Measurement label is built only when measurements are enabled, so the string concatenation
    // costs nothing otherwise.
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "down." + camera.getCameraID() 
          + "(" + degrees + ")");
    
    try
    {
      // Connection is checked before the driver call, so a disconnected camera fails here and the
      // driver never sees the command.
      AbstractCameraDriver.checkCameraConnection(camera);
      // Command code 8 selects down; the degrees are passed boxed as an Integer and are not
      // range-checked here.
      camera.driver.control(camera, 8, 
          new Integer(degrees));
    }
    finally
    {
      // Runs in finally so the measurement is closed even when the connection check or the driver
      // throws.
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "down." + camera.getCameraID() 
            + "(" + degrees + ")");
    }
  }
  
  /* 
   * See the javadoc of MoveControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.MoveControl#left(int)
   */
  public void left(int degrees) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "left." + camera.getCameraID() 
          + "(" + degrees + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      // Command code 16 selects left; degrees are forwarded unchanged.
      camera.driver.control(camera, 16, 
          new Integer(degrees));
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "left." + camera.getCameraID() 
            + "(" + degrees + ")");
    }
  }

  /* 
   * See the javadoc of MoveControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.MoveControl#right(int)
   */
  public void right(int degrees) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "right." + camera.getCameraID() 
          + "(" + degrees + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      // Command code 32 selects right; degrees are forwarded unchanged.
      camera.driver.control(camera, 32, 
          new Integer(degrees));
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "right." + camera.getCameraID() 
            + "(" + degrees + ")");
    }
  }
  

  /* 
   * See the javadoc of MoveControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.MoveControl#up(int)
   */
  public void up(int degrees) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "up." + camera.getCameraID() 
          + "(" + degrees + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
      // Command code 4 selects up; degrees are forwarded unchanged.
      camera.driver.control(camera, 4, 
          new Integer(degrees));
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "up." + camera.getCameraID() 
            + "(" + degrees + ")");
    }
  }
}
