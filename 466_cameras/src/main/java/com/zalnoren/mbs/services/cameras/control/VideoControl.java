package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.net.URL;
import java.util.Map;

/**
 * An extension of the CameraControl interface for representing the
 * capturing of high quality video streams. Cameras that support this
 * service, are capable to return a video streams in full size and quality.
 *
 */
public interface VideoControl  extends CameraControl {

    /** Protocol for live streaming using HTTP*/
    public static final String PROTOCOL_HTTP_LIVE_STREAM = "http.live.streaming";

    /** Protocol for live streaming using RTSP*/
    public static final String PROTOCOL_RTSP = "rtsp";

    /** Video format H.264 Baseline profile 3 with CABAC*/
    public static final String FORMAT_H264_BASELINE_3 = "H.264";

    /** Video format MJPEG */
    public static final String FORMAT_MJPEG = "mjpeg";

    /** Video format MPEG 4 */
    public static final String FORMAT_MPEG_4 = "mpeg4";

    /** Video format MPEG1 */
    public static final String FORMAT_MPEG_1 = "mpeg1";

    /** Streamed using little Active X object */
    public static final String FORMAT_ACTIVEX = "activex";

    /** Stream property for bitrate */
    public static final String BITRATE = "bitrate";

    /** Stream property for quality */
    public static final String QUALITY = "quality";

    /** The duration of the segments when the streaming is via HLS protocol */
    public static final String SEGMENT_DURATION = "segment.duration";

    /** The format of the video stream {@link VideoControl#FORMAT_H264_BASELINE_3}, {@link VideoControl#FORMAT_MJPEG},
     * {@link VideoControl#FORMAT_MPEG_1} or {@link VideoControl#FORMAT_MPEG_4}*/
    public static final String VIDEO_FORMAT = "video.format";

    /** The width of the stream in pixels */
    public static final String WIDTH = "width";

    /**The height of the stream in pixels*/
    public static final String HEIGHT = "height";

    /** The frames per second for the stream */
    public static final String FRAMES_PER_SECOND = "fps";

    /**
     * Get the URL of the services implemented from this interface.
     * 
     * @param props with the following structure : [String property
     * key, Object property value]. One of the following. If
     * <code>null</code> the default parameters are returned:
     *
     * Note: the streamProps are just hints and can be null. If there is
     * <code>null</code> they will not be used.
     *
     * @return The URL that returns the corresponding stream.
     */
    public URL getVideoURL(Map props)
        throws CameraException;

    /**
     * Method to get the list of supported video formats.
     * @return array with the supported formats
     */
    public String[] getSupportedFormats() throws CameraException;

    /**
     * Method to get the list of supported resolutions for some of the video formats.
     * @param format the format of the image
     * @return an array with the supported resolutions for the specified format.
     */
    public int[] getSupportedResolutions(String format) throws CameraException;

    /**
     * Get the list of supported protocols with supplied formats.
     * @return The list of supported protocols with supplied formats.
     * @throws CameraException
     */
    public String[] getSupportedProtocols() throws CameraException;

}
