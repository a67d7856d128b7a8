package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraDCProvider;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Manager for the camera home devices. It listens to created and removed
 * cemera services and creates/removes the corresponding home devices.
 * 
 */
final class CameraHomeDeviceManager implements ServiceTrackerCustomizer,
		PrivilegedDispatcher {
	/**
	 * The adapter to which this manager belongs.
	 */
	private CameraAdapter adapter;

	/**
	 * Keeps the mapping of the camera id to the home device created from the
	 * camera.
	 */
	private HashLongObjNS cameras;

	/**
	 * Keeps the mapping between the camera home device UID and its id.
	 * <cameraUID, cameraID>
	 */
	private HashMap camerasUID;

	/**
	 * Indicates if this manager is closed or not.
	 */
	private boolean closed;

	/**
	 * Handles the events of creating/removing cameras.
	 */
	private CameraEventHandler eventHandler;

	/**
	 * The cameras manager service.
	 */
	private CamerasManager camerasManager;

	/**
	 * Tracks the cameras manager service.
	 */
	private ServiceTracker tracker;

	/**
	 * The context of the adapter host bundle.
	 */
	private BundleContext bc;

	/**
	 * The object used for synchronization of the calls to this class.
	 */
	private Object sync = new Object();

	/**
	 * Tracks the CameraDCProviders
	 */
	private CameraDCProviderTracker dcProviderTracker;

	private static final int INIT = 0;

	/**
	 * Creates a instance of CameraHomeDeviceManager.
	 * 
	 * @param bc the bundle context.
	 * @param adapter the cameras adatper.
	 */
	public CameraHomeDeviceManager(BundleContext bc, CameraAdapter adapter) {
		this.bc = bc;
		this.adapter = adapter;
		cameras = new HashLongObjNS(10);
		camerasUID = new HashMap(10);
		// The manager starts closed, so lookups and puts are ignored until open() is called.
		closed = true;
		dcProviderTracker = new CameraDCProviderTracker(bc, this);
	}

	protected CameraDCProviderTracker getCameraDCProviderTracker() {
		return dcProviderTracker;
	}

	/** open the manager */
	protected void open() {
		closed = false;
		// The event handler is created here but only opened once a CamerasManager service arrives,
		// so camera events are not handled before the initial sync.
		eventHandler = new CameraEventHandler(bc, this);
		tracker = new ServiceTracker(bc, CamerasManager.class.getName(), this);
		tracker.open();
	}

	/** close the manager */
	protected void close() {
		// A second close() is a no-op; the trackers are closed only once.
		if (closed) {
			return;
		}
		closed = true;
		if (dcProviderTracker != null) {
			dcProviderTracker.close();
		}
		if (tracker != null) {
			tracker.close();
		}
		// Only the id map is cleared; the UID map keeps its entries, but lookups through it return
		// null while closed.
		cameras.removeAll();
	}

	protected CamerasManager getCamerasManager() {
		return camerasManager;
	}

	public Object addingService(ServiceReference reference) {
		// The tracker is filtered on the CamerasManager class name, yet the cast is still guarded;
		// any other object is released by returning null, so it is not tracked.
		Object service = bc.getService(reference);
		if (service instanceof CamerasManager) {
			camerasManager = (CamerasManager) service;
			// Order matters: providers are tracked first, then existing cameras get home devices,
			// and only then do camera events start, so an event cannot race the initial sync for a
			// camera the manager does not know yet.
			dcProviderTracker.open();
			initCamerasHomeDevices();
			eventHandler.open();
			return service;
		}
		return null;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof CamerasManager) {
			// Events stop even when the manager is already closed; the device status update below
			// is skipped in that case.
			eventHandler.close();
			if (closed)
				return;
			CameraHomeDevice[] chds = getAllCameras();
			if (chds != null) {
				for (int i = 0; i < chds.length; i++) {
					// Devices are kept, not removed, and marked with an error so they can recover
					// when a CamerasManager returns and initCamerasHomeDevices refreshes them.
					chds[i].setHomeDeviceStatus(1,
							new HomeDeviceError(
									2008,
									"Missing protocol driver!"));
				}
			}
			camerasManager = null;
			if (dcProviderTracker != null) {
				dcProviderTracker.close();
			}
		}
	}

	/**
	 * Moves a key out of the camera properties; a non-string value is dropped from both maps
	 * rather than passed to the cameras manager.
	 */
	private void moveToHDMProperties(Map source, Map target, String key) {
		Object value = source.remove(key);
		if (value instanceof String) {
			target.put(key, (String) value);
		}
	}

	/**
	 * Handle the actual creation of the new home device. The incoming map can
	 * contain only the camera properties that should be passed to the cameras
	 * manager.
	 * 
	 * @param deviceProperties the properties of the home device/camera to add.
	 * @param driverInfo driver info for the created camera
	 */
	protected CameraHomeDevice handleAddHomeDevice(Map deviceProperties,
			DriverInfo driverInfo) {
		CameraHomeDevice device = null;
		synchronized (sync) {
			CameraUtil.debug("Handle add home device. Properties: "
					+ deviceProperties, null);
			Map properties = new HashMap(deviceProperties);
			// A caller-given camera id is discarded; the id always comes from addCamera.
			properties.remove("camera.id");
			Map hdmProperties = new HashMap();
			// copy the HDM properties
			moveToHDMProperties(properties, hdmProperties, "UID");
			moveToHDMProperties(properties, hdmProperties, "name");
			moveToHDMProperties(properties, hdmProperties,
					"vendor");
			moveToHDMProperties(properties, hdmProperties,
					"version");
			moveToHDMProperties(properties, hdmProperties, "type");
			moveToHDMProperties(properties, hdmProperties,
					"parent.UID");
			// A null UID is allowed; it skips the duplicate check and no camera.uid is sent.
			String deviceUID = (String) hdmProperties.get("UID");
			// check if such UID already exists so far
			CameraHomeDevice hd = getCameraHDByUID(deviceUID);
			if (hd != null) {
				throw new IllegalArgumentException("Duplicate home device UID: "
						+ deviceUID);
			}
			// add UID as property
			if (deviceUID != null) {
				properties.put("camera.uid", deviceUID);
			}
			// ask the manager to create the camera
			long cameraID = camerasManager.addCamera(properties, driverInfo);
			// now create the home device
			try {
				CameraUtil.debug("Create home device for camera: " + cameraID, null);
				hd = new CameraHomeDevice(adapter, cameraID, hdmProperties);
				putCameraHD(cameraID, hd);
				// update the current status
				initHomeDevice(hd, false);
			} catch (Exception e) {
				Logger.error("Failed to create camera home device. " + hd, e);
			}
			device = hd;
		}
		return device;
	}

	/**
	 * Handle remove home device.
	 * 
	 * @param UID the UID of the home device/camera to remove.
	 * @param forceRemove if true, the driver will not receive a command to free
	 *        the used resources and will be removed.
	 */
	protected void handleRemoveHomeDevice(String UID, boolean forceRemove) {
		synchronized (sync) {
			CameraUtil.debug("Handle remove home device. UID: " + UID + " force: "
					+ forceRemove, null);
			CameraHomeDevice device = getCameraHDByUID(UID);
			if (device == null) {
				CameraUtil.debug("HomeDevice not found: UID: " + UID, null);
				return;
			}
			if (camerasManager != null) {
				try {
					if (!forceRemove) {
						// The camera is removed from the cameras manager before the home device,
						// so a failed removal leaves the home device in place and the error
						// reaches the caller as IllegalStateException.
						camerasManager.removeCamera(device.getCameraID());
					} else {
						camerasManager
								.removeCamera(device.getCameraID(), true);
					}
				} catch (IllegalStateException e) {
					CameraUtil.debug("Failed to remove camera from CamerasManager!"
							+ " Device: " + device.getUID() + " Camera: "
							+ device.getCameraID(), e);
					throw e;
				} catch (Exception e) {
					CameraUtil.error("Failed to remove camera from CamerasManager!"
							+ " Device: " + device.getUID() + " Camera: "
							+ device.getCameraID(), e);
					throw new IllegalStateException(
							"Failed to remove camera from CamerasManager!"
									+ " Device: " + device.getUID() + " Camera: "
									+ device.getCameraID() + ". Reason: "
									+ e.getMessage());
				}
			} else {
				CameraUtil.debug("Can not remove camera from CamerasManager!"
						+ " Device: " + device.getUID() + " Camera: "
						+ device.getCameraID()
						+ " CamerasManager is not available.", null);
			}
			// remove HomeDevice
			device = removeCameraHDByUID(UID);
			if (device == null) {
				return;
			}
			device.remove();
		}
	}

	/**
	 * Handle camera added event.
	 * 
	 * @param cameraID the id of the added camera.
	 */
	protected void handleCameraAdded(long cameraID) {
		CameraHomeDevice device = null;
		synchronized (sync) {
			CameraUtil.debug("Handle camera added event. Camera: " + cameraID, null);
			device = getCameraHDByCameraID(cameraID);
			if (device != null) {
				// already added, skip
				CameraUtil.debug("Device is already added. " + device, null);
				return;
			}
		}

		try {
			CameraUtil.debug("Create home device for camera: " + cameraID, null);
			device = new CameraHomeDevice(adapter, cameraID, null);
			putCameraHD(cameraID, device);
			// Unlike handleAddHomeDevice, the adapter is told here because the camera did not come
			// through it.
			adapter.spiHomeDeviceAdded(device);
			// update the current status
			initHomeDevice(device, false);
		} catch (Exception e) {
			Logger.error("Failed to create home device. " + device + ". Reason: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Handle camera removed event.
	 * 
	 * @param cameraID the id of the removed camera.
	 */
	protected void handleCameraRemoved(long cameraID) {
		synchronized (sync) {
			CameraUtil.debug("Handle camera removed event. Camera: " + cameraID,
					null);
			CameraHomeDevice device = removeCameraHDByCameraID(cameraID);
			if (device == null) {
				// already removed, skip
				CameraUtil.debug("Device is already removed. Camera: " + cameraID,
						null);
				return;
			}
			// The device is detached under the lock, so a concurrent remove by UID finds nothing
			// and returns.
			device.remove();
			adapter.spiHomeDeviceRemoved(device);
		}
	}

	/**
	 * Handle camera properties updated event.
	 * 
	 * @param cameraID the id of the updated camera.
	 */
	protected void handleCameraPropertiesUpdated(long cameraID) {
		// These update handlers take no lock beyond the lookup, and events for unknown cameras are
		// ignored.
		CameraUtil.debug(
				"Handle camera properties updated event. Camera: " + cameraID,
				null);
		CameraHomeDevice device = getCameraHDByCameraID(cameraID);
		if (device == null) {
			return;
		}
		device.propertiesUpdated();
	}

	/**
	 * Handle camera status updated event.
	 * 
	 * @param cameraID the id of the updated camera.
	 * @param status the new status this camera.
	 * @param error error explaining the status, if needed.
	 */
	protected void handleCameraStatusUpdated(long cameraID, Integer status,
			CameraException error) {

		CameraUtil.debug("Handle camera status updated event. Camera: " + cameraID
				+ ". Status: " + status + ". Error: " + error, null);
		CameraHomeDevice device = getCameraHDByCameraID(cameraID);
		if (device == null) {
			CameraUtil.debug("Unknown home device for camera: " + cameraID, null);
			return;
		}
		device.handleCameraStatusUpdated(status, error);
	}

	protected void handleCameraControlsUpdated(long cameraID,
			Integer eventType, Class cameraControlClass) {
		if (Logger.isDebugOn()) {
			Logger.debug("Handle camera controls updated event. Camera: "
					+ cameraID + " CameraControl: " + cameraControlClass, null);
		}
		CameraHomeDevice device = getCameraHDByCameraID(cameraID);
		if (device == null) {
			return;
		}
		// Event types are compared by int value because they are boxed Integers; any other type is
		// ignored.
		if (eventType.intValue() == CameraConstants.CAMERA_CONTROL_ADDED
				.intValue()) {
			device.handlCameraControlAdded(cameraControlClass);
		} else if (eventType.intValue() == CameraConstants.CAMERA_CONTROL_REMOVED
				.intValue()) {
			device.handlCameraControlRemoved(cameraControlClass);
		}
	}

	/**
	 * Inits the cameras home deivces. All already added cameras are unknown to
	 * this manager, but are known by cameras manager, so the corresponding home
	 * devices are created.
	 */
	private void initCamerasHomeDevices() {
		CameraUtil.debug("Init camera home devices.", null);
		CameraHomeDevice device = null;
		long[] cameraIds = null;
		try {
			cameraIds = camerasManager.getCameraIDs(null);
		} catch (Exception e) {
			Logger.error("Error getting available cameras from manager", e);
			return;
		}
		if (cameraIds == null) {
			return;
		}
		CameraUtil.debug("Found " + cameraIds.length + " in CamerasManager", null);
		for (int i = 0; i < cameraIds.length; i++) {
			long cameraID = cameraIds[i];
			try {
				// A device may already exist from before a CamerasManager restart; it is then
				// rebound to the new camera instance and re-initialised synchronously instead of
				// recreated.
				device = getCameraHDByCameraID(cameraID);
				if (device == null) {
					Map hdmProperties = new HashMap();
					Camera camera = camerasManager.getCamera(cameraID);
					Map cameraProperties = camera.getProperties();

					copyProperty(cameraProperties, "camera.uid",
							hdmProperties, "UID");

					CameraUtil.debug("Create home device for camera: " + cameraID,
							null);
					device = new CameraHomeDevice(adapter, cameraID,
							hdmProperties);
					putCameraHD(cameraID, device);
					adapter.spiHomeDeviceAdded(device);
					// update the current status
					initHomeDevice(device, false);
				} else {
					// update the camera instance
					device.updateCameraInstance();
					// update the current status
					initHomeDevice(device, true);
				}
			} catch (Exception e) {
				Logger.error("Error create home device from camera: " + cameraID,
						e);
			}
		}
	}

	/**
	 * Copies the value of <code>sourceKey</code> from the source map to the
	 * target map under <code>targetKey</code>. If the value is null nothing is
	 * copied.
	 */
	private void copyProperty(Map source, String sourceKey, Map target,
			String targetKey) {
		if (source == null)
			return;
		// A non-string value under the source key throws ClassCastException.
		String sourceValue = (String) source.get(sourceKey);
		if (sourceValue == null)
			return;
		target.put(targetKey, sourceValue);
	}

	/**
	 * Returns the array containing all CameraHomeDevices in the manager.
	 * 
	 * @return array containing all CameraHomeDevices in the manager.
	 */
	private CameraHomeDevice[] getAllCameras() {
		// Returns null rather than an empty array when closed or empty; callers check for null.
		if (closed || cameras.size() == 0) {
			return null;
		}
		// clean all null values
		CameraHomeDevice[] validValues = new CameraHomeDevice[cameras.values.length];
		int validValueNextPosition = 0;

		for (int i = 0; i < validValues.length; i++) {
			if (cameras.values[i] != null) {
				validValues[validValueNextPosition++] =
					(CameraHomeDevice) cameras.values[i];
			}
		}

		if (validValueNextPosition == 0) {
			return null;
		}
		// if there are no null values, we can return the array
		if ((validValues.length) == validValueNextPosition) {
			return validValues;
		}

		// in case there are some null values add just the valid ones
		// in new array of correct size
		CameraHomeDevice[] result = new CameraHomeDevice[validValueNextPosition];
		System.arraycopy(validValues, 0, result, 0, validValueNextPosition);
		return result;
	}

	/**
	 * Adds CameraHomeDevice to the manager.
	 * 
	 * @param cameraID the id of the camera represented by <code>cameraHD</code>
	 * @param cameraHD the CameraHomeDevice to add.
	 */
	private void putCameraHD(long cameraID, CameraHomeDevice cameraHD) {
		synchronized (sync) {
			if (closed) {
				return;
			}
			// Both maps are written together under the lock so UID lookups stay consistent with id
			// lookups; nothing is stored once closed.
			camerasUID.put(cameraHD.getUID(), new Long(cameraID));
			cameras.put(cameraID, cameraHD);
			CameraUtil.info("Add camera home device. " + cameraHD);
		}
	}

	/**
	 * Returns CameraHomeDevice from the manager.
	 * 
	 * @param cameraID the id of the camera representing the requested
	 *        CameraHomeDevice.
	 * @return the corresponding CameraHomeDevice from the manager or null if
	 *         not found.
	 */
	private CameraHomeDevice getCameraHDByCameraID(long cameraID) {
		synchronized (sync) {
			if (closed) {
				return null;
			}
			return (CameraHomeDevice) cameras.get(cameraID);
		}
	}

	/**
	 * Removes CameraHomeDevice from the manager.
	 * 
	 * @param cameraID the id of the camera representing the requested
	 *        CameraHomeDevice
	 * @return the corresponding removed CameraHomeDevice from the manager or
	 *         null if not found.
	 */
	private CameraHomeDevice removeCameraHDByCameraID(long cameraID) {
		synchronized (sync) {
			if (closed) {
				return null;
			}
			CameraHomeDevice cameraHD = (CameraHomeDevice) cameras
					.remove(cameraID);
			if (cameraHD == null) {
				return null;
			}
			camerasUID.remove(cameraHD.getUID());
			CameraUtil.info("Remove camera home device. " + cameraHD);
			return cameraHD;
		}
	}

	/**
	 * Returns the CameraHomeDevice with the specified UID from the manager.
	 * 
	 * @param UID the UID of the requested CameraHomeDevice.
	 * @return the corresponding CameraHomeDevice from the manager or null if
	 *         not found.
	 */
	private CameraHomeDevice getCameraHDByUID(String UID) {
		synchronized (sync) {
			if (closed) {
				return null;
			}
			if (UID == null) {
				return null;
			}
			Long cameraID = (Long) camerasUID.get(UID);
			if (cameraID == null) {
				return null;
			}
			// Re-entering the same monitor is allowed, since Java locks are reentrant.
			return getCameraHDByCameraID(cameraID.longValue());
		}
	}

	/**
	 * Removes the CameraHomeDevice with the specified UID from the manager.
	 * 
	 * @param UID the UID of the requested CameraHomeDevice.
	 * @return the corresponding CameraHomeDevice from the manager or null if
	 *         not found.
	 */
	private CameraHomeDevice removeCameraHDByUID(String UID) {
		synchronized (sync) {
			if (closed) {
				return null;
			}
			if (UID == null) {
				return null;
			}
			Long cameraID = (Long) camerasUID.get(UID);
			if (cameraID == null) {
				return null;
			}
			return removeCameraHDByCameraID(cameraID.longValue());
		}
	}

	/**
	 * initStarted runs on the calling thread before any async work, so the device is marked as
	 * initialising before this method returns.
	 */
	private void initHomeDevice(final CameraHomeDevice device, boolean sync) {
		device.initStarted();
		if (sync) {
			initHomeDeviceImplSync(device);
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				initHomeDeviceImplSync(device);
			}
		};
		Activator.executeRunnable(r, "Init CameraHomeDevice. Device: "
				+ device.getUID() + " Camera: " + device.getCameraID());
	}

	private void initHomeDeviceImplSync(CameraHomeDevice device) {
		try {
			// Runs the device init through dispatchPrivileged with the INIT code, so it runs with
			// this code's own permissions rather than the caller's.
			PrivilegedRunner.doPrivileged(null, this, INIT, device);
		} catch (Exception e) {
			// Failures are only logged; there is no retry.
			Logger.error("[StatusManager] Exception handling cameras status.",
					e);
		}
	}

	public Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		if (type == INIT) {
			CameraHomeDevice device = (CameraHomeDevice) arg1;
			device.initHomeDevice();
		}
		return null;
	}

	protected void handleCameraDCProviderAdded(CameraDCProvider provider) {
		// The id map is set in the constructor and never cleared to null, so this check never
		// returns here.
		if (cameras == null) {
			return;
		}
		CameraHomeDevice[] devices = getAllCameras();
		if (devices == null) {
			return;
		}
		for (int i = 0; i < devices.length; i++) {
			try {
				CameraHomeDevice cameraDevice = devices[i];
				cameraDevice.handleCameraDCProviderAdded(provider);
			} catch (Exception e) {
				Logger
						.error(
								"[CamerasHomeDeviceManager] Exception handling handleCamerDCProviderAdded.",
								e);
			}
		}
	}

	protected void handleCameraDCProviderRemoved(CameraDCProvider provider) {
		if (cameras == null) {
			return;
		}
		CameraHomeDevice[] devices = getAllCameras();
		if (devices == null) {
			return;
		}
		for (int i = 0; i < devices.length; i++) {
			try {
				CameraHomeDevice cameraDevice = devices[i];
				cameraDevice.handleCameraDCProviderRemoved(provider);
			} catch (Exception e) {
				Logger
						.error(
								"[CamerasHomeDeviceManager] Exception handling handleCameraDCProviderRemoved.",
								e);
			}
		}
	}
}
