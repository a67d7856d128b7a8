/*
 * Supplies camera device classes to the HDM side: it lists the item interfaces it can build,
 * accepts any non-null camera, and for each camera turns each recognised control into a matching
 * item implementation. It also tracks the CamerasManager service. Items such as ZoomActuatorImpl
 * hold this provider and call getCamerasManager before acting, so they fail with IOException while
 * no manager is tracked. The constructor opens the tracker at once, and close releases it.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items.osgi;

import com.zalnoren.mbs.impl.services.cameras.da.items.BasicHTTPActuatorImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.ConfigurationImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.FirmwareUpdateImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.ImageProviderImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.MotionImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.MoveActuatorImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.PresetsProviderImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.ProfilesProviderImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.RecordActuatorImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.VideoProviderImpl;
import com.zalnoren.mbs.impl.services.cameras.da.items.ZoomActuatorImpl;
import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.BasicHttpControl;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.control.MotionControl;
import com.zalnoren.mbs.services.cameras.control.MoveControl;
import com.zalnoren.mbs.services.cameras.control.PresetControl;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.StreamProfilesControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;
import com.zalnoren.mbs.services.cameras.da.items.BasicHTTPActuator;
import com.zalnoren.mbs.services.cameras.da.items.Configuration;
import com.zalnoren.mbs.services.cameras.da.items.ImageProvider;
import com.zalnoren.mbs.services.cameras.da.items.MoveActuator;
import com.zalnoren.mbs.services.cameras.da.items.PresetsProvider;
import com.zalnoren.mbs.services.cameras.da.items.ProfilesProvider;
import com.zalnoren.mbs.services.cameras.da.items.RecordActuator;
import com.zalnoren.mbs.services.cameras.da.items.VideoProvider;
import com.zalnoren.mbs.services.cameras.da.items.ZoomActuator;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraDCProvider;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraPluggableDC;
import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * CameraDCProvider service implementation.
 * 
 * The provided service implements the CameraDCProvider interface
 * from the HDM subsystem and is responsible for providing supported
 * device classes and creating device instances. It also tracks the
 * CamerasManager service.
 *
 */
public class CameraFIMProvider implements CameraDCProvider, ServiceTrackerCustomizer<CamerasManager, CamerasManager> {

  /**
   * Opened in the constructor and closed in close; its callbacks below keep camerasManager
   * current.
   */
  private ServiceTracker<CamerasManager, CamerasManager> tracker;

  private BundleContext bc;

  /**
   * Written by the tracker callbacks and read by items; null means no manager is available.
   */
  private CamerasManager camerasManager;

  public CameraFIMProvider(BundleContext bc) {
    this.bc = bc;
    tracker =
        new ServiceTracker<CamerasManager, CamerasManager>(bc, CamerasManager.class, this);
    tracker.open();
  }

  public BundleContext getBundleContext() {
    return bc;
  }

  /**
   * Returns the names of all supported device classes
   */
  @Override
  public String[] getSupportedClasses() {
    // Builds a new array on each call, so callers may alter it. The eleven entries are interface
    // names, matching what items such as ZoomActuatorImpl return from getDeviceClass.
    return new String[] {BasicHTTPActuator.class.getName(), Configuration.class.getName(),
        ImageProvider.class.getName(), MoveActuator.class.getName(),
        PresetsProvider.class.getName(), ProfilesProvider.class.getName(),
        RecordActuator.class.getName(), VideoProvider.class.getName(),
        ZoomActuator.class.getName(), Detector.class.getName(),
        FirmwareUpdate.class.getName()};
  }

  /**
   * Returns whether the supplied camera is supported. Any non-null camera matches.
   * 
   * @param camera the camera representation to check
   */
  @Override
  public boolean match(Camera camera) {
    return (camera != null);
  }

