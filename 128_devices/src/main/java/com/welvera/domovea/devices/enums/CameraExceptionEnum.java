/*
 * Declares the camera error catalogue as a class of typed constants rather than a Java enum. Each
 * public static final instance pairs a message key prefixed CAMERAEXCEPTION. with a numeric code
 * and a boolean flag. The private constructor hands all three to AbstractDomoveaExceptionEnum, so
 * these constants are the only instances. Codes run from 1 to 36 in declaration order with no gaps
 * or repeats. The flag is true only for the NULL and ILLEGAL entries and false for every IO and
 * SYNTAX entry.
 */
package com.welvera.domovea.devices.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

/**
 * Enumeration of exception specific for cameras
 */
public class CameraExceptionEnum extends AbstractDomoveaExceptionEnum {

	/**
	 * 
	 */
	private static final long serialVersionUID = -803954419834490716L;

	// updateCamera exception, specific to the constraint that address or
	// credentials should not be
	// un-filled(i.e. null). That's why we create here specific exceptions
	public static final CameraExceptionEnum UPDATE_CAMERA_CREDENTIALS_NULL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.UPDATE_CAMERA_CREDENTIALS_NULL", 1, true);
	/**
	 * Code 2 follows the credentials entry and, like it, carries true, matching the other
	 * null-input entries.
	 */
	public static final CameraExceptionEnum UPDATE_CAMERA_ADDRESS_NULL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.UPDATE_CAMERA_ADDRESS_NULL", 2, true);

	// getVideoResolutions exception
	public static final CameraExceptionEnum GET_VIDEO_RESOLUTIONS_NULL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_VIDEO_RESOLUTIONS_NULL", 3, true);
	/**
	 * ILLEGAL takes its own code, 4, next to NULL at 3, so a caller can tell the two validation
	 * cases apart by code as well as by key.
	 */
	public static final CameraExceptionEnum GET_VIDEO_RESOLUTIONS_ILLEGAL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_VIDEO_RESOLUTIONS_ILLEGAL", 4, true);
	/**
	 * IO entries carry false for the display flag, and every IO constant in this class keeps that
	 * value.
	 */
	public static final CameraExceptionEnum GET_VIDEO_RESOLUTIONS_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_VIDEO_RESOLUTIONS_IO", 5, false);

	// getVideoUrl exception
	public static final CameraExceptionEnum GET_VIDEO_URL_ILLEGAL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_VIDEO_URL_ILLEGAL", 6, true);
	/**
	 * getVideoUrl has only ILLEGAL and IO entries, so its codes 6 and 7 come directly after the
	 * resolution triple 3 to 5.
	 */
	public static final CameraExceptionEnum GET_VIDEO_URL_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_VIDEO_URL_IO", 7, false);

	// getImageResolutions exception
	public static final CameraExceptionEnum GET_IMAGE_RESOLUTIONS_NULL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_IMAGE_RESOLUTIONS_NULL", 8, true);
	/**
	 * The image resolution entries mirror the video ones: NULL, ILLEGAL and IO at 8, 9 and 10
	 * against 3, 4 and 5, with the same flags.
	 */
	public static final CameraExceptionEnum GET_IMAGE_RESOLUTIONS_ILLEGAL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_IMAGE_RESOLUTIONS_ILLEGAL", 9, true);
	/**
	 * As with video resolutions, only the IO member of this triple carries false.
	 */
	public static final CameraExceptionEnum GET_IMAGE_RESOLUTIONS_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_IMAGE_RESOLUTIONS_IO", 10, false);

	// get image url exception
	public static final CameraExceptionEnum GET_IMAGE_URL_ILLEGAL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_IMAGE_URL_ILLEGAL", 11, true);
	/**
	 * The image URL pair, 11 and 12, mirrors the video URL pair 6 and 7.
	 */
	public static final CameraExceptionEnum GET_IMAGE_URL_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GET_IMAGE_URL_IO", 12, false);

	// move exception
	public static final CameraExceptionEnum MOVE_ILLEGAL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.MOVE_ILLEGAL", 13, true);
	/**
	 * The move and zoom pairs, codes 13 to 16, follow the same ILLEGAL true, IO false pattern.
	 */
	public static final CameraExceptionEnum MOVE_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.MOVE_IO", 14, false);

