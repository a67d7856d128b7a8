/*
 * Builds a GStreamer command for a camera URL and starts it as a transcoding process that yields
 * H.264 video. RTSP sources are used as H.264 directly, while HTTP sources are read as MJPEG, then
 * scaled and re-encoded to H.264. The command then gets a standard-output target and goes to the
 * inherited run method.
 */
package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.transcoder.ExternalExecutableTranscoder;
import com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderImpl extends ExternalExecutableTranscoder implements CameraConstants {

  private static final String RTSP_PROTO = "rtsp";
  private static final String HTTP_PROTO = "http";

  private static final String RTSP_PROTOCOL_PROBE = "rtsp_protocol_probe";
  private static final String USER = "user";
  private static final String PASSWORD = "password";
  private static final String VIDEO_H264 = "video/H264";

  private final String executable;

  TranscoderImpl(String executablePath, Log log) {
    super(log);
    this.executable = executablePath;
  }

  public TranscodingProcess transcode(URL cameraUrl, Map parameters) throws IOException {
    String url = cameraUrl.toString();

    List<String> cmdList = new ArrayList<String>();
    cmdList.add(this.executable);

    // TCP is forced unless the map contains the rtsp_protocol_probe key, whatever its value; a
    // null map fails here.
    boolean forceTcp = !parameters.containsKey(RTSP_PROTOCOL_PROBE);

    // The protocol match ignores case, so "RTSP" and "rtsp" both take this branch.
    if (RTSP_PROTO.equalsIgnoreCase(cameraUrl.getProtocol())) {
      GStreamerUtils.setRtspH264Source(cmdList, url, parameters.get(USER), parameters.get(PASSWORD), forceTcp);
    } else if (HTTP_PROTO.equalsIgnoreCase(cameraUrl.getProtocol())) {
      GStreamerUtils.setHttpMjpegSource(cmdList, url, parameters.get(USER), parameters.get(PASSWORD));
      // The fps, width, height and bitrate values are passed straight from the map and may be null
      // when absent.
      GStreamerUtils.setVideoScale(cmdList, parameters.get("fps"), parameters.get("width"), parameters.get("height"));
      GStreamerUtils.setH264Encoder(cmdList, parameters.get("bitrate"));
    } else {
      log.info("Unknown protocol");
      // Callers get null, not an exception, for any protocol other than rtsp or http.
      return null;
    }

    // This is appended after the source and any processing elements, so it ends the argument list.
    GStreamerUtils.setStandardOutputTarget(cmdList);

    return run(cmdList, VIDEO_H264, null);
  }
}
