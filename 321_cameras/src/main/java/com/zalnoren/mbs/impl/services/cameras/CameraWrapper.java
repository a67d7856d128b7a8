/*
 * Wraps one camera's stored info and driver, and creates the driver's real Camera lazily through
 * check(), which fails if the camera was removed, has no driver, or creation failed. A creation
 * failure is kept and rethrown by every later check until driverAdded clears it. Driver changes,
 * firmware updates and camera updates drop the created instance, so the next call asks the driver
 * again. getControls merges the driver's controls with controls added through addCameraControl and
 * caches the result until a change clears the cache.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.spi.CameraDriver;
import com.zalnoren.mbs.services.cameras.spi.StreamProfileCtl;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * CameraWrapper. This class is properties container for the real Camera
 * implementation. The CameraImpl is instantiated lazily using the current
 * CameraDriver of the wrapper.
 */
public class CameraWrapper implements Camera {

  /**
   * Null until check() creates it; set back to null whenever the camera must be created again, for
   * example after a disconnect.
   */
  private Camera cameraImpl = null;

  private CameraInfoImpl cameraInfo = null;

  private CameraDriver driver = null;

  private long cid;

  /**
   * Result of the last failed createCameraImpl; while it is set, check() rethrows it without
   * calling the driver again, and only driverAdded resets it.
   */
  private CameraException error = null;

  /**
   * Set by removeCamera and never cleared, so every later check() throws with code 9.
   */
  private boolean removed = false;
  
  private ArrayList additionalControls; // arraylist of CameraControls

  /**
   * Merged driver and additional controls; null means getControls rebuilds the array on its next
   * call.
   */
  private CameraControl[] cachedControls = null;
  
  /**
   * Creates a wrapper for the camera described by the given CameraInfo.
   *
   * @param info
   *          CameraInfo
   * @param driver
   *          CameraDriver
   * @throws IllegalArgumentException
   *           if CameraInfo is null
   */
  public CameraWrapper(CameraInfoImpl info, CameraDriver driver) {
    if (info == null) {
      throw new IllegalArgumentException("CameraInfo is null");
    }
    this.cameraInfo = info;
    this.cid = info.getCameraID();
    this.driver = driver;

    this.cameraImpl = null;
    this.cachedControls = null;

    this.additionalControls = new ArrayList();
  }

  public long getCameraID() {
    return this.cid;
  }

  public DriverInfo getDriverInfo() {
    return this.cameraInfo.getDriverInfo();
  }

  /**
   * Reports the live camera's properties once it has been created, otherwise the stored info's
   * properties, without creating the camera.
   */
  public Map getProperties() {
    if (cameraImpl != null){
      return cameraImpl.getProperties();
    }
    return this.cameraInfo.getProperties();
  }

  public CameraControl[] getControls() throws CameraException {
    check();
    if (this.cachedControls == null) {
      initCameraControls();
    }
    return this.cachedControls;
  }

  public Map getCameraRawMetaInfo(Map parameters) throws CameraException {
    check();
    // After check() returns without throwing, cameraImpl holds what driver.createCamera returned.
    return cameraImpl.getCameraRawMetaInfo(parameters);
  }

  public URL getControlPageURL(Map parameters) throws CameraException {
    check();
    return this.cameraImpl.getControlPageURL(parameters);
  }

