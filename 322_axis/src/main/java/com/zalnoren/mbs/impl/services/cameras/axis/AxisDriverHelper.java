package com.zalnoren.mbs.impl.services.cameras.axis;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateCallback;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.cameras.util.HttpResponse;
import com.zalnoren.mbs.services.cameras.util.HttpSecurityHelper;
import com.zalnoren.mbs.services.cameras.util.HttpStreamRequest;
import com.zalnoren.mbs.services.cameras.util.HttpUtil;
import com.zalnoren.util.ref.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class provides common methods for the HTTP driver and RTSP driver.
 */
final class AxisDriverHelper implements CameraConstants, AxisDriverConstants {
	
	/** Log object.*/
	private final Log log;
	
	// properties
	/**
	 * The property describing the vendor of the camera.
	 */
	public static final String PROPERTY_HARDWARE_VENDOR = "hardware.vendor"; //$NON-NLS-1$
	
	/**
	 * The property describing the current camera hardware version.
	 */
	public static final String PROPERTY_HARDWARE_VERSION = "hardware.version"; //$NON-NLS-1$
	
	/**
	 * The property describing the vendor of the camera firmware.
	 */
	public static final String PROPERTY_FIRMWARE_VENDOR = "firmware.vendor"; //$NON-NLS-1$
	
	/**
	 * The property describing the current firmware version.
	 */
	public static final String PROPERTY_FIRMWARE_VERSION = "firmware.version"; //$NON-NLS-1$
	
	/** Construct the HTTP helper.*/	
	protected AxisDriverHelper(Log log) {
		this.log = log;
	}
	
	/**
	 * The cache with camera info.
	 */
	private final Map cameraInfoCache = new HashMap();
	
	/** Cache with image formats key.*/	
	private static final String CACHE_IMAGE_FORMATS    = "cache.ifmt"; //$NON-NLS-1$
	
	/** Cache with image resolutions key.*/	
	private static final String CACHE_IMAGE_RES        = "cache.ires"; //$NON-NLS-1$
	
	/** Cache with video formats key.*/	
	private static final String CACHE_VIDEO_FORMATS    = "cache.vfmt"; //$NON-NLS-1$
	
	/** Cache with video resolutions key.*/	
	private static final String CACHE_VIDEO_RES        = "cache.vres"; //$NON-NLS-1$
	
	/** Cache ptz properties key.*/	
	private static final String CACHE_PTZ              = "cache.ptz"; //$NON-NLS-1$
	
	/** Cache supports MPEG key.*/	
	private static final String CACHE_DOES_MPEG        = "cache.doesmpeg"; //$NON-NLS-1$
	
	/** Cache http API version key.*/	
	private static final String CACHE_HTTP_API         = "cache.api"; //$NON-NLS-1$
	
	/** Cache stream profiles names key.*/	
	private static final String CACHE_PROFILES_NAMES   = "cache.profiles.names"; //$NON-NLS-1$
	
	/** Cache presets key.*/	
	private static final String CACHE_PRESETS          = "cache.presets"; //$NON-NLS-1$
	
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * Check does the camera support VAPIX 3/3.x API.
	 * 
	 * @param camera the camera object to check for VAPIX support
	 * @return true if the camera support VAPIX 3 /3.x API,
	 *         false otherwise or can't parse the result
	 */
	private boolean isVapixVersion3(Camera camera) {
		return "3".equals(getCameraInfo(camera).get(CACHE_HTTP_API)); //$NON-NLS-1$
	}
	
	/**
	 * Remove the cached data for the camera, it is reloaded on the next access.
	 * @param cid the camera ID
	 */
	public void removeCamera(long cid) {
		// remove the camera properties from cache
		if (cameraInfoCache != null) {
			// The next getCameraInfo call for this ID issues the info requests again.
			cameraInfoCache.remove(new Long(cid));
		}
	}
	
