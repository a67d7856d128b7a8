package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.util.time.Time;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Implementation of a generic camera.
 *
 */
final class Cam implements Camera {

	/** The camera ID. */
	private final long id;

	/** The camera properties. */
	private Map props;

	/** The camera driver. */
	final AbstractCameraDriver driver;

    /**
     * Cached camera controls.
     * <b><i>IMPORTANT:</i></b> call {@link Cam#getControls()} method to retrieve the cameras controls, do not refer
     * directly to the member!
     */
	private CameraControl[] controls = null;

	/**
	 * Number of ticks for which the camera connection status is cached.
	 */
	private static final long CONNECT_CHECK_RATE = 10000L;

	/**
	 * Timestamp of the last request for connection status.
	 * <ul>
	 * <li>{@code -1}- this isn't a cached value</li>
	 * </ul>
	 */
	private long lastRequestedTime = -1;

	/**
     * The visible camera 'connected' state - online/offline. Can be retrieved without performing network request.
     */
	private boolean lastConnected = false;

	/**
	 * Whether this camera had valid connection.
	 * <ul>
	 * <li>{@code true} - this camera has once provided valid response</li>
	 * <li>{@code false} - this camera has not provided valid response so far.</li>
	 * </ul>
	 * <p>
	 * This state is used in order to avoid possible false alarms and with its help may be tracked a continuous lost of
	 * connection.
	 */
	private boolean wasOnline = false;

	/**
	 * Indicates whether the camera information is read or not.
	 */
	protected boolean cameraInfoRead;

	/**
	 * Requests for connect state since the camera is went offline. Reset to zero after back online.
	 */
	private int isConnectedRequests = 0;
	
	/**
	 * The maximum number of offline isConnected() status responses before 
	 * isConnected() report the camera as offline.
	 */
	private int maxOfflineTries = 0;

    /**
     * Creates a new {@link Cam} instance.
     *
     * @param id the camera ID
     * @param props the camera properties
     * @param driver the driver which manages this camera
     */
	Cam(long id, Map props, AbstractCameraDriver driver) {
		this.id = id;
		this.props = props;
		this.driver = driver;
		// Get number of offline state - attempts to return online as the camera real state beacose of unstable network.
		maxOfflineTries = Integer.parseInt(System.getProperty("mbs.cameras.offline.tries", "0"));
		// Negative values are clamped to zero, which means the first failed check after being
		// online reports offline.
		if (maxOfflineTries < 0) {
			maxOfflineTries = 0;
		}
	}

    /**
     * @see Camera#getCameraID()
	 */
	public long getCameraID() {
		return id;
	}

    /**
     * @see Camera#getDriverInfo()
	 */
	public DriverInfo getDriverInfo() {
		return driver;
	}

    /**
     * @see Camera#getProperties()
	 */
	public Map getProperties() {
		// Callers get a read-only view; changes made through updateCamera or info reads still show
		// through it.
		return Collections.unmodifiableMap(props);
	}

    /**
     * @see Camera#getControlPageURL(Map)
	 */
	public URL getControlPageURL(Map params) throws CameraException {
		return driver.getControlPageURL(this, params);
	}

