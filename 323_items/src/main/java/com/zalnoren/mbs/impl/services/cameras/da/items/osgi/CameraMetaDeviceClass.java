/*
 * Base for camera items that supplies inert defaults for CameraPluggableDC and FunctionalItem:
 * most getters return null or 0, and setters and dispose do nothing, so subclasses override only
 * what they support. It keeps the CameraFIMProvider used by checkCamerasManager and converts
 * camera failures into IOException through updateHomeDeviceStatus.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items.osgi;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraPluggableDC;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CameraPluggableDC abstract implementation class containing
 * all necessary CameraPluggableDC methods implementations
 * (base class and every specific implementation for various device class should inherit)
 *
 */
public abstract class CameraMetaDeviceClass implements CameraPluggableDC, FunctionalItem {

  /**
   * Left null by the no-argument constructor; checkCamerasManager reads it.
   */
  private CameraFIMProvider fimProvider;

  public CameraMetaDeviceClass() {
    // Do nothing
  }

  public CameraMetaDeviceClass(CameraFIMProvider provider) {
    fimProvider = provider;
  }

  @Override
  public void dispose() {
    // not used
  }

  @Override
  public String getDeviceClass() {
    return null;
  }

  /**
   * Subclasses call this before touching a camera control; it throws IOException while the
   * provider tracks no CamerasManager.
   */
  public void checkCamerasManager() throws IOException {
    if (fimProvider.getCamerasManager() == null) {
      throw new IOException("CamerasManager is not available!");
    }
  }

  @Override
  public String[] getPropertyNames() {
    return null;
  }

  /**
   * Null here means no operations; ZoomActuatorImpl overrides it with its two method names.
   */
  @Override
  public String[] getOperationNames() {
    return null;
  }

  @Override
  public long getDefaultPollingInterval(String propertyName) {
    return 0;
  }

  @Override
  public Map<String, Object> getPropertyMetaData(String propertyName) {
    return null;
  }

  @Override
  public Map<String, String> getOperationMetaData(String operationName) {
    return null;
  }

  @Override
  public String getType() {
    return null;
  }

  /**
   * Null means success and returns quietly. Otherwise the exception is rethrown as an IOException
   * whose message is the exception's toString, so only its text, not the exception object, reaches
   * the caller.
   */
  protected void updateHomeDeviceStatus(CameraException ce) throws IOException {
    if (ce == null) {
      return;
    } else {
      throw new IOException(ce.toString());
    }
  }

  @Override
  public String getUID() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void setName(String name) {
    // not used
  }

  @Override
  public Set<String> getTags() {
    return null;
  }

  @Override
  public void setTags(Set<String> tags) {
    // not used
  }

  @Override
  public List<String> getObjectClass() {
    return null;
  }

  @Override
  public Map<String, ?> getAttributes() {
    return null;
  }

  @Override
  public ItemMetadata getItemMetadata() {
    return null;
  }

}