	/**
	 * Reads the camera firmware and hardware information.
	 * @param camera the camera to read the information from.
	 * @return a HashMap with the information for the camera. Map keys are
	 *         {@linkplain #PROPERTY_HARDWARE_VENDOR}, 
	 *         {@linkplain #PROPERTY_HARDWARE_VERSION} and  
	 *         {@linkplain #PROPERTY_FIRMWARE_VERSION}
	 */
	protected Map readCameraInfo(Camera camera) {
		Map infoTable = new HashMap();
		// The address is used only in the log messages.
		String address = (String) camera.getProperties().get("address"); //$NON-NLS-1$
		try {
			final String data = processURI(camera, 
					"/axis-cgi/admin/param.cgi?action=list&group=root.Brand,root.Properties.Firmware", //$NON-NLS-1$
					true, true, 0);
			Map map = extractCameraParameters(data);
			
			String hardwareVendor = (String) map.get("root.Brand.Brand"); //$NON-NLS-1$
			if (hardwareVendor != null) {
				infoTable.put(PROPERTY_HARDWARE_VENDOR, hardwareVendor);
			}
			
			String hardwareVerion = (String) map.get("root.Brand.ProdNbr"); //$NON-NLS-1$
			if (hardwareVerion != null) {
				infoTable.put(PROPERTY_HARDWARE_VERSION, hardwareVerion);
			}
			
			String firmwareVersion = (String) map.get("root.Properties.Firmware.Version"); //$NON-NLS-1$
			if (firmwareVersion != null) {
				infoTable.put(PROPERTY_FIRMWARE_VERSION, firmwareVersion);
			}

			log.info("AXIS camera info: " + infoTable + ". Camera address: " + address); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e) {
			log.warning("Failed to read AXIS camera info. Camera address: " + address + ". Reason: " + e.getMessage(), null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// On any failure an empty or partially filled map is returned instead of throwing.
		return infoTable;
	}
	
	/**
	 * Request and parses valid formats and resolutions information.
	 */
	private final void initResolutions(final Camera camera,
			final Map cameraInfo) throws IOException, CameraException {
		
		final List iFormats = new ArrayList();
		final List vFormats = new ArrayList();
		String data = null;
		StringTokenizer tokenizer = null;
		String format;
		
		// init formats
		data = (String) cameraInfo.get("root.Properties.Image.Format"); //$NON-NLS-1$
		tokenizer = new StringTokenizer(data, ","); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens()) {
			format = tokenizer.nextToken().trim();
			
			if ("jpg".equals(format)) { //$NON-NLS-1$
				// "jpg" from the camera is offered under both names, so callers may request
				// either.
				iFormats.add("jpeg"); //$NON-NLS-1$
				iFormats.add("jpg"); //$NON-NLS-1$
			}
			else if ("bitmap".equals(format)) { //$NON-NLS-1$
				iFormats.add("bitmap"); //$NON-NLS-1$
			}
			else if ("jpeg".equals(format)) { //$NON-NLS-1$
				iFormats.add("jpeg"); //$NON-NLS-1$
			}
			else if ("mjpeg".equals(format)) { //$NON-NLS-1$
				vFormats.add("mjpeg"); //$NON-NLS-1$
			}
			else if ("h264".equals(format)) { //$NON-NLS-1$
				vFormats.add("H.264"); //$NON-NLS-1$
			}
			else if ("mpeg4".equals(format)) { //$NON-NLS-1$
				vFormats.add("mpeg4"); //$NON-NLS-1$
				// MPEG-4 support also enables the tunnelled RTSP and ActiveX formats.
				// CACHE_DOES_MPEG is what adds "rtsp" to the video protocols.
				vFormats.add("application/x-rtsp-tunnelled"); //$NON-NLS-1$
				vFormats.add("activex"); //$NON-NLS-1$
				
				// MPEG is supported - mark this information for later use
				cameraInfo.put(CACHE_DOES_MPEG, Boolean.TRUE);
			}
		}
		cameraInfo.put(CACHE_IMAGE_FORMATS, 
				iFormats.toArray(new String[iFormats.size()]));
		cameraInfo.put(CACHE_VIDEO_FORMATS, 
				vFormats.toArray(new String[vFormats.size()]));
		
		// init resolutions
		data = (String) cameraInfo.get("root.Properties.Image.Resolution"); //$NON-NLS-1$
		tokenizer = new StringTokenizer(data, ","); //$NON-NLS-1$
		List resolutions = new ArrayList();		
		while (tokenizer.hasMoreTokens()) {
			format = tokenizer.nextToken().trim();
			String uri = "/axis-cgi/view/imagesize.cgi?camera=1&resolution=" + format; //$NON-NLS-1$
			// Each resolution costs one request to learn its pixel size. A single failure aborts
			// the whole method, and getCameraInfo then applies defaults.
			data = processURI(camera, uri, true, true, 0);
			// Camera size
			Map res = extractCameraParameters(data);
			// Width and height are appended as consecutive pairs, for example [640, 480, 320,
			// 240].
			resolutions.add(Integer.decode((String) res.get("image width"))); //$NON-NLS-1$
			resolutions.add(Integer.decode((String) res.get("image height"))); //$NON-NLS-1$
		}
		
		// cache the available resolutions
		int[] res = new int[resolutions.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ((Integer)resolutions.get(i)).intValue();
		}
		cameraInfo.put(CACHE_IMAGE_RES, res);
		// Image and video share the same resolution array instance.
		cameraInfo.put(CACHE_VIDEO_RES, res);
	}
	
	/**
	 * Check for cached parameters or try to init them. 
	 */
	private Map getCameraInfo(Camera camera) {
		// Info is cached per camera ID and built only once. Results from failed requests are
		// cached too, and stay until removeCamera is called.
		Long key = new Long(camera.getCameraID()); 
		Map cameraInfo = (Map)cameraInfoCache.get(key);
		
		if (null == cameraInfo) {
			cameraInfo = new HashMap();
			String uri = "/axis-cgi/admin/param.cgi?action=list&group=Properties,Brand"; //$NON-NLS-1$
			
			String data = null;
			try {
				// init Properties and Brand properties
				data = processURI(camera, uri, true, true, 0);
				cameraInfo.putAll(extractCameraParameters(data));
			} catch (final Throwable t) {
				if (log.getLogLevel() >= 4) {
					log.debug("Failed to request properties for camera " + camera.getCameraID(), t); //$NON-NLS-1$
				}
			}
			
			// get the http api version and cache it
			data = (String) cameraInfo.get(
					"root.Properties.API.HTTP.Version"); //$NON-NLS-1$
			// "unknown" is stored when the version is absent, so isVapixVersion3 reports false for
			// such cameras.
			cameraInfo.put(CACHE_HTTP_API, data != null ? data : "unknown"); //$NON-NLS-1$
			
			// init PTZ support
			boolean supportPTZ = false;
			String ptzEnabled = (String)cameraInfo.get(
					"root.Properties.PTZ.PTZ"); //$NON-NLS-1$
			// PTZ counts as supported only for the exact value "yes". Presets are queried only
			// when PTZ is supported.
			supportPTZ = "yes".equals(ptzEnabled);
			cameraInfo.put(CACHE_PTZ, supportPTZ); 

			// init presets support
			boolean supportPresets = false;			
			if (supportPTZ) {
				uri = "/axis-cgi/view/param.cgi?action=list" //$NON-NLS-1$
						+ "&group=root.PTZ.Support.S1.ServerPreset"; //$NON-NLS-1$
				try {
					data = processURI(camera, uri, true, true, 0);
					Map props = extractCameraParameters(data);
					String presetEnabled = (String)props.get(
							"root.PTZ.Support.S1.ServerPreset");
					// Server presets count as supported only for the exact value "true".
					supportPresets = "true".equals(presetEnabled); //$NON-NLS-1$
				} catch (final Throwable t) {
					if (log.getLogLevel() >= 4) {
						log.debug("Failed to request properties for camera " + camera.getCameraID(), t); //$NON-NLS-1$
					}
				}
			}
			cameraInfo.put(CACHE_PRESETS, supportPresets);
			
			// init formats and resolutions
			try {
				// When the format or resolution property is missing, the tokenizer gets null and
				// throws. The handler below then installs the jpeg/mjpeg defaults.
				initResolutions(camera, cameraInfo);
			} catch (final Throwable t) {
				if (log.getLogLevel() >= 4) {
					log.debug("Failed to init resolutions for camera " + camera.getCameraID(), t); //$NON-NLS-1$
				}
				
				// cache default values
				cameraInfo.put(CACHE_IMAGE_FORMATS, new String[] {"jpeg"}); //$NON-NLS-1$
				cameraInfo.put(CACHE_VIDEO_FORMATS, new String[] {"mjpeg"}); //$NON-NLS-1$
			}
			
			// fall back to fixed resolutions when none could be read
			if (!cameraInfo.containsKey(CACHE_IMAGE_RES) ) {
				final String brand = (String)cameraInfo.get("root.Brand.ProdShortName");
				// This matches when the short product name is a substring of "AXIS 205", for
				// example "AXIS 205" itself or "205".
				if (brand != null && "AXIS 205".indexOf(brand) != -1) {
					// Values are stored as flattened width/height pairs: 640x480, 320x240 and
					// 160x120.
					int[] resolutions = new int[] {640, 480, 320, 240, 160, 120};
					cameraInfo.put(CACHE_IMAGE_RES, resolutions);
					cameraInfo.put(CACHE_VIDEO_RES, resolutions);
				}
			}
			
			// init profiles names
			uri = "/axis-cgi/admin/param.cgi?action=list&group=StreamProfile.*.Name";  //$NON-NLS-1$
			try {
				data = processURI(camera, uri, true, true, 0);
				Map profilesProps = extractCameraParameters(data);
				
				ArrayList profilesList = new ArrayList();
				String profileName = null;
				// Profile names are collected from S0 upward until the first missing index, so
				// only a contiguous run from S0 is cached.
				for (int index = 0; (profileName = (String)profilesProps.get(
						"root.StreamProfile.S" + index + ".Name")) != null; index++) { //$NON-NLS-1$ //$NON-NLS-2$
					profilesList.add(profileName);
				}
				
				cameraInfo.put(
						CACHE_PROFILES_NAMES, 
						profilesList.toArray(new String[profilesList.size()]));
			} catch (final Throwable t) {
				if (log.getLogLevel() >= 4) {
					log.debug("Failed to get profiles. Camera " + camera.getCameraID(), t); //$NON-NLS-1$
				}
				cameraInfo.put(CACHE_PROFILES_NAMES, new String[0]);
			}
			
			// cache the info
			cameraInfoCache.put(key, cameraInfo);
		}
		
		return cameraInfo;
	}
	
	/**
	 * Is PTZ (pan, tilt, zoom) supported by the device.
	 */
	boolean supportsPTZ(Camera camera) {
		try {
			Boolean cachePTZ = (Boolean)getCameraInfo(camera).get(CACHE_PTZ);
			return cachePTZ == null ? false : cachePTZ.booleanValue();
		} catch (final Throwable t) {
			return false;
		}
	}
	
	/**
	 * Is presets supported by the device.
	 */
	boolean supportsPresets(Camera camera) {
		try {
			Boolean cachePresets = (Boolean)getCameraInfo(camera).get(CACHE_PRESETS);
			return cachePresets == null ? false : cachePresets.booleanValue();
		} catch (final Throwable t) {
			return false;
		}
	}	
	
	/**
	 * Is the device support stream profiles.
	 * This supported only on VAPIX v3
	 */
	boolean supportsProfiles(Camera camera) {
		return isVapixVersion3(camera);
	}
	
	/**
	 * Check the connection with the camera. If the connection is not
	 * opened the operation returns <code>false</code> otherwise
	 * it's <code>true</code>.
	 */
	boolean isOnline(Camera camera) throws CameraException {
		try {
			// checkErrorMessage is false, so any reply, even an error text, counts as online. IO
			// failures return false, while CameraException is rethrown.
			return processURI(camera, "/axis-cgi/view/imagesize.cgi?camera=1", true, false, 0) != null; //$NON-NLS-1$
		} catch (final CameraException ex) {
			if (log.getLogLevel() >= 4) {
				log.debug("Failed Online (isConnected) request for camera " + camera.getCameraID(), ex); //$NON-NLS-1$
			}
			throw ex;
		} catch (final Throwable ex) {
			if (log.getLogLevel() >= 4) {
				log.debug("Failed Online (isConnected) request for camera " + camera.getCameraID(), ex); //$NON-NLS-1$
			}
			return false;
		}
	}
	
	/**
	 * Construct the url path according the given properties.
	 * The path is different for JPEG and MPEG-4 stream grabbing.
	 */
	URL getVideoURL(final Camera camera, final Map props) throws CameraException {
		// The caller's map is copied because recognised keys are removed from the copy. Removal
		// also keeps them out of the query string built by appendRequestProperties.
		final Map propsCopy = props == null ? null : new HashMap(props);
		String streamProfileName = propsCopy == null ? null : (String)propsCopy.remove("profile"); //$NON-NLS-1$
		String format = propsCopy == null ? null : (String)propsCopy.remove("video.format"); //$NON-NLS-1$
		
		int quality = getQuality(propsCopy);
		if (quality >= 0 && quality <= 10) {
			// Quality 0..10 is scaled to the camera's compression value, for example 7 gives "70".
			// Values outside that range are still removed from the map but add no compression
			// parameter.
			propsCopy.put("compression", String.valueOf(quality * 10)); //$NON-NLS-1$
		}

		// check the stream profile
		if (streamProfileName != null && isVapixVersion3(camera)) {
			StreamProfile streamProfile = null;
			try {
				ArrayList streamProfilesList = readStreamProfiles(camera);
				streamProfile = CameraUtil.getStreamProfileByName(
						streamProfilesList, streamProfileName);
				if (streamProfile == null) {
					// This IllegalArgumentException is not caught by the CameraException handler
					// below, so an unknown profile name always reaches the caller.
					throw new IllegalArgumentException("Unknown stream profile: " + streamProfileName); //$NON-NLS-1$
				}
				
				format = streamProfile.getProperty("profile.encoding"); //$NON-NLS-1$
				
				String width  = streamProfile.getProperty("profile.width"); //$NON-NLS-1$
				String height = streamProfile.getProperty("profile.height"); //$NON-NLS-1$
				if (width != null && height != null) {
					propsCopy.put("width", width); //$NON-NLS-1$
					propsCopy.put("height", height); //$NON-NLS-1$
				}
				
				// request the stream with the given profile name
				propsCopy.put("streamprofile", streamProfileName); //$NON-NLS-1$
			} catch (final CameraException e) {
				// If the profiles cannot be read, the profile is ignored and the format from
				// "video.format" stays in effect.
				log.warning("Skip profile property: " + streamProfileName, e); //$NON-NLS-1$
			}
		}

		String[] videoFormats = getVideoFormats(camera);
		
		// video format
		if (!contains(videoFormats, format)) {
			throw new IllegalArgumentException("Unsupported video format: " + format); //$NON-NLS-1$
		}
		
		String[] videoProtocols = getVideoProtocols(camera);
		
		String protocol = propsCopy == null ? null : (String)propsCopy.remove("url.protocol"); //$NON-NLS-1$
		if (!contains(videoProtocols, protocol)) {
			throw new IllegalArgumentException("Unsupported video protocol: " + protocol); //$NON-NLS-1$
		}

		// H.264 is only available over RTSP. A null protocol is accepted and also yields an RTSP
		// URL.
		if ("H.264".equals(format)) { //$NON-NLS-1$
			if (protocol != null && !protocol.equals("rtsp")) { //$NON-NLS-1$
				throw new IllegalArgumentException("Invalid video protocol: " + protocol); //$NON-NLS-1$		
			}

			try {
				String uri = "/axis-media/media.amp"; //$NON-NLS-1$
				propsCopy.put("videocodec", "h264"); //$NON-NLS-1$ //$NON-NLS-2$
				return CameraUtil.createURI(
						"rtsp", //$NON-NLS-1$
						CameraUtil.getCameraHost(camera), 
						CameraUtil.getRTSPPort(camera), 
						appendRequestProperties(uri, propsCopy));
			} catch (IOException e) {
				throw new CameraException("Cannot construct URL", 3, e); //$NON-NLS-1$
			}			
		}
		else if ("mpeg4".equals(format)) { //$NON-NLS-1$
			if (protocol != null && !protocol.equals("rtsp")) { //$NON-NLS-1$
				throw new IllegalArgumentException("Invalid video protocol: " + protocol); //$NON-NLS-1$		
			}

			try {
				// RTSP
				String uri = null;		
				if (isVapixVersion3(camera)) {
					uri = "/axis-media/media.amp"; //$NON-NLS-1$
					propsCopy.put("videocodec", "mpeg4"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					uri  = "/mpeg4/1/media.amp"; //$NON-NLS-1$
				}				
				
				return CameraUtil.createURI(
						"rtsp", //$NON-NLS-1$
						CameraUtil.getCameraHost(camera), 
						CameraUtil.getRTSPPort(camera), 
						appendRequestProperties(uri, propsCopy));
			} catch (final IOException e) {
				throw new CameraException("Cannot construct URL", 3, e); //$NON-NLS-1$
			}
		}
		else if ("application/x-rtsp-tunnelled".equals(format)) { //$NON-NLS-1$
			if (protocol != null && !protocol.equals("rtsp")) { //$NON-NLS-1$
				throw new IllegalArgumentException("Invalid video protocol: " + protocol); //$NON-NLS-1$		
			}

			try {
				String uri = isVapixVersion3(camera) ?
						"/axis-media/media.amp" : //$NON-NLS-1$
						"/mpeg4/1/media.amp"; //$NON-NLS-1$
				// The tunnelled format uses the rtsp scheme but the camera's HTTP port, unlike the
				// H.264 and MPEG-4 branches, which use the RTSP port.
				return CameraUtil.createURI(
						"rtsp", //$NON-NLS-1$
						CameraUtil.getCameraHost(camera), 
						CameraUtil.getCameraHTTPPort(camera), 
						appendRequestProperties(uri, propsCopy));
			} catch (final IOException e) {
				throw new CameraException("Cannot construct URL", 3, e); //$NON-NLS-1$
			}
		}
		else if ("activex".equals(format)) { //$NON-NLS-1$
			try {
				// The ActiveX format ignores all other request properties and returns the
				// control's download location.
				return CameraUtil.createURI(camera, "/activex/AMC.cab#version=4,1,5,1"); //$NON-NLS-1$
			} catch (final IOException e) {
				throw new CameraException("Cannot construct URL", 3, e); //$NON-NLS-1$
			}
		}		
		// JPEG
		try {
			// The stream path depends on the VAPIX version. Version 3 cameras use the CGI path;
			// all others use the older fixed path.
			String uri = isVapixVersion3(camera) ?
				"/axis-cgi/mjpg/video.cgi" : //$NON-NLS-1$
				"/mjpg/1/video.mjpg"; //$NON-NLS-1$
			return CameraUtil.createURI(camera, appendRequestProperties(uri, propsCopy));
		} catch (final IOException e) {
			throw new CameraException("Cannot construct URL", 3, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Construct the url path according the given properties.
	 * The path is different for JPEG and Bitmap stream grabbing.
	 */
	URL getImageURL(final Camera camera, final Map props) throws CameraException {
		final Map propsCopy = props == null ? null : new HashMap(props);
		
		// image.format is only read here. generateImageURI removes it so that it is not appended
		// as a query parameter.
		final String format = propsCopy == null ? null : 
			(String)propsCopy.get("image.format"); //$NON-NLS-1$
		
		String[] imageFormats = getImageFormats(camera);
		if (!contains(imageFormats, format)) {
			throw new IllegalArgumentException("Unsupported image format: " + format); //$NON-NLS-1$
		}
		
		String[] videoProtocols = getImageProtocols(camera);
		
		String protocol = propsCopy == null ? null : (String)propsCopy.remove("url.protocol"); //$NON-NLS-1$
		if (!contains(videoProtocols, protocol)) {
			throw new IllegalArgumentException("Unsupported image protocol: " + protocol); //$NON-NLS-1$
		}
		
		try {
			return CameraUtil.createURI(
					camera, 					 
					generateImageURI(propsCopy));
		} catch (IOException e) {
			throw new CameraException("Cannot construct URL", 3, e); //$NON-NLS-1$
		}		
	}
	
	/**
	 * @return the supported image formats.
	 */
	String[] getImageFormats(Camera camera) {
		return (String[])getCameraInfo(camera).get(CACHE_IMAGE_FORMATS);
	}
	
	/**
	 * @return the supported video formats.
	 */
	String[] getVideoFormats(Camera camera) {
		return (String[])getCameraInfo(camera).get(CACHE_VIDEO_FORMATS);
	}
	
	/**
	 * Get resolutions for the given formats.
	 */
	int[] getVideoResolutions(final Camera camera, final String format) {
		if (format == null || !contains(getVideoFormats(camera), format)) {
			throw new IllegalArgumentException("Invalid video format : " + format);
		}
		
		return (int[])getCameraInfo(camera).get(CACHE_VIDEO_RES);
	}
	
	/**
	 * Get resolutions for the given formats.
	 */
	int[] getImageResolutions(final Camera camera, final String format) {
		if (format == null || !contains(getImageFormats(camera), format)) {
			throw new IllegalArgumentException("Invalid image format : " + format);
		}
		
		return (int[])getCameraInfo(camera).get(CACHE_IMAGE_RES);
	}
	
	/**
	 * @return the supported image protocols.
	 */
	String[] getImageProtocols(Camera camera) {
		return (new String[] { CameraUtil.getCameraHTTPProtocol(camera)});
	}
	
	/**
	 * @return the supported video protocols.
	 */
	String[] getVideoProtocols(Camera camera) {
		String httpProtocol = CameraUtil.getCameraHTTPProtocol(camera);
		return (isMPEGSupported(camera) ? 
				new String[] {"rtsp", httpProtocol} :  //$NON-NLS-1$
				new String[] {httpProtocol});
	}

	/**
	 * Get stream properties from the Axis device.
	 * @param camera the camera to query.
	 * @param properties optional request properties.
	 */
	Map getCameraRawMetaInfo(final Camera camera, final Map properties) 
			throws CameraException {
		final Map propsCopy = properties == null ? null : new HashMap(properties);
		String protocl = propsCopy == null ? null : (String)propsCopy.remove("url.protocol"); //$NON-NLS-1$
		// Only the camera's own HTTP protocol is allowed. The key is removed so it is not sent as
		// a parameter.
		if (protocl != null && !protocl.equals(CameraUtil.getCameraHTTPProtocol(camera))) {
			throw new IllegalArgumentException("Invalid URL protocol: " + protocl); //$NON-NLS-1$
		}
		
		try {
			final StringBuilder sb = new StringBuilder("/axis-cgi/admin/param.cgi?action=list"); //$NON-NLS-1$		
			// The remaining properties become query parameters, for example group=Network gives
			// "...action=list&group=Network".
			appendURIParams(propsCopy, sb, '&');			
			String metaDataURLFile = sb.toString();
			
			// This list request uses a 20-second timeout instead of the default.
			String message = processURI(camera, metaDataURLFile, true, true, 20000L);
			return extractCameraParameters(message);
		} catch (CameraException e) {
			if (log.getLogLevel() >= 2) {
				log.debug("List parameters request for camera " + camera.getCameraID() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			throw e;
		} catch (final Throwable t) {
			throw new CameraException(
					"List parameters request for camera " + camera.getCameraID() + " failed", //$NON-NLS-1$ //$NON-NLS-2$
					1, t);
		}
	}
	
	/**
	 * Moves the device to up.
	 * 
	 * @param camera
	 *            the camera to move.
	 * @throws CameraException
	 *             if the request fails.
	 */
	void moveUp(Camera camera) throws CameraException {
		move(camera, "up"); //$NON-NLS-1$
	}
	
	/**
	 * Moves the device to down.
	 * 
	 * @param camera
	 *            the camera to move.
	 * @throws CameraException
	 *             if the request fails.
	 */
	void moveDown(Camera camera) throws CameraException {
		move(camera, "down"); //$NON-NLS-1$
	}
	
	/**
	 * Moves the device to left.
	 * 
	 * @param camera
	 *            the camera to move.
	 * @throws CameraException
	 *             if the request fails.
	 */
	void moveLeft(Camera camera) throws CameraException {
		move(camera, "left"); //$NON-NLS-1$
	}
	
	/**
	 * Moves the device to right.
	 * 
	 * @param camera
	 *            the camera to move.
	 * @throws CameraException
	 *             if the request fails.
	 */
	void moveRight(Camera camera) throws CameraException {
		move(camera, "right"); //$NON-NLS-1$
	}
	
	/**
	 * The zoom in amount of the camera
	 * in steps. The values range is: [1, 100] 
	 * 
	 * @param steps the steps for zoom in.
	 * @throws CameraException if the request fails.
	 */
	void zoomIn(Camera camera, int steps) throws CameraException {
		// default step is 50
		if (steps < 1 || steps > 100) {
			steps = 50;
		}
		// Steps are scaled by 10 for the camera's relative zoom: 5 becomes 50. An out-of-range
		// request uses the default 50, which becomes 500.
		steps *= 10;
		
		zoom(camera, steps);
	}	
	
	/**
	 * The zoom out amount of the camera
	 * in steps. The values range is: [1, 100]
	 * 
	 * @param steps the steps for zoom out.
	 * @throws CameraException if the request fails.
	 */
	void zoomOut(Camera camera, int steps) throws CameraException {
		// default step is 50
		if (steps < 1 || steps > 100) {
			steps = 50;
		}
		steps *= 10;
		
		// A negative relative zoom value zooms out.
		zoom(camera, - steps); // negative value for zoom out
	}
	
	/**
	 * Does the zoom with the provided steps.
	 */
	private final void zoom(Camera camera, int steps) throws CameraException {
		try {
			// No response body is expected, so only transport errors surface, as a CameraException
			// with no cause attached.
			processURI(camera, "/axis-cgi/com/ptz.cgi?rzoom=" + String.valueOf(steps), false, false, 0); //$NON-NLS-1$
			return;
		} catch (final IOException e) {
			throw new CameraException("Zoom reguest for camera " + camera.getCameraID() + " failed", 1, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Does the move in the provided direction.
	 */
	private final void move(Camera camera, String direction) throws CameraException {
		try {
			processURI(camera, "/axis-cgi/com/ptz.cgi?move=" + direction, false, false, 0); //$NON-NLS-1$
			return;
		} catch (final IOException e) {
			throw new CameraException("Move reguest for camera " + camera.getCameraID() + " failed", 1, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Get the maximum count of presets points
	 * that can be set for the PTZ device. Value -1
	 * means not known count, undefined, etc.
	 * 
	 * @param camera the camera.
	 * @return the max count presets.
	 * @throws CameraException throw if IO exception occurred.
	 */	
	int presetsMaxCount(Camera camera) throws CameraException {
		// -1 is always returned: the count is not queried from the device.
		return -1;		
	}
	
	/**
	 * Get list of the available presets points
	 * that are set on the PTZ device.
	 * 
	 * @param camera the camera.
	 * @return the presets points.
	 * @throws CameraException throw if IO exception occurred.
	 */
	int[] presetList(Camera camera) throws CameraException {
		try {
			Object[] presets = getPresets(camera);
			return presets != null ? (int[])presets[0] : new int[] {};
		} catch (CameraException e) {
			throw e;
		} catch (final Exception e) {
			throw new CameraException(
					"Presets list reguest for camera " + camera.getCameraID() + " failed",  //$NON-NLS-1$ //$NON-NLS-2$
					1, e);
		}
	}
	
	/**
	 * Get list of the available presets names
	 * that are set on the PTZ device.
	 * 
	 * @param camera the camera.
	 * @return the presets names.
	 * @throws CameraException throw if IO exception occurred.
	 */
	String[] presetListNames(Camera camera) throws CameraException {
		try {
			Object[] presets = getPresets(camera);
			return presets != null ? (String[])presets[1] : new String[] {};
		} catch (CameraException e) {
			throw e;
		} catch (final Exception e) {
			throw new CameraException(
					"Presets list reguest for camera " + camera.getCameraID() + " failed",  //$NON-NLS-1$ //$NON-NLS-2$
					1, e);
		}
	}
	
	/**
	 * Get the preset indexes and names.
	 */
	private Object[] getPresets(Camera camera) throws Exception {
		String response = processURI(
				camera, 
				"/axis-cgi/com/ptz.cgi?query=presetposall", //$NON-NLS-1$
				true, true, 0);		
		// processURI with hasResponse=true returns null only if it does not throw, so this branch
		// guards against that case only.
		if (response == null) {
			return null;
		}
		
		// extract presets index and names
		ArrayList indexList = new ArrayList();
		ArrayList nameList = new ArrayList();
		StringTokenizer pairs = new StringTokenizer(response, "\n\r\t"); //$NON-NLS-1$
		while(pairs.hasMoreTokens()) {
			String pair = pairs.nextToken();
			int index = pair.indexOf('=');
			if (index != -1) {
				String key = pair.substring(0, index).trim();
				String value = pair.substring(index + 1).trim();
				if (key.startsWith("presetposno")) { //$NON-NLS-1$	
					// "presetposno" is 11 characters, so the remainder is the preset number. For
					// example, "presetposno3=Door" gives index 3 and name "Door". A non-numeric
					// remainder throws NumberFormatException, which the callers wrap in a
					// CameraException.
					int presetIndex = Integer.parseInt(key.substring(11, key.length()));
					indexList.add(new Integer(presetIndex));
					nameList.add(value);
				}
			}
		}
		
		// initialize presets arrays
		int[] indexArr = new int[indexList.size()];
		String[] nameArr = new String[indexList.size()];
		for (int i = 0; i < indexList.size(); i++) {
			indexArr[i] = ((Integer)indexList.get(i)).intValue();
			nameArr[i] = (String)nameList.get(i);
		}
		
		// Element 0 holds the int[] of indexes and element 1 the String[] of names, in matching
		// order. presetList and presetListNames depend on this layout.
		return new Object[] {indexArr, nameArr};
	}	
	
	/**
	 * Moves the PTZ device to the preset 
	 * with the given index.
	 * 
	 * @param camera the camera.
	 * @param index the index of the preset position.
	 * @throws CameraException if exception occurred.
	 */
	void presetGoto(Camera camera, int index) throws CameraException {
		try {
			processURI(
					camera, 
					"/axis-cgi/com/ptz.cgi?gotoserverpresetno=" +  index, //$NON-NLS-1$
					true, true, 0);
			return;
		} catch (final IOException e) {
			throw new CameraException(
					"Goto preset reguest for camera " + camera.getCameraID() + " failed",  //$NON-NLS-1$ //$NON-NLS-2$   
					1, e);
		}
	}
	
	/**
	 * Saves the current camera position to preset point
	 * on the given index.
	 * 
	 * @param camera the camera.
	 * @param index the index of the preset position.
	 * @param name the name to the preset position (not sent to the device).
	 * @throws CameraException if exception occurred.
	 */
	void presetSave(Camera camera, int index, String name) throws CameraException {
		try {
			processURI(
					camera, 
					"/axis-cgi/com/ptz.cgi?setserverpresetno=" + index, //$NON-NLS-1$
					true, true, 0);
			return;
		} catch (final IOException e) {
			throw new CameraException(
					"Save preset reguest for camera " + camera.getCameraID() + " failed",  //$NON-NLS-1$ //$NON-NLS-2$   
					1, e);
		}
	}
	
	/**
	 * Removes the preset position from the given index
	 * from the PTZ device.
	 * 
	 * @param camera the camera.
	 * @param index the index of the preset position.
	 * @throws CameraException if exception occurred.
	 */
	void presetRemove(Camera camera, int index) throws CameraException {
		try {
			processURI(
					camera, 
					"/axis-cgi/com/ptz.cgi?removeserverpresetno=" + index, //$NON-NLS-1$
					true, true, 0);
			return;
		} catch (final IOException e) {
			throw new CameraException(
					"Remove preset reguest for camera " + camera.getCameraID() + " failed",  //$NON-NLS-1$ //$NON-NLS-2$   
					1, e);
		}		
	}
	
	/**
	 * Reads the stream profiles of the given camera.
	 * @param camera the camera object to read the profiles data
	 * @return the stream profiles with the given camera
	 * @throws CameraException if reading failed with
	 *         unexpected reason
	 */
	ArrayList readStreamProfiles(Camera camera) throws CameraException {
		try {
			String result = processURI(camera,
					"/axis-cgi/param.cgi?action=list&group=StreamProfile", //$NON-NLS-1$
					true, true, 0);
			
			// extract profiles
			Map profilesProps = extractCameraParameters(result);
			
			ArrayList list = new ArrayList();
			StreamProfile streamProfile = null;
			int index = 0;
			// Profiles are read from S0 upward and stop at the first gap. S0, S1 and S3 yield only
			// S0 and S1.
			while ((streamProfile = parseStreamProfile(profilesProps, index)) != null) {
				index++;
				list.add(streamProfile);
			}
			
			return list;
		} catch (final IOException e) {
			throw new CameraException("List profiles reguest for camera " + camera.getCameraID() + " failed", 1, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Update the stream profile with the index stored in the given
	 * profile on the given camera. The properties
	 * are compatible with the one's returned by {@linkplain #readStreamProfiles(Camera)}.
	 * @param camera the camera object to update the profile on
	 * @param profile the stream profile with the data to set
	 * @throws CameraException if the update failed with
	 *         unexpected reason
	 */
	void updateStreamProfile(Camera camera, StreamProfile profile) 
			throws CameraException {
		// The values extracted below are removed from this map, so the remaining entries are sent
		// verbatim as extra profile parameters.
		Map props = profile.getProperties();
		
		// extract values
		String encoding    = (String)props.remove("profile.encoding"); //$NON-NLS-1$
		String width       = (String)props.remove("profile.width"); //$NON-NLS-1$
		String height      = (String)props.remove("profile.height"); //$NON-NLS-1$
		String compression = (String)props.remove("profile.compression"); //$NON-NLS-1$
		String fps         = (String)props.remove("profile.fps"); //$NON-NLS-1$
		String index       = (String)props.remove("index"); //$NON-NLS-1$
		
		// index must be defined
		if (index == null) {
			throw new IllegalArgumentException("Invalid stream profile. Missing index"); //$NON-NLS-1$
		}
		
		// convert to Axis specific naming
		String videoCodec = null;
		// Driver encoding names are converted to the camera's videocodec values. An unknown or
		// null encoding sends no videocodec at all.
		if ("H.264".equals(encoding)) { //$NON-NLS-1$
			videoCodec = "h264"; //$NON-NLS-1$
		}
		else if ("mpeg4".equals(encoding)) { //$NON-NLS-1$
			videoCodec = "mpeg4"; //$NON-NLS-1$
		}
		else if ("mjpeg".equals(encoding)) { //$NON-NLS-1$
			videoCodec = "jpeg"; //$NON-NLS-1$
		}				
		
		if (videoCodec != null) {
			props.put("videocodec", videoCodec); //$NON-NLS-1$
		}
		
		String resolution = null;
		if (width != null && height != null) {
			// Width and height are joined as WIDTHxHEIGHT, for example 640 and 480 give "640x480".
			// They are sent only when both are present.
			resolution = width + "x" + height; //$NON-NLS-1$
		}
		
		if (resolution != null) {
			props.put("resolution", resolution); //$NON-NLS-1$
		}
		
		if (compression != null) {
			props.put("compression", compression); //$NON-NLS-1$
		}
		
		if (fps != null) {
			props.put("fps", fps); //$NON-NLS-1$
		}
		
		
		// action=update&StreamProfile.S<index>.Parameters=<value>			
		String uri = "/axis-cgi/param.cgi?action=update&StreamProfile.S" + index + ".Parameters=" + //$NON-NLS-1$ //$NON-NLS-2$
				encodeURIParameters(props);
		try {
			
			log.info("Update stream profile: " + profile); //$NON-NLS-1$
			processURI(camera, uri, true, true, 0);
			return;
		} catch (final IOException e) {
			throw new CameraException("Update profile reguest for camera " + camera.getCameraID() + " failed", 1, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	// ---------------------------------------------------------------------------------------------
		

	/**
	 * Performs a firmware update operation and waits for its result.			
	 * @param camera the camera to update.
	 * @param callback the callback to be informed when the process completes
	 * @param firmware the firmware file to update this camera.
	 */
	public void startFirmwareUpdate(final Camera camera, final FirmwareUpdateCallback callback, final File firmware) throws CameraException {
		log.debug("Starting firmware update on camera:" + camera.getCameraID(), null); //$NON-NLS-1$	

		OutputStream camOut = null;
		InputStream camIn = null;
		InputStream fileIn = null;		
		try {
			final Map props = camera.getProperties();
			String host = CameraUtil.getCameraHost(camera);
			int port = CameraUtil.getCameraHTTPPort(camera);
			// A port of -1 means none is configured, so the standard HTTP port is used for the raw
			// socket.
			if (port == -1) {
				port = 80;
			}
			String username = (String)props.get("user"); //$NON-NLS-1$
			String password = (String)props.get("password"); //$NON-NLS-1$
			
			// invoke requests to get the authentication schema
			URL url = CameraUtil.createURI(camera, "/axis-cgi/admin/firmwareupgrade.cgi?type=normal");
			HttpStreamRequest req = new HttpStreamRequest(url, null, null);
			
			// This first request only fetches the camera's authentication challenge. A null header
			// later produces Basic credentials.
			String wwwAuthenticateHeader = req.sendRequest().getAuthorizationHeader();

			
			// create input stream from the file contents
			fileIn = new FileInputStream(firmware);
			
			// create socket connection and input/output streams
			Socket socket = new Socket(host, port);
			// A zero timeout means reads block until the camera answers or closes the connection,
			// however long the upgrade takes.
			socket.setSoTimeout(0); // use infinite timeout
			camOut = socket.getOutputStream();
			camIn = socket.getInputStream();

			StringBuffer body = new StringBuffer();
			body.append("----AsCg5y").append("\r\n");
			body.append("Content-Disposition: form-data; name=\"upload\"; filename=\"" + firmware.getName() + "\"").append("\r\n");
			body.append("Content-Type: application/octet-stream").append("\r\n");
			body.append("\r\n");

			
			StringBuffer restOfBody = new StringBuffer();
			restOfBody.append("\r\n");
			restOfBody.append("----AsCg5y--").append("\r\n");

			
			String authorizationHeader = generateAuthorizationHeader(wwwAuthenticateHeader, username, password, "POST", "/axis-cgi/admin/firmwareupgrade.cgi?type=normal");
			StringBuffer headers = new StringBuffer();
			// HTTP/1.0 makes the camera close the connection after responding, which ends the read
			// loop below.
			headers.append("POST /axis-cgi/admin/firmwareupgrade.cgi?type=normal HTTP/1.0").append("\r\n");
			headers.append(authorizationHeader).append("\r\n");
			// The header declares boundary "--AsCg5y". Multipart delimiter lines add a leading
			// "--", which gives "----AsCg5y" in the body, with a trailing "--" on the closing one.
			headers.append("Content-Type: multipart/form-data; boundary=--AsCg5y").append("\r\n");
			// Content-Length is the file size plus the two text parts. The text parts are counted
			// in characters but written as bytes of the default charset, so the file name must
			// encode to one byte per character for the length to match.
			headers.append("Content-Length: " + (firmware.length() + body.length() + restOfBody.length())).append("\r\n");
			headers.append("\r\n");
			
			
			// the credentials are masked in the log
			log.debug("  Sending:\r\n\r\n" + headers.toString().replace(authorizationHeader, "Authorization: ***")
					+ body + "<update_file>" + restOfBody, null);
			
			// send headers + 1st part of the body
			camOut.write(headers.toString().getBytes());
			camOut.flush();
			camOut.write(body.toString().getBytes());
			camOut.flush();
			// send the file
			CameraUtil.push(fileIn, camOut, 1024);
			// send rest of the body
			camOut.write(restOfBody.toString().getBytes());
			camOut.flush();
			
			// parse response
			log.debug("Waiting for response...", null);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(camIn));
			boolean successful = false;
			String line;
			// The whole response is read until end of stream. The callback receives true for each
			// line reporting success, and receives false exactly once if no such line appears.
			while ( (line = reader.readLine()) != null) {
				log.debug("   " + line, null);
				if (line.trim().startsWith("The system upgrade completed successfully")) {
					successful = true;
					
					callback.succesfullUpdate(true);
				}
			}
			
			// indicate the caller for failure
			if (!successful) {
				callback.succesfullUpdate(false);
			}
			
		} catch (final Throwable t) {
			log.error("Failed firmware update on camera:" + camera.getCameraID(), t);
			// Any failure, including file, socket or callback errors, is logged and rethrown as a
			// CameraException. The streams are still closed in the finally block.
			throw new CameraException("Firmware Update for camera " + camera.getCameraID() + " failed", 1, t); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (fileIn != null) {
				try { fileIn.close(); } catch (IOException e) { /* ignored */ }
			}
			if (camOut != null) {
				try { camOut.close(); } catch (IOException e) { /* ignored */ }
			}
			if (camIn != null) {
				try { camIn.close(); } catch (IOException e) { /* ignored */ }
			}
		}
	}
	
	/**
	 * Generate authorization header to be sent to the camera for the specified
	 * method and URI.
	 */
	private String generateAuthorizationHeader(
			String wwwAuthenticateHeader, 
			String username,
			String password, 
			String method,
			String uri) {
		
		String authorization = null;
		if (wwwAuthenticateHeader == null) {
			authorization = HttpSecurityHelper.generateBasicAuthorization(username, password);
		}
		else if (wwwAuthenticateHeader.startsWith("Digest ")) {
			authorization = HttpSecurityHelper.generateDigestAuthorization(username, password, wwwAuthenticateHeader, method, uri);
		}
		else if (wwwAuthenticateHeader.startsWith("Basic ")) {
			authorization =	HttpSecurityHelper.generateBasicAuthorization(username, password);
		}
		
		return "Authorization: " + authorization;
	}
	

	/**
	 * Extract name/value pairs from the Map and 
	 * return the URI encoded values. 
	 */
	private String encodeURIParameters(Map map) {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (Iterator i = map.entrySet().iterator(); i.hasNext(); ++index) {
			Map.Entry entry = (Map.Entry)i.next();
			// "&" separates pairs, so it is not placed before the first pair.
			if (index > 0) {
				sb.append("&"); //$NON-NLS-1$
			}
			sb.append(entry.getKey())
				.append("=") //$NON-NLS-1$
				.append(entry.getValue());
		}
		// The key=value pairs are joined first and the result is URL-encoded once. Individual keys
		// and values are not encoded separately.
		return URLEncoder.encode(sb.toString());
	}
	
	/**
	 * Parses stream profile from the given properties.
	 * @param props the list with profile parameters.
	 * @param index the index of the profile to parse.
	 * @return the profile object or <code>null</code>
	 *         if such profile doesn't exist
	 */
	private StreamProfile parseStreamProfile(Map props, int index) {
		String prefix = "root.StreamProfile.S" + index; //$NON-NLS-1$
		
		String name = (String)props.get(prefix + ".Name"); //$NON-NLS-1$
		// A profile exists only if both its Name and Parameters entries are present. A missing
		// entry ends the enumeration in readStreamProfiles, so later slots are not read.
		if (name == null) {
			return null;
		}
		
		String parameters = (String)props.get(prefix + ".Parameters"); //$NON-NLS-1$
		if (parameters == null) {
			return null;
		}
		
		StreamProfile profile = new StreamProfile(name);
		
		Map profilesParameters = extractCameraParameters0(parameters, "&"); //$NON-NLS-1$

		// store the original index to be able to
		// create correct update request
		profilesParameters.put("index", "" + index); //$NON-NLS-1$ //$NON-NLS-2$
		
		// cleanup  values
		String encoding    = (String)profilesParameters.remove("videocodec"); //$NON-NLS-1$
		String resolution  = (String)profilesParameters.remove("resolution"); //$NON-NLS-1$
		String compression = (String)profilesParameters.remove("compression"); //$NON-NLS-1$
		String fps = (String)profilesParameters.remove("fps"); //$NON-NLS-1$
		
		// filter values
		if (encoding != null) {
			// This is the inverse of the mapping in updateStreamProfile: the camera's codec names
			// become the driver's names ("h264" to "H.264", "jpeg" to "mjpeg"). Unknown codecs
			// pass through unchanged.
			if (encoding.equals("h264")) { //$NON-NLS-1$ 
				encoding = "H.264"; //$NON-NLS-1$
			}
			else if (encoding.equals("mpeg4")) { //$NON-NLS-1$ 				
				encoding = "mpeg4"; //$NON-NLS-1$
			}
			else if (encoding.equals("jpeg")) { //$NON-NLS-1$ 				
				encoding = "mjpeg"; //$NON-NLS-1$
			}
			profile.setEncoding(encoding);
		}
		
		if (resolution != null) {
			profile.setResolution(resolution);
		}
		
		if (compression != null) {
			profile.setCompression(compression);
		}
		
		if (fps != null) {
			profile.setFPS(fps);
		}
		
		// store all other properties
		if (profilesParameters.size() > 0) {
			for (Iterator i = profilesParameters.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getValue() != null) {
					profile.setProperty((String)entry.getKey(), (String)entry.getValue());
				}
			}
		}
		
		return profile;
	}
	
	/**
	 * Appends the request properties to the given URI and returns the new URI.
	 */
	private static final String appendRequestProperties(String uri, Map props) {
		final StringBuilder sb = new StringBuilder(uri);
		
		synchronized (sb) {
			// append resolution
			char separator = '?';
			// If a resolution was appended, the first "?" has already been used, so later
			// parameters must start with "&".
			String resolution = getResolution(props, "width", "height"); //$NON-NLS-1$ //$NON-NLS-2$
			if (resolution != null) {
				separator = '&';
				sb.append("?resolution=").append(resolution); //$NON-NLS-1$
			}
	
			// append other supported properties
			appendURIParams(props, sb, separator);
		}
		
		return sb.toString();
	}
	
	/**
	 * Generate Image URI - JPG or Bitmap.
	 */
	private static final String generateImageURI(Map props) {
		// Only "bitmap" selects the bitmap CGI; every other or missing format uses the JPEG CGI.
		final boolean bitmap = props != null && "bitmap".equals(props.remove("image.format")); //$NON-NLS-1$ //$NON-NLS-2$
		final StringBuilder sb =  bitmap ? 
				new StringBuilder("/axis-cgi/bitmap/image.cgi") : new StringBuilder("/axis-cgi/jpg/image.cgi"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// append resolution
		String resolution = getResolution(props, "width", "height"); //$NON-NLS-1$ //$NON-NLS-2$
		char separator = '?';
		if (resolution != null) {
			separator = '&';
			sb.append("?resolution=").append(resolution); //$NON-NLS-1$
		}
		
		// append other supported properties
		appendURIParams(props, sb, separator);
		
		return sb.toString();
	}
	
	/**
	 * Get the resolution from the provided properties.
	 * 
	 * @param props the properties with resolution width and height.
	 * @return the resolution format WIDTHxHEIGTH.
	 */
	private static final String getResolution(final Map props, String widthKey, String heightKey) {
		if (props != null) {
			// Width and height are removed so appendURIParams does not send them a second time.
			// Both are removed even when only one is present, so a lone width is dropped.
			Object width = props.remove(widthKey);
			Object height = props.remove(heightKey);
			
			if (width != null && height != null) {
				return width + "x" + height; //$NON-NLS-1$
			}
		}
		
		return null;
	}
	
	/**
	 * From the returned information from
	 * the camera extract the values for the interesting
	 * fields into Map
	 */
	private final Map extractCameraParameters(String parametersData) {
		return extractCameraParameters0(parametersData, "\n\r\t"); //$NON-NLS-1$
	}
	
	/**
	 * Parses the parameters with the provided delimiters.
	 */
	private final Map extractCameraParameters0(String parametersData, String deliter) {
		// extract important name value pairs
		String pair = null;
		int index = -1;
		StringTokenizer pairs = new StringTokenizer(parametersData, deliter);
		// Keys and values are trimmed; a duplicate key keeps the last value seen.
		Map parameters = new HashMap(10, 1.0f);
		while(pairs.hasMoreTokens()) {
			pair = pairs.nextToken();
			// Only the first '=' splits the pair, so values may themselves contain '='. Tokens
			// without '=' are skipped and logged.
			index = pair.indexOf('=');
			if (index < 0) {
				if (log.getLogLevel() >= 2) {
					log.warning("The meta info token format is unknown. It must be <key>=<value>" 
							+ ": " + pair, null); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else {
				parameters.put(
						pair.substring(0, index).trim(), 
						pair.substring(index + 1).trim());
			}
		}
		return parameters;
	}

	/**
	 * Sends the request to the camera and returns the response text.
	 * @param camera the camera.
	 * @param file the file to be append to the result URI as parameter.
	 * @param hasResponse whether a response body is expected.
	 * @param checkErrorMessage whether a response starting with "Error" fails the request.
	 * @param timeout the timeout of the request, 0 for the default one.
	 * @return the response of the HTTP request or <code>null</code> if no response is expected.
	 * @throws IOException throw if IO exception occurred.
	 */
	private final String processURI(Camera camera, String file, 
			boolean hasResponse, boolean checkErrorMessage, long timeout) throws IOException, CameraException {
		// hasResponse is passed for both trailing flags, so a request that expects no body also
		// asks HttpUtil for no response handling. A timeout of 0 or less selects the overload
		// without a timeout.
		HttpResponse response = timeout > 0 ? 
				HttpUtil.processURI(camera, file, timeout, hasResponse, hasResponse) :
				HttpUtil.processURI(camera, file, hasResponse, hasResponse);
				
		if (hasResponse) {
			// A 204 No Content reply becomes an empty string, so callers get "" rather than the
			// "No response message" IOException below.
			String message = response.getCode() == HttpURLConnection.HTTP_NO_CONTENT ? 
					"" : response.getContentAsString(); //$NON-NLS-1$
			if (message != null) {
				// Error detection relies only on the text prefix. A body starting with "Error"
				// fails the call even when the HTTP status was success. Callers that pass
				// checkErrorMessage=false accept any body.
				if (checkErrorMessage && message.startsWith("Error")) { //$NON-NLS-1$
					throw new IOException("URI: " + file + "\nResponse message: " + message); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else {
					return message;
				}
			}
			else {
				throw new IOException("URI: " + file + "\nNo response message!"); //$NON-NLS-1$  //$NON-NLS-2$
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Appends the Map's parameters to the given buffer.
	 * @param map the properties to be converted to URI params.
	 * @param sb the buffer to append the params.
	 * @param separator the separator to use before the parameters.
	 * @return the same StringBuilder instance.
	 */
	private static final StringBuilder appendURIParams(final Map map,
			final StringBuilder sb, char separator) {
		
		if (map != null) {
			for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String key = (String) entry.getKey();
				// Every remaining map value is sent through toString(), so non-String values such
				// as Integer are accepted.
				String val = entry.getValue().toString();

				sb.append(separator).append(URLEncoder.encode(key)).append('=')
					.append(URLEncoder.encode(val));
				separator = '&';
			}
		}

		return sb;
	}
	
	/**
	 * @return true if MPEG formats are supported.
	 */
	private final boolean isMPEGSupported(Camera camera) {		
		// Presence of the key is what counts; its value is never checked.
		return getCameraInfo(camera).get(CACHE_DOES_MPEG) != null;
	}
	
	/**
	 * Does the array contains provided value.
	 * @param values the array with values.
	 * @param value the value to check for.
	 * @return true if the value is contained in the array
	 *         or if the array or the value is <code>null</code>.
	 */
	private static final boolean contains(final String[] values, final String value) {
		// A null array or null value counts as contained. A missing format or protocol therefore
		// passes every validation that uses this method.
		if (values == null || value == null) {
			return true;
		}
		
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get the quality parameter and validates its 
	 * type and value.
	 */
	private int getQuality(final Map params) {
		if (params == null) {
			return -1;
		}
		
		final Object quality = params.remove("quality"); //$NON-NLS-1$
		
		// Quality may be a Number or a numeric String. Any other type, or no entry, yields -1,
		// meaning no compression parameter.
		if (quality instanceof Number) {
			return ((Number)quality).intValue();
		}
		else if (quality instanceof String) {
			try {
				return Integer.parseInt(quality.toString());
			} catch (final Exception e) {
				throw new IllegalArgumentException("Invalid quality parameter: quality"); //$NON-NLS-1$
			}
		}
		
		return -1;
	}
	
}
