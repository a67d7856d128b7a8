package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import java.util.List;

/**
 * Some constants or utility methods wich can help to create GStreamer pipeline.
 */
public class GStreamerUtils {

    public static final String TRANSCODER_PID_KEY = "service.pid";
    public static final String TRANSCODER_PID_VALUE = "hg.osgi.fwk.cameras.transcoder.gstreamer";
    public static final String CONFIG_PATH_NAME = "gstreamer.local.path";
    public static final String CONFIG_PATH_DEFAULT_VALUE = "/usr/bin/gst-launch-1.0";

    /**
     * The pattern passed in is the full pipeline text. The first ps column is printed as the pid,
     * and SIGINT (2) is sent so that, with -e, the muxer can finish the file.
     */
    public static final String KILL_SCRIPT = "kill -2 $(ps -ef | grep '%s' | grep -v grep | awk '{print $1}')";
    public static final String PIPE = "!";
    /**
     * With -e, gst-launch sends end-of-stream on interrupt, which the muxers need to write a
     * playable file.
     */
    public static final String EOF = "-e";

    public static final String SOUPHTTPSRC = "souphttpsrc";
    /**
     * The value is quoted for gst-launch syntax; a value holding a double quote would break the
     * element.
     */
    public static final String LOCATION = "location=\"%s\"";
    public static final String LIVE = "is-live=true";
    public static final String DO_TIMESTAMP = "do-timestamp=true";
    public static final String MULTIPART = "multipartdemux";
    /**
     * The JPEG frames are capped at 30 per second before decoding.
     */
    public static final String JPEG_FRAMERATE = "image/jpeg,framerate=30/1";
    public static final String JPEG_PARSE = "jpegparse";
    public static final String JPEG_DEC = "jpegdec";
    public static final String VIDEORATE = "videorate";
    public static final String FRAMERATE24 = "video/x-raw,framerate=24/1";

    /**
     * This encoder element exists only where the i.MX VPU plugins are installed.
     */
    public static final String H264_ENC = "imxvpuenc_h264";
    public static final String H264PARSE = "h264parse";

    public static final String RTSPSRC = "rtspsrc";
    public static final String LATENCY = "latency=0";
    public static final String BUFFER_MODE = "buffer-mode=0x00000004";
    public static final String RTPH264DEPAY = "rtph264depay";

    public static final String BITRATE = "bitrate=%s";
    public static final String VIDEOCONVERT = "videoconvert";
    public static final String VIDEOSCALE = "videoscale";
    public static final String XRAW = "video/x-raw";
    public static final String FRAMERATE = ",framerate=%s/1";
    public static final String WIDTH = ",width=%s";
    public static final String HEIGHT = ",height=%s";

    public static final String MPEGTSMUX = "mpegtsmux";
    public static final String FDSINK = "fdsink";
    public static final String USERID = "user-id=%s";
    public static final String USER_PASSWORD = "user-pw=%s";

    public static final String MKVMUX = "matroskamux";
    public static final String MP4MUX = "mp4mux";
    public static final String FASTSTART = "faststart=true";
    public static final String STREAMABLE = "streamable=true";
    public static final String FILESINK = "filesink";
    /**
     * This value restricts rtspsrc to TCP transport.
     */
    public static final String TCP_PROTOCOL = "protocols=0x00000004";

    /**
     * Private constructor to avoid instantiation.
     */
    private GStreamerUtils() {

    }

    /**
     * Add the gsteamer executable to the pipeline and the eof notification.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param executable
     *            the local path of the executable.
     */
    public static void setExecutable(final List<String> args, final String executable) {
        // The executable must be the first list element, so this call has to come before any
        // source or target step.
        args.add(executable);
        args.add(GStreamerUtils.EOF);
    }

