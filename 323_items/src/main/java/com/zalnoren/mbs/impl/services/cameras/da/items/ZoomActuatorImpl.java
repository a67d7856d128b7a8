/*
 * Adapts a camera's ZoomControl to the ZoomActuator item. Each zoom call first checks through the
 * shared CameraFIMProvider that a CamerasManager is tracked, then forwards the rate, and turns any
 * CameraException into an IOException through the base class.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;
import com.zalnoren.mbs.services.cameras.da.items.ZoomActuator;

import java.io.IOException;

/**
 * Zoom actuator implementation used to delegate the method calls from the FIM to 
 * the installed Camera supporting Zoom control functionality.
 *
 */
public class ZoomActuatorImpl extends CameraMetaDeviceClass implements ZoomActuator {

  /**
   * Set once by the constructor; CameraFIMProvider passes in the ZoomControl it found among the
   * camera's controls.
   */
  ZoomControl cameraControl;

  public ZoomActuatorImpl(final ZoomControl control, final CameraFIMProvider provider) {
    super(provider);
    this.cameraControl = control;
  }

  @Override
  public void zoomIn(final int zoomRate) throws IOException {
    checkCamerasManager();
    try {
      cameraControl.zoomIn(zoomRate);
      // Passing null makes the base class return with no effect; on failure the catch passes the
      // exception instead, and it is rethrown as an IOException carrying its text.
      updateHomeDeviceStatus(null);

    } catch (CameraException ce) {
      updateHomeDeviceStatus(ce);
    }
  }

  @Override
  public void zoomOut(final int zoomRate) throws IOException {
    checkCamerasManager();
    try {
      cameraControl.zoomOut(zoomRate);
      updateHomeDeviceStatus(null);

    } catch (CameraException ce) {
      updateHomeDeviceStatus(ce);
    }
  }

  @Override
  public String getDeviceClass() {
    return ZoomActuator.class.getName();
  }

  @Override
  public String[] getOperationNames() {
    return new String[] {"zoomIn", "zoomOut"};
  }

}
