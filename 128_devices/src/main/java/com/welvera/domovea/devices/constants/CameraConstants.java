/*
 * Holds the string keys for camera devices: operation names for video, images, moves and zoom,
 * stream profiles, recording and presets, plus attribute keys and the values they take. Every
 * member is a public static final String, so the class only supplies shared spellings and computes
 * nothing. Operation names are camelCase words such as getVideoURL, while many attribute keys are
 * lowercase dotted paths such as video.format. Several constants share one value, so they cannot
 * be told apart by value alone.
 */
package com.welvera.domovea.devices.constants;

public class CameraConstants {

  public static final String ZALNOREN_ATTRIBUTE_CAMERA_ID = "camera.id";

  /*
   * operations
   */

  public static final String OPERATION_VIDEO_FORMATS = "videoFormats";

  public static final String OPERATION_VIDEO_PROTOCOLS = "videoProtocols";

  public static final String OPERATION_GET_VIDEO_RESOLUTIONS = "getVideoResolutions";

  public static final String OPERATION_GET_VIDEO_URL = "getVideoURL";

  /*
   * attributes
   */

  public static final String VIDEO_FORMAT = "video.format";

  /**
   * The name mentions a baseline profile level, but the value is only H.264, so it carries no
   * profile or level text.
   */
  public static final String VIDEO_FORMAT_H264_BASELINE_3 = "H.264";

  public static final String VIDEO_FORMAT_MJPEG = "mjpeg";

  public static final String VIDEO_FORMAT_MPEG_4 = "mpeg4";

  public static final String BITRATE = "bitrate";

  public static final String QUALITY = "quality";

  public static final String VIDEO_SEGMENT_DURATION = "segment.duration";

  public static final String URL_PROTOCOL = "url.protocol";

  public static final String PROTOCOL_HTTP = "http";

  public static final String PROTOCOL_HTTPS = "https";

  /**
   * Unlike http, https and rtsp, this value is a dotted name rather than a URL scheme, so it
   * cannot serve as the scheme part of a URL as is.
   */
  public static final String PROTOCOL_HTTP_LIVE_STREAM = "http.live.streaming";

  public static final String PROTOCOL_RTSP = "rtsp";

  public static final String URL_FORMAT = "url.format";

  public static final String URL_DEFAULT = "default";

  public static final String URL_PATH = "path";

  public static final String RESOLUTION_WIDTH = "width";

  public static final String RESOLUTION_HEIGHT = "height";

  /**
   * Same value as FPS further down, so the two constants are interchangeable as keys.
   */
  public static final String FRAMES_PER_SECOND = "fps";

  public static final String STREAM_PROFILE = "profile";

  public static final String PROXY_PROTOCOL = "proxy.protocol";

  /**
   * Each target key is its source key with a target. prefix, e.g. width becomes target.width and
   * bitrate becomes target.bitrate, so a source setting and its target never share a key.
   */
  public static final String TARGET_VIDEO_FORMAT = "target.video.format";

  public static final String TARGET_WIDTH = "target.width";

  public static final String TARGET_HEIGHT = "target.height";

  public static final String TARGET_BITRATE = "target.bitrate";

  public static final String TARGET_FPS = "target.fps";

  /**
   * TARGET_QSCALE has no unprefixed counterpart in this class.
   */
  public static final String TARGET_QSCALE = "target.qscale";

  /*
   * operations
   */

  public static final String OPERATION_IMAGE_FORMATS = "imageFormats";

  public static final String OPERATION_IMAGE_PROTOCOLS = "imageProtocols";

  public static final String OPERATION_GET_IMAGE_RESOLUTIONS = "getImageResolutions";

  public static final String OPERATION_GET_IMAGE_URL = "getImageURL";

  /*
   * attributes
   */

  public static final String IMAGE_FORMAT = "image.format";

  public static final String IMAGE_FORMAT_BITMAP = "bitmap";

  public static final String IMAGE_FORMAT_JPEG = "jpeg";

  /*
   * operations
   */

  public static final String OPERATION_MOVE_LEFT = "moveLeft";

  public static final String OPERATION_MOVE_RIGHT = "moveRight";

  public static final String OPERATION_MOVE_UP = "moveUp";

  public static final String OPERATION_MOVE_DOWN = "moveDown";

  public static final String OPERATION_ZOOM_IN = "zoomIn";

  public static final String OPERATION_ZOOM_OUT = "zoomOut";

  /*
   * attributes
   */

