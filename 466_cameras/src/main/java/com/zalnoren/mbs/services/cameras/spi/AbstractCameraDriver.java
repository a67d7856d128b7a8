package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.cameras.util.HttpResponse;
import com.zalnoren.mbs.services.cameras.util.HttpUtil;
import com.zalnoren.util.hash.HashLongObjS;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Provides a convenient default implementation of the {@link CameraDriver} and {@link DriverInfo} interfaces
 * so that camera drivers can reuse as much as possible.
 * <p>
 * A camera driver which extends this class should have a constructor with arguments that are a vendor name
 * and a vendor version. Note that the vendor name and version can not be {@code null}!
 * <p>
 * <b>IMPORTANT:</b><br>All vendor supported IP camera drivers should extend this class.<br>
 *
 */
public class AbstractCameraDriver implements CameraDriver, CameraConstants {

	/** The vendor name. */
	private final String vendor;

	/** The vendor version. */
	private final String version;

	/** Map of the currently managed cameras. */
	private final HashLongObjS cameras;

	//The bundle context holder.
	private BundleContext bc;

    /** Supports: isConnected */
	protected static final int ONLINE = 0x0;

	/** Support: getImage */
	protected static final int IMAGE = 0x1;

	/** Support: getImageFormats */
	protected static final int IMAGE_FORMATS = 0x100;

	/** Support: getMovie */
	protected static final int VIDEO = 0x2;

	/** Support: getMoveFormats */
	protected static final int VIDEO_FORMATS = 0x200;

	/** Support: moveUp */
	protected static final int MOVE_UP = 0x4;

	/** Support: moveDown */
	protected static final int MOVE_DN = 0x8;

	/** Support: moveLeft */
	protected static final int MOVE_L = 0x10;

	/** Support: moveRight */
	protected static final int MOVE_R = 0x20;

	/** Support moveLeft, moveRight, moveUp, moveDown */
	protected static final int MOVE = MOVE_UP | MOVE_DN | MOVE_L | MOVE_R;

	/** Support: zoomIn */
	protected static final int ZOOM_IN = 0x40;

	/** Support: zoomOff */
	protected static final int ZOOM_OUT = 0x80;

	/** Support zoomIn, zoomOff */
	protected static final int ZOOM = ZOOM_IN | ZOOM_OUT;

	/** The supported video protocols. */
	protected static final int VIDEO_PROTOCOLS = 0x400;

	/** The supported video resolutions. */
	protected static final int VIDEO_RESOLUTIONS = 0x800;

	/** The supported image protocols. */
	protected static final int IMAGE_PROTOCOLS = 0x1000;

	/** The supported image resolutions. */
	protected static final int IMAGE_RESOLUTIONS = 0x2000;

    /** Supports: Preset control. */
	protected static final int PRESETS = 0x4000;

	/** Supports: getPresetsMaxCount. */
	protected static final int PRESETS_MAX_COUNT = PRESETS | 0x1;

	/** Supports: getPresetsList. */
	protected static final int PRESETS_LIST = PRESETS | 0x2;

	/**
	 * Supports if the preset names are users defined, and only after a call to the {@link PresetCtl#getPresetList()} method was done.
	 */
	protected static final int PRESETS_LIST_NAMES = PRESETS | 0x3;

	/** Supports: gotoPreset. */
	protected static final int PRESETS_GOTO = PRESETS | 0x4;
	
	/** Supports: savePreset. */
	protected static final int PRESETS_SAVE = PRESETS | 0x6;
	
	/** Supports: removePreset() - remove only one, removePresets() - remove several presets. */
	protected static final int PRESETS_REMOVE = PRESETS | 0x7;

    /** Supports streams profiles Control. */
	protected static final int PROFILES = 17000;

	/** supports getStreamProfiles. */
	protected static final int PROFILES_READ = PROFILES | 0x1;

	/** supports updateStreamProfile. */
	protected static final int PROFILES_UPDATE = PROFILES | 0x2;

	/** Motion detection Control. */
	protected static final int MOTION = 18000;

	/** supports addMotionDetectionEventListener. */
	protected static final int MOTION_START = MOTION | 0x1;

	/** supports removeMotionDetectionEventListener. */
	protected static final int MOTION_STOP = MOTION | 0x2;