  public boolean isConnected() throws CameraException {
    check();
    try {
      // A false answer or an exception drops the instance, so the next check() creates a fresh one
      // through the driver.
      boolean connectedState = this.cameraImpl.isConnected();
      if (!connectedState) {
        cameraImpl = null;
      }
      return connectedState;
    } catch (CameraException ce) {
      cameraImpl = null;
      throw ce;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Id: " + this.cid);
    sb.append("\r\n Info: " + (this.cameraInfo != null ? this.cameraInfo.getProperties().toString() : "<none>"));
    sb.append("\r\n Driver: " + (this.driver != null ? this.driver.getClass().getName() : "<none>"));
    sb.append("\r\n Camera: " + (this.cameraImpl != null ? this.cameraImpl.toString() : "<none>"));
    return sb.toString();
  }

  // ---------------------------------------------------------------------------
  // protected methods
  // cameras backend internal logic control
  // ---------------------------------------------------------------------------

  protected void addCameraControl(CameraControl cameraControl) {
    if (cameraControl == null) {
      return;
    }
    this.additionalControls.add(cameraControl);
    // Clearing the cache makes the next getControls merge the new control in.
    this.cachedControls = null;
  }

  protected void removeCameraControl(Class controlClass) {
    if (controlClass == null) {
      return;
    }
    // Only additional controls are searched; every one that is an instance of controlClass or a
    // subclass is removed, while the driver's own controls stay.
    for (int i = 0; i < this.additionalControls.size(); i++) {
      CameraControl cc = (CameraControl) this.additionalControls.get(i);
      if (controlClass.isInstance(cc)) {
        this.additionalControls.remove(cc);
        this.cachedControls = null;
        // stay on the same index, the following elements were shifted down
        i--;
      }
    }
  }

  protected void driverAdded(CameraDriver driver) {
    // Clearing error lets the next check() retry creation with the new driver.
    this.driver = driver;
    this.cameraImpl = null;
    this.cachedControls = null;
    this.error = null;
  }

  protected void driverRemoved() {
    this.driver = null;
    this.cameraImpl = null;
    this.cachedControls = null;
  }

  protected void firmwareUpdated() {
    this.cameraImpl = null;
    this.cachedControls = null;
  }

  protected boolean matchDriver(CameraDriver driver) {
    if (driver == null) {
      return false;
    }
    // Identity with the current driver matches at once; otherwise the driver matches when its
    // vendor and version equal those in the stored driver info.
    if ((this.driver != null) && (this.driver == driver)) {
      return true;
    }
    DriverInfo info = this.cameraInfo.getDriverInfo();
    String vendor = driver.getVendor();
    String version = driver.getVersion();
    return vendor.equals(info.getVendor()) && version.equals(info.getVersion());
  }

  protected CameraInfoImpl getCameraInfo() {
    return this.cameraInfo;
  }

  protected void updateDriverInfo(DriverInfo info) {
    this.cameraInfo.setDriverInfo(info);
  }

  protected void updateCamera() {
    if (this.driver != null) {
      this.driver.updateCamera(this.cid, this.cameraInfo.getProperties());
      // cachedControls is kept here, so the lookup below still finds the StreamProfileCtl from the
      // last merge and clears its profile cache; if controls were never built, nothing is cleared.
      this.cameraImpl = null;
      StreamProfileCtl profileCtl = getStreamProfileCtl();
      if (profileCtl != null) {
        profileCtl.clearProfilesCache();
      }
    }
  }

  /**
   * Returns the first StreamProfileCtl in the cached array, or null when none is present or the
   * array has not been built.
   */
  private StreamProfileCtl getStreamProfileCtl() {
    if (this.cachedControls != null) {
      for (CameraControl control : cachedControls) {
        if (control instanceof StreamProfileCtl) {
          return (StreamProfileCtl)control;
        }
      }
    }    
    return null;
  }
  
  protected void updateProperties(Map properties) {
    // Given properties override stored ones with the same key: stored {a=1, b=2} plus {b=3} gives
    // {a=1, b=3}; the driver info is carried into the new CameraInfoImpl.
    Map props = new HashMap(this.cameraInfo.getProperties());
    props.putAll(properties);
    this.cameraInfo = new CameraInfoImpl(this.cid, this.cameraInfo.getDriverInfo(), props);
  }

  protected void removeProperty(String key) {
    if (this.cameraInfo != null) {
      this.cameraInfo.removeProperty(key);
    }
  }

  protected void removeCamera() {
    if (this.driver != null) {
      this.driver.removeCamera(this.cid);
    }
    this.cameraImpl = null;
    this.driver = null;
    // From now on check() throws before it looks at the driver.
    this.removed = true;
  }

  protected boolean isConfigurationCamera() {
    if (this.cameraInfo == null) {
      return false;
    }
    Map info = this.cameraInfo.getProperties();
    if (info == null) {
      return false;
    }
    // A camera counts as a configuration camera only when its properties hold a "config.pid"
    // value.
    String configPID = (String) info.get("config.pid");
    return (configPID != null);
  }

  // ---------------------------------------------------------------------------
  // private methods
  // cameras backend internal
  // ---------------------------------------------------------------------------

  private synchronized void check() throws CameraException {
    // Order matters: removal is reported before a missing driver, and creation runs only when
    // neither applies and no earlier failure is stored.
    if (this.removed) {
      throw new CameraException("Camera with id " + this.cid + " is removed!", 9, null);
    }
    if (this.driver == null) {
      throw new CameraException("Missing driver!", 7, null);
    }
    if ((this.cameraImpl == null) && (this.error == null)) {
      createCameraImpl();
    }
    if (this.error != null) {
      throw this.error;
    }
  }

  private synchronized void createCameraImpl() {
    try {
      Map properties = this.cameraInfo.getProperties();
      this.cameraImpl = this.driver.createCamera(this.cid, properties);
      this.error = null;
    } catch (CameraException ce) {
      this.error = ce;
    } catch (Exception e) {
      this.error = new CameraException("Error creating camera!", -1, e);
    }
  }

  private void initCameraControls() throws CameraException {
    CameraControl[] cameraControls = this.cameraImpl.getControls();
    // A null array from the driver leaves the cache empty, so getControls returns null and asks
    // again next time.
    if (cameraControls == null) {
      this.cachedControls = null;
      return;
    }
    if (this.additionalControls.size() == 0) {
      // With no additional controls the driver's array is used as is.
      this.cachedControls = cameraControls;
      return;
    }
    boolean hasDriverRecordControl = false;
    boolean addRecordControl = false;
    ArrayList list = new ArrayList();
    for (int i = 0; i < cameraControls.length; i++) {
      if ((cameraControls[i] instanceof StillImageControl) || (cameraControls[i] instanceof VideoControl)) {
        addRecordControl = true;
      }
      if (cameraControls[i] instanceof RecordControl) {
        hasDriverRecordControl = true;
      }
      list.add(cameraControls[i]);
    }
    // Additional RecordControls are included only when the driver offers still image or video
    // control but no RecordControl of its own: a driver giving just a VideoControl gets them
    // appended, one that also gives a RecordControl does not.
    if (addRecordControl && hasDriverRecordControl) {
      addRecordControl = false;
    }
    // Non-record additional controls always follow the driver's controls, in the order they were
    // added.
    for (int i = 0; i < this.additionalControls.size(); i++) {
      CameraControl tmpCameraControl = (CameraControl) this.additionalControls.get(i);
      if (tmpCameraControl instanceof RecordControl) {
        if (addRecordControl) {
          list.add(tmpCameraControl);
        }
      } else {
        list.add(tmpCameraControl);
      }
    }
    this.cachedControls = new CameraControl[list.size()];
    for (int i = 0; i < list.size(); i++) {
      this.cachedControls[i] = (CameraControl) list.get(i);
    }
  }

}