  public static final String VIDEO_TYPE = "video";

  public static final String IMAGE_TYPE = "image";

  public static final String NAME = "name";

  /**
   * Same value as SUFFIX_DP_TYPE in DeviceConstants.
   */
  public static final String TYPE = "type";

  public static final String ENCODING = "encoding";

  public static final String RESOLUTION = "resolution";

  public static final String FPS = "fps";

  public static final String COMPRESSION = "compression";

  /*
   * operations
   */

  public static final String OPERATION_LIST_PROFILE_NAMES = "listStreamProfiles";

  public static final String OPERATION_GET_PROFILE = "getStreamProfile";

  public static final String OPERATION_UPDATE_PROFILE = "updateStreamProfile";

  /*
   * operations
   */

  public static final String OPERATION_RECORD = "record";

  public static final String OPERATION_GET_RECORD = "getRecord";

  public static final String OPERATION_GET_RECORDS = "getRecords";

  public static final String OPERATION_GET_RECORD_STORAGES = "getRecordStorages";

  public static final String OPERATION_GET_RECORD_STORAGE = "getRecordStorage";

  public static final String OPERATION_GET_RECORD_URL = "getRecordURL";

  public static final String OPERATION_DELETE_RECORD = "deleteRecord";

  public static final String OPERATION_STOP_RECORD = "stopRecord";

  /*
   * attributes
   */

  public static final String RECORD_CONTAINER = "record.container";

  public static final String VIDEO_CONTAINER_MPEG4 = "mp4";

  public static final String VIDEO_CONTAINER_MPEG_TS = "mpeg-ts";

  public static final String VIDEO_CONTAINER_MPEG1 = "mp1";

  public static final String VIDEO_CONTAINER_SWF = "swf";

  public static final String VIDEO_CONTAINER_FLV = "flv";

  public static final String VIDEO_CONTAINER_MOV = "mov";

  /**
   * Only container value in upper case; the others are lowercase, so a case-sensitive comparison
   * must use 3GP exactly.
   */
  public static final String VIDEO_CONTAINER_3GP = "3GP";

  public static final String VIDEO_CONTAINER_MKV = "mkv";

  /**
   * The record keys share the record. prefix, as does RECORD_VIDEO_URL further down.
   */
  public static final String RECORD_ID = "record.id";

  public static final String RECORD_NAME = "record.name";

  public static final String RECORD_TYPE = "record.type";

  public static final String RECORD_STATE = "record.state";

  public static final String RECORD_START_TIME = "record.startTime";

  public static final String RECORD_DURATION = "record.duration";

  public static final String RECORD_LOCATION = "record.location";

  public static final String RECORD_STORAGE_PID = "record.storage.pid";

  public static final String RECORD_STORAGE_TYPE = "record.storage.type";

  /**
   * These two are camelCase property names, unlike the dotted record keys just above.
   */
  public static final String PROPERTY_RESET_PERIOD = "resetPeriod";

  public static final String PROPERTY_SENSITIVITY_LEVEL = "sensitivityLevel";

  /*
   * operations
   */

  public static final String OPERATION_PRESETS_INDEXES = "listPresetIndexes";

  public static final String OPERATION_PRESETS_NAMES = "listPresetNames";

  public static final String OPERATION_GOTO_PRESET = "goToPreset";

  public static final String OPERATION_SAVE_PRESET = "savePreset";

  public static final String OPERATION_REMOVE_PRESET = "removePreset";

  /**
   * Tag values are upper case with underscores, a third naming style next to the camelCase
   * operations and dotted attributes.
   */
  public static final String TAG_CAMERA_IMAGE = "CAMERA_IMAGE";

  public static final String TAG_CAMERA_VIDEO = "CAMERA_VIDEO";

  /**
   * Durations are strings, so they must be parsed before numeric use; 30 lies between the minimum
   * 5 and maximum 60, but as strings 5 sorts after 30, so range checks need the parsed numbers.
   */
  public static final String DEFAULT_RECORD_DURATION = "30";

  public static final String DEFAULT_RECORD_DURATION_MIN = "5";

  public static final String DEFAULT_RECORD_DURATION_MAX = "60";

  public static final String RECORD_VIDEO_URL = "record.video.url";

  public static final String CAMERA_MEDIA_CONFIGURATION = "cameraMediaConfiguration";

  /**
   * The private constructor stops instances from being made outside the class; everything here is
   * reached statically.
   */
  private CameraConstants() {
    // nothing to do
  }

}