	/** supports setMotionDetectionSensitivity. */
	protected static final int MOTION_SET_SENSITIVITY = MOTION | 0x3;

	/** supports getMotionDetectionSensitivity. */
	protected static final int MOTION_GET_SENSITIVITY = MOTION | 0x4;

	/** Motion Event types. */
	/** supports MotionDetectionEvent.getMotionState */
	protected static final int MOTION_EVENT_STATE = MOTION | 0x5;
	/** supports MotionDetectionEvent.getSensitivity */
	protected static final int MOTION_EVENT_SENSITIVITY = MOTION | 0x6;

	/** supports AddListener */
	protected static final int MOTION_ADD_LISTENER = MOTION | 0x7;

    /** Supports Firmware updates. */
	protected static final int FIRMWARE_UPDATE = 19000;

	/** Supports start of firmware updates. */
	protected static final int FIRMWARE_UPDATE_START = FIRMWARE_UPDATE | 0x1;

	/** Express no provisioned protocol. */
	protected static final int CAMERA_TYPE_UNKNOWN = -1;

	/** A camera which is IP camera. */
	protected static final int CAMERA_TYPE_IP = 1;

	/** A camera which uses serial port. */
	protected static final int CAMERA_TYPE_USB = 2;

	/**
	 * Creates a new {@link AbstractCameraDriver} instance.
	 *
	 * @param vendor the camera driver vendor
	 * @param version the camera driver version
	 * @throws IllegalArgumentException if {@code vendor} or {@code version} is {@code null}
	 */
	protected AbstractCameraDriver(String vendor, String version) {
		if (vendor == null) {
			throw new IllegalArgumentException("vendor is null");
		}
		if (version == null) {
			throw new IllegalArgumentException("version is null");
		}

		// The map is created before the fields are set, so a null vendor or version fails before
		// any state exists.
		cameras = new HashLongObjS();
		this.vendor = vendor;
		this.version = version;
	}

    /**
     * @see DriverInfo#getVendor()
     */
	public final String getVendor() {
		return vendor;
	}

    /**
     * @see DriverInfo#getVersion()
     */
	public final String getVersion() {
		return version;
	}

    /**
     * @see CameraDriver#createCamera(long, Map)
     */
	public Camera createCamera(long id, Map props) throws CameraException {
		// A second call with an existing ID returns the first camera unchanged; the new props are
		// neither validated nor applied.
		Cam cam = (Cam) cameras.get(id);
		if (cam != null) {
			return cam;
		}
		// Unknown camera types skip address validation entirely, so any address is accepted for
		// them.
		int type = getCameraType();
		switch (type) {
			case CAMERA_TYPE_IP:
				validateIPCameraProperties(props);
				break;
			case CAMERA_TYPE_USB:
				validateUSBCameraProperties(props);
				break;
			default:
				break;
		}
		// The camera keeps a reference to the caller's props map, not a copy; later updateCamera
		// and info reads mutate that same map.
		cam = new Cam(id, props, this);
		
		// The camera is registered before cameraCreated runs, so the callback can already look it
		// up through getCamera.
		cameras.put(id, cam);

		// Service-call.
		cameraCreated(cam);
		return cam;
	}

