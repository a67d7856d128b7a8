package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * Interface representing a <code>VideoProvider</code> device.
 * Device of this class specifies the capabilities to access device providing video content via some protocol.
 */
@Deprecated
public interface VideoProvider {
	/**
	 * Property keys for obtaining available video formats and protocols.
	 */
	public static final String PROPERTY_VIDEO_FORMATS				= "videoFormats";
	/**
	 * These property keys correspond to getVideoFormats and getVideoProtocols.
	 */
	public static final String PROPERTY_VIDEO_PROTOCOLS				= "videoProtocols";
	
	/**
	 * Operation keys for obtaining video resolutions and for getting video URL.
	 */
	public static final String OPERATION_GET_VIDEO_RESOLUTIONS		= "getVideoResolutions";
	/**
	 * The operation keys mirror the method names and should be kept in step with them.
	 */
	public static final String OPERATION_GET_VIDEO_URL				= "getVideoURL";
	
	/**
	 * Keys of properties for setting video format and video resolution.
	 */
	public static final String VIDEO_FORMAT							= "video.format";
	/**
	 * The constant name records baseline profile level 3, but its value is only "H.264".
	 */
	public static final String VIDEO_FORMAT_H264_BASELINE_3			= "H.264";
	/**
	 * Format values differ in case ("H.264" against "mjpeg"), so match them exactly.
	 */
	public static final String VIDEO_FORMAT_MJPEG					= "mjpeg";
	/**
	 * These values go under the "video.format" key in the props map given to getVideoURL.
	 */
	public static final String VIDEO_FORMAT_MPEG_4					= "mpeg4";
	
	/**
	 * BITRATE, QUALITY and segment.duration are further capability keys for the props map and
	 * carry no prefix.
	 */
	public static final String BITRATE								= "bitrate";
	/**
	 * The value range of QUALITY is not fixed by this interface.
	 */
	public static final String QUALITY								= "quality";
	/**
	 * The key "segment.duration" contains a dot, so it must be used as one whole key.
	 */
	public static final String VIDEO_SEGMENT_DURATION				= "segment.duration";
	
	/**
	 *A URL property is used to specify a protocol <code>(http|https|rtsp)</code> and the security for the URL
	 *if the <code>secure</code> parameter is set to TRUE an https URL is returned else http. 
	 */
	public static final String URL_PROTOCOL							= "url.protocol";
	/**
	 * The secure flag of getVideoURL picks https over http.
	 */
	public static final String PROTOCOL_HTTP						= "http";
	/**
	 * Secure access is given by the secure flag as well as by this value.
	 */
	public static final String PROTOCOL_HTTPS						= "https";
	/**
	 * Live streaming is a separate protocol value, although it is not among the documented values
	 * of getVideoProtocols.
	 */
	public static final String PROTOCOL_HTTP_LIVE_STREAM			= "http.live.streaming";
	/**
	 * RTSP is the only value here that is not HTTP based.
	 */
	public static final String PROTOCOL_RTSP						= "rtsp";
	
	/**
	 * Via this property one can specify the required format of the received content. This can be the MIME 
	 * type of the channel data or any other convenient type.
	 */
	public static final String URL_FORMAT							= "url.format";
	
	/**
	 * The String default is another capability from the map, which has to be ignored without triggering any error
	 */
	public static final String URL_DEFAULT							= "default";
	
	/**
	 * path to resource parameter 
	 */
	public static final String URL_PATH								= "path";
	
	
	/**
	 * Identifiers of video resolution that may be returned as an array value of video resolution capability
	 */
	public static final String RESOLUTION_WIDTH						= "width";
	/**
	 * Each resolution is a width and height pair, so a flat array holds two ints per resolution,
	 * as in {1280, 720, 640, 360}.
	 */
	public static final String RESOLUTION_HEIGHT					= "height";
	
	/**
	 * The frames per second capability. Can be specified as a single value or as an interval .e.g "5,10" 
	 */
	public static final String FRAMES_PER_SECOND					= "fps";
	
	/**
	 * A capability for stream requests.
	 */
	public static final String STREAM_PROFILE						= "profile";
	
	/**
	 * A capability for specifying tool for retrieving stream. For example using "ffmpeg:" before the required 
	 * protocol means that the stream to be retrieved using ffmpeg.
	 */
	public static final String PROXY_PROTOCOL						= "proxy.protocol";
	
	
	
	/**
	 * Target video format parameters.
	 */
	public static final String TARGET_VIDEO_FORMAT					= "target.video.format";
	/**
	 * The target.* keys describe the requested output format, while the matching unprefixed keys
	 * describe the source.
	 */
	public static final String TARGET_WIDTH							= "target.width";
	/**
	 * Width and height are given separately and together form one target resolution.
	 */
	public static final String TARGET_HEIGHT						= "target.height";
	/**
	 * TARGET_BITRATE is the output counterpart of BITRATE.
	 */
	public static final String TARGET_BITRATE						= "target.bitrate";
	/**
	 * TARGET_FPS is the output counterpart of "fps".
	 */
	public static final String TARGET_FPS							= "target.fps";
	/**
	 * qscale has no unprefixed counterpart among these keys.
	 */
	public static final String TARGET_QSCALE						= "target.qscale";
	
	
	
	/**
	 *  Get available video formats.
	 *
	 * @return an array containing all available video formats.
	 * @throws HomeDeviceException if an error occurred retrieving the available formats.
	 */
	public String[] getVideoFormats() throws HomeDeviceException;
	
	
	/**
	 *  Get available video protocols.
	 * 
	 * @return an array containing all available video protocols. Allowed values are "http" ,"https" and "rtsp".
	 * 
	 * @throws HomeDeviceException if an error occurred retrieving the available protocols.
	 */
	public String[] getVideoProtocols() throws HomeDeviceException;

	
	/**
	 * Get resolutions of the video for a given format.
	 *
	 * @param videoFormat format to be used for retrieving resolutions.
	 * @return an array containing video resolutions in format <code>{width, height}</code>.
	 * @throws HomeDeviceException if an error occurred retrieving the available resolutions.
	 */
	public int[] getVideoResolutions(String videoFormat) throws HomeDeviceException;
	
	/**
	 * Get the URL where the video provider can be accessed.
	 * @param secure a flag indicating if the result "url.protocol" is secure or not.
	 * @param props map containing information for  multiple video provider capabilities.
	 * @return the URL of the video provider.
	 * @throws HomeDeviceException if an error occurred retrieving the URL.
	 */
	public String getVideoURL(boolean secure, Map props) throws HomeDeviceException;

}
