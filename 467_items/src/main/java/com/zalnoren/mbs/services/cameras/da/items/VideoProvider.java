package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

/**
 * This device class provides support for video contents.
 * 
 */
@Item
@Name ("Camera Video Provider")
@Version ("1.0.0")
@Description ("Provides support for video contents.")
public interface VideoProvider extends FunctionalItem {

	/**
	 * Represents the supported video formats.
	 */
	@Property
	@Description ("Represents the supported video formats.")
	public static final String PROPERTY_VIDEO_FORMATS = "videoFormats";

	/**
	 * Represents the supported protocols to get the video content.
	 */
	@Property
	@Description ("Represents the supported protocols to get the video content.")
	public static final String PROPERTY_VIDEO_PROTOCOLS = "videoProtocols";

	/**
	 * Operation to get video resolutions
	 */
	public static final String OPERATION_GET_VIDEO_RESOLUTIONS = "getVideoResolutions";

	/**
	 * Operation to get video url
	 */
	public static final String OPERATION_GET_VIDEO_URL = "getVideoURL";

	/**
	 * Represents the video format property name.
	 */
	public static final String VIDEO_FORMAT = "video.format";

	/**
	 * Represents the h.264 video format.
	 */
	public static final String VIDEO_FORMAT_H264_BASELINE_3 = "H.264"; 

	/**
	 * Represents the mjpeg video format.
	 */
	public static final String VIDEO_FORMAT_MJPEG = "mjpeg";

	/**
	 * Represents the mpeg4 video format.
	 */
	public static final String VIDEO_FORMAT_MPEG_4 = "mpeg4";

	/**
	 * Represents the bitrate property name.
	 */
	public static final String BITRATE = "bitrate";

	/**
	 * Represents the video quality format property name.
	 */
	public static final String QUALITY = "quality";

	/**
	 * Represents the video segment duration property name.
	 */
	public static final String VIDEO_SEGMENT_DURATION = "segment.duration";

	/**
	 * Represents the video url protocol property name.
	 */
	public static final String URL_PROTOCOL = "url.protocol";

	/**
	 * Represents http protocol used to get the video content.
	 */
	public static final String PROTOCOL_HTTP = "http";

	/**
	 * Represents https protocol used to get the video content.
	 */
	public static final String PROTOCOL_HTTPS = "https";

	/**
	 * Represents a http live stream protocol used to get the video content.
	 */
	public static final String PROTOCOL_HTTP_LIVE_STREAM = "http.live.streaming";

	/**
	 * Represents rtsp protocol used to get the video content.
	 */
	public static final String PROTOCOL_RTSP = "rtsp";

	/**
	 * Represents the video url format property name.
	 */
	public static final String URL_FORMAT = "url.format";

	/**
	 * Set up video url format as default.
	 */
	public static final String URL_DEFAULT = "default";

	/**
	 * Set up video url as path.
	 */
	public static final String URL_PATH = "path";

	/**
	 * Represents the resolution width property name.
	 */
	public static final String RESOLUTION_WIDTH = "width";

	/**
	 * Represents the resolution height property name.
	 */
	public static final String RESOLUTION_HEIGHT = "height";

	/**
	 * Represents the frames per second property name.
	 */
	public static final String FRAMES_PER_SECOND = "fps";

	/**
	 * Represents the predefined video profile name.
	 */
	public static final String STREAM_PROFILE = "profile";

	/**
	 * Represents the proxy protocol to request the video.
	 */
	public static final String PROXY_PROTOCOL = "proxy.protocol";

	/**
	 * Represents the target video format, if video should be transcoded.
	 */
	public static final String TARGET_VIDEO_FORMAT = "target.video.format";

	/**
	 * Represents the target video width, if video should be transcoded.
	 */
	public static final String TARGET_WIDTH = "target.width";

	/**
	 * Represents the target video height, if video should be transcoded.
	 */
	public static final String TARGET_HEIGHT = "target.height";

	/**
	 * Represents the target video bitrate, if video should be transcoded.
	 */
	public static final String TARGET_BITRATE = "target.bitrate";

	/**
	 * Represents the target video frame rate, if video should be transcoded.
	 */
	public static final String TARGET_FPS = "target.fps";

	/**
	 * Represents the target video quality, if video should be transcoded.
	 */
	public static final String TARGET_QSCALE = "target.qscale";

	/**
	 * This operation returns the supported video formats.
	 * 
	 * @return a String[] representing the supported formats.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	public String[] getVideoFormats() throws IOException;

	/**
	 * This operation returns the supported video protocols.
	 * 
	 * @return a String[] representing the supported protocols.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	public String[] getVideoProtocols() throws IOException;

	/**
	 * This operation returns the supported video resolutions.
	 * 
	 * @param videoFormat
	 *          a String representing the selected format.
	 * @return an int[] representing the supported resolutions. The resolution
	 *         width is on the array index i, the height is on the index i+1.
	 * @throws IOException
	 *           if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Returns the supported video resolutions. The resolution width is on the array index i, the height is on the index i+1.")
	public int[] getVideoResolutions(@Description ("The video format.") String videoFormat)
			throws IOException;

	/**
	 * This operation returns an url that provides an access to a specific video content.
	 * Parameters can be passed according to the device class properties or not mandatory.
	 * 
	 * @param proxyRequest false value, if the URL should be directed to the device;
	 *        true value, if a proxy URL should be provided for the request.
	 * @param parameters a {@link Map} representing a list of parameters.
	 * @return a {@link String} representing the video URL.
	 * @throws IOException if a problem occurred during the operation call.
	 */
	@Operation
	@Description ("Returns an URL that provides an access to the video content.")
	public String getVideoURL(@Description ("True value requests a proxy URL, false otherwise.") boolean proxyRequest,
			@Description ("A set of properties.") Map<String, String> parameters) throws IOException;

}