	/**
	 * @see CameraDriver#removeCamera(long)
	 */
	public void removeCamera(long cid) {
		// The map is final and set in the constructor, so this check never fails; removing an
		// unknown ID does nothing.
		if (cameras != null) {
			cameras.remove(cid);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.cameras.spi.CameraDriver#updateCamera(long, java.util.Map)
	 */
	public void updateCamera(long cid, Map newProps) {
		Cam cam = (Cam) cameras.get(cid);
		if (cam != null) {
			// The map is cleared and refilled in place rather than replaced, so every holder of
			// this map and of getProperties views sees the new values.
			Map properties = cam.getProps();
			properties.clear();
			// A null newProps throws here after clear, leaving the camera with an empty property
			// map.
			properties.putAll(newProps);
			//Reset the cached details after the properties are updated, so the camera info is read again.
			cam.resetCache();
		}
	}

    /**
     * Attempts to discover all properties of the given camera.
     *
     * @param camera the camera
     * @return map containing the properties
     */
	protected Map readCameraInfo(Camera camera) {
		// Default reports no info; Cam.isConnected then never marks the info as read and retries
		// on every live check.
		return null;
	}

    /**
     * Callback method, executed after creation of new camera.
     *
     * @param camera the camera
     */
	public void cameraCreated(Camera camera) {
	}

    /**
     * Checks if a given camera supports a given feature, supplied as one of the constants defined in
     * {@link CameraConstants}
	 *
	 * @param camera the camera
     * @param feature the feature to check
     * @return {@code true} if the camera supports the given feature
	 * @see CameraConstants
	 */
	protected boolean supports(Camera camera, int feature) {
		// Default supports nothing, so only BasicHttpCtl (for IP types) and controls from
		// addControls appear in getControls.
		return false;
	}

	/**
	 * Calls the given control method on the given camera, parameters passed as an
	 * object. A map giving control names as keys (one of the strings defined in
	 * {@link CameraConstants}, and the control method response as values.
     *
     * @param camera the camera
     * @param action the action
     * @param param the parameter
     * @return the control
     * @throws CameraException if a problem occurs
     * @see CameraConstants
     */
	protected Object control(Camera camera, int action, Object param) throws CameraException {
		// Cam.isConnected treats a non-null result for ONLINE as connected, so this default makes
		// every camera offline.
		return null;
	}

	/**
	 * Adds controls to the given (modifyable) list. The basic implementation adds controls which are not part of the basic
	 * camera capabilities. Subclasses may add or remove from the provided list of controls.
	 *
	 * @param camera the source camera
	 * @param list the list of available camera controls
	 */
	protected void addControls(Camera camera, List list) {
	}

	/**
	 * Creates a URL pointing to the control page of the given camera.
	 * The default implementation is a web interface, where the parameters map is converted in URL parameters
	 * and a web page according {@link HttpUtil#processURI(Camera, String)} is retrieved.
	 *
	 * @param camera the source camera
	 * @param params the parameters that will be passed to the URL query part
	 * @return the URL pointing to the cameras control page (may be {@code null})
	 * @throws CameraException if failed to construct URL
	 */
	protected URL getControlPageURL(Camera camera, Map params) throws CameraException {
		// getProperties is an unmodifiable view; the live props are never touched here.
		Map cameraProps = camera.getProperties();
		if (cameraProps != null && cameraProps.containsKey("address")) {
			// The params are copied so the caller's map is not exposed to encoding or to later
			// changes while building the query.
			Map paramsCopy = (params == null) ? null : new HashMap(params);
			// The url.protocol entry stays in the copy and is also sent as a query parameter.
			String protocol = (paramsCopy == null) ? null : (String) paramsCopy.get("url.protocol");
			if (protocol != null && !protocol.equals(CameraUtil.getCameraHTTPProtocol(camera))) {
				/*
				 * If the URL protocol param is not valid for current camera throws
				 * an IllegalArgumentException.
				 */
				throw new IllegalArgumentException("Unsupported URL protocol : " + protocol);
			}
			StringBuffer sb = new StringBuffer();
			// Starts with '?' since the control page file is only a query string; with no params
			// it is empty.
			appendURIParams(paramsCopy, sb, '?');
			String controlPageURLFile = sb.toString();
			try {
				return CameraUtil.createURI(camera, controlPageURLFile);
			} catch (IOException mue) {
				// Code 3 marks a failed URL construction.
				throw new CameraException("The camera control page can not be constructed.",
						3, mue);
			}
		}
		// Without an address property there is nothing to point to, so no URL is built.
		return null;
	}

	/**
	 * Retrieves raw meta information of the source camera according to the criteria defined by the params parameter.
	 * If there are parameters specifying to return only the meta information for a sub-set of the supported controls
	 * then this information must be returned. Therefore the parameters specific for each control must be named after
	 * the control that will provide them. This way there is defined rather generic way to pass parameters to the
	 * {@link AbstractCameraDriver} subclasses. For example if the params contains a SRC and a DEST keys then any
	 * {@link AbstractCameraDriver} subclass that implements a method for copying files may extract them and use them
	 * when performing a file copy operation.
	 *
	 * @param camera the source camera
	 * @param params parameters criteria for the returned meta info
	 * @return the cameras raw meta info
	 * @throws CameraException if a problem occurs
	 */
	protected Map getCameraRawMetaInfo(Camera camera, Map params) throws CameraException {
		return null;
	}

	/**
	 * Checks whether the driver is available.
	 * @return {@code true} if the driver is available, {@code false} otherwise
	 */
	protected boolean isAvailable() {
		return true;
	}

	/**
	 * Returns type of the driven camera.
	 * @return type of the driven camera
	 */
	protected int getCameraType() {
		// Subclasses override this to enable IP or USB address validation in createCamera and
		// BasicHttpCtl in getControls.
		return CAMERA_TYPE_UNKNOWN;
	}

	/**
	 * Validates properties for a camera with type type {@link #CAMERA_TYPE_IP}. Allowed are two forms of addresses -
	 * form like {@code host:port} and {@code protocol://host:port}.
	 *
	 * @param properties the properties to be validated
	 * @throws CameraException
	 *             <ul>
	 *             <li>with code 11 if the
	 *             address contains more than [protocol://]host[:port]</li>
	 *             <li>with code 11 if the
	 *             protocl isn't valid - different than http or https</li>
	 *             <li>with code 11 if the
	 *             host isn't valid - it is empty</li>
	 *             <li>with code 11 if the
	 *             port isn't valid - it is a not long value</li>
	 *             </ul>
	 */
	protected void validateIPCameraProperties(Map properties) throws CameraException {
		// A non-String address value fails here with ClassCastException instead of a
		// CameraException.
		String address = (String) properties.get("address");
		// A missing or empty address is not validated.
		if ((address == null) || (address.length() == 0)) {
			return;
		}
		// Validate protocl
		int end = address.indexOf("://");
		if (end != -1) {
			String protocl = address.substring(0, end);
			address = address.substring(end + 3);
			if (!"http".equals(protocl) && !"https".equals(protocl)) {
				throw new CameraException(
						"Camera address cannot be validated for type: " + CAMERA_TYPE_IP
								+ "(invalid protocol). Passed properties are: " + properties, 11,
						null);
			}
		}
		// Validate port.
		int port = address.indexOf(':');
		if (port != -1) {
			try {
				// Only checks the text parses as a long; any value, even negative such as
				// "cam:-1", passes with no range check.
				Long.parseLong(address.substring(port + 1));
				address = address.substring(0, port);
			}catch (NumberFormatException nfe) {
				throw new CameraException(
						"Camera address cannot be validated for type: " + CAMERA_TYPE_IP
								+ "(invalid port). Passed properties are: " + properties, 11, nfe);
			}
		}
		// Now the address should just be the host
		if ((address.length() < 1) || (address.indexOf(':') > -1) || (address.indexOf('/') > -1)) {
			throw new CameraException(
					"Camera address cannot be validated for type: " + CAMERA_TYPE_IP
							+ "(invalid host). Passed properties are: " + properties, 11, null);
		}
	}

	/**
	 * Validates properties for a camera with type {@link #CAMERA_TYPE_USB}. Used addresses must be a string composed of
	 * two numbers, separated with {@code ':'}.
	 *
	 * @param properties
	 *            the properties for validation
	 * @throws CameraException
	 *             <ul>
	 *             <li>with code 11 if the
	 *             address isn't two long numbers separated with ':'</li>
	 *             <li>with code 11 if the
	 *             address does not contain separator</li>
	 *             </ul>
	 */
	protected void validateUSBCameraProperties(Map properties) throws CameraException {
		String address = (String) properties.get("address");
		// A missing or empty address is not validated.
		if ((address == null) || (address.length() == 0)) {
			return;
		}
		// Only the first colon splits; "1:2:3" leaves "2:3", which then fails parsing.
		int mid = address.indexOf(':');
		if (mid == -1) {
			throw new CameraException("Camera address cannot be validated for type: " + CAMERA_TYPE_USB
					+ "(missing separator - ':'). Passed properties are: " + properties, 11, null);
		}
		// Validate both components.
		try {
			// Each side must parse as a long, for example "1:2"; an empty side such as ":2" throws
			// NumberFormatException.
			Long.parseLong(address.substring(0, mid));
			Long.parseLong(address.substring(mid + 1));
		} catch (NumberFormatException e) {
			throw new CameraException("Camera address cannot be validated for type: " + CAMERA_TYPE_USB
					+ ". Passed properties are: " + properties, 11, e);
		}
	}

    /**
     * Sends a request to the given camera over HTTP with a given a URI address and with given parameters, and
     * returns the response as {@link String}.
	 *
	 * @param camera the camera
	 * @param uri the request uri
	 * @param props the request properties
     * @return the response
	 * @throws CameraException if a problem occurs
	 */
	protected String sendGetHttpRequest(Camera camera, String uri, Map props) throws CameraException {
		// A copy is made so the caller's map is never iterated while it may change, and a null map
		// becomes empty.
		Map propsCopy = (props == null) ? new HashMap() : new HashMap(props);
		if ((uri == null) || (uri.length() == 0)) {
			uri = "/";
		}
		StringBuffer sb = new StringBuffer(uri);
		// Picks '&' when the URI already has a query, so "/a?x=1" plus {y=2} becomes "/a?x=1&y=2".
		appendURIParams(propsCopy, sb, (uri.indexOf('?') != -1) ? '&' : '?');
		HttpResponse response = HttpUtil.processURI(camera, sb.toString());
		return response.getContentAsString();
	}

	/**
	 * Checks if this camera is actually connected by calling its {@link Camera#isConnected()} method.
	 *
     * @param camera the camera
	 * @throws CameraException if the camera is not connected or the connection check fails
	 */
	static final void checkCameraConnection(Camera camera) throws CameraException {
		// Timing is recorded only when measurements are enabled; the finally block closes it even
		// when the check throws.
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("AbstractDriver", "isConnected." + camera.getCameraID()
					+ "()");
		}
		try {
			if (!camera.isConnected()) {
				throw new CameraException("Camera with ID " + camera.getCameraID() + " is not connected!",
						6, null);
			}
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure("AbstractDriver", "isConnected." + camera.getCameraID()
						+ "()");
			}
		}
	}