  /**
   * Creates and returns list of device classes 
   * matching the controls supported by the camera representation supplied,
   * or null if the camera reports no controls.
   *
   * @param camera
   *          used to determine which device classes to instantiate based on the controls it supports
   */
  @Override
  public List<CameraPluggableDC> createPluggableDCInstances(final Camera camera,
      HomeDeviceAdminSpi hdmSpi, HomeDeviceSpi homeDeviceSpi) {

    // ConfigurationImpl is added before any control is read, so it is part of every non-null list
    // this method returns.
    List<CameraPluggableDC> dcs = new ArrayList<CameraPluggableDC>();
    dcs.add(new ConfigurationImpl(homeDeviceSpi));

    try {
      CameraControl[] controls = camera.getControls();
      // No controls yields null rather than a list holding only the configuration item, so callers
      // must handle null.
      if (controls == null || controls.length == 0) {
        return null;
      }

      // Read once and passed to each item that takes an ID. ZoomActuatorImpl and
      // BasicHTTPActuatorImpl are built without it, and PresetsProviderImpl gets the ID but not
      // this provider.
      long cameraID = camera.getCameraID();

      // create specific device classes instances according to the supported controls
      for (CameraControl cameraControl : controls) {
        // The first matching instanceof wins, so a control implementing several control interfaces
        // yields one item only. For example, a control that is both a MoveControl and a
        // ZoomControl gets a MoveActuatorImpl and no ZoomActuatorImpl. Controls matching none of
        // the ten types are skipped without notice.
        if (cameraControl instanceof BasicHttpControl) {
          dcs.add(new BasicHTTPActuatorImpl((BasicHttpControl) cameraControl, this));
        } else if (cameraControl instanceof StillImageControl) {
          dcs.add(new ImageProviderImpl((StillImageControl) cameraControl, cameraID, this));
        } else if (cameraControl instanceof MoveControl) {
          dcs.add(new MoveActuatorImpl((MoveControl) cameraControl, cameraID, this));
        } else if (cameraControl instanceof StreamProfilesControl) {
          dcs.add(new ProfilesProviderImpl((StreamProfilesControl) cameraControl, cameraID, this));
        } else if (cameraControl instanceof PresetControl) {
          dcs.add(new PresetsProviderImpl((PresetControl) cameraControl, cameraID));
        } else if (cameraControl instanceof RecordControl) {
          dcs.add(new RecordActuatorImpl((RecordControl) cameraControl, cameraID, this));
        } else if (cameraControl instanceof VideoControl) {
          dcs.add(new VideoProviderImpl((VideoControl) cameraControl, cameraID, this));
        } else if (cameraControl instanceof ZoomControl) {
          dcs.add(new ZoomActuatorImpl((ZoomControl) cameraControl, this));
        } else if (cameraControl instanceof MotionControl) {
          // MotionImpl and FirmwareUpdateImpl also receive both HDM SPI objects; apart from
          // ConfigurationImpl, they are the only items here that get homeDeviceSpi.
          dcs.add(new MotionImpl((MotionControl) cameraControl,
              hdmSpi, homeDeviceSpi, cameraID, this));
        } else if (cameraControl instanceof FirmwareUpdateControl) {
          dcs.add(new FirmwareUpdateImpl((FirmwareUpdateControl) cameraControl,
              hdmSpi, homeDeviceSpi, cameraID, this));
        }
      }

      return dcs;
    } catch (CameraException e) {
      // A CameraException raised inside the try is only logged at debug level. The method then
      // returns the list built so far, which holds at least the configuration item.
      Activator.LOG.debug(e.toString());
    }
    return dcs;
  }

  public CamerasManager getCamerasManager() {
    return camerasManager;
  }

  @Override
  public CamerasManager addingService(ServiceReference<CamerasManager> reference) {
    // Gets the service object through the bundle context; the returned object is what the tracker
    // keeps and later passes to removedService.
    CamerasManager service = bc.getService(reference);
    if (service != null) {
      // When several managers are registered, the most recently added one replaces the field.
      this.camerasManager = service;
    }

    return service;
  }

  @Override
  public void modifiedService(ServiceReference<CamerasManager> reference, CamerasManager service) {

  }

  @Override
  public void removedService(ServiceReference<CamerasManager> reference,
      CamerasManager service) {
    // Clears the field only when the removed service is the current one. If another manager is
    // still tracked, the field stays null until a new one is added.
    if (service == camerasManager) {
      camerasManager = null;
    }
  }

  void close() {
    if (tracker != null) {
      // Closing the tracker triggers removedService for tracked services; the field is also
      // cleared explicitly, so getCamerasManager returns null afterwards.
      tracker.close();
      camerasManager = null;
    }
  }

}