    /**
     * @see Camera#isConnected()
	 */
	public boolean isConnected() throws CameraException {
		if (!driver.isAvailable()) {
			throw new CameraException("Driver " + driver.getVendor() + "(" + driver.getVersion()
					+ ") is unregistered!", 7, null);
		}
		if (lastRequestedTime != -1) {
			// A result is reused for up to 10000 ticks after the last real check, so failures are
			// cached too.
			boolean useCachedValue = (Time.getTick() - lastRequestedTime <= CONNECT_CHECK_RATE);
			if (useCachedValue) {
				return lastConnected;
			}
		}
   		// Only a non-null control result counts as online; the driver returns null for offline.
   		boolean connected = driver.control(this, AbstractCameraDriver.ONLINE, null) != null;
   		//Set the request time here so the result is cached also for a false isConnected check.
   		lastRequestedTime = Time.getTick();
   		if (connected) {
   			//1. Set after really connected.
   			lastConnected = true;
   			wasOnline = true;
   			//2. Reset the un-connection attempts.
   			isConnectedRequests = 0;
   			// Camera info is read only once per cache reset, and only when the camera is online.
   			if (!cameraInfoRead) {
   				/*
   				 * Check whether the camera information has been extracted after the camera is online, so the
   				 * proper information is loaded once the camera is reachable.
   				 */
   				Map infoMap = driver.readCameraInfo(this);
   				if ((infoMap != null) && (infoMap.size() > 0)) {
   					// Props can be null only if a null map was passed to the constructor; then the
   					// info is dropped and retried later.
   					if (props != null) {
   	   					props.putAll(infoMap);
   	   					//After camera info is extracted and successfully added to the camera properties,
   	   					// it will be not reload its info again.
   	   					cameraInfoRead = true;
   					}
   				}
   			}
   			return true;
   		} else {
   			// Not connected
   			if (!wasOnline) {
   				// Not connected yet.
   				// 2.1. Do not stay unconnected.
   				lastConnected = false;
   				return false;
   			}
   			if (!lastConnected) {
   				// 2.2. Already not connected.
   				return false;
   			}
   			// 3. Before was connected and now not.
   			//Increment number of not connected results.
   			isConnectedRequests++;
   			//3.1. Check weather retires threshold is reached.
   			if (isConnectedRequests <= maxOfflineTries) {
	   			//3.2. Do not determine isConnect flag yet.
   				return true;
   			}
   			//Reset the requests number for new retries.
   			isConnectedRequests = 0;
   			//If threshold is reached the camera is considered offline.
   			lastConnected = false;
	   		return false;
   		}
   	}

    /**
     * @see Camera#getControls()
	 */
	public CameraControl[] getControls() throws CameraException {
		// Throws if the camera is not connected, so controls are never built for an offline
		// camera.
		AbstractCameraDriver.checkCameraConnection(this);
		// The list is built once and cached; later changes to supports or addControls are not seen
		// until a new Cam is made.
		if (controls == null) {
			ArrayList controlsList = new ArrayList(8);
			if (driver.getCameraType() == AbstractCameraDriver.CAMERA_TYPE_IP) {
				controlsList.add(new BasicHttpCtl(this));
			}
			// Add the control as supported - only if they will be implemented.
			if (driver.supports(this, AbstractCameraDriver.MOVE)) {
				controlsList.add(new MoveCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.ZOOM)) {
				controlsList.add(new ZoomCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.IMAGE)) {
				controlsList.add(new ImgCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.VIDEO)) {
				controlsList.add(new VideoCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.PRESETS)) {
				controlsList.add(new PresetCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.PROFILES)) {
				controlsList.add(new StreamProfileCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.MOTION)) {
				controlsList.add(new MotionCtl(this));
			}
			if (driver.supports(this, AbstractCameraDriver.FIRMWARE_UPDATE)) {
				controlsList.add(new CameraFirmwareUpdateCtl(this, driver.getBundleContext()));
			}
			driver.addControls(this, controlsList);
			controls = new CameraControl[controlsList.size()];
			controlsList.toArray(controls);
		}
		// A copy is returned so callers cannot change the cached array.
		CameraControl[] copy = new CameraControl[controls.length];
		System.arraycopy(controls, 0, copy, 0, controls.length);
		return copy;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.Camera#getCameraRawMetaInfo(java.util.Map)
	 */
	public Map getCameraRawMetaInfo(Map params) throws CameraException {
		AbstractCameraDriver.checkCameraConnection(this);
		return driver.getCameraRawMetaInfo(this, params);
	}

    /**
     * Returns the camera properties.
     *
     * @return the camera properties
     */
	Map getProps() {
		return props;
	}

    /**
     * Updates the camera properties.
     *
     * @param props may not be {@code null}
     */
	protected void updateProps(Map props) {
		this.props = props;
	}

	/**
	 * Resets the cached connection check time to -1 and marks the camera information as not read.
	 */
	public void resetCache() {
		// A reset forces the next isConnected to query the driver and to read the camera info
		// again.
		lastRequestedTime = -1;
		cameraInfoRead = false;
	}
}