	/**
     * @see AbstractCameraDriver#sendGetHttpRequest(Camera, String, Map)
	 */
	private static StringBuffer appendURIParams(Map map, StringBuffer sb, char separator) {
		if ((map == null) || map.isEmpty()) {
			return sb;
		}
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			// Keys and values must be Strings; any other type throws ClassCastException. Order
			// follows the map's iteration order.
			sb.append(separator).append(URLEncoder.encode((String) entry.getKey())).append('=')
					.append(URLEncoder.encode((String) entry.getValue()));
			// Only the first pair uses the given separator; all later pairs are joined with '&'.
			separator = '&';
		}
		return sb;
	}

    /**
     * Attempts to read requested camera info and if succeeds - saves it in its properties.
     *
     * @param camera the camera
     */
	private void putCameraInfoProperties(Cam camera) {
		// A camera without an address is not probed at all.
		if (getCameraAddress(camera) == null) {
			return;
		}
		// Checking connection can be time consuming, and anyway reading information for unconnected camera may not
		// give good result.
		try {
			boolean connected = camera.isConnected();
			if (!connected) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		Map infoMap = readCameraInfo(camera);
		// An empty info map does not set the flag, so the read is tried again later.
		if ((infoMap != null) && (!infoMap.isEmpty())) {
			Map cameraProperties = camera.getProps();
			cameraProperties.putAll(infoMap);
			camera.cameraInfoRead = true;
		}
	}

    /**
     * Retrieves a camera a given ID.
     *
     * @param cid the camera ID
     * @return the instance of the camera with the given ID
     */
	public Camera getCamera(long cid) {
		return (Camera) cameras.get(cid);
	}

    /**
     * Retrieves the address property of a camera.
     *
     * @param camera the camera
     * @return the cameras address
     */
	private String getCameraAddress(Cam camera) {
		if (camera == null) {
			return null;
		}
		Map props = camera.getProperties();
		if (props == null) {
			return null;
		}
		return (String) props.get("address");
	}
	
	/** 
	 * {@inheritDoc}
	 * */
	@Override
	public String toString() {
		return this.getClass().getName();
	}
	
	/**
	 * Retrieves the framework BundleContext if one exists.
	 * @return The BundleContext instance.
	 */
	public BundleContext getBundleContext() {
		return bc;
	}
	
	
	/**
	 * Sets the BundleContext instance.
	 * @param  bc The BundleContext instance.
	 */
	public void setBundleContext(BundleContext bc) {
		this.bc = bc;
	}
}
