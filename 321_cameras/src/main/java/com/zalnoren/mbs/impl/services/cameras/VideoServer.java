/*
 * Serves one camera video request: the request parameters become a typed map, the camera's
 * VideoControl is asked for a stream URL, and the stream is either proxied over HTTP or handed to
 * a Transcoder service from the OSGi registry whose output is streamed back. push() drives the
 * whole flow and first removes its own control keys ("transcode", "target.video.format",
 * "target.*") from the shared map, so the driver never sees them. When the driver rejects the
 * parameters, push() retries without "video.format" and then with no parameters, and forces a
 * transcoder so the dropped format is still produced. The transcoding process that push() starts
 * is kept in a field so that stop() can end it; calling stop() before push() does nothing.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.transcoder.Transcoder;
import com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class VideoServer implements CameraConstants {

	private final HttpServletRequest 	request;
	private final HttpServletResponse 	response;
	private final Camera 				camera;
	private final VideoControl 			control;
	/**
	 * push() removes keys from this map and then reassigns it, so its contents change during that
	 * call.
	 */
	private       Map 					map;
	/**
	 * Set only by pushTranscodedStream and read by stop().
	 */
	private       TranscodingProcess 	transcodingProcess;
	private BundleContext bc = null;
	
	VideoServer(BundleContext bc, 
				HttpServletRequest  	request, 
				HttpServletResponse 	response,
				Camera 					camera, 
				VideoControl 			control) {
		this.bc = bc;
		this.request  = request;
		this.response = response;
		this.camera   = camera;
		this.control  = control;
		this.map      = CameraUtil.typifyParameters(ControlServlet.getParameterMap(request), 2);
	}
	
	final void stop() {
		if( transcodingProcess != null && transcodingProcess.isRunning() ) {
			if( Logger.isDebugOn() ) {
				Logger.debug("Stopping the video transcoding process: " + transcodingProcess, null);
			}
			transcodingProcess.stop();
		}
	}
	
	
	/**
	 * Returns null when no matching service is registered or the lookup fails, and push() turns
	 * that into an IllegalArgumentException.
	 */
	private Transcoder getTranscoder(String transcoderType) {
		String filter = null;
		// A null, "true" or "default" type leaves the filter null, so any Transcoder matches; a
		// type such as "x*y" gives the filter "(transcoder=x\*y)".
		if(transcoderType!=null && (!transcoderType.equalsIgnoreCase("true")  && !transcoderType.equalsIgnoreCase("default"))) 
			filter = "(transcoder=" + escapeFilterValue(transcoderType) + ")";
		if (Logger.isDebugOn()) {
			Logger.debug("Search transcoder. Filter: " + filter, null);
		}
		Transcoder transcoder = null;
		try {
			ServiceReference[] refs = bc.getServiceReferences(Transcoder.class.getName(), filter);
			// getServiceReferences returns null when nothing matches; when several match, the
			// first reference returned is the one used.
			if (refs != null && refs.length > 0)
				transcoder = (Transcoder) bc.getService(refs[0]);
		} catch (Exception e) {
			Logger.error("Failed to search transcoder service: " + transcoderType, e);
			transcoder = null;
		}
		return transcoder;
	}
	
	/**
	 * Backslash-escapes the characters that are special in an OSGi filter value, so a parameter
	 * cannot change the filter's structure: "a(b)" becomes "a\(b\)".
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	private void putTargetProperty(String sourceKey, Map sourceMap, String targetKey, Map targetMap) {
		// Removing the key, not just reading it, keeps target.* settings out of the map that is
		// later given to getVideoURL.
		Object value = sourceMap.remove(sourceKey);
		if (value == null)
			return;
		targetMap.put(targetKey, value);
	}
	
	/**
	 * Renames the target.* keys into transcoder keys, for example "target.width"=640 becomes
	 * "width"=640; keys that are absent or null are left out.
	 */
	private Map getTargetProperties(Map map) {
		// target video properties
		if (map == null) {
			return null;
		}
		Map result = new HashMap();
		putTargetProperty("target.bitrate", map, "bitrate", result);
		putTargetProperty("target.width", map, "width", result);
		putTargetProperty("target.height", map, "height", result);
		putTargetProperty("target.fps", map, "fps", result);
		putTargetProperty("target.qscale", map, "qscale", result);
		return result; 
	}
	
	/**
	 * Copies every target entry into map, overwriting any existing key of the same name; a null
	 * target leaves map unchanged.
	 */
	private Map setTargetProperties(Map target, Map map) {
		// target video properties
		if (target == null) {
			return map;
		}
		Iterator iter = target.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			map.put(key, target.get(key));
		}
		return map;
	}
	
	final void push() throws CameraException, IOException {
		// These control keys are consumed here so that only camera parameters reach the driver.
		String targetFormat = map != null ? (String) map.remove("target.video.format") : null;
		String transcoderType = map != null ? (String) map.remove("transcode") : null;
		// target video properties
		Map targetMap = getTargetProperties(map);
		URL url = null;
		try {
			if (Logger.isDebugOn()) {
				Logger.debug("Getting video url to proxy from camera #" + camera.getCameraID() + " Params: " + map, null);
			}
			// The requested resolution is snapped to one the camera supports before the URL is
			// built; an IllegalArgumentException from either call goes to the fallback below.
			map = findClosestResolution(map, control);
			url = control.getVideoURL(map);
		} catch (IllegalArgumentException e) {
			if (Logger.isDebugOn()) {
				Logger.debug("Driver can not generate video url from camera #" + camera.getCameraID() + ". Reason: " + e.getMessage(), null);
			}
			// Only a request with an explicit "video.format" gets a fallback: that format is
			// dropped from the driver request and produced by the transcoder instead.
			String format = map != null ? (String) map.remove("video.format") : null;
			if (format == null) {
				ControlServlet.sendPlainResponse(response, 400, "Error get video url from Camera #" + camera.getCameraID() + " Params: " + map + ". Reason: " + e.getMessage());
				return;
			}			
			targetFormat = format;
			if (transcoderType == null) {
				// A transcoder is forced because the camera stream will no longer be in the
				// requested format.
				transcoderType = "default";
			}
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("Try without video format. Force using transcoder.", null);
				}
				url = control.getVideoURL(map);
			} catch (Exception ex) {
				try {
					if (Logger.isDebugOn()) {
						Logger.debug("Try without parameters.", null);
					}
					// The last attempt asks for the driver's default stream with no parameters at
					// all.
					url = control.getVideoURL(null);
				} catch (Exception exe) {
					ControlServlet.sendPlainResponse(response, 400, "Error get video url from Camera #" + camera.getCameraID() + " Params: " + map + ". Reason: " + ex.getMessage());
					return;
				}
			}
		} catch (Exception e) {
			// Any other failure, including one from findClosestResolution, gets a 400 response
			// with no retry.
			ControlServlet.sendPlainResponse(response, 400, "Error get video url from Camera #" + camera.getCameraID() + " Params: " + map + ". Reason: " + e.getMessage());
			return;
		}
		
		if(url == null) {
			ControlServlet.sendPlainResponse(response, 400, "Error get video url from Camera #" + camera.getCameraID() + " Params: " + map);
			return;
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Video url to proxy from camera #" + camera.getCameraID() 
							+ "\r\n url: " + url  
							+ "\r\n tanscoder: " + transcoderType
							+ "\r\n target format: " + targetFormat
							+ "\r\n parameters: " + map, null);
		}
		
		
		String protocol = url.getProtocol();
		// Over HTTP the transcoder is used only if the request asked for one; RTSP always needs
		// one, and any other protocol is rejected.
		boolean useTranscoder = transcoderType != null;
		
		if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
			// nothing change... tanscoder - as previous...
		} else if ("rtsp".equals(protocol)) {
			// only transcoder available...
			useTranscoder = true;
		} else {
			// not supported protocol
			throw new IOException("Unknown protocol: " + protocol);
		}
		if (useTranscoder) {
			Transcoder transcoder = getTranscoder(transcoderType);
			if (transcoder == null) {
				throw new IllegalArgumentException("Transcoder not available: " + transcoderType);
			}
			//set target properties: res, fps, bitrate if any:
			map = setTargetProperties(targetMap, map);

			pushTranscodedStream(url, targetFormat, map, transcoder);	
		} else {
			ControlServlet.proxyHttpCamera(camera, url, request, response);
		}
	}
	
	private final void pushTranscodedStream(URL url, String targetFormat, Map map, Transcoder transcoder) throws IOException, CameraException {

		if (map == null) {
			map = new HashMap();
		}
		// ensure format  and qscale
		if (targetFormat == null) {
			// Without a requested format the transcoder output defaults to mjpeg, and an explicit
			// format always replaces any "video.format" that is still in the map.
			targetFormat = "mjpeg";
		}
		map.put("video.format", targetFormat); //NOTE: if defined overwrite it

		if (! map.containsKey("qscale")) {
			map.put("qscale", "8"); //NOTE: if defined not overwrite it
		}

		// credentials
		Map cameraProps = camera.getProperties();
		// The camera's stored credentials are added so the transcoder can open the source URL
		// itself.
		String user = (String) cameraProps.get("user");
		String pass = (String) cameraProps.get("password");
		if (user != null) {
			map.put("user", user); 
		}
		if (pass != null) {
			map.put("password", pass); 
		}		
		
		
		//transcode stream
		if (Logger.isDebugOn()) {
			// keep the password out of the log
			Map loggedMap = new HashMap(map);
			if (loggedMap.containsKey("password")) {
				loggedMap.put("password", "***");
			}
			Logger.debug("Start transcoding video stream  #" + camera.getCameraID() 
							+ "\r\n url: " + url  
							+ "\r\n tanscoder: " + transcoder.getClass().getName()
							+ "\r\n target format: " + targetFormat
							+ "\r\n parameters: " + loggedMap, null);
		}
		// Stored in the field so that stop() can end the process later.
		transcodingProcess = transcoder.transcode(url, map);
		
		response.setContentType(transcodingProcess.getContentType());
		try {
			ControlServlet.push(transcodingProcess.getContent(), response.getOutputStream(), response);
		} catch (Throwable e) {
			if (Logger.isDebugOn()) {
				Logger.debug("Error push video stream from camera #" + camera.getCameraID() + ". Reason: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Picks the format to check: the requested "video.format", or else the first format the camera
	 * supports; the actual matching is done by ControlServlet.findClosestResolution.
	 */
	Map findClosestResolution(Map parameters, VideoControl control){
		String format = (String)parameters.get("video.format");
		int[] supportedResolutions  = null;
		try{
			if( null == format ) { //if video format unspecified, take the first supported one
				String[] ret = control.getSupportedFormats();
				if( null != ret && ret.length > 0 ) {
					format = ret[0];
				}
			}
			if( null != format ) {
				supportedResolutions = control.getSupportedResolutions(format);
			}
		} catch(Throwable t) {
			if( Logger.isDebugOn() ) {
				Logger.debug("findClosestResolution(): problem getting resolutions", t);
			}
		}

		Map ret = ControlServlet.findClosestResolution(parameters, supportedResolutions);
		if( Logger.isDebugOn() ) {
			Logger.debug("findClosestResolution(): " + parameters + " -> " + ret, null);
		}
		return ret;
	}//end of findClosestResolution()
}//end of class VideoServer
