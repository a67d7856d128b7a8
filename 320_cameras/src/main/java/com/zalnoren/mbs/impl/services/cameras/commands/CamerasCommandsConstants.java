package com.zalnoren.mbs.impl.services.cameras.commands;

/**
 * Contains commands constants.
 */
public class CamerasCommandsConstants {
	
	// miscellaneous characters and strings
	public static final char COMMAND_PARAMETER_PREFIX = '-';
	/**
	 * A value may itself contain '=', since parsing splits only at the first occurrence.
	 */
	public static final char MAP_KEY_VAL_SEPARATOR = '=';		// attribute key/value pairs are passed as key1=value1 key2=value2 etc
	/**
	 * Resolutions are written as width, separator, height, for example 640x480.
	 */
	public static final char RESOLUTION_SEPARATOR = 'x';
	public static final char LEFT_BRACE = '(';					
	public static final char RIGHT_BRACE = ')';
	public static final String ELEM_SEPARATOR = ", ";			// separates sub-elements of concatenated elements
	public static final String ENUM_SEPARATOR = ": ";			// separates key and value in key-value pairs
	public static final String SPACE = " ";
	public static final String INDENTATION = "  ";
	public static final String DOUBLE_INDENTATION = "    ";
	
	// command specific strings
	public static final String LEFT = "left";
	public static final String RIGHT = "right";
	public static final String UP = "up";
	public static final String DOWN = "down";
	/**
	 * Table headers and separators are sized to the same width so the columns line up.
	 */
	public static final String TABLE_LINE_SEP = "----------------------------------------------------------";	// used as separator lines in tables
	public static final String TABLE_LINE_2 = "  ID   Status   Driver                                 ";

	private CamerasCommandsConstants() {}
}
