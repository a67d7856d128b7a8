package com.zalnoren.mbs.impl.services.cameras.mobotix;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.cameras.util.HttpResponse;
import com.zalnoren.mbs.services.cameras.util.HttpUtil;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Contains a set of methods used by {@link MobotixDriver} instance to generate
 * appropriate URIs and to process responses returned the camera.
 */
final class MobotixDriverHelper implements CameraConstants,
		MobotixDriverConstants {

	/** Default camera resolutions as width/height pairs */
	private static final int[] DEFAULT_RESOLUTIONS = new int[] { 1280, 960,
		1024, 768, 768, 576, 704, 576, 640, 480, 384, 288, 352, 288, 320, 240,
		160, 120 };

	/** Pan/Tilt/Zoom mode */
	private int mode = 0;

	/** Counter appended to each move request. */
	private int rand;

	/** Pan/Tilt/Zoom coordinates */
	private HashMap coordinates = new HashMap();

	/** Log instance used by the driver */
	private final Log log;

	MobotixDriverHelper(Log log) {
		this.log = log;
	}

	/**
	 * Verifies whether a given camera supports Pan/Tilt/Zoom features.
	 * @param camera the camera to be verified
	 * @return <tt>true/false</tt> depending on whether a given camera supports
	 *         Pan/Tilt/Zoom features
	 */
	boolean supportsPTZ(Camera camera) {
		try {
			// Any response, even an empty 204 body, counts as PTZ support; any failure counts as
			// no support.
			return processURI(camera, CGI_PTZ, true) != null;
		} catch (Throwable t) {
			if (log.getLogLevel() >= 2) {
				log.warning("Pan/Tilt/Zoom request for camera " +
					camera.getCameraID() + " failed", t);
			}
			return false;
		}
	}

	/**
	 * Verifies whether a given camera is currently online.
	 * A {@link CameraException} raised by the request is rethrown; any other
	 * failure results in <tt>false</tt>.
	 * @param camera the camera to be examined
	 * @return <tt>true/false</tt> depending on whether the camera responded
	 * @throws CameraException if the request fails with a camera error
	 */
	boolean isOnline(Camera camera) throws CameraException {
		try {
			return processURI(camera, CGI_ONLINE, true) != null;
		} catch (CameraException ex) {
			if (log.getLogLevel() >= 4) {
				log.debug("Online (isConnected) request for camera " +
					camera.getCameraID() + " failed", ex);
			}
			throw ex;
		} catch (Throwable ex) {
			if (log.getLogLevel() >= 4) {
				log.debug("Online (isConnected) request for camera " +
					camera.getCameraID() + " failed", ex);
			}
			return false;
		}
	}

	/**
	 * This method is basically used by the {@link MobotixDriver} instance to
	 * generate appropriate video streaming URLs.
	 * @param camera camera the target <code>Camera</code> instance used to
	 *        generate URI instance pointing to given Mobotix camera. Any URI
	 *        parameters are accepted by this method.
	 * @return a <code>URL</code> instance pointing to given Mobotix camera.
	 * @throws CameraException if the URL cannot be constructed.
	 */
	URL getVideoURL(Camera camera, Map props) throws CameraException {
		// Keys are removed while the URL is built, so the work is done on a copy to leave the
		// caller's map unchanged.
		Map propsCopy = props == null ? null : new HashMap(props);
		String format = propsCopy != null
			? (String) propsCopy.remove("video.format") : null;
		String protocol = propsCopy == null ? null
				: (String) propsCopy.remove("url.protocol");

		// Only http and https are checked against the camera's protocol; any other protocol name
		// passes through to the stream URL.
		if ((protocol != null)
			&& ((protocol.equals("http") || protocol.equals("https")))
			&& !protocol.equals(CameraUtil.getCameraHTTPProtocol(camera))) {
			throw new IllegalArgumentException(
				"Invalid URL protocol: " + protocol);
		}

		// The ActiveX format ignores every other property and returns a fixed URL.
		if ("activex".equals(format)) {
			try {
				return CameraUtil.createURI(camera, CGI_ACTIVEX);
			} catch (IOException e) {
				throw new CameraException("Cannot construct URL",
					3, e);
			}
		}
		try {
			return CameraUtil.createURI(camera, generateVideoURI(camera,
				propsCopy));
		} catch (IOException e) {
			throw new CameraException("Cannot construct URL",
				3, e);
		}
	}

	/**
	 * This method is basically used by the {@link MobotixDriver} instance to
	 * generate appropriate image URLs.
	 * @param camera the target <code>Camera</code> instance used to generate
	 *        URI instance pointing to given Mobotix camera. Any URI parameters
	 *        are accepted by this method.
	 * @return a <code>URL</code> instance pointing to given Mobotix camera.
	 * @throws CameraException if the URL cannot be constructed.
	 */
	URL getImageURL(Camera camera, Map props) throws CameraException {
		Map propsCopy = props == null ? null : new HashMap(props);
		String protocol = propsCopy == null ? null : (String) propsCopy
				.remove("url.protocol");

		// Unlike video, any protocol that differs from the camera's HTTP protocol is rejected for
		// images.
		if ((protocol != null)
			&& !protocol.equals(CameraUtil.getCameraHTTPProtocol(camera))) {
			throw new IllegalArgumentException("Unsupported image protocol: "
				+ protocol);
		}

		try {
			return CameraUtil.createURI(camera, generateImageURI(camera,
				propsCopy));
		} catch (IOException e) {
			throw new CameraException("Cannot construct URL",
				3, e);
		}
	}

	/**
	 * Returns array containing the protocols supported in the image and video
	 * URIs provided by given Mobotix camera.
	 * @param camera the target <code>Camera</code> instance
	 * @return Array containing the protocols supported in the image and video
	 *         URIs.
	 */
	String[] getURLProtocols(Camera camera) {
		return new String[] { CameraUtil.getCameraHTTPProtocol(camera) };
	}

	/**
	 * Returns all device specific parameters in a raw form, grouped by
	 * configuration section.
 	 * @param camera the target <code>Camera</code> instance
 	 * @return Map instance with all device specific parameters. Returns
 	 *         <tt>null</tt> in case no parameters are available.
	 * @throws CameraException if listing the sections or their parameters
	 *         fails.
	 */
	Map getCameraRawMetaInfo(Camera camera, Map properties) throws CameraException {
		// The caller's map is only read here, so no copy is made.
		String protocol = properties == null ? null
				: (String) properties.get("url.protocol");

		if ((protocol != null)
			&& !protocol.equals(CameraUtil.getCameraHTTPProtocol(camera))) {
			throw new IllegalArgumentException("Unsupported URL protocol : "
				+ protocol);
		}

		Map parameters = new HashMap(10, 1f);
		Map sectionParameters = null;
		String section = null;
		String[] sections = null;

		try {
			sections = getSectionsList(camera);
			for (int i = 0; i < sections.length; i++) {
				section = sections[i];

				// Each section costs one HTTP request; a section with no parameters is left out of
				// the result.
				sectionParameters = extractCameraParameters(processURI(camera,
					CGI_LIST_SECTION_PARAMETERS + section, true));

				if (sectionParameters != null) {
					parameters.put(section, sectionParameters);
				}
			}
		} catch (CameraException ex) {
			if (log.getLogLevel() >= 2) {
				log.warning("List parameters request for camera " +
					camera.getCameraID() + " failed", ex);
			}
			throw ex;
		} catch (Throwable t) {
			throw new CameraException("List parameters request for camera " +
				camera.getCameraID() + " failed", 1, t);
		}

		// A camera with no parameters in any section gives null, not an empty map.
		if (parameters.size() == 0) {
			return null;
		}

		return parameters;
	}

	/**
	 * Returns the array containing all configuration sections available in a
	 * given Mobotix camera.
	 * @param camera the target <code>Camera</code> instance
	 * @return the array containing all configuration sections available in a
	 *         given Mobotix camera
	 * @throws IOException thrown by {@link #processURI(Camera, String, boolean)}
	 * @throws CameraException if the camera returns an unexpected response
	 */
	private String[] getSectionsList(Camera camera) throws IOException,
			CameraException {
		String response = processURI(camera, CGI_LIST_SECTIONS, true);
		// The expected response is a header line, one line per section, and a trailing instruction
		// line of two further lines, so there are length - 3 sections.
		StringTokenizer lines = new StringTokenizer(response, "\n\r\t");
		int length = lines.countTokens();

		if (length >= 4
			&& lines.nextToken().equals(
				"INF: These sections are available for remote configuration:")) {
			// The array is sized in advance; if the footer line comes early, the remaining entries
			// stay null.
			String[] result = new String[length - 3];

			int i = 0;
			String line = null;

			while (lines.hasMoreTokens() && i < length - 3) {
				line = lines.nextToken();
				if (line
						.equals("INF: Use the following command to view parameters of a certain section.")) {
					break;
				}
				// The first 7 characters of each line are dropped as a fixed prefix, so a line
				// shorter than 7 characters throws.
				result[i++] = line.substring(7);
			}
			return result;
		} else {
			throw new CameraException("Unexpected response when listing sections.",
				1, null);
		}
	}

	/**
	 * Moves the camera view up.
	 * @param camera the target <code>Camera</code> instance
	 * @throws CameraException if the resolution or move request fails.
	 */
	void moveUp(Camera camera) throws CameraException {
		int[] size;

		if (getCurrentResolution(camera, size = new int[2])) {
			// An upward move clicks one eighth of the height from the top; for example, 960 >> 3 =
			// 120.
			int y = size[1] >> 3;
			// Coordinates are stored per camera so the other axis keeps its last value between
			// moves.
			coordinates.put(camera.getCameraID() + "y", new Integer(y));
			move(camera, size);
		}
	}

	/**
	 * Moves the camera view down.
	 * @param camera the target <code>Camera</code> instance
	 * @throws CameraException if the resolution or move request fails.
	 */
	void moveDown(Camera camera) throws CameraException {
		int[] size;

		if (getCurrentResolution(camera, size = new int[2])) {
			// A downward move clicks one eighth of the height from the bottom; for example, 960 -
			// 120 = 840.
			int y = size[1] - (size[1] >> 3);
			coordinates.put(camera.getCameraID() + "y", new Integer(y));
			move(camera, size);
		}
	}

	/**
	 * Moves the camera view left.
	 * @param camera the target <code>Camera</code> instance
	 * @throws CameraException if the resolution or move request fails.
	 */
	void moveLeft(Camera camera) throws CameraException {
		int[] size;

		if (getCurrentResolution(camera, size = new int[2])) {
			int x = size[0] >> 3;
			coordinates.put(camera.getCameraID() + "x", new Integer(x));
			move(camera, size);
		}
	}

	/**
	 * Moves the camera view right.
	 * @param camera the target <code>Camera</code> instance
	 * @throws CameraException if the resolution or move request fails.
	 */
	void moveRight(Camera camera) throws CameraException {
		int[] size;

		if (getCurrentResolution(camera, size = new int[2])) {
			int x = size[0] - (size[0] >> 3);
			coordinates.put(camera.getCameraID() + "x", new Integer(x));
			move(camera, size);
		}
	}

	/**
	 * Calls {@link #zoom(Camera, String)} with predefined argument.
	 * @param camera the target <code>Camera</code> instance
	 * @throws CameraException if the zoom request fails
	 */
	void zoomIn(Camera camera) throws CameraException {
		zoom(camera, ZOOM_IN);
	}

	/**
	 * Calls {@link #zoom(Camera, String)} with predefined argument.
	 * @param camera the target <code>Camera</code> instance
	 * @throws CameraException if the zoom request fails
	 */
	void zoomOut(Camera camera) throws CameraException {
		zoom(camera, ZOOM_OUT);
	}

	/**
	 * Used by both {@link #zoomIn(Camera)} and {@link #zoomOut(Camera)}.
	 * @param camera the target <code>Camera</code> instance
	 * @param zoom the zoom direction (<tt>in/out</tt>)
	 * @throws CameraException if {@link #processURI(Camera, String, boolean)}
	 *         throws {@link IOException}.
	 */
	private final static void zoom(Camera camera, String zoom)
			throws CameraException {
		try {
			processURI(camera, CGI_ZOOM + zoom, false);
		} catch (IOException e) {
			// The IOException is not passed on as the cause, so its message is lost.
			throw new CameraException("Zoom reguest for camera " +
				camera.getCameraID() + " failed", 1,
				null);
		}
	}

	/**
	 * Called by the public Pan/Tilt/Zoom methods.
	 * @param camera the target <code>Camera</code> instance
	 * @param size the array with camera resolution - size[0]=width,
	 *        size[1]=height
	 * @throws CameraException if {@link IOException} is thrown by
	 *         {@link #processURI(Camera, String, boolean)}
	 */
	private void move(Camera camera, int[] size) throws CameraException {
		Object x = coordinates.get(camera.getCameraID() + "x");
		Object y = coordinates.get(camera.getCameraID() + "y");

		// An axis that has never been moved defaults to the image centre; for example, 1280 >> 1 =
		// 640.
		if (x == null) {
			x = Integer.toString(size[0] >> 1);
		}

		if (y == null) {
			y = Integer.toString(size[1] >> 1);
		}

		try {
			// The rand counter makes each click URL unique; it is not synchronized and wraps on
			// overflow.
			processURI(camera, "/control/click.cgi?y=" + y + "&x=" + x + "&mode="
				+ mode + "&rand=" + (rand++), false);
		} catch (IOException e) {
			throw new CameraException("Move reguest for camera " +
				camera.getCameraID() + " failed", 1,
				null);
		}
	}

	/**
	 * Returns the current Video Source image resolution.
	 * @param camera the target <code>Camera</code> instance
	 * @param size the array for storing camera image resolution (size[0] -
	 *        width; size[1] - height)
	 * @return whether the resolution could be read
	 * @throws CameraException if the {@link IOException} is thrown by
	 *         {@link #processURI(Camera, String, boolean)}
	 */
	private boolean getCurrentResolution(Camera camera, int[] size)
			throws CameraException {
		try {

			String ssize = processURI(camera, CGI_READ_IMAGESIZE, true);
			ssize = ssize == null ? "" : ssize;

			// Spaces, '#', '=', 'x' and punctuation are all delimiters, so a line of the form
			// key=WxH splits into the key, the width and the height.
			StringTokenizer tokens = new StringTokenizer(ssize, "\n\r\t #.,=x");

			// Fewer than three tokens means the size could not be read; the caller then skips the
			// move without an error.
			if (tokens.countTokens() < 3) {
				return false;
			}

			tokens.nextToken();
			// A non-numeric token throws NumberFormatException, which the caller wraps as a
			// CameraException.
			size[0] = Integer.parseInt(tokens.nextToken().trim());
			size[1] = Integer.parseInt(tokens.nextToken().trim());

			return true;
		} catch (IOException ioe) {
			throw new CameraException("Image size request for camera " +
				camera.getCameraID() + " failed", 1,
				ioe);
		}
	}

	/**
	 * Performs some resolution and parameters concatentation and returns the
	 * constructed URI part.
	 * @param camera the target <code>Camera</code> instance
	 * @param props the video URI parameters
	 * @return appropriate Motion JPEG URI extracted from the given properties
	 *         map
	 */
	private final String generateVideoURI(Camera camera, Map props) {
		// Defaults are added only for keys the caller left out; props is already a private copy,
		// so it can be changed in place.
		if (props == null) {
			props = new HashMap(3, 1f);
		}

		// default stream parameters
		if (!props.containsKey("stream")) {
			props.put("stream", "full");
		}
		if (!props.containsKey("jpheaderupdate")) {
			props.put("jpheaderupdate", "1");
		}
		if (!props.containsKey("fps")) {
			props.put("fps", "6");
		}

		StringBuilder sb = new StringBuilder(CGI_MJPEG);
		synchronized (sb) {
			char separator = '?';
			// The resolution keys are removed here, before the remaining properties are appended,
			// so width and height are never sent twice.
			String resolution = getResolution(camera, props, "width",
				"height");
			if (resolution != null) {
				separator = '&';
				sb.append("?size=").append(resolution);
			}

			appendURIParams(props, sb, separator);
		}

		return sb.toString();
	}

	/**
	 * Performs some resolution and parameters concatentation and returns the
	 * constructed URI part.
	 * @param camera the target <code>Camera</code> instance
	 * @param props the image URI parameters
	 * @return appropriate image URI extracted from the given properties map
	 */
	private final String generateImageURI(Camera camera, Map props) {
		StringBuilder sb = new StringBuilder(CGI_JPEG);
		synchronized (sb) {
			char separator = '?';
			String resolution = getResolution(camera, props, "width",
				"height");
			if (resolution != null) {
				separator = '&';
				sb.append("?size=").append(resolution);
			}

			appendURIParams(props, sb, separator);
		}
		return sb.toString();
	}

	/**
	 * Returns the the constructed resolution or <tt>customize</tt> value
	 * depending on camera resolution and given parameters.
	 * @param camera the target <code>Camera</code> instance
	 * @param props the resolution properties map (must be product of image URI
	 *        parameters)
	 * @param widthKey the property key used for the image width
	 * @param heightKey the property key used for the image height
	 * @return <tt>null</tt> if no image resolution parameters are provided
	 *         or <tt>customize</tt> value
	 */
	private final String getResolution(Camera camera, Map props,
			String widthKey, String heightKey) {
		if (props != null) {
			// remove removes the received value from the property map
			Integer width = (Integer) props.remove(widthKey);
			Integer height = (Integer) props.remove(heightKey);

			// A resolution is sent only when both width and height are given; with just one, that
			// value is still dropped.
			if (width != null && height != null) {
				String resolution = width + "x" + height;

				// generating the resolution (or customize value) returned
				if (isDefaultResolution(width.intValue(), height.intValue())) {
					return resolution;
				} else {
					// A non-default size is first written to the camera and the stream then asks
					// for "customize"; if that write fails, no size is sent.
					return customizeResolution(camera, resolution);
				}
			}
		}

		return null;
	}

	/**
	 * Returns <tt>true</tt> if one of default Mobotix camera resolutions is used
	 * or <tt>false</tt> otherwise. The default Mobotix resolution is stored in
	 * the {@link #DEFAULT_RESOLUTIONS} array.
	 * @param width the width of the image size parameter in the image streaming
	 *        URI
	 * @param height the height of the image size parameter in the image
	 *        streaming URI
	 * @return <tt>true</tt> if one of default Mobotix camera resolutions is
	 *         used or <tt>false</tt> otherwise
	 */
	private final static boolean isDefaultResolution(int width, int height) {
		// The array holds width and height pairs, so the loop steps by 2; for example, 640x480
		// matches, but 640x576 does not.
		for (int i = 0; i < DEFAULT_RESOLUTIONS.length; i += 2) {
			if (width == DEFAULT_RESOLUTIONS[i]
				&& height == DEFAULT_RESOLUTIONS[i + 1]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Customizes given resolution on the camera.
	 * @param camera the target camera
	 * @param resolution the resolution to be customized
	 * @return the customized value or <tt>null</tt> if customization fails for
	 *         some reason (e.g. communication error).
	 */
	private final String customizeResolution(Camera camera, String resolution) {
		try {
			processURI(camera, CGI_CUSTOMIZE_IMAGESIZE + resolution, false);
			return RESOLUTION_CUSTOMIZE;
		} catch (Exception ioe) {
			if (log.getLogLevel() >= 2) {
				log.warning("Customize image size request for camera " +
					camera.getCameraID() + " failed", ioe);
			}
			return null;
		}
	}

	/**
	 * Returns the key - value map based on the INFO response.
	 * @param parametersData the string including new line separated parameters
	 * @return the key - value map based on the INFO response
	 * @throws CameraException if some faulty parameter definition is received
	 */
	private final static Map extractCameraParameters(String parametersData)
			throws CameraException {
		String pair = null;
		int index = -1;
		int comment = -1;
		StringTokenizer pairs = new StringTokenizer(parametersData, "\n\r\t");
		Map parameters = new HashMap(10, 1f);

		while (pairs.hasMoreTokens()) {
			pair = pairs.nextToken();

			// Info and comment lines are skipped; every other line must contain '=' or the whole
			// section fails.
			if (!pair.startsWith(SECTION_INFO_MARKER)
				&& !pair.startsWith(SECTION_COMMENT_MARKER)) {
				index = pair.indexOf('=');
				// A trailing '#' comment is cut off and the value trimmed; a value with no comment
				// keeps its whitespace.
				comment = pair.indexOf("#");

				if (index < 0) {
					throw new CameraException(
						"Invalid parameters format received : " + pair,
						1, null);
				}

				// index + 1 to ignore '=' character
				parameters
					.put(
						pair.substring(0, index),
						comment != -1 ? pair.substring(index + 1, comment).trim()
								: pair.substring(index + 1));
			}
		}

		// A section made up only of info and comment lines gives null, so the caller leaves it
		// out.
		if (parameters.size() == 0) {
			return null;
		}

		return parameters;
	}

	/**
	 * Sends a request for the given file to the camera.
	 * @param camera the target <tt>Camera</tt> instance
	 * @param file the file to append to the camera's URL
	 * @param hasResponse whether the response message is expected; when
	 *        <tt>false</tt> the response is not read.
	 * @return the response message returned by Mobotix or <tt>null</tt> if no
	 *         response is required
	 * @throws IOException if the returned response message starts with
	 *         <tt>Error</tt> or no response message is available
	 * @throws CameraException if the request cannot be processed
	 */
	private final static String processURI(Camera camera, String file,
			boolean hasResponse) throws IOException, CameraException {
		HttpResponse response = null;

		URL url = CameraUtil.createURI(camera, file);

		// Requests that expect a reply time out after 3000 ms; fire-and-forget requests pass -1
		// and false flags and are not read.
		response = hasResponse ? HttpUtil.processURI(camera, url, 3000L, true,
			true) : HttpUtil.processURI(camera, url, -1L, false, false);

		if (hasResponse) {
			// A 204 reply counts as an empty but valid response, so it is not treated as a missing
			// body.
			String message = response.getCode() == 204 ? ""
					: response.getContentAsString();

			if (message != null) {
				// The camera reports failures in the body, so a body starting with "Error" becomes
				// an IOException.
				if (message.startsWith("Error")) {
					throw new IOException("URI: " + file + "\nResponse message: " + message);
				}

				return message;
			} else {
				throw new IOException("URI: " + file + "\nNo response message!");
			}
		}

		return null;
	}

	/**
	 * Adds the properties from the property map to the URI.
	 * @param map the property key-value pairs
	 * @param sb the URI to add them to
	 * @param separator first separator character
	 * @return parameters added to <code>sb</code>
	 */
	private final static StringBuilder appendURIParams(Map map,
			StringBuilder sb, char separator) {
		if (map != null) {
			for (Iterator i = map.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				// A null value throws NullPointerException. The order of parameters follows the
				// HashMap and is not fixed.
				String val = map.get(key).toString();
				sb.append(separator).append(URLEncoder.encode(key))
					.append('=').append(URLEncoder.encode(val));
				separator = '&';
			}
		}

		return sb;
	}
}
