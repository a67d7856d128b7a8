/*
 * Presents one camera, looked up by id through the adapter's cameras manager, as a home device. It
 * derives the exposed property map and the name, vendor and version from the camera's properties.
 * It also keeps a status/error pair and a list of device class objects (DCOs): static ones, driver
 * ones, and pluggable ones from DC providers. The adapter constructs it, calls initHomeDevice, and
 * then feeds camera status, control, property and provider events into the handle* methods;
 * changes are reported back through the adapter's spi* callbacks. Status -1, set by remove(),
 * suppresses DCO notifications and status handling. Status 5 marks initialization, during which
 * camera status events are dropped.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraDCProvider;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraPluggableDC;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class CameraHomeDevice implements HomeDeviceSpi {
	
	/**
	 * Keys stripped from the exposed properties in updateHomeDeviceProperties, so the internal uid
	 * and config pid never appear in getProperties().
	 */
	public static final String CAMERA_INTERNAL_PROPERTY_UID = "camera.uid";
	public static final String CAMERA_INTERNAL_PROPERTY_PID = "config.pid";

	/**
	 * Returned by getDefaultPollingInterval for every polling property.
	 */
	private static final long STATUS_POLLING_INTERVAL = 0;
	
	/**
	 * Supplies the cameras manager, the DC provider tracker and the admin SPI, and receives every
	 * spi* notification this device sends.
	 */
	private CameraAdapter adapter;
	
	/**
	 * Key for every cameras manager lookup; also the default UID when the HDM properties carry
	 * none.
	 */
	private final long cameraId;

	// Storage
	private Camera camera;

	// HD properties
	private Map hdmProperties;

	// Exposed properties
	private Map homeDeviceProperties;
	
	/**
	 * Holds, per provider, the pluggable DCs it produced for this camera, so
	 * handleCameraDCProviderRemoved can dispose exactly those; providers that produced nothing are
	 * never stored.
	 */
	private Map<CameraDCProvider, List<CameraPluggableDC>> providerDCs;

	// HD status
	private int status;

	// HD error
	private HomeDeviceError error;
	
	// Camera controls
	private ArrayList<DeviceClassObjectSpi> dcos;
	
	/**
	 * Guards initialization, status changes and DCO rebuilding; Java monitors are reentrant, so
	 * initHomeDevice can call initializeDeviceClassObjects and setHomeDeviceStatus while already
	 * holding it.
	 */
	private Object lock = new Object();

	/**
	 * The given HDM map is stored and written to, not copied; for example, cameraId 42 with no
	 * "UID" entry gets UID "42". An unknown camera makes construction fail with
	 * IllegalArgumentException, and the first property build sends no notifications.
	 */
	public CameraHomeDevice(CameraAdapter adapter, long cameraId, Map hdmProperties) {
		this.adapter = adapter;
		this.status = 5;
		this.cameraId = cameraId;

		if (hdmProperties == null) {
			hdmProperties = new HashMap();
		}

		String uid = (String) hdmProperties.get("UID");
		if (uid == null) {
			hdmProperties.put("UID", String.valueOf(cameraId));
		}

		this.hdmProperties = hdmProperties;
		providerDCs = new HashMap<CameraDCProvider, List<CameraPluggableDC>>();
		
		// Must run before updateHomeDeviceProperties, which reads the camera's properties.
		updateCameraInstance();

		// Create config properties
		updateHomeDeviceProperties(false);
	}
	
	protected long getCameraID() {
		return cameraId;
	}

	/**
	 * Re-resolves the camera from the manager; a missing manager, a lookup exception or an unknown
	 * id all surface as the same IllegalArgumentException. Each DCO rebuild calls this first, so
	 * DCOs are built against a freshly fetched camera.
	 */
	protected void updateCameraInstance() {
		camera = getCamera(cameraId);

		if (camera == null) {
			throw new IllegalArgumentException("Unknown camera with id: " + cameraId);
		}
	}

	/**
	 * Collapses every failure into null so updateCameraInstance has a single failure case to
	 * check.
	 */
	private Camera getCamera(long cameraId) {
		try {
			CamerasManager manager = adapter.getCamerasManager();
			if (manager == null) {
				return null;
			}

			return manager.getCamera(cameraId);
		} catch (Exception ce) {
			return null;
		}
	}

	/**
	 * Runs the whole initialization under the lock and logs its duration.
	 */
	protected void initHomeDevice() {
		synchronized (lock) {
			print("Start init home device. CameraId: " + cameraId + " Status: " + status);
			long t1 = System.currentTimeMillis();
			initHomeDevice0();
			long t2 = System.currentTimeMillis();
			Logger.info("Finish init home device. CameraId: " + cameraId + " Status: " + status + ". Time: " + (t2 - t1)
					+ " mils", null);
		}
	}
	
	private void initHomeDevice0() {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("Adapter", "initHomeDevice.(" + toString() + ")");
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("Init camera home device. " + toString(), null);
		}

		// Publishes status 5 first, so handleCameraStatusUpdated drops camera events that arrive
		// while the connection is probed.
		setHomeDeviceStatus(5, null);
		
		int homeDeviceStatus = 5;
		HomeDeviceError homeDeviceError = null;

		// Outcomes: connected camera gives full DCOs and status 2; disconnected gives status 1
		// with error 2002; a CameraException gives status 1 with an error chosen by its code; any
		// other exception gives status 0 with error 2007.
		try {
			boolean online = camera.isConnected();
			if (online) {
				initializeDeviceClassObjects();
				homeDeviceStatus = 2;
				homeDeviceError = null;
			} else {
				homeDeviceStatus = 1;
				homeDeviceError = new HomeDeviceError(2002);
			}
			// Reached only when no exception was thrown above; property changes are announced to
			// the adapter.
			updateHomeDeviceProperties(true);
		} catch (CameraException cex) {
			homeDeviceStatus = 1;
			// Codes 6, 7, 10 and 12 all yield error 2002 and differ only in message; any other
			// code yields 2007 carrying the exception's message.
			switch (cex.getCode()) {
			case 6:
				homeDeviceError = new HomeDeviceError(2002, null);
				break;
			case 7:
				homeDeviceError = new HomeDeviceError(2002, "Missing protocol driver!");
				break;
			case 10:
				homeDeviceError = new HomeDeviceError(2002, "Timeout");
				break;
			case 12:
				homeDeviceError = new HomeDeviceError(2002, "Unauthorized");
				break;
			default:
				homeDeviceError = new HomeDeviceError(2007, cex.getMessage());
				break;
			}
		} catch (Exception e) {
			Logger.error("Failed to init home device for camera " + cameraId, e);
			homeDeviceStatus = 0;
			homeDeviceError = new HomeDeviceError(2007, e.getMessage());			
		}
		
		// Whenever the device did not come up online, it still gets the static DCOs plus any
		// matching pluggable ones.
		if (homeDeviceStatus != 2) {
			initializeStaticDeviceClassObjects();
		}
			
		if (Logger.isDebugOn()) {
			Logger.debug("Home device initital status for camera: " + cameraId + ". " 
					+ dumpStatus(homeDeviceStatus, homeDeviceError), null);
		}
		
		// Status is 5 at this point, so the final 2, 1 or 0 differs from it and is announced to
		// the adapter.
		setHomeDeviceStatus(homeDeviceStatus, homeDeviceError);
		
		if (Logger.hasMeasurements()) {
			Logger.endMeasure("Adapter", "initHomeDevice.(" + toString() + ")");
		}
		
	}
	
	// HomeDeviceSpi
	
	public DeviceClassObjectSpi[] getDeviceClassObjects() {
		return null;
	}

	public HomeDeviceError getError() {
		return error;
	}

	/**
	 * Name, parent UID, UID, vendor and version are read from the HDM map, which
	 * updateHomeDeviceProperties keeps in step with the camera's properties.
	 */
	public String getName() {
		return (String) hdmProperties.get("name");
	}

	public String getParentUID() {
		return (String) hdmProperties.get("parent.UID");
	}

	/**
	 * Returns the unmodifiable snapshot that updateHomeDeviceProperties replaces as a whole on
	 * each rebuild.
	 */
	public Map getProperties() {
		return homeDeviceProperties;
	}

	public String getUID() {
		return (String) hdmProperties.get("UID");
	}

	public String getVendor() {
		return (String) hdmProperties.get("vendor");
	}

	public String getVersion() {
		return (String) hdmProperties.get("version");
	}

	/**
	 * Rejects a driver differing from the camera's current one. Otherwise the new values are
	 * merged over a copy of the camera's properties, so untouched keys keep their values. Example:
	 * current {camera.name:A, driver:d} plus {camera.name:B} sends {camera.name:B, driver:d}.
	 * Manager failures are rethrown as UnsupportedOperationException; the exposed properties
	 * change only when propertiesUpdated runs.
	 */
	public void updateProperties(Map newProps) {
		
		if (newProps.containsKey("driver") && !newProps.get("driver").equals(camera.getProperties().get("driver"))) {
			throw new UnsupportedOperationException("Cannot change DRIVER!");
		}

		CamerasManager manager = adapter.getCamerasManager();
		if (null != manager) {
			try {
				Map tempProps = new HashMap(camera.getProperties());
				tempProps.putAll(newProps);
				manager.updateCamera(cameraId, tempProps);
			} catch (Exception e) {
				throw new UnsupportedOperationException("Cannot change properties on Camera!" + e);
			}
		} else {
			throw new UnsupportedOperationException("Missing camera manager!");
		}
	}

	public String[] getChildUIDs() {
		return null;
	}

	/**
	 * camera.type is copied verbatim from the camera's properties into the exposed map.
	 */
	public String getType() {
		return (String) homeDeviceProperties.get("camera.type");
	}

	public int getStatus() {
		return status;
	}

	public long getDefaultPollingInterval(byte pollingProperty) {
		if (pollingProperty == 1) {
			return STATUS_POLLING_INTERVAL;
		}

		return STATUS_POLLING_INTERVAL;
	}
	
	// Adapter related
	
	protected void remove() {
		// Not taken under the lock; later DCO list changes and status events check for -1 and stop
		// notifying the adapter.
		status = -1;
	}

	/**
	 * Times the update; the timing is printed only when printing is switched on.
	 */
	protected void handleCameraStatusUpdated(Integer cameraStatus, CameraException error) {
		print("Start handle camera status. Camera: " + cameraId + " Camera status: " + cameraStatus + " HomeDevice status: " + status);
		long t1 = System.currentTimeMillis();
		handleCameraStatusUpdated0(cameraStatus, error);
		long t2 = System.currentTimeMillis();
		print("Finish handle camera status. Camera: " + cameraId + " Camera status: " + cameraStatus + " HomeDevice status: " + status + ". Time: " + (t2 - t1) + " mils");
	}

	private void handleCameraStatusUpdated0(Integer cameraStatus, CameraException error) {
		// A removed device ignores all further camera events.
		if (status == -1) {
			return;
		}
		
		// Initialization reads the connection state itself, so events arriving during status 5 are
		// dropped rather than queued.
		if (status == 5) {
			print("Skip camera status in initializing. Camera: " + cameraId + " Camera status: " + cameraStatus);
			if (Logger.isDebugOn()) {
				Logger.debug("Skip camera status event for camera: " + cameraId + ". IN INITIALIZING...", null);
			}
			return;
		}
		
		int homeDeviceStatus = 5;
		// The error comes from the event first; offline and no-driver add a default error only
		// when the event carried none. An unknown status leaves the new status at 5. Example:
		// OFFLINE with a null error gives status 1 with error 2002 and no message.
		HomeDeviceError homeDeviceError = getHDMError(error);
		
		if (cameraStatus.equals(CameraConstants.CAMERA_STATUS_ONLINE)) {
			homeDeviceStatus = 2;
		} else if (cameraStatus.equals(CameraConstants.CAMERA_STATUS_OFFLINE)) {
			homeDeviceStatus = 1;
			if (homeDeviceError == null) {
				homeDeviceError = new HomeDeviceError(2002);
			}
		} else if (cameraStatus.equals(CameraConstants.CAMERA_STATUS_NO_DRIVER)) {
			homeDeviceStatus = 1;
			if (homeDeviceError == null) {
				homeDeviceError = new HomeDeviceError(2002, "Missing protocol driver!");
			}			
		} else if (cameraStatus.equals(CameraConstants.CAMERA_STATUS_FIRMWARE_UPDATE)) {
			homeDeviceStatus = 8;
		} else if (cameraStatus.equals(CameraConstants.CAMERA_STATUS_ERROR)) {
			homeDeviceStatus = 1;
		} else {
			Logger.error("Unknown camera status: " + cameraStatus, null);
			print("Unknown camera status: " + cameraStatus);
		}
		
		Logger.info("Process status update for camera: " + cameraId + " Current: " + dumpStatus(status, this.error) + " New: " + dumpStatus(homeDeviceStatus, homeDeviceError), null);
		
		// Only a move to online from status 1 or 0 rebuilds properties and DCOs; if the DCO
		// rebuild throws, the result drops to status 1 with error 2007. Since the rebuild sets
		// status 5 internally, the final status below is always announced.
		if (homeDeviceStatus == 2) {
			if (status == 1 || status == 0) {
				try {
					updateHomeDeviceProperties(true);
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
				}
				try {
					initializeDeviceClassObjects();
				} catch (Exception e) {
					homeDeviceStatus = 1;
					homeDeviceError = new HomeDeviceError(2007, e.getMessage());
					Logger.error(e.getMessage(), e);
				}
			}
		}
		
		setHomeDeviceStatus(homeDeviceStatus, homeDeviceError);
	}
	
	/**
	 * Maps an event's CameraException to an HDM error; a null exception yields no error.
	 */
	HomeDeviceError getHDMError(CameraException error) {
		if (error == null) {
			return null;
		}

		switch (error.getCode()) {
		case 6:
			return new HomeDeviceError(2002, null);
		case 7:
			return new HomeDeviceError(2002, "Missing protocol driver!");
		case 10:
			return new HomeDeviceError(2002, "Timeout");
		case 12:
			return new HomeDeviceError(2007, "Unauthorized");
		default:
			return new HomeDeviceError(2007, error.getMessage());
		}
	}

	/**
	 * Does nothing if a DCO already wraps a control of this class or the camera lacks the control.
	 * Otherwise it wraps the control, appends it and announces it on its own. Failures are logged,
	 * never thrown to the caller.
	 */
	protected void handlCameraControlAdded(Class cameraControlClass) {
		if (Logger.isDebugOn()) {
			Logger.debug("Handle camera control added. Camera: " + cameraId + ". CameraControl: " + cameraControlClass,
					null);
		}
		
		try {
			DeviceClassObjectSpi dco = getDCO(cameraControlClass);			
			if (dco != null) {
				if (Logger.isDebugOn()) {
					Logger.debug("Camera home device already has control. Camera: " + cameraId + " CameraControl: " + cameraControlClass + ". Skip new control", null);
				}
				return; // skip camera control
			}
			
			boolean created = false;
			CameraControl cameraControl = CameraUtil.getCameraControl(camera, cameraControlClass);
			if (cameraControl == null) {
				if (Logger.isDebugOn()) {
					Logger.debug("Not found camera control: " + cameraControlClass, null);
				}
				return;
			}

			dco = CameraUtil.createCameraDeviceClassObject(cameraControl, camera, adapter, this);
			if (dco != null) {
				dcos.add(dco);
				adapter.spiDeviceClassObjectAdded(this, dco);
				created = true;
			}
			
			if (!created && Logger.isDebugOn()) {
				Logger.debug("Unsupported camera control: " + cameraControlClass, null);
			}
		} catch (Exception e) {
			Logger.error("Failed handle camera control added. Camera: " + cameraId + " CameraControl: " + cameraControlClass, e);
		}
	}

	/**
	 * Linear search over camera DCOs only, skipping pluggable ones; isInstance lets a subclass or
	 * implementing control match, and the first match wins.
	 */
	private DeviceClassObjectSpi getDCO(Class cameraControlClass) {
		if (dcos == null) {
			return null;
		}

		DeviceClassObjectSpi dco = null;
		CameraControl cameraControl = null;
		for (int i = 0; i < dcos.size(); i++) {
			dco = dcos.get(i);
			if (! (dco instanceof CameraDeviceClassObject)) {
				continue;
			}
			
			cameraControl = ((CameraDeviceClassObject)dco).getCameraControl();
			if (cameraControlClass.isInstance(cameraControl)) {
				return dco;
			}
		}
		
		return null;
	}

	/**
	 * Removes only the first DCO whose control matches the class and announces that single
	 * removal.
	 */
	protected void handlCameraControlRemoved(Class cameraControlClass) {
		if (Logger.isDebugOn()) {
			Logger.debug("Handle camera control removed. Camera: " + cameraId + ". CameraControl: " + cameraControlClass,
					null);
		}
		
		try {
			DeviceClassObjectSpi dco = getDCO(cameraControlClass);			
			if (dco != null) {
				if (Logger.isDebugOn()) {
					Logger.debug("Found camera control. Camera: " + cameraId + ". DCO: " + dco.getDeviceClass(), null);
				}
				
				dcos.remove(dco);
				adapter.spiDeviceClassObjectRemoved(this, dco);
			}
		} catch (Exception e) {
			Logger.error("Failed handle camera control removed.  Camera: " + cameraId + " CameraControl: "
					+ cameraControlClass, e);
		}
	}
	
	/**
	 * Formats a status and error pair for log lines only.
	 */
	private static String dumpStatus(int status, HomeDeviceError error) {
		return "device status: " + status + " error: " + homeDeviceErrorToString(error);
	}
	
	private static String homeDeviceErrorToString(HomeDeviceError error) {
		if (error == null) {
			return "none";
		} else {
			return "[Code: " + error.getCode() + " Message: " + error.getMessage() + "]";
		}
	}

	protected void setHomeDeviceStatus(int status, HomeDeviceError error) {
		synchronized (lock) {
			setHomeDeviceStatus0(status, error);
		}
	}
	
	private void setHomeDeviceStatus0(int status, HomeDeviceError error) {
		// Suppresses duplicate notifications: the same status with an error of equal code and
		// message sends nothing. Example: status 1 with 2002 "Timeout" reported twice announces
		// only once.
		if (this.status == status && equalsErrors(this.error, error)) {
			return;
		}

		print("Change home device status. Camera: " + cameraId + " Old: " + this.status + " New: " + status);
		this.status = status;
		this.error = error;

		CameraUtil.debug("CameraHomeDevice status changed. Camera: " + cameraId + ". " 
				+ dumpStatus(this.status, this.error), null);
		
		adapter.spiHomeDeviceStatusChanged(this, status, error, false);
	}

	/**
	 * Re-derives the exposed properties and announces any changes.
	 */
	protected void propertiesUpdated() {
		updateHomeDeviceProperties(true);
	}

	/**
	 * Errors are equal when both are null, or their codes match and their messages are both null
	 * or equal.
	 */
	private boolean equalsErrors(HomeDeviceError error1, HomeDeviceError error2) {
		if (error1 == error2) {
			return true; // same instance or both null
		} else if ((error1 == null) || (error2 == null)) {
			return false;
		}
		
		if (error1.getCode() != error2.getCode()) {
			return false;
		}
		
		// check error messages
		String e1Message = error1.getMessage();
		if (e1Message == null) {
			return error2.getMessage() == null;
		}
		return e1Message.equals(error2.getMessage());
	}

	/**
	 * Copies the camera value into the HDM map when the map lacks the key or holds a different
	 * value; a missing camera value never clears an existing one. Example: name "Door" with
	 * camera.name "Gate" becomes "Gate" and returns true; with no camera.name it stays "Door" and
	 * returns false.
	 */
	private boolean handleHDMProperty(Map cameraProperties, String cameraPropertyKey, Map hdmProperties,
			String hdmPropertyKey) {
		boolean valueChanged = false;

		String cameraValue = (String) cameraProperties.get(cameraPropertyKey);
		String hdmValue = (String) hdmProperties.get(hdmPropertyKey);
		
		if (hdmValue == null) {
			if (cameraValue != null) {
				valueChanged = true;
				hdmProperties.put(hdmPropertyKey, cameraValue);
			}
		} else if ((cameraValue != null) && !hdmValue.equals(cameraValue)) {
			valueChanged = true;
			hdmProperties.put(hdmPropertyKey, cameraValue);
		}

		return valueChanged;
	}

	/**
	 * Rebuilds the exposed map from the camera's properties and syncs name, vendor and version
	 * into the HDM map. It adds the camera id and driver key and stores the result as an
	 * unmodifiable Hashtable copy. Hashtable rejects null keys and values, so such an entry in the
	 * camera properties makes this throw.
	 */
	private void updateHomeDeviceProperties(boolean sendEvents) {
		Map cameraProperties = camera.getProperties();

		if (Logger.isDebugOn()) {
			Logger.debug("Handle camera properties. " + toString(), null);
		}

		Map homeDeviceProperties = new HashMap();
		if (cameraProperties != null) {
			homeDeviceProperties.putAll(cameraProperties);
		}

		// Remove unnecessary properties
		homeDeviceProperties.remove(CameraHomeDevice.CAMERA_INTERNAL_PROPERTY_PID);
		homeDeviceProperties.remove(CameraHomeDevice.CAMERA_INTERNAL_PROPERTY_UID);
		// Credentials are kept out of the exposed map but stay in the camera's own properties.
		homeDeviceProperties.remove("user");
		homeDeviceProperties.remove("password");

		boolean cameraNameChanged = handleHDMProperty(homeDeviceProperties, "camera.name",
				hdmProperties, "name");
		boolean hardwareVendorChanged = handleHDMProperty(homeDeviceProperties, "hardware.vendor",
				hdmProperties, "vendor");
		boolean hardwareVersionChanged = handleHDMProperty(homeDeviceProperties, "hardware.version",
				hdmProperties, "version");

		String cameraFirmwareVendor = (String) homeDeviceProperties.get("firmware.vendor");
		if (cameraFirmwareVendor != null) {
			homeDeviceProperties.put("firmware.vendor", cameraFirmwareVendor);
		}
		String cameraFirmwareVersion = (String) homeDeviceProperties.get("firmware.version");
		if (cameraFirmwareVersion != null) {
			homeDeviceProperties.put("firmware.version", cameraFirmwareVersion);
		}

		// Overrides any camera-supplied camera.id and driver value.
		homeDeviceProperties.put("camera.id", String.valueOf(camera.getCameraID()));
		homeDeviceProperties.put("driver", DriverInfoManager.generateKey(camera.getDriverInfo()));
		
		// remove internal properties
		homeDeviceProperties.remove("hardware.vendor");
		homeDeviceProperties.remove("hardware.version");

		// The constructor's first build compares against null and so counts as changed, but sends
		// nothing because sendEvents is false there.
		boolean propertiesChaged = !homeDeviceProperties.equals(this.homeDeviceProperties);
		this.homeDeviceProperties = Collections.unmodifiableMap(new Hashtable(homeDeviceProperties));

		if (sendEvents) {
			if (hardwareVendorChanged) {
				adapter.spiHomeDeviceVendorChanged(this, (String) hdmProperties.get("vendor"));
			}
			if (hardwareVersionChanged) {
				adapter.spiHomeDeviceVersionChanged(this, (String) hdmProperties.get("version"));
			}
			if (cameraNameChanged) {
				adapter.spiHomeDeviceNameChanged(this, (String) hdmProperties.get("name"));
			}

			if (propertiesChaged) {
				// Passes the mutable local map rather than the stored unmodifiable snapshot.
				adapter.spiHomeDevicePropertiesChanged(this, homeDeviceProperties);
			}
		}
	}
	
	private void initializeDeviceClassObjects() throws Exception {
		synchronized (lock) {
			initializeDeviceClassObjects0();
		}
	}

	/**
	 * Builds the static DCOs plus matching pluggable ones and makes that list the current one; the
	 * adapter hears of them unless the device was removed.
	 */
	private void initializeStaticDeviceClassObjects() {
		dcos = CameraUtil.constructStaticDeviceClassObjects(camera, adapter, this);
		this.handlePluggableDCProviders(dcos);

		CameraUtil.info("Created camera static DCOs. Camera: " + cameraId + " DCOs: "
				+ (dcos != null ? ("" + dcos.size()) : "none"));

		if (status != -1) {
			adapter.spiDeviceClassObjectsAdded(this, dcos);
		}
	}

	/**
	 * Order matters: refresh the camera, mark status 5, invalidate and announce removal of the old
	 * list, then build the static, driver and pluggable DCOs and announce them. Exceptions
	 * propagate to the caller, which maps them to a status; the finally block still closes the
	 * measurement.
	 */
	private void initializeDeviceClassObjects0() throws Exception {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("Adapter", "initDCOs.(" + toString() + ")");
		}
		try {
			updateCameraInstance();
			setHomeDeviceStatus(5, null);
	
			invalidateDeviceClassObjects(this.dcos);
	
			ArrayList<DeviceClassObjectSpi> dcos = CameraUtil.constructStaticDeviceClassObjects(camera, adapter, this);
	
			ArrayList<DeviceClassObjectSpi> driverDcos = CameraUtil.constructDeviceClassObjects(camera, adapter, this);
			if (driverDcos != null) {
				dcos.addAll(driverDcos);
			}
	
			this.handlePluggableDCProviders(dcos);
	
			print("Created camera controls. Camera: " + cameraId + " Controls: "
					+ (dcos != null ? ("" + dcos.size()) : "none"));
	
			// The field is replaced only after the whole new list is built.
			this.dcos = dcos;
	
			if (status != -1) {
				adapter.spiDeviceClassObjectsAdded(this, dcos);
			}
		}finally{
			if (Logger.hasMeasurements()) {
				Logger.endMeasure("Adapter", "initDCOs.(" + toString() + ")");
			}
		}
	}

	/**
	 * Camera DCOs are flagged as removed and pluggable ones disposed; other kinds are left alone,
	 * and the list itself is not cleared.
	 */
	private void invalidateDeviceClassObjects(ArrayList<DeviceClassObjectSpi> dcos) {
		if ((dcos == null) || dcos.isEmpty()) {
			return;
		}
		
		DeviceClassObjectSpi dco = null;
		for (int i = 0; i < dcos.size(); i++) {
			dco = dcos.get(i);
			if (dco instanceof CameraDeviceClassObject) {
				((CameraDeviceClassObject)dco).removed = true;
			} else if (dco instanceof CameraPluggableDC) {
				((CameraPluggableDC)dco).dispose();
			}
		}
		
		if (status != -1) {
			adapter.spiDeviceClassObjectsRemoved(this, dcos);
		}
	}
	
	@Override
	public String toString() {
		return "Device: " + getUID() + " Camera: " + getCameraID();
	}
	
	/**
	 * Writes to standard output only when the system property cameras.hdm.printOn is "true"; it
	 * defaults to "false".
	 */
	private void print(String msg) {
		if ("true".equals(Activator.getSystemProperty("cameras.hdm.printOn", "false"))) {
			System.out.println(msg);
		}
	}

	protected void initStarted() {
		// Sets status 5 without the lock or a notification, so camera status events are dropped
		// from here until initialization sets a final status.
		status = 5;		
	}

	/**
	 * Appends into the caller's list each DC from every tracked provider that matches this camera;
	 * with no tracker nothing is added.
	 */
	private void handlePluggableDCProviders(ArrayList<DeviceClassObjectSpi> dcos) {		
		CameraDCProviderTracker tracker = adapter.getCameraDCProviderTracker();
		if (tracker == null) {
			return;
		}
		
		List<CameraDCProvider> providers = tracker.getDCProviders();
		for (int i = 0; i < providers.size(); i++) {
			CameraDCProvider provider = providers.get(i);
			List<CameraPluggableDC> dcs = createPluggableDCs(provider);
			if (dcs != null) {
				dcos.addAll(dcs);
			}
		}				
	}

	/**
	 * Returns null for a provider that does not match, throws or yields no DCs, so only non-empty
	 * results are recorded.
	 */
	private List<CameraPluggableDC> createPluggableDCs(CameraDCProvider provider) {
		if (!provider.match(camera)) {
			return null;
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("DCProvider match for camera: " + cameraId + ". Creating DC from provider: " + provider.getClass().getName(), null);
		}

		List<CameraPluggableDC> dcs = null;
		try {
			dcs = provider.createPluggableDCInstances(camera, adapter.getHomeDeviceAdminSpi(), this);
		} catch (Exception e) {
			Logger.error("Failed to create PluggableDC from provider: " + provider.getClass().getName(), null);
			return null;
		}
		
		int dcsize = dcs != null ? dcs.size() : 0;
			
		if (Logger.isDebugOn()) {
			Logger.debug("DCProvider: " + provider.getClass().getName() + " created PluggableDC for camera: " + cameraId + ". DC size: " + dcsize, null);
		}
		
		if (dcsize == 0) {
			return null;
		}
		
		// A rebuild replaces the provider's earlier entry; the previous DCs were already disposed
		// when the old list was invalidated.
		providerDCs.put(provider, dcs);
		
		return dcs;
	}

	/**
	 * Creates the DCO list if none exists yet, then appends and announces each non-null DC
	 * individually.
	 */
	protected void handleCameraDCProviderAdded(CameraDCProvider provider) {
		List<CameraPluggableDC> dcs = createPluggableDCs(provider);
		if (dcs == null) {
			return;
		}
		
		if (dcos == null) {
			dcos = new ArrayList<DeviceClassObjectSpi>();
		}
		
		for (int i = 0; i < dcs.size(); i++) {
			CameraPluggableDC dc = dcs.get(i);
			if (dc != null) {
				Logger.info("Added pluggable DC from DCProvider: " + provider.getClass().getName() + " DC: " + dc.getClass().getName(), null);
				dcos.add(dc);
				adapter.spiDeviceClassObjectAdded(this, dc);
			}
		}
		
	}

	/**
	 * Only providers recorded in providerDCs are handled. A dispose failure is logged and the DC
	 * is still removed from the list and announced as removed.
	 */
	protected void handleCameraDCProviderRemoved(CameraDCProvider provider) {
		List<CameraPluggableDC> dcs = providerDCs.remove(provider);
		if (dcs == null) {
			return;
		}
		
		Logger.info("DCProvider: " + provider.getClass().getName() + " removed for camera: " + cameraId + ". DCs: " + dcs, null);
		
		for (int i = 0; i < dcs.size(); i++) {
			CameraPluggableDC dc = dcs.get(i);
			if (dc != null) {
				try {
					dc.dispose();
				} catch (Exception e) {
					Logger.error("Failed to dispose PluggableDC: " + dc.getClass().getName(), e);
				}
				
				if (dcos != null) {
					dcos.remove(dc);
				}
				adapter.spiDeviceClassObjectRemoved(this, dc);
			}
		}
	}

}
