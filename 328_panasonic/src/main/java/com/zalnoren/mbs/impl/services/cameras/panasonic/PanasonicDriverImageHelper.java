package com.zalnoren.mbs.impl.services.cameras.panasonic;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds stream and snapshot URLs from parameter maps; the caller's map is copied, never changed.
 */
final class PanasonicDriverImageHelper {
	
	private PanasonicDriverAccessHelper accessHelper;
	
	/**
	 * 
	 * @param accessHelper the parent <code>PanasonicDriverAccessHelper</code>
	 */
	protected PanasonicDriverImageHelper(PanasonicDriverAccessHelper accessHelper) {
		this.accessHelper = accessHelper;
	}
	
	public URL getVideoURL(Camera panasonicCamera, Map videoParams) throws IOException, CameraException {
		// This copy is changed by later remove() calls, so the caller's map is left intact.
		videoParams = videoParams == null ? null : new Hashtable(videoParams);
		String videoFormat = videoParams == null ? null : (String)videoParams.remove("video.format"); //$NON-NLS-1$
		// contains() returns true for a null format or a null list, so a missing format falls
		// through to MJPEG.
		if (!contains(this.accessHelper.getVideoFormats(panasonicCamera), videoFormat)) {
			throw new IllegalArgumentException("Unsupported video format : " + videoFormat); //$NON-NLS-1$
		}
		String videoProtocol = videoParams == null ? null : (String)videoParams.remove("url.protocol"); //$NON-NLS-1$
		if (!contains(this.accessHelper.getVideoProtocols(panasonicCamera), videoProtocol)) {
			throw new IllegalArgumentException("Unsupported video protocol : " + videoProtocol); //$NON-NLS-1$
		}
		
		URL videoURL = null;
		// Format names are compared case-sensitively; any format not matched below gets the MJPEG
		// stream.
		if("H.264".equals(videoFormat)) { //$NON-NLS-1$
			videoURL = getVideoURL(panasonicCamera, videoParams,PanasonicDriverConstants.CGI_H264);
		} else if("mpeg4".equals(videoFormat)) { //$NON-NLS-1$
			// mpeg4 rtsp streaming
			videoURL = CameraUtil.createURI("rtsp", CameraUtil.getCameraHost(panasonicCamera),  //$NON-NLS-1$
					CameraUtil.getRTSPPort(panasonicCamera), getMPEG4Path(videoParams));
		} else if(PanasonicDriverConstants.VIDEO_FORMAT_MPEG4_HTTP.equals(videoFormat)) {
			// mpeg4 rtsp http-tunneled streaming
			videoURL = CameraUtil.createURI("rtsp", CameraUtil.getCameraHost(panasonicCamera),  //$NON-NLS-1$
					CameraUtil.getCameraHTTPPort(panasonicCamera), getMPEG4Path(videoParams));
		} else if("activex".equals(videoFormat)) { //$NON-NLS-1$
			// ActiveX
			videoURL = getVideoURL(panasonicCamera, videoParams, PanasonicDriverConstants.HTTP_ACTIVEX);
        } else {
        	// jpeg stream
        	videoURL = getVideoURL(panasonicCamera, videoParams, PanasonicDriverConstants.CGI_MJPEG);
        }
        if (LogUtil.DEBUG) {
			LogUtil.DEBUG("Camera: " + panasonicCamera.getCameraID() + " video URL: " + videoURL, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return videoURL;
	}
	
	public URL getImageURL(Camera panasonicCamera, Map imageParams) throws IOException {
		imageParams = imageParams == null ? null : new Hashtable(imageParams);
		String imageFormat = imageParams == null ? null : (String)imageParams.remove("image.format"); //$NON-NLS-1$
		// Only "jpeg" or no image format is accepted.
		if(imageFormat != null && !"jpeg".equals(imageFormat)) { //$NON-NLS-1$
			throw new IllegalArgumentException("Unsupported image format : " + imageFormat); //$NON-NLS-1$
		}
		String imageProtocol = imageParams == null ? null : (String)imageParams.remove("url.protocol"); //$NON-NLS-1$
		if (!contains(this.accessHelper.getImageProtocols(panasonicCamera), imageProtocol)) {
			throw new IllegalArgumentException("Unsupported image protocol : " + imageProtocol); //$NON-NLS-1$
		}
		// The skip key was already removed above, so every remaining entry, including unknown
		// keys, becomes a URL parameter.
		StringBuilder imageParamsBuffer = collectCommonParams(null, imageParams, "width", "height", "image.format"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URL imageURL = CameraUtil.createURI(panasonicCamera, getCommandPath(PanasonicDriverConstants.CGI_SNAPSHOT_JPEG, imageParamsBuffer));
        if (LogUtil.DEBUG) {
			LogUtil.DEBUG("Camera: " + panasonicCamera.getCameraID() + " image URL: " + imageURL, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
        return imageURL;
	}
	
	/**
	 * @param videoParamsCopy the copy of the video parameters; may be <code>null</code>.
	 * @param videoCommandPath the video command CGI called after the command
	 * path separator.
	 * @return the URL to the video stream for the specified camera and command.
	 * @throws IOException if the URL cannot be created.
	 */
	private URL getVideoURL(Camera panasonicCamera, Map videoParamsCopy, String videoCommandPath) throws IOException{
		// The fps entry is removed here first, so it is sent once as Framerate and is not repeated
		// as a raw parameter.
		StringBuilder videoParamsBuffer = collectVideoParams(videoParamsCopy);
		videoParamsBuffer = collectCommonParams(videoParamsBuffer, videoParamsCopy, "width", "height", "video.format"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return CameraUtil.createURI(panasonicCamera, getCommandPath(videoCommandPath, videoParamsBuffer));
	}

	/**
	 * @param paramsBuffer the buffer with common to the image and video parameters.
	 * @return the path with command string.
	 */
	private static String getCommandPath(String command, StringBuilder paramsBuffer) {
		// Returns the bare command when there are no parameters, so no trailing '?' is added.
		final int paramsLength = null == paramsBuffer ? -1 : paramsBuffer.length();
		if (paramsLength < 1) {
			return command;
		}
		StringBuilder snapshotFilePathBuffer = new StringBuilder(command.length() + paramsLength + 1);
		snapshotFilePathBuffer.append(command);
		snapshotFilePathBuffer.append(PanasonicDriverConstants.COMMAND_SEPARATOR);
		snapshotFilePathBuffer.append(paramsBuffer);
		return snapshotFilePathBuffer.toString();
	}
	
	/**
	 * @param videoParams the optional video parameters Map.
	 * @return the buffer with the frame rate parameter, or <code>null</code> if there is none.
	 */
	private static StringBuilder collectVideoParams(Map videoParams) {
		if (null == videoParams) {
			return null;
		}
		// Taking out fps changes the map, which collectCommonParams then reads.
		Object fpsObj = videoParams.remove("fps"); //$NON-NLS-1$
		if (null == fpsObj) {
			return null;
		}
		StringBuilder videoParamsBuffer = new StringBuilder();
		appendURLParam(videoParamsBuffer, PanasonicDriverConstants.FRAMERATE, fpsObj.toString()); // fps value can not be null.
		return videoParamsBuffer;
	}
	
	/**
	 * @param customParams the buffer with custom params. If the given buffer is 
	 * not empty - additional params are appended with '&' symbol.
	 * @param params the source map with params. As additional value - can be 
	 * added single param with <code>skipParamKey</code> parameter key. 
	 * @param widthKey the key of the width parameter.
	 * @param heightKey the key of the height parameter.
	 * @param skipParamKey the key of the param which will not processed from the 
	 * source parameters.
	 * @return the buffer with the collected params.
	 */
	private static StringBuilder collectCommonParams(StringBuilder customParams, Map params, String widthKey, String heightKey, String skipParamKey) {
		// Skips the work when the only entry is the skipped key, returning customParams unchanged,
		// possibly null.
		if (null == params || (params.containsKey(skipParamKey) && 1 == params.size())) {
			return customParams;
		}
		params.remove(skipParamKey);
		if (null == customParams) {
			customParams = new StringBuilder();
		}
		// Width and height are sent only as a pair in Resolution; if only one is given it is
		// removed and dropped.
		String resolution = getResolution(params.remove(widthKey), params.remove(heightKey));
		if (null != resolution) {
			appendURLParam(customParams, PanasonicDriverConstants.RESOLUTION, resolution);
		}
		Iterator imageParamsIter = params.keySet().iterator();
		// The loop takes its size after the removals, so it matches the iterator's length.
		for (int i = 0, size = params.size(); i < size; ++i) {
			Object currentKey = imageParamsIter.next();
			appendURLParam(customParams, currentKey, params.get(currentKey));
		}
		return customParams;
	}
	
	/**
	 * @param videoParams the parameters bundle with video parameters.
	 * @return the path to the MPEG4 stream used by the camera.
	 */
	private static String getMPEG4Path(Map videoParams) {
		// Falls back to 320x240 when the map is null or lacks width or height; other parameters
		// are ignored.
		String videoResolution = getResolution(videoParams, "width", "height"); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder mpeg4Path = new StringBuilder(PanasonicDriverConstants.CGI_MPEG4.length() + videoResolution.length());
		mpeg4Path.append(PanasonicDriverConstants.CGI_MPEG4);
		mpeg4Path.append(videoResolution);
		return mpeg4Path.toString();
	}
	
	/**
	 * @param videoParams a video parameters Map.
	 * @param widthKey the key of the width parameter.
	 * @param heightKey the key of the height parameter.
	 * @return the video resolution wrapped in String object.
	 */
	private static String getResolution(Map videoParams, String widthKey, String heightKey) {
		if (null == videoParams) {
			return PanasonicDriverConstants.RESOLUTION_DEFAULT;
		}
		String resolution = getResolution(videoParams.get(widthKey), videoParams.get(heightKey));
		return null == resolution ? PanasonicDriverConstants.RESOLUTION_DEFAULT : resolution;
	}
	
	/**
	 * @param width the String or numeric object with video width/size.
	 * @param height the String or numeric object with video height/size.
	 */
	private static String getResolution(Object width, Object height) {
		// Returns null when either value is missing, so callers decide whether to use a default or
		// leave the parameter out.
		if (null == width  || null == height) {
			return null;
		}
		String widthStr  = width.toString();
		String heightStr = height.toString();
		StringBuilder resolution = new StringBuilder(widthStr.length() + heightStr.length() + 1);
		resolution.append(widthStr);
		resolution.append(PanasonicDriverConstants.RESOLUTION_SEPARATOR);
		resolution.append(heightStr);
		return resolution.toString();
	}
	
	private static void appendURLParam(StringBuilder urlBuffer, Object key, Object value) {
		// Adds '&' only between pairs, never before the first one.
		if ( 0 != urlBuffer.length()) {
			urlBuffer.append(PanasonicDriverConstants.PARAMETER_SEPARATOR);
		}
		// Uses the single-argument URLEncoder.encode, which encodes with the platform's default
		// charset.
		urlBuffer.append(URLEncoder.encode(String.valueOf(key)));
		urlBuffer.append(PanasonicDriverConstants.PARAMETER_SET_VALUE);
		urlBuffer.append(URLEncoder.encode(String.valueOf(value)));
	}

    private static final boolean contains(String[] values, String value) {
        // A null list or a null value counts as supported, so a missing option is accepted rather
        // than rejected.
        if (values == null || value == null) {
            return true;
        }

        for (int j = 0; j < values.length; j++) {
            if (value.equals(values[j])) {
                return true;
            }
        }
        return false;
    }
	
}
