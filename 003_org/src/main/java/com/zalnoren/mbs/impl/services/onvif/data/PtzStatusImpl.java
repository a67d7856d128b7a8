/*
 * Carries one PTZ status reading: the pan/tilt and zoom positions, a move status for each axis, an
 * error string and a UTC time value, all fixed by the constructor and exposed through getters.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.PanTilt;
import com.zalnoren.mbs.services.onvif.data.PtzStatus;
import com.zalnoren.mbs.services.onvif.data.Zoom;

public class PtzStatusImpl implements PtzStatus {

  private PanTilt positionPanTilt;
  private Zoom positionZoom;
  private MoveStatus panTiltStatus;
  private MoveStatus zoomStatus;
  private String error;
  private long utcTime;

  public PtzStatusImpl(PanTilt positionPanTilt, Zoom positionZoom, MoveStatus panTiltStatus,
      MoveStatus zoomStatus, String error, long utcTime) {
    this.positionPanTilt = positionPanTilt;
    this.positionZoom = positionZoom;
    this.panTiltStatus = panTiltStatus;
    this.zoomStatus = zoomStatus;
    this.error = error;
    this.utcTime = utcTime;
  }

  public PanTilt getPanTiltPosition() {
    return positionPanTilt;
  }

  public Zoom getZoomPosition() {
    return positionZoom;
  }

  /**
   * Returns the pan/tilt move status; the zoom move status is read separately through
   * getZoomStatus.
   */
  public MoveStatus getMoveStatus() {
    return panTiltStatus;
  }

  public MoveStatus getZoomStatus() {
    return zoomStatus;
  }

  public String getError() {
    return error;
  }

  public long getUtcTime() {
    return utcTime;
  }
}