	// zoom exception
	public static final CameraExceptionEnum ZOOM_ILLEGAL = new CameraExceptionEnum(
			"CAMERAEXCEPTION.ZOOM_ILLEGAL", 15, true);
	/**
	 * From here on the entries are IO or SYNTAX only, so no constant below this one carries true.
	 */
	public static final CameraExceptionEnum ZOOM_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.ZOOM_IO", 16, false);

	// liststreamprofiles exception
	public static final CameraExceptionEnum LISTSTREAMPROFILES_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.LISTSTREAMPROFILES_IO", 17, false);

	// getstreamprofile exception
	public static final CameraExceptionEnum GETSTREAMPROFILE_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETSTREAMPROFILE_IO", 18, false);

	// updatestreamprofile exception
	public static final CameraExceptionEnum UPDATESTREAMPROFILE_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.UPDATESTREAMPROFILE_IO", 19, false);

	// record exception
	public static final CameraExceptionEnum RECORD_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.RECORD_IO", 20, false);

	// getrecord exception
	public static final CameraExceptionEnum GETRECORD_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORD_IO", 21, false);

	// getrecords exception
	public static final CameraExceptionEnum GETRECORDS_SYNTAX = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORDS_SYNTAX", 22, false);
	/**
	 * SYNTAX, code 22, differs from ILLEGAL in carrying false, and it shares the getrecords group
	 * with IO at 23.
	 */
	public static final CameraExceptionEnum GETRECORDS_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORDS_IO", 23, false);

	// getrecordstorage exception
	public static final CameraExceptionEnum GETRECORDSTORAGE_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORDSTORAGE_IO", 24, false);

	// getrecordstorages exception
	public static final CameraExceptionEnum GETRECORDSTORAGES_SYNTAX = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORDSTORAGES_SYNTAX", 25, false);
	/**
	 * The storages group repeats the SYNTAX then IO order, at 25 and 26.
	 */
	public static final CameraExceptionEnum GETRECORDSTORAGES_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORDSTORAGES_IO", 26, false);

	// getrecordurl exception
	public static final CameraExceptionEnum GETRECORDURL_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.GETRECORDURL_IO", 27, false);

	// deleterecord exception
	public static final CameraExceptionEnum DELETERECORD_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.DELETERECORD_IO", 28, false);

	// stoprecord exception
	public static final CameraExceptionEnum STOPRECORD_IO = new CameraExceptionEnum(
			"CAMERAEXCEPTION.STOPRECORD_IO", 29, false);
	
	//propertiesRefresh exception
	public static final CameraExceptionEnum PROPERTIES_REFRESH_IO = new CameraExceptionEnum("CAMERAEXCEPTION.PROPERTIES_REFRESH_IO", 30, false);
	
	//GetRecordProperties exception
	public static final CameraExceptionEnum RECORD_PROPERTIES_IO = new CameraExceptionEnum("CAMERAEXCEPTION.RECORD_PROPERTIES_IO", 31, false);

	//GetListPresetIndexes exception
	public static final CameraExceptionEnum LIST_PRESET_INDEXES_IO = new CameraExceptionEnum("CAMERAEXCEPTION.LIST_PRESET_INDEXES_IO", 32, false);

	//GetListPresetNames exception
	public static final CameraExceptionEnum LIST_PRESET_NAMES_IO = new CameraExceptionEnum("CAMERAEXCEPTION.LIST_PRESET_NAMES_IO", 33, false);

	//GoToPreset exception
	public static final CameraExceptionEnum GO_TO_PRESET_IO = new CameraExceptionEnum("CAMERAEXCEPTION.GO_TO_PRESET_IO", 34, false);

	//SavePreset exception
	public static final CameraExceptionEnum SAVE_PRESET_IO = new CameraExceptionEnum("CAMERAEXCEPTION.SAVE_PRESET_IO", 35, false);

	//RemovePreset exception
	public static final CameraExceptionEnum REMOVE_PRESET_IO = new CameraExceptionEnum("CAMERAEXCEPTION.REMOVE_PRESET_IO", 36, false);
	
	/**
	 * No constant here supplies message parameters, so the varargs reach the superclass as an
	 * empty array.
	 */
	private CameraExceptionEnum(String pErrorMessageKey, int pErrorCode, boolean pIsDisplayException,
			String... pErrorMessageParameters) {
		// The shown codes occupy 1 through 36, so a new entry that keeps the sequence takes 37.
		super(pErrorMessageKey, pErrorCode, pIsDisplayException, pErrorMessageParameters);
	}

}
