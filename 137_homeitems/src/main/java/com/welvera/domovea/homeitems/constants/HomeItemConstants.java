/*
 * Holds the property keys and text fragments for home items and groups. The private prefix is
 * joined at class load into four of the keys. The prefix/suffix pairs bracket each value when a
 * readable multi-line description of a group and its items is built. The private constructor stops
 * the class from being instantiated.
 */
package com.welvera.domovea.homeitems.constants;

public class HomeItemConstants {
	/**
	 * Changing this prefix renames the four keys built from it. HOME_ITEM_GROUP_INFOS_KEY does not
	 * use it.
	 */
	private static final String HOME_ITEM_GROUP_PREFIX = "fimHomeItemsGroup";
	public static final String HOME_ITEM_GROUP_INFOS_KEY = "Info";
	public static final String HOME_ITEM_GROUP_ITEMS_INFOS_KEY = HOME_ITEM_GROUP_PREFIX + "ItemsInfos";
	public static final String HOME_ITEM_GROUP_SUBGROUPS_INFOS_KEY = HOME_ITEM_GROUP_PREFIX + "SubGroupsInfos";
	public static final String PROPERTY_SUBLEVEL_COUNT = HOME_ITEM_GROUP_PREFIX + "SubLevelCount";
	public static final String PROPERTY_VERSION = HOME_ITEM_GROUP_PREFIX + "Version";
	
	//Infos
	private HomeItemConstants() {}
	public static final String NEW_LINE = "\n";
	public static final String TAB = "\t";
	public static final String LEVEL_PREFIX = "(";
	public static final String LEVEL_SUFFIX = ")";
	
	public static final String GROUP_NAME_PREFIX = " ";
	public static final String GROUP_NAME_SUFFIX = " ";
	public static final String GROUP_UID_PREFIX = "- ";
	public static final String GROUP_UID_SUFFIX = " ";
	/**
	 * Fragments that start with a space or bracket are meant to sit inline after a group name or
	 * UID, not to start a new line.
	 */
	public static final String LEVELS_COUNT_PREFIX = "[Level= ";
	public static final String LEVELS_COUNT_SUFFIX = "]";
	public static final String VERSION_PREFIX = "   [Version= ";
	public static final String VERSION_SUFFIX = "]";
	/**
	 * The state prefixes begin with TAB, so each state block is indented under the line it
	 * follows.
	 */
	public static final String LIGHT_STATE_PREFIX = TAB + "{";
	public static final String LIGHTS_STATE_PREFIX = TAB + "{Light=";
	public static final String LIGHT_STATE_SUFFIX = "}";
	public static final String SHUTTER_STATE_PREFIX = TAB + "{";
	public static final String SHUTTERS_STATE_PREFIX = TAB + "{Shutter=";
	public static final String SHUTTER_STATE_SUFFIX = "}";
	public static final String ITEM_UID_PREFIX = "--- ";
	public static final String ITEM_UID_SUFFIX = " ";
	/**
	 * The item suffixes end with a quote and a newline. For example, ITEM_NAME_PREFIX + "Kitchen"
	 * + ITEM_NAME_SUFFIX gives a tab, then Name= 'Kitchen', then a line break.
	 */
	public static final String ITEM_EXCLUDE_PREFIX = TAB + "Excluded= '";
	public static final String ITEM_EXCLUDE_SUFFIX = "'\n";
	public static final String ITEM_NAME_PREFIX = TAB + "Name= '";
	public static final String ITEM_NAME_SUFFIX = "'\n";
	public static final String ITEM_TYPE_PREFIX = TAB + "Type= '";
	public static final String ITEM_TYPE_SUFFIX = "'\n";

}
