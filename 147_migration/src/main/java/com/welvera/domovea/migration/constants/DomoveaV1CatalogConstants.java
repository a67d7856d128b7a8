/*
 * Holds the string names used to read the version 1 camera catalog XML file, and the placeholder
 * tokens for URL templates. Most sections follow one pattern: a plural container element, a
 * template element, a list element and an item element, for example StreamTemplates,
 * StreamTemplate, StreamList and Stream. The private constructor stops the class from being
 * instantiated.
 */
package com.welvera.domovea.migration.constants;

public class DomoveaV1CatalogConstants {

	// URL REPLACE
	public static final String URL_BUFFER_NAME = "{URLVALUE}";
	/**
	 * Each token is an upper-case word in braces that, per the section comment, is replaced in URL
	 * strings. There is one token each for the URL value, resolution, compression, rotation, frame
	 * rate and channel.
	 */
	public static final String RESOLUTION_BUFFER_NAME = "{RESOLUTION}";
	public static final String COMPRESSION_BUFFER_NAME = "{COMPRESSION}";
	public static final String ROTATION_BUFFER_NAME = "{ROTATION}";
	public static final String FRAMERATE_BUFFER_NAME = "{FRAMERATE}";
	public static final String CHANNEL_BUFFER_NAME = "{CHANNEL}";

	
	// CATALOG FILE
	public static final String CATALOG_URL = "DomoveaV1CameraCatalog.xml";

	public static final String ROOT_NODE = "ExDomusDevices";
	public static final String ID = "id";
	public static final String TYPE = "type";
	/**
	 * Name and name differ only in case, and XML names are case-sensitive, so the two constants
	 * refer to different items.
	 */
	public static final String NAME = "Name";
	public static final String NAME_LOWERCASE = "name";
	
	public static final String LEVEL = "Level";
	public static final String TEMPLATE = "Template";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	
	// Resolution attributes
	public static final String URL_VALUE = "UrlValue";
	
	// Stream
	public static final String STREAM_TEMPLATES = "StreamTemplates";
	public static final String STREAM_TEMPLATE = "StreamTemplate";
	public static final String STREAM_LIST = "StreamList";
	public static final String STREAM = "Stream";
	public static final String STREAM_DEFAULT_CAPTURE = "DefaultCapture";
	public static final String STREAM_DEFAULT_VIDEO = "DefaultVideo";
	
	// Compression
	public static final String COMPRESSION_TEMPLATES = "ImageCompressionTemplates";
	public static final String COMPRESSION_TEMPLATE = "ImageCompressionTemplate";
	public static final String COMPRESSION_LIST = "CompressionList";
	public static final String COMPRESSION = "Compression";
	
	// Framerate
	public static final String FRAMERATE_TEMPLATES = "FPSTemplates";
	public static final String FRAMERATE_TEMPLATE = "FPSTemplate";
	public static final String FRAMERATE_LIST = "FramerateList";
	/**
	 * The frame-rate item element is FPS, while FRAMERATE_VALUE is the separate name FrameRate, so
	 * the constant names do not mirror the strings.
	 */
	public static final String FRAMERATE = "FPS";
	public static final String FRAMERATE_VALUE = "FrameRate";
	
	// Rotation
	public static final String ROTATION_TEMPLATES = "ImageRotationTemplates";
	public static final String ROTATION_TEMPLATE = "ImageRotationTemplate";
	public static final String ROTATION_LIST = "RotationList";
	public static final String ROTATION = "Rotation";
	
	// CHANNEL
	public static final String CHANNEL_TEMPLATES = "CameraChannelTemplates";
	public static final String CHANNEL_TEMPLATE = "CameraChannelTemplate";
	public static final String CHANNEL_LIST = "ChannelList";
	public static final String CHANNEL = "Channel";
	
	// Resolution framerate
	public static final String RESOLUTION_TEMPLATES = "ResolutionFPSTemplates";
	public static final String RESOLUTION_TEMPLATE = "ResolutionFPSTemplate";
	public static final String RESOLUTION_LIST = "ResolutionFPSList";
	public static final String RESOLUTIONFRAMERATE = "ImageResolutionFramerate";
	public static final String RESOLUTIONFRAMERATE_RESOLUTION = "Resolution";
	public static final String RESOLUTIONFRAMERATE_FRAMERATE = "Framerate";
	
	// Camera templates
	public static final String CAMERA_TEMPLATES = "CameraTemplates";
	public static final String CAMERA_TEMPLATE = "CameraTemplate";
	/**
	 * Holds the same string as STREAM_TEMPLATE, StreamTemplate, under a separate constant for the
	 * camera template section.
	 */
	public static final String CAMERA_TEMPLATE_STREAM = "StreamTemplate";
	public static final String CAMERA_TEMPLATE_RESOLUTION = "ResolutionUrlParam";
	public static final String CAMERA_TEMPLATE_COMPRESSION = "CompressionUrlParam";
	public static final String CAMERA_TEMPLATE_FRAMERATE = "FramerateUrlParam";
	public static final String CAMERA_TEMPLATE_ROTATION = "RotationUrlParam";
	public static final String CAMERA_TEMPLATE_CHANNEL = "ChannelUrlParam";
	
	// Camera models
	public static final String CAMERA_MODELS = "CameraModels";
	public static final String CAMERA_MODEL = "CameraModel";
	/**
	 * Equal to CAMERA_TEMPLATE, giving the CameraTemplate name its own constant in the camera
	 * model section.
	 */
	public static final String CAMERA_MODEL_TEMPLATE = "CameraTemplate";
	
	/**
	 * Private, so a class holding only static constants cannot be instantiated from other classes.
	 */
	private DomoveaV1CatalogConstants()
	{
		
	}
}
