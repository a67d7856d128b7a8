/*
 * Keeps the in-memory set of cameras for an OSGi bundle, each held as a CameraWrapper in a
 * long-keyed map whose accesses are mostly guarded by synchronizing on that map, and publishes it
 * as the CamerasManager service. open() registers a ManagedService, opens the customizer,
 * record-admin and driver trackers and the status manager, loads stored cameras through
 * cameraInfoLoaded, then registers the manager and a firmware-update EventHandler; close() tears
 * these down. Adding, updating and removing cameras changes the map, persists the camera info
 * through Storage and notifies the StatusManager. getProxyURL builds video, image or record URLs
 * that point at the control servlet or an RTSP proxy rather than at the camera.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CameraInfo;
import com.zalnoren.mbs.services.cameras.CameraStatus;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.spi.CameraDriver;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.util.hash.HashLongObjS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Besides the manager API, Configuration Admin delivers settings to updated(), that work is routed
 * back through dispatchPrivileged, and firmware update events arrive at handleEvent.
 */
public class CamerasManagerImpl implements CamerasManager, ManagedService,
		PrivilegedDispatcher, EventHandler {

	/**
	 * When this property is "true", a configuration camera which is online
	 * can not be removed without forcing the removal.
	 * 
	 * Default value is "true".
	 * 
	 * @see CamerasManager#removeCamera(long, boolean)
	 */
	public static final String REMOVE_ONLINE_CHECK_PROPERTY = "mbs.cameras.remove.online.check";

	/**
	 * Cameras Manager PID
	 */
	public static final String MANAGED_SERVICE_PID = "mbs.cameras.manager.pid";

	/** RTSP proxy server ManagedService pid */
	private static final String RTSP_PROXY_MANAGED_SERVICE_PID = "mbs.rtsp.pid";

	/** Bundle context **/
	private BundleContext bc;

	/** Tracker for camera drivers **/
	private DriverTracker driverTracker;

	/** The storage of camera descriptions */
	private Storage storage;

	/** Tracker for CameraCustomizer services */
	private CameraCustomizerManager customizerManager;

	/** The camera configuration factory. */
	private CameraConfigurationFactory confFactory;

	/** All cameras which are managed by the cameras manager. */
	private HashLongObjS cameras;

	/**
	 * Next camera ID in sequence. Every added camera get a unique ID in the
	 * cameras collection.
	 */
	private long nextID;

	/** Servlet used to generate proxy URLs */
	private ControlServlet controlServlet;

	/** Service Registration */
	private ServiceRegistration managerRegistration;

	/** Status manager */
	private StatusManager statusManager;

	/** Tracker for RecordAdmin services */
	private RecordAdminTracker recordAdminTracker;

	/** ManagedService registration */
	private ServiceRegistration managedService;

	/**
	 * The last configuration received from the Configuration Admin Service.
	 */
	private Dictionary managedProperties = null;

	/**
	 * Returns a new CamerasManagerImpl instance.
	 * 
	 * @param bc
	 *            the bundle context.
	 */
	public CamerasManagerImpl(BundleContext bc) {
		// Helpers that take this call back into the manager later; the constructor only builds
		// them, and nothing is tracked or registered until open().
		this.bc = bc;
		this.storage = new Storage(bc);
		this.driverTracker = new DriverTracker(bc, this);
		this.customizerManager = new CameraCustomizerManager(bc);
		this.confFactory = new CameraConfigurationFactory(bc, this);
		this.cameras = new HashLongObjS(16);
		// IDs start at 1; cameraInfoLoaded raises nextID above any stored ID so new cameras never
		// reuse one.
		this.nextID = 1L;
		this.controlServlet = new ControlServlet(bc, this);
		this.statusManager = new StatusManager(bc, this);
		this.recordAdminTracker = new RecordAdminTracker(bc, this);
	}

	/**
	 * Walks every key slot of the map and removes that ID with force set, so the online check in
	 * removeCamera0 is skipped for configuration cameras.
	 */
	protected void removedAll() {
		for (int i = 0; i < cameras.keys.length; i++) {
			long id = ((cameras.keys)[i]);
			removeCamera(id, true);
		}
	}

	/**
	 * Method code handed to PrivilegedRunner by updated() and matched by the switch in
	 * dispatchPrivileged; the two must agree.
	 */
	private static final int UPDATED = 1;

	/* PrivilegedDispatcher */

	public Object dispatchPrivileged(int method, Object a1, Object a2,
			Object a3, Object a4) throws Exception {
		// Any code other than UPDATED does nothing, and the result is null in every case.
		switch (method) {
		case UPDATED:
			updated0((Dictionary) a1);
			break;
		}
		return null;
	}

	/**
	 * Runs updated0 through PrivilegedRunner.doPrivileged with this as dispatcher, so control
	 * returns in dispatchPrivileged with method UPDATED and the dictionary as a1.
	 */
	public void updated(final Dictionary properties) throws ConfigurationException {
		try {
			PrivilegedRunner.doPrivileged(null, this, UPDATED, properties);
		} catch (ConfigurationException e) {
			// A ConfigurationException is passed on unchanged so Configuration Admin sees the
			// original reason; any other exception is wrapped at the next step.
			throw e;
		} catch (Exception e) {
			throw new ConfigurationException("unkn", "", e);
		}
	} 

	/**
	 * This method accept the dictionary as passed by the
	 * Configuration Admin Service.
	 */
	private final void updated0(Dictionary properties) throws ConfigurationException {
		// A null dictionary, which Configuration Admin sends when no configuration exists, leaves
		// the stored properties and the poll interval unchanged.
		if (properties == null) return;
		Logger.info("CamerasManager configuration updated: " + properties, null);
        managedProperties = properties;
        // statusManager is set to null only in close(), so after closing a late update just
        // records the dictionary.
        if (statusManager != null) {
        		// CamerasManager is started
            int pollInterval = ((Number) properties.get("ping.interval")).intValue();
            // "ping.interval" must be present and hold a Number, otherwise the cast or the
            // intValue call above throws; a Long of 30 becomes the int 30 passed here.
            statusManager.setStatusPollInterval(pollInterval);
        }
	}

	/**
	 * Open the cameras manager.
	 */
	public void open() {
		// register managed service with pid
        Hashtable props = new Hashtable(2);
        // Configuration Admin matches stored configuration to this service by this PID and then
        // calls updated().
        props.put("service.pid", MANAGED_SERVICE_PID);
        managedService = bc.registerService(
        		ManagedService.class.getName(), this, props);
        
        // open the camera customizer manager
		this.customizerManager.open();
		// open the record admin tracker
		this.recordAdminTracker.open();
		// open the driver tracker
		this.driverTracker.open();
		// start the status manager
		this.statusManager.open();
		// load the cameras
		this.storage.loadCameras(this);
		// open the camera configuration factory
		this.confFactory.open();
		// register the cameras manager service
		Logger.info("Register CamerasManager service", null);
		// Registered only after loadCameras has filled the map, so clients that find the service
		// see the stored cameras; loading needs the driver tracker, record admin tracker and
		// status manager opened first because cameraInfoLoaded uses each of them.
		this.managerRegistration = bc.registerService(
				CamerasManager.class.getName(), this, null);

		// register event handler for firmware update service
		Dictionary eventProps = new Hashtable(2, 1.0f);
		// Restricts delivery to the firmware update topic, whose properties handleEvent reads.
		eventProps.put("event.topics",
				new String[] { "com/zalnoren/mbs/services/cameras/firmware/update" });
		// Kept in handlerReg so close() can unregister the handler.
		handlerReg = bc.registerService(EventHandler.class.getName(), this,
				eventProps);
	}

	/**
	 * Close the cameras manager.
	 */
	public void close() {
		Logger.info("Unregister CamerasManager service", null);
		// The manager service goes first so clients lose access before the helpers shut down; each
		// helper is then closed and set to null, which makes a second close() do nothing and lets
		// the null checks elsewhere detect the closed state.
		if (this.managerRegistration != null) {
			managerRegistration.unregister();
			managerRegistration = null;
		}
		if (this.handlerReg != null) {
			this.handlerReg.unregister();
			this.handlerReg = null;
		}
		if (this.statusManager != null) {
			this.statusManager.close();
			this.statusManager = null;
		}
		if (this.controlServlet != null) {
			this.controlServlet.close();
			this.controlServlet = null;
		}
		if (this.confFactory != null) {
			this.confFactory.close();
			this.confFactory = null;
		}
		if (this.customizerManager != null) {
			this.customizerManager.close();
			this.customizerManager = null;
		}
		if (this.driverTracker != null) {
			this.driverTracker.close();
			this.driverTracker = null;
		}
		if (this.storage != null) {
			this.storage.close();
			this.storage = null;
		}
		if (this.recordAdminTracker != null) {
			this.recordAdminTracker.close();
			this.recordAdminTracker = null;
		}
		// Unregistered last, after which Configuration Admin stops calling updated().
		if (managedService != null) {
            managedService.unregister();
            managedService = null;
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#getCameraIDs(java.lang.String)
	 */
	public long[] getCameraIDs(String filter) throws InvalidSyntaxException {
		// A null filter matches every camera; a filter with bad syntax throws
		// InvalidSyntaxException before the lock is taken.
		Filter ldapFilter = null == filter ? null : FrameworkUtil.createFilter(filter);
		int n = 0;
		long[] cids;
		synchronized (cameras) {
			// Sized for every camera and trimmed below if fewer match.
			cids = new long[cameras.size()];
			// Iterates the raw slots of the map; a slot whose value is null holds no camera and is
			// skipped.
			for (int i = 0; i < cameras.keys.length; i++) {
				CameraWrapper cm = (CameraWrapper) cameras.values[i];
				// matchCase compares attribute names case-sensitively against the camera
				// properties turned into a Dictionary.
				if (cm != null && (ldapFilter == null
						|| ldapFilter.matchCase(getDictionary(cm.getProperties()))))
					cids[n++] = cameras.keys[i];
			}
		}
		
		// For example, with 5 cameras of which 2 match, n is 2 and the first 2 entries are copied
		// into a new array of length 2.
		if (n < cids.length) {
			long[] result = new long[n];
			System.arraycopy(cids, 0, result, 0, n);
			cids = result;
		}
		return cids;
	}
	
	/**
	 * A map that is already a Dictionary, such as a Hashtable, is used as it is; any other map is
	 * copied into a Hashtable with load factor 1.0, which throws NullPointerException if the map
	 * holds a null key or value.
	 */
	private static Dictionary getDictionary(Map props) {
		if (props instanceof Dictionary)
			return (Dictionary) props;
		Hashtable d = new Hashtable(props.size(), 1.f);
		d.putAll(props);
		return d;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#getCamera(long)
	 */
	public Camera getCamera(long id) throws CameraException {
		// The stored wrapper is passed to the customizer manager, and its result rather than the
		// wrapper itself goes to the caller.
		Camera camera = getCameraInternal(id);
		return customizerManager.customize(camera);
	}

	/**
	 * Get the camera from inner storage.
	 * @param id The camera ID.
	 * @return The camera wrapper instance.
	 */
	protected CameraWrapper getCameraInternal(long id) {
		CameraWrapper cameraWrapper = null;
		// The lock covers only the lookup; the wrapper is used afterwards without it.
		synchronized (cameras) {
			cameraWrapper = (CameraWrapper) cameras.get(id);
		}
		return cameraWrapper;
	}

	/**
	 * Returns information about all available drivers.
	 * 
	 * @return information about all available drivers.
	 */
	public DriverInfo[] getDriverInfos() {
		// After close() the tracker is null and an empty array is returned instead of failing.
		return driverTracker != null ? driverTracker.getDriverInfos() : new DriverInfo[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#getCameraInfo(long)
	 */
	public CameraInfo getCameraInfo(long id) {
		CameraInfoImpl cameraInfo;
		synchronized (cameras) {
			CameraWrapper cameraWrapper = (CameraWrapper) cameras.get(id);
			// An unknown ID gives null.
			if (cameraWrapper == null) return null;
			cameraInfo = cameraWrapper.getCameraInfo();
		}
		// The copy is made after the lock is released, and callers get the copy rather than the
		// wrapper's own CameraInfoImpl.
		return cameraInfo != null ? cameraInfo.copy() : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#addCamera(java.util.Map, com.zalnoren.mbs.services.cameras.DriverInfo)
	 */
	public long addCamera(Map props, DriverInfo driverInfo) {
		long cid = -1;
		// The same text is built for beginMeasure and endMeasure so the two calls refer to the
		// same measurement.
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("addCamera(" + props + "," + driverInfo
					+ ")");
		}

		try {
			Logger.info("Adding camera. DriverInfo: " + Activator.driverInfoToString(driverInfo) + ". Props: " + Activator.mapToString(props), null);
			// Both arguments are checked after the log line, so a rejected call is still logged.
			if (null == props) throw new IllegalArgumentException("Can not add camera without properties.");
			if (driverInfo == null) throw new IllegalArgumentException("Can not add camera without driver.");

			CameraDriver driver = driverTracker.getDriver(driverInfo);

			CameraInfoImpl cameraInfo;
			synchronized (cameras) {
				// ID allocation and insertion share one lock, so concurrent adds get distinct IDs;
				// with nextID 4 the camera gets 4 and nextID becomes 5.
				cid = nextID++;
				cameraInfo = new CameraInfoImpl(cid, driverInfo, props);
				CameraWrapper cameraWrapper = new CameraWrapper(cameraInfo,
						driver);
				cameras.put(cid, cameraWrapper);
				// add record control, if any
				recordAdminTracker.addRecordControl(cameraWrapper, false);
			}

			// Saved outside the lock; the camera is already visible in the map before storage is
			// written.
			storage.saveCamera(cameraInfo);

			// Null only after close(), in which case the status manager is not told about the
			// camera.
			if (statusManager != null) {
				statusManager.cameraAdded(cid);
			}
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure("addCamera(" + props + "," + driverInfo
						+ ")");
			}
		}

		return cid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#removeCamera(long)
	 */
	public boolean removeCamera(long cid) {
		return removeCamera0(cid, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#removeCamera(long, boolean)
	 */
	public boolean removeCamera(long cid, boolean forceRemove) {
		return removeCamera0(cid, forceRemove);
	}

	private boolean removeCamera0(long cid, boolean forceRemove) {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("removeCamera." + cid);
		}

		try {
			Logger.info("Removing camera. CameraId: " + cid + " Force: " + forceRemove, null);
			// With forceRemove set, the configuration and online checks are skipped entirely.
			if (!forceRemove) {
				// this camera is created by a factory?
				// (we do not want to remove cameras which are still driven
				// and configured through a Configuration Admin Service)
				if (isConfigurationCamera(cid)) {
					// The system property is read on every call; any value other than exactly
					// "true" turns the online check off.
					boolean removeOnlineCheck = System.getProperty(
							REMOVE_ONLINE_CHECK_PROPERTY, "true").equals("true");
					if (removeOnlineCheck) {
						CameraStatus status = this.statusManager.getCurrentCameraStatus(cid);
						// Only ONLINE blocks removal, and it throws IllegalStateException rather
						// than returning false; false comes from removeCameraInternal only for an
						// unknown ID.
						if (status.getStatus() == CameraConstants.CAMERA_STATUS_ONLINE) {
							// current status of the camera is ONLINE - don't remove it
							throw new IllegalStateException("Can not remove configuration online camera with id: " + cid);
						}
					}
				}
			}
			return removeCameraInternal(cid);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure("removeCamera." + cid);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#updateCamera(long, java.util.Map)
	 */
	public void updateCamera(long cid, Map newProps)
			throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("updateCamera." + cid);
		}
		
		try {
			
			if(Logger.isDebugOn()){
				Logger.debug("Updating camera. CameraId: " + cid + " Props: " + Activator.mapToString(newProps), null);
			}

			// An unknown ID throws IllegalArgumentException here, so neither the wrapper nor the
			// status manager is notified.
			CameraWrapper cameraWrapper = updateCameraInternal(cid, newProps);
			if (cameraWrapper != null) {
				// Called after the new properties have been applied and saved by
				// updateCameraInternal.
				cameraWrapper.updateCamera();
			}

			if (statusManager != null) {
				statusManager.cameraUpdated(cid);
			}
			
		} finally {			
			if (Logger.hasMeasurements()) {
				Logger.endMeasure("updateCamera." + cid);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.cameras.CamerasManager#getProxyURL(int, long, java.util.Map)
	 */
	public String getProxyURL(int type, long cameraId, Map params) throws CameraException,
			IllegalArgumentException {
		if (Logger.isDebugOn()) {
			Logger.debug("Get proxy URL. Type: " + type + " CameraId: " + cameraId + " Props: " + params, null);
		}
		CameraWrapper camera = getCameraInternal(cameraId);
		if (camera == null) {
			throw new IllegalArgumentException("Unknown camera with id: "
					+ cameraId);
		}

		// Works on a copy because the control keys are removed below and the video path may add or
		// rename entries; the caller's map is left as it was.
		Map paramsCopy = params == null ? new HashMap() : new HashMap(params);
		// proxy.protocol and url.format are taken out so they steer URL building instead of
		// appearing as query parameters.
		String proxyProtocol = (String) paramsCopy.remove("proxy.protocol");
		String urlFormat = (String) paramsCopy.remove("url.format");
        // Only "path" asks for a path-only prefix; an absent or any other value yields the full
        // prefix from the control servlet.
        boolean pathOnly = "path".equals(urlFormat);

		// 1 selects video, 2 image and 3 record; any other type falls through to the exception at
		// the end.
		switch (type) {
		case 1: // video
			if (Logger.hasMeasurements()) {
				Logger.beginMeasure("videoProxyURL." + cameraId);
			}

			try {
				return getProxyVideoURL(proxyProtocol, pathOnly, camera, paramsCopy);
			} finally {
				if (Logger.hasMeasurements()) {
					Logger.endMeasure("videoProxyURL." + cameraId);
				}
			}

		case 2: // image
			if (Logger.hasMeasurements()) {
				Logger.beginMeasure("imageProxyURL." + cameraId);
			}

			try {
				return getProxyImageURL(proxyProtocol, pathOnly, camera, paramsCopy);
			} finally {
				if (Logger.hasMeasurements()) {
					Logger.endMeasure("imageProxyURL." + cameraId);
				}
			}

		case 3: // record
			if (Logger.hasMeasurements()) {
				Logger.beginMeasure("recordProxyURL." + cameraId);
			}

			try {
				return getProxyRecordURL(proxyProtocol, pathOnly, camera, paramsCopy);
			} finally {
				if (Logger.hasMeasurements()) {
					Logger.endMeasure("recordProxyURL." + cameraId);
				}
			}
		}

		throw new IllegalArgumentException("Unsupported proxy URL type: " + type);
	}

	private String getProxyImageURL(String proxyProtocol, boolean pathOnly, CameraWrapper camera, Map props)
			throws CameraException, IllegalArgumentException {
		if (Logger.isDebugOn()) {
			Logger.debug("Get image proxy url. Proxy protocol: " + proxyProtocol + ". Path only: " + pathOnly + " CameraId: " + camera.getCameraID() + ". Props: " + props, null);
		}
		// A null protocol is accepted and means HTTP; otherwise only http or https, in any case,
		// is allowed.
		if (proxyProtocol != null && !isHTTPProtocol(proxyProtocol)) {
			throw new IllegalArgumentException(
					"Unsupported image proxy protocol: " + proxyProtocol);
		}
		
		String proxyPrefixURL = getHTTPProxyPrefixURL(pathOnly);
		StringBuffer url = new StringBuffer(proxyPrefixURL);
		// With prefix P, camera 7 and params {width=320}, the result is P/image/7?width=320.
		url.append('/').append("image").append('/')
				.append(Long.toString(camera.getCameraID()));

		if (props != null && props.size() > 0) {
			addParams(url, props);
		}

		return url.toString();
	}

	private String getProxyVideoURL(String proxyProtocol, boolean pathOnly, CameraWrapper camera, Map props)
			throws CameraException, IllegalArgumentException {
		if (Logger.isDebugOn()) {
			Logger.debug("Get video proxy url. Proxy protocol: " + proxyProtocol + ". Path only: " + pathOnly + " CameraId: " + camera.getCameraID() + ". Props: " + props, null);
		}
		if (proxyProtocol == null) {
			// try to determine proxy protocol from driver
			VideoControl videoControl = (VideoControl) CameraUtil
					.getCameraControl(camera, VideoControl.class);
			// A camera without VideoControl fails here, outside the try below, so no transcoding
			// fallback applies.
			if (videoControl == null) {
				throw new IllegalArgumentException("Camera with id: "
						+ camera.getCameraID()
						+ " doesn't have VideoControl");
			}
			URL nonProxyURL = null;
			try {
				nonProxyURL = videoControl.getVideoURL(props);
				if (nonProxyURL == null) {
					// A null URL is turned into a CameraException with code 3, which the second
					// catch logs and rethrows.
					throw new CameraException("URL is null", 3, null);
				}
				if (Logger.isDebugOn()) {
					Logger.debug("Auto detected proxy protocol from non-proxy url: " + nonProxyURL, null);
				}
				proxyProtocol = nonProxyURL.getProtocol();
			} catch (IllegalArgumentException iae) {
				// the driver can't generate url - fall back to a transcoding HTTP url
				if (Logger.isDebugOn()) {
					Logger.debug("Driver can not generate video URL. Reason: " + iae.getMessage() + ". CameraId: " + camera.getCameraID() + ". Props: " + props, null);
				}
				// When the driver rejects the parameters with IllegalArgumentException, an HTTP
				// transcoding URL is built: video.format is renamed to target.video.format and
				// transcode=default is added, so {video.format=mjpeg} gives
				// target.video.format=mjpeg and transcode=default as query parameters.
				proxyProtocol = "http";
				String videoFormat = (String) props.remove("video.format");
				if (videoFormat != null) {
					props.put("target.video.format", videoFormat);
				}
				props.put("transcode", "default");
				if (Logger.isDebugOn()) {
					Logger.debug("Generate transcoder url. CameraId: " + camera.getCameraID() + ". Props: " + props, null);
				}
			} catch(CameraException ce) {				
				if (Logger.isDebugOn()) {
					Logger.debug("Error getting non-proxy video url. CameraId: " + camera.getCameraID() + ". Props: " + props, ce);
				}
				throw ce;
			}
		}

		if (isHTTPProtocol(proxyProtocol)) {
			String proxyPrefixURL = getHTTPProxyPrefixURL(pathOnly);
			StringBuffer url = new StringBuffer(proxyPrefixURL);
			url.append('/').append("video")
					.append('/').append(Long.toString(camera.getCameraID()));

			if (props != null && props.size() > 0) {
				addParams(url, props);
			}

			return url.toString();
		} else if (isRTSPProtocol(proxyProtocol)) {
			String proxyPrefixURL = getRTSPProxyPrefixURL(pathOnly);
			StringBuffer url = new StringBuffer(proxyPrefixURL);
			url.append('/').append(Long.toString(camera.getCameraID()));

			if (props != null && props.size() > 0) {
				addParams(url, props);
			}

			return url.toString();
		}

		throw new IllegalArgumentException(
				"Unsupported video proxy protocol: " + proxyProtocol);
	}

	private String getProxyRecordURL(String proxyProtocol, boolean pathOnly, CameraWrapper camera, Map props)
			throws CameraException, IllegalArgumentException {
		if (Logger.isDebugOn()) {
			Logger.debug("Get record proxy url. Proxy protocol: " + proxyProtocol + ". Path only: " + pathOnly + " CameraId: " + camera.getCameraID() + ". Props: " + props, null);
		}
		// Same rule as for images: null means HTTP, and any other protocol than http or https is
		// rejected.
		if (proxyProtocol != null && !isHTTPProtocol(proxyProtocol)) {
			throw new IllegalArgumentException(
					"Unsupported record proxy protocol: " + proxyProtocol);
		}

		String proxyPrefixURL = getHTTPProxyPrefixURL(pathOnly);
		StringBuffer url = new StringBuffer(proxyPrefixURL);
		// With prefix P and camera 12, the result is P/record/12 before any query string.
		url.append('/').append("record").append('/')
				.append(Long.toString(camera.getCameraID()));

		if (props != null && props.size() > 0) {
			addParams(url, props);
		}

		return url.toString();
	}

	/**
	 * Case-insensitive, so "HTTPS" matches; a null protocol gives false.
	 */
	private boolean isHTTPProtocol(String proxyProtocol) {
		return ("http".equalsIgnoreCase(proxyProtocol) ||
		"https".equalsIgnoreCase(proxyProtocol));
	}

	private boolean isRTSPProtocol(String proxyProtocol) {
		return "rtsp".equalsIgnoreCase(proxyProtocol);
	}

	private String getHTTPProxyPrefixURL(boolean pathOnly)
			throws CameraException {
		// A null prefix from the servlet becomes a CameraException with code 3 that is also logged
		// as an error.
		String proxyURL = controlServlet.getProxyURL(pathOnly);
		if (proxyURL != null) {
			return proxyURL;
		} else {
            CameraException exc = new CameraException("Can't create Proxy URL: Proxy URL Prefix not generated!",
                    3, null);
            Logger.error("Proxy URL Error", exc);
            throw exc;
		}
	}

	private String getRTSPProxyPrefixURL(boolean pathOnly)
			throws IllegalArgumentException, CameraException {
		ServiceReference rtspProxyRef = getRTSPProxyManagedServiceReference();
		// Without a ManagedService registered under the RTSP proxy PID, RTSP is reported as an
		// unsupported protocol.
		if (rtspProxyRef == null) {
			throw new IllegalArgumentException(
					"Unsupported video proxy protocol: " + "rtsp");
		}
		// The port is taken from the service property rtsp.proxy.port, which must be an Integer;
		// failing that, from the system property of the same name; failing that, 554.
		int rtspProxyPort = 554; // 554 - standard port

		Integer rtspProxyServicePort = (Integer) rtspProxyRef
				.getProperty("rtsp.proxy.port");
		if (rtspProxyServicePort != null) {
			rtspProxyPort = rtspProxyServicePort.intValue();
		} else {
			// get rtspProxyPort from system property
			String proxyProperty = System.getProperty("rtsp.proxy.port", "554");
			try {
				// An unparsable system property such as "abc" leaves the port at 554.
				rtspProxyPort = Integer.parseInt(proxyProperty);
			} catch (Exception e) {
				// use default rtspProxyPort
			}
		}

		String rtspProxyHost = controlServlet.getGWHost();

		StringBuffer url = new StringBuffer();
		url.append("rtsp").append("://").append(rtspProxyHost)
				.append(":").append(rtspProxyPort);

		return url.toString();
	}

	private ServiceReference getRTSPProxyManagedServiceReference() {
		ServiceReference rtspProxyRef = null;
		try {
			// Selects the ManagedService registered with the RTSP proxy PID.
			String filter = "(service.pid="
					+ RTSP_PROXY_MANAGED_SERVICE_PID + ')';

			ServiceReference[] refs = bc.getServiceReferences(
					ManagedService.class.getName(), filter);

			if (refs == null || refs.length == 0) {
				return null;
			}

			// If several services match, only the first reference is used.
			rtspProxyRef = refs[0];

			if (rtspProxyRef == null) {
				return null;
			}
		} catch (Exception e) {
		}

		// A null service here means the reference no longer leads to a live service, and null is
		// returned.
		Object rtspProxyService = bc.getService(rtspProxyRef);

		if (rtspProxyService == null) {
			return null;
		}

		return rtspProxyRef;
	}

	void addParams(StringBuffer url, Map params) throws IllegalArgumentException {
		// '?' is appended unconditionally, so each caller first checks that params is not empty.
		url.append('?');
		boolean separator = false;
		Iterator keys = params.keySet().iterator();
		String key = null;

		while (keys.hasNext()) {
			// '&' goes before every pair except the first.
			if (separator) {
				url.append('&');
			} else {
				separator = true;
			}
			try {
				key = (String) keys.next();
				// Keys and values are appended as they are via string conversion, without
				// encoding; {a=1, b=2} gives ?a=1&b=2 in the map's iteration order.
				url.append(key).append('=').append(params.get(key));
			} catch (Exception exc) {
				// A key that is not a String fails the cast and is reported as an
				// IllegalArgumentException.
				throw new IllegalArgumentException("Bad param key: " + exc);
			}
		}
	}

	/**
	 * Add camera driver to the matching cameras.
	 * @param driver the added camera driver.
	 */
	protected void driverAdded(CameraDriver driver) {
		for (int i = 0; i < cameras.keys.length; i++) {
			CameraWrapper cameraWrapper = (CameraWrapper)cameras.values[i];
			// matchDriver decides which cameras take the driver; each match gets it and the status
			// manager is told about that camera.
			if (cameraWrapper != null && cameraWrapper.matchDriver(driver)) {
				if (Logger.isDebugOn()) {
					Logger.debug("Add driver to camera: " + cameraWrapper, null);
				}
				cameraWrapper.driverAdded(driver);
				statusManager.cameraDriverAdded(cameraWrapper.getCameraID());
			}
		}
	}

	/**
	 * Remove camera driver from the corresponding cameras.
	 * @param cameraDriver the removed camera driver.
	 */
	protected void driverRemoved(CameraDriver cameraDriver) {
		for (int i = 0; i < cameras.keys.length; i++) {
			CameraWrapper cameraWrapper = (CameraWrapper)cameras.values[i];
			if (cameraWrapper != null && cameraWrapper.matchDriver(cameraDriver)) {
				if (Logger.isDebugOn()) {
					Logger.debug("Remove driver from camera: " + cameraWrapper, null);
				}
				cameraWrapper.driverRemoved();
				// The status manager may already be closed when a driver goes away, so the notice
				// is skipped then.
				if (statusManager != null) {
					statusManager.cameraDriverRemoved(cameraWrapper.getCameraID());
				}
			}
		}
	}

	/**
	 * Add camera ID to the cameras collection.
	 * @param cameraInfo the loaded camera information.
	 */
	protected void cameraInfoLoaded(CameraInfoImpl cameraInfo) {
		long cid = cameraInfo.getCameraID();
		// Keeps nextID above every loaded ID; loading IDs 3, 9 and 5 leaves nextID at 10.
		if (nextID <= cid) nextID = cid + 1;
		CameraDriver driver = driverTracker.getDriver(cameraInfo.getDriverInfo());
		CameraWrapper cameraWrapper = new CameraWrapper(cameraInfo, driver);
		cameras.put(cid, cameraWrapper);
		// add record control, if any
		recordAdminTracker.addRecordControl(cameraWrapper, false);
		// The status manager must already be open, which open() ensures by opening it before
		// loadCameras.
		this.statusManager.cameraLoaded(cid);
	}

	/**
	 * Check if the camera is configured by the configuration factory.
	 * @param cid the if of the checked camera.
	 * @return true if the camera is configured by the configuration factory, else false.
	 */
	protected boolean isConfigurationCamera(long cid) {
		CameraWrapper cameraWrapper = (CameraWrapper) cameras.get(cid);
		// An unknown ID counts as a non-configuration camera, so the removal goes on and
		// removeCameraInternal returns false.
		if (cameraWrapper == null) return false;
		return cameraWrapper.isConfigurationCamera();
	}

	/**
	 * Remove camera from the cameras manager.
	 * @param cid the camera ID.
	 * @return true if the camera is successfully removed, else false.
	 */
	protected boolean removeCameraInternal(long cid) {
		CameraWrapper cameraWrapper = null;
		synchronized (cameras) {
			// Only the map removal is locked; once it returns, the camera is no longer visible to
			// lookups while it is being torn down.
			cameraWrapper = (CameraWrapper) cameras.remove(cid);
		}
		if (cameraWrapper == null) {
			if (Logger.isDebugOn()) {
				Logger.debug("Can not remove camera. Unknown CameraId: " + cid, null);
			}
			return false;
		}
		if (Logger.isDebugOn()) {
			Logger.debug("Removing camera internal. CameraId: " + cid, null);
		}
		// The wrapper is torn down first, then its stored description is deleted, then the status
		// manager is told.
		cameraWrapper.removeCamera();
		this.storage.removeCamera(cid);
		
		if (this.statusManager != null) {
			this.statusManager.cameraRemoved(cid);
		}
		
		return true;
	}

	/**
	 * Update the camera properties.
	 * @param cid	the camera ID.
	 * @param newProps	the new camera properties. 
	 * @return	the updated camera.
	 * @throws CameraException if happen errors.
	 */
	protected CameraWrapper updateCameraInternal(long cid, Map newProps) throws CameraException {
		CameraWrapper cameraWrapper = null;
		synchronized (cameras) {
			cameraWrapper = (CameraWrapper) cameras.get(cid);
		}
		if (cameraWrapper == null) {
			// An unknown ID is reported as IllegalArgumentException, not as the declared
			// CameraException.
			throw new IllegalArgumentException("There is no camera with id "
					+ cid);
		}
		if (Logger.isDebugOn()) Logger.debug("Update camera internal. CameraId: " + cid + " props: " + Activator.mapToString(newProps), null);
		// A failure while applying the properties is logged and not rethrown, and the wrapper's
		// current info is still saved and returned.
		try {
			cameraWrapper.updateProperties(newProps);
		} catch (Exception e) {
			Logger.error("Exception update camera properties with CameraId: " + cid, e);
		}
        // update storage with new values
        storage.saveCamera(cameraWrapper.getCameraInfo());
		return cameraWrapper;
	}

	protected void removeCameraPropertiesInternal(long cid, List keys) throws CameraException {
        // A null or empty key list changes nothing and skips the storage write.
        if (keys == null || keys.size() == 0) return;

		CameraWrapper cameraWrapper = null;
		synchronized (cameras) {
			cameraWrapper = (CameraWrapper)cameras.get(cid);
		}

		// An unknown ID is ignored silently; each key must be a String.
		if (cameraWrapper == null) return;
		for (int i = 0; i < keys.size(); i++) {
			cameraWrapper.removeProperty((String) keys.get(i));
        }
        // update storage with changed values
        this.storage.saveCamera(cameraWrapper.getCameraInfo());
    }

	/**
	 * Notify the status manager about the new camera control.
	 * @param cid the camera ID.
	 * @param cameraControlClass the class of the added camera control.
	 */
	protected void cameraControlAdded(long cid, Class cameraControlClass) {
		// Forwarded only while the status manager is open.
		if (this.statusManager != null) {
			this.statusManager.cameraControlAdded(cid, cameraControlClass);
		}
	}

	/**
	 * Notify the status manager about the deleted camera control.
	 * @param cid the camera ID.
	 * @param cameraControlClass the class of the deleted camera control.
	 */
	protected void cameraControlRemoved(long cid, Class cameraControlClass) {
		if (this.statusManager != null) {
			this.statusManager.cameraControlRemoved(cid, cameraControlClass);
		}
	}

	/**
	 * Update the camera driver.
	 * @param cid the camera ID.
	 * @param driverInfo the new camera driver information.
	 */
	protected void updateCameraDriver(long cid, DriverInfo driverInfo) {
		// The whole driver swap runs under the map lock: the old driver is detached and reported,
		// the new DriverInfo is saved, and a driver is attached only if the tracker has one.
		synchronized (cameras) {
			// remove the old driver
			CameraWrapper cameraWrapper = (CameraWrapper) cameras.get(cid);
			if (cameraWrapper != null) {
				cameraWrapper.driverRemoved();
				this.statusManager.cameraDriverRemoved(cid);
				// set the new driver
				cameraWrapper.updateDriverInfo(driverInfo);
				storage.saveCamera(cameraWrapper.getCameraInfo());
				CameraDriver driver = driverTracker.getDriver(driverInfo);
				// When no matching driver is tracked yet, the camera keeps the new DriverInfo but
				// stays without a driver here.
				if (driver != null) {
					cameraWrapper.driverAdded(driver);
					this.statusManager.cameraDriverAdded(cid);
				}
			}
		}
	}

    /**
     * Set in open() and cleared in close().
     */
    private ServiceRegistration handlerReg;

	public void handleEvent(Event event) {
		// The status property must be an Integer and, for status 3, camera.id must be a Long,
		// otherwise the casts or unboxing throw.
		int firmwareUpdateStatus = ((Integer) event
				.getProperty("camera.firmware.update.status"))
				.intValue();
		// 3 - firmware update finished successfully
		if (firmwareUpdateStatus == 3) {
			long cid = ((Long) event
					.getProperty("camera.id")).longValue();
			// A camera that is no longer in the map is ignored.
			CameraWrapper cameraWrapper = (CameraWrapper)this.cameras.get(cid);
			if (cameraWrapper != null) {
				cameraWrapper.firmwareUpdated();
			}
		}
	}

	public CameraStatus getCameraStatus(long cameraId) {
		// Reads the field once, so a close() that sets it to null between the check and the call
		// cannot cause a NullPointerException; after close the status is null.
		StatusManager statusManager = this.statusManager;
		return statusManager == null ? null : statusManager.getCurrentCameraStatus(cameraId);
	}

}
