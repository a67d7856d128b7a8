/*
 * Speaks to a Panasonic camera over its HTTP CGI: each query builds a request path, sends it
 * through processURI and parses the plain-text reply into a map, a list of names or an int array.
 * Replies take a few forms: lines or whitespace tokens of "key:value", a "Data:" prefix before a
 * value, or a "Return:" prefix before a status number. The helper keeps no state, so every query
 * makes a fresh request; listing presets alone makes eight. Some methods log a failure and fall
 * back to an empty or false result, while others throw so the driver can wrap the error.
 */
package com.zalnoren.mbs.impl.services.cameras.panasonic;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.cameras.util.HttpResponse;
import com.zalnoren.mbs.services.cameras.util.HttpUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class PanasonicDriverAccessHelper {

	protected PanasonicDriverAccessHelper() {
	}

	/**
	 * Any failure is logged as a warning and the map filled so far is returned, possibly empty, so
	 * this method never throws.
	 */
	protected Map readCameraInfo(Camera panasonicCamera) {
		Map infoTable = new HashMap();
		String address = (String) panasonicCamera.getProperties().get("address");

		try {
			String data = processURI(panasonicCamera, "/Get?Func=Model&Kind=1", true, true);

			Map map = parseParamsResponse(data);
			String hardwareVerion = (String) map.get("ModelName");
			if (hardwareVerion != null) {
				infoTable.put("hardware.version", hardwareVerion);
			}
			String firmwareVersion = (String) map.get("AplFirm");
			if (firmwareVersion != null) {
				infoTable.put("firmware.version", firmwareVersion);
			}
			LogUtil.INFO("Panasonic camera info: " + infoTable + ". Camera address: " + address);
		} catch (Exception e) {
			LogUtil.WARNING(
					"Panasonic to read IPCAM camera info. Camera address: " + address + ". Reason: " + e.getMessage(),
					null);
		}

		return infoTable;
	}

	public boolean isOnline(Camera panasonicCamera) throws CameraException {
		try {
			// Error checking is off here, so a reply starting with "Error" still counts as online;
			// only a failed request or a missing body means offline.
			processURI(panasonicCamera, "/Get?Func=CameraName&Kind=1", true, false);
			return true;
		} catch (CameraException t) {
			if (LogUtil.DEBUG) {
				LogUtil.DEBUG(
						"Offline camera: " + panasonicCamera.getCameraID() + "; Test URL: "
								+ "/Get?Func=CameraName&Kind=1", t);
			}
			throw t;
		} catch (Throwable t) {
			if (LogUtil.DEBUG) {
				LogUtil.DEBUG(
						"Offline camera: " + panasonicCamera.getCameraID() + "; Test URL: "
								+ "/Get?Func=CameraName&Kind=1", t);
			}
			return false;
		}
	}

	/**
	 * contain looks for the whole parsed PTZF byte among the values in the zoom constant array
	 * rather than testing bits. Only a CameraException or IOException is logged and mapped to
	 * false.
	 */
	public boolean isZoomSupported(Camera panasonicCamera) {
		try {
			return contain(PanasonicDriverConstants.CAMERA_PTZF_FUNCTION_ZOOM, getCameraPTZFSupport(panasonicCamera));
		} catch (CameraException ce) {
			LogUtil.ERROR("An error while the zoom support was checked!", ce);
			return false;
		} catch (IOException ioe) {
			LogUtil.ERROR("An error while the zoom support was checked!", ioe);
			return false;
		}
	}

	public boolean isMoveSupported(Camera panasonicCamera) {
		try {
			return contain(PanasonicDriverConstants.CAMERA_PTZF_FUNCTION_MOVE, getCameraPTZFSupport(panasonicCamera));
		} catch (CameraException ce) {
			LogUtil.ERROR("An error while the move support was checked!", ce);
			return false;
		} catch (IOException ioe) {
			LogUtil.ERROR("An error while the move support was checked!", ioe);
			return false;
		}
	}

	public Map getCameraRawMetaInfo(Camera panasonicCamera) throws IOException, CameraException {
		String validResolutions = processURI(panasonicCamera, "/Get?Func=VDelivery&Kind=1",
				true, true);
		if (null == validResolutions) {
			return null;
		}

		Map rawMetaInfo = new Hashtable();
		// Tokens are split on whitespace and then at the first colon, so "a:1 b:2" gives {a=1,
		// b=2} and "k:v:w" gives k mapped to "v:w"; a repeated key keeps its last value.
		StringTokenizer metaInfoTokenizer = new StringTokenizer(validResolutions);

		String currentToken = null;
		int currentSeparatorIndex = 0;
		while (metaInfoTokenizer.hasMoreTokens()) {
			currentToken = metaInfoTokenizer.nextToken();

			currentSeparatorIndex = currentToken.indexOf(':');
			// A colon at the very start or the very end, as in ":y" or "x:", leaves the key or the
			// value empty, so the token is logged and skipped.
			if (currentSeparatorIndex <= 0 || currentSeparatorIndex >= currentToken.length() - 1) {
				LogUtil.WARNING("The meta info token format is unknown. It must be <key>"
						+ ":" + "<value>: " + currentToken, null);
				continue;
			}

			rawMetaInfo.put(currentToken.substring(0, currentSeparatorIndex), currentToken
					.substring(currentSeparatorIndex + 1));
		}

		return rawMetaInfo;
	}

	public String[] getVideoFormats(Camera panasonicCamera) throws IOException, CameraException {
		String validResolutions = processURI(panasonicCamera, "/Get?Func=ValidResolution&Kind=1",
				true, true);
		List supportedVideoFormats = new ArrayList(4);
		// "activex" always comes first, whatever the reply holds.
		supportedVideoFormats.add("activex"); // All panasonics
		// supports Active X
		StringTokenizer resolutionsTokenizer = new StringTokenizer(validResolutions);
		String nextToken = null;
		while (resolutionsTokenizer.hasMoreTokens()) {
			nextToken = resolutionsTokenizer.nextToken();
			if (nextToken.startsWith("H264")) {
				supportedVideoFormats.add("H.264");
				continue;
			}
			if (nextToken.startsWith("MJPEG")) {
				supportedVideoFormats.add("mjpeg");
				continue;
			}
			if (nextToken.startsWith("MPEG4")) {
				supportedVideoFormats.add("mpeg4");
				supportedVideoFormats.add("application/x-rtsp-tunnelled");
				continue;
			}
		}
		return (String[]) supportedVideoFormats.toArray(new String[supportedVideoFormats.size()]);
	}

	public String[] getVideoProtocols(Camera panasonicCamera) throws IOException, CameraException {
		String videoForamts = processURI(panasonicCamera, "/Get?Func=ValidResolution&Kind=1", true,
				true);
		String httpProtocol = CameraUtil.getCameraHTTPProtocol(panasonicCamera);

		// "rtsp" is offered first only when "MPEG4" appears anywhere in the reply; the HTTP
		// protocol from CameraUtil is always included.
		return videoForamts != null && videoForamts.indexOf("MPEG4") != -1 ? new String[] {
				"rtsp", httpProtocol }
				: new String[] { httpProtocol };
	}

	public int[] getVideoResolutions(Camera panasonicCamera, String formatName) throws IOException, CameraException {
		String cameraURL;
		// The accepted names are the ones produced by getVideoFormats. An unknown name throws
		// IllegalArgumentException, which control passes on unchanged.
		if ("mjpeg".equals(formatName)) {
			cameraURL = "/Get?Func=ImageResolution&Kind=1&Mode=1";
		} else if ("mpeg4".equals(formatName) || "application/x-rtsp-tunnelled".equals(formatName)) {
			cameraURL = "/Get?Func=ImageResolution&Kind=1&Mode=0";
		} else if ("H.264".equals(formatName)) {
			cameraURL = "/Get?Func=ImageResolution&Kind=1&Mode=2";
		} else if ("activex".equals(formatName)) {
			// ActiveX has no resolution query, so no array is returned.
			return null;
		} else {
			throw new IllegalArgumentException("The video format is not supoprted: " + formatName);
		}

		String videoResolutions = processURI(panasonicCamera, cameraURL, true, true);

		return parseResolutions(videoResolutions);
	}

	public String[] getImageProtocols(Camera panasonicCamera) throws IOException {
		return new String[] { CameraUtil.getCameraHTTPProtocol(panasonicCamera) };
	}

	public int[] getImageResolutions(Camera panasonicCamera, String formatName) throws IOException, CameraException {
		if (!"jpeg".equals(formatName)) {
			throw new IllegalArgumentException("The still image format is not supported: " + formatName);
		}

		// Still JPEG uses the same Mode=1 query as MJPEG video.
		String imageResolutions = processURI(panasonicCamera, "/Get?Func=ImageResolution&Kind=1&Mode=1",
				true, true);

		return parseResolutions(imageResolutions);
	}
	
	// ------------------- presets support ---------------------------
	
	int presetsMaxCount(Camera camera)throws CameraException {
		// Fixed at eight slots; getPresets asks for Kind=1 through Kind=8.
		return 8;
	}
	
	int[] presetList(Camera camera)throws CameraException {
		try {
			Object[] presets = getPresets(camera);
			return (presets != null) ? (int[])presets[0] : new int[0];
		}catch(Exception e) {
			throw new CameraException("Presets list reguest for camera "+camera.getCameraID()+" failed", 1, e);
		}
	}
	
	String[] presetListNames(Camera camera) throws CameraException {
		try {
			Object[] presets = getPresets(camera);
			return (presets != null) ? (String[])presets[1] : new String[0];
		}catch(Exception e) {
			throw new CameraException("Presets list reguest for camera "+camera.getCameraID()+" failed. Reason: "+e.getMessage(), 1, e);
		}
	}
	
	/**
	 * Returns the parallel arrays {int[] slots, String[] names}. For example, if only slot 3
	 * replies "Data:Gate", the result is {[3], ["Gate"]}. Any slot whose request fails or replies
	 * "Error" aborts the whole listing, and the callers wrap that error in a CameraException.
	 */
	private Object[] getPresets(Camera camera)throws Exception {
		ArrayList indexList = new ArrayList();
		ArrayList nameList = new ArrayList();
		String presetData;
		String presetIndex = "/Get?Func=PresetName&Kind=";
		int ind = 0;
		for(int i=0; i<presetsMaxCount(camera); i++) {
			ind = i+1;
			presetData = processURI(camera, presetIndex+ind, true, true);
			if(presetData!=null && presetData.startsWith("Data:")) {
				// The five characters of "Data:" are cut off, and a name that is blank after
				// trimming marks an empty slot.
				String presetName = presetData.substring(5, presetData.length()).trim();
				if(presetName.length()>0) {
					indexList.add(new Integer(ind));
					nameList.add(presetName);
				}
			}
		}
		
		int[] indexArr = new int[indexList.size()];
		String[] nameArr = new String[indexList.size()];

		for(int i=0; i<indexList.size(); i++) {
			indexArr[i] = ((Integer)indexList.get(i)).intValue();
			nameArr[i] = (String)nameList.get(i);
		}
		
		return new Object[]{indexArr, nameArr};
	}
	
	void presetGoto(Camera camera, int index)throws CameraException {
		try {
			processURI(camera, "/nphControlCamera?Direction=Preset&PresetOperation=Move&Data="+index, true, true);
		}catch(Exception e) {
			throw new CameraException("Goto preset reguest for camera "+camera.getCameraID()+" failed. Reason: "+e.getMessage(), 1, e);
		}
	}

	void presetSave(Camera camera, int index, String name)throws CameraException {
		// A missing name defaults to "Preset" plus the index, for example "Preset3" for slot 3.
		if(name==null) name = "Preset"+index;
		
		try {
			String response = processURI(camera, "/Set?Func=PresetName&Kind="+index+"&Data="+name, true, true);
			int code = getReturnedCode(response);
			if(code<0) {
				throw new Exception("Error code: "+code);
			}
		}catch(Exception e) {
			throw new CameraException("Save preset reguest for camera "+camera.getCameraID()+" failed. Reason: "+e.getMessage(), 1, e);
		}
	}
	
	void presetRemove(Camera camera, int index)throws CameraException {
		try {
			// An empty Data value clears the slot's name, and getPresets skips blank names, so the
			// preset drops out of both lists.
			String response = processURI(camera, "/Set?Func=PresetName&Kind="+index+"&Data=", true, true);
			int code = getReturnedCode(response);
			if(code<0) {
				throw new Exception("Error code: "+code);
			}
		}catch(Exception e) {
			throw new CameraException("Remove preset reguest for camera "+camera.getCameraID()+" failed. Reason: "+e.getMessage(), 1, e);
		}
	}
	
	/**
	 * "Return:0" gives 0 and "Return: -1" gives -1 after the trim. A null reply or one without the
	 * prefix gives -99, which callers treat as failure. A non-numeric code throws
	 * NumberFormatException, which the callers' catch also wraps.
	 */
	private int getReturnedCode(String response) {
		if(response!=null && response.startsWith("Return:")) {
			String code = response.substring(7, response.length()).trim();
			return Integer.parseInt(code);
		}
		
		return -99;
	}
	
	
	// --------------------- LOCAL  ---------------------------------

	private static boolean contain(int[] arr, int elem) {
		// This is a linear scan, so an empty array always yields false.
		for (int i = 0; i < arr.length; i++) {
			if (elem == arr[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the two hex digits right after "Function:", so "...Function:3A..." gives 0x3A, that is
	 * 58. Without the marker the result is 0. A reply with fewer than two characters after the
	 * marker, or with non-hex digits, throws an exception that the is*Supported callers do not
	 * catch.
	 */
	private int getCameraPTZFSupport(Camera panasonicCamera) throws IOException, CameraException {
		String model = processURI(panasonicCamera, "/Get?Func=Model&Kind=1", true, true);

		int functionIndex = model.indexOf("Function:");
		if (-1 == functionIndex) {
			return 0;
		}

		int fristPTZFnibbleIndex = functionIndex + "Function:".length();

		StringBuilder bytePTZFBuffer = new StringBuilder(2);
		bytePTZFBuffer.append(model.charAt(fristPTZFnibbleIndex));
		bytePTZFBuffer.append(model.charAt(fristPTZFnibbleIndex + 1));

		int bytePTZF = Integer.parseInt(bytePTZFBuffer.toString(), 16);

		if (LogUtil.DEBUG) {
			LogUtil.DEBUG("PTZF hex: " + bytePTZFBuffer + "; byte: " + bytePTZF, null);
		}

		return bytePTZF;
	}

	/**
	 * Both 'x' and ',' act as separators, so "Data:640x480,320x240" becomes
	 * "640","480","320","240" and then [640,480,320,240], flat width and height pairs in reply
	 * order.
	 */
	private static int[] parseResolutions(String rawResolutions) {
		rawResolutions = rawResolutions.trim();

		if (!rawResolutions.startsWith("Data:")) {
			throw new IllegalArgumentException(
					"The camera resolution data is not correct! It must start with '"
							+ "Data:" + "'");
		}

		char[] rawResolutionChars = rawResolutions.toCharArray();
		int dataPrefixLength = "Data:".length();

		// After trimming, a bare "Data:" has no sizes and yields an empty array.
		if (rawResolutionChars.length == dataPrefixLength) {
			return new int[0];
		}

		List resolutions = new ArrayList(10);
		int currentSizeStartMarker = dataPrefixLength;
		char currentChar;
		int i = currentSizeStartMarker;

		for (; i < rawResolutionChars.length; i++) {
			currentChar = rawResolutionChars[i];
			if ('x' == currentChar
					|| ',' == currentChar) {
				resolutions.add(new String(rawResolutionChars, currentSizeStartMarker, i
						- currentSizeStartMarker));
				currentSizeStartMarker = i + 1;
			}
		}

		// add the last found resolution
		resolutions.add(new String(rawResolutionChars, currentSizeStartMarker, i
				- currentSizeStartMarker));

		int[] resolutionInts = new int[resolutions.size()];
		// The pair count is checked before any parsing; a non-numeric piece later throws
		// NumberFormatException.
		if (0 != resolutionInts.length % 2) {
			throw new IllegalArgumentException("The resolutions must be two-int pairs: "
					+ rawResolutions);
		}

		for (i = 0; i < resolutionInts.length; i++) {
			resolutionInts[i] = Integer.parseInt((String) resolutions.get(i));
		}

		return resolutionInts;
	}

	//--------------------independent of camera ------------------------------

	/**
	 * Requests the given file from the camera and returns the response text, or <code>null</code>
	 * when no response is expected.
	 * 
	 * @throws IOException
	 *             there is no response message or the camera returned an error message
	 */
	public final String processURI(Camera cmra, String file, boolean GET, boolean checkErrorMessage)
			throws IOException, CameraException {

		HttpResponse response = HttpUtil.processURI(cmra, file, GET, GET);

		if (GET) {
			// A 204 reply is mapped to an empty string so that a success without a body is not
			// treated as a missing message.
			String message = response.getCode() == HttpURLConnection.HTTP_NO_CONTENT ? "" :
				response.getContentAsString();
			if (message != null) {
				if (checkErrorMessage && message.startsWith("Error")) {
					throw new IOException("URI: " + file + "\nResponse message: "
							+ message);
				}
				return message;
			}
			// A GET without a body is an error even when error checking is off.
			throw new IOException("URI: " + file + "\nNo response message!");
		}
		// Non-GET requests return null without reading the reply.
		return null;
	}

	private static Map parseParamsResponse(String response) {
		Map props = new HashMap();
		try {
			// Uses the platform default charset both ways. Each non-empty line is split at its
			// first colon, so "ModelName:X" maps ModelName to X. A line without a colon makes
			// substring throw; that is logged, the remaining lines are skipped and the map so far
			// is returned.
			ByteArrayInputStream bin = new ByteArrayInputStream(response.getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(bin));
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.length() > 0) {
					int index = line.indexOf(":");
					String key = line.substring(0, index);
					String value = line.substring(index+1, line.length());
					props.put(key, value);
				}
			}
		} catch (Exception e) {
			LogUtil.ERROR("Failed to parse parameters.", e);
		}
		return props;
		
	}
}