    /**
     * Add the http mjpeg input to the pipeline.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param source
     *            the source url.
     * @param user
     *            the user to access to the source.
     * @param password
     *            the password to access to the source.
     */
    public static void setHttpMjpegSource(final List<String> args, final String source, final Object user,
                    final Object password) {
        args.add(GStreamerUtils.SOUPHTTPSRC);
        args.add(String.format(GStreamerUtils.LOCATION, source));
        // Credentials are added as properties of the source element, so they must come before the
        // following pipe.
        setCredentials(args, user, password);
        args.add(GStreamerUtils.LIVE);
        args.add(GStreamerUtils.DO_TIMESTAMP);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.MULTIPART);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.JPEG_FRAMERATE);
        // Each step ends with a pipe, so the next step can start with an element directly; only
        // the target steps end the chain without one.
        args.add(GStreamerUtils.PIPE);

        args.add(GStreamerUtils.JPEG_DEC);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.VIDEORATE);
        args.add(GStreamerUtils.PIPE);
    }

    /**
     * Add the h264 encoder to the pipeline.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param bitrate
     *            the bitrate of the image.
     */
    public static void setH264Encoder(final List<String> args, final Object bitrate) {
        args.add(GStreamerUtils.H264_ENC);
        if (bitrate != null) {
            args.add(String.format(GStreamerUtils.BITRATE, bitrate.toString()));
        }
        args.add(GStreamerUtils.PIPE);

        args.add(GStreamerUtils.H264PARSE);
        args.add(GStreamerUtils.PIPE);
    }

    /**
     * Add the rtsp h264 stream source to the pipeline.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param source
     *            the source url.
     * @param user
     *            the user to access to the source.
     * @param password
     *            the password to access to the source.
     * @param forceTcp
     *            allow to know if the pipeline has to force the TCP of not.
     */
    public static void setRtspH264Source(final List<String> args, final String source, final Object user,
                    final Object password, final Boolean forceTcp) {
        args.add(GStreamerUtils.RTSPSRC);
        args.add(String.format(GStreamerUtils.LOCATION, source));
        args.add(GStreamerUtils.LATENCY);
        args.add(GStreamerUtils.BUFFER_MODE);
        setCredentials(args, user, password);
        // A null forceTcp throws NullPointerException here because it is unboxed.
        if (forceTcp) {
            args.add(GStreamerUtils.TCP_PROTOCOL);
        }

        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.RTPH264DEPAY);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.H264PARSE);
        args.add(GStreamerUtils.PIPE);
    }

    /**
     * Add the user's credentials to the pipeline in case of.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param user
     *            the user to access to the source.
     * @param password
     *            the password to access to the source.
     */
    private static void setCredentials(final List<String> args, final Object user, final Object password) {
        // Credentials are set only when both are present; a user without a password adds nothing.
        if ((user != null) && (password != null)) {
            args.add(String.format(GStreamerUtils.USERID, user.toString()));
            args.add(String.format(USER_PASSWORD, password.toString()));
        }

    }

    /**
     * Add the MKV stream output to the pipeline.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param target
     *            the destination file url.
     */
    public static void setMkvTarget(final List<String> args, final String target) {
        args.add(GStreamerUtils.MKVMUX);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.FILESINK);
        args.add(String.format(GStreamerUtils.LOCATION, target));

    }

    /**
     * Add the MP4 stream output to the pipeline.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param target
     *            the destination file url.
     */
    public static void setMp4Target(final List<String> args, final String target) {
        args.add(GStreamerUtils.MP4MUX);
        args.add(GStreamerUtils.FASTSTART);
        args.add(GStreamerUtils.STREAMABLE);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.FILESINK);
        args.add(String.format(GStreamerUtils.LOCATION, target));
    }

    /**
     * Set the resolution of the source.
     * 
     * @param args
     *            the list of pipeline's elements.
     * @param fps
     *            the frame rate.
     * @param width
     *            the width of the resolution.
     * @param height
     *            the height of the resolution.
     */
    public static void setVideoScale(final List<String> args, final Object fps, final Object width, final Object height) {

        args.add(GStreamerUtils.VIDEOCONVERT);
        args.add(GStreamerUtils.PIPE);

        // Scaling caps are added only if at least one value is given, e.g. fps 15 and width 640
        // give "video/x-raw,framerate=15/1,width=640".
        if (!((fps == null) && (width == null) && (height == null))) {
            args.add(GStreamerUtils.VIDEOSCALE);
            args.add(GStreamerUtils.PIPE);

            StringBuilder sb = new StringBuilder();
            sb.append(GStreamerUtils.XRAW);
            if (fps != null) {
                sb.append(String.format(GStreamerUtils.FRAMERATE, fps));
            }
            if (width != null) {
                sb.append(String.format(GStreamerUtils.WIDTH, width));
            }
            if (height != null) {
                sb.append(String.format(GStreamerUtils.HEIGHT, height));
            }
            args.add(sb.toString());
            args.add(GStreamerUtils.PIPE);
        }
    }

    /**
     * Set the output to the standard output.
     * 
     * @param args
     *            the list of pipeline's elements.
     */
    public static void setStandardOutputTarget(final List<String> args) {
        args.add(GStreamerUtils.MPEGTSMUX);
        args.add(GStreamerUtils.PIPE);
        args.add(GStreamerUtils.FDSINK);
    }
}
