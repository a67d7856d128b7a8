package com.welvera.easy.localization.constants;

/**
 * Holds topic names, map key names and timer values shared by the localization and visualization
 * code; it has only static members and is never instantiated.
 */
public class LocalizationConstants {

	private LocalizationConstants() {

	}

	/**
	 * LOCALIZATION MANAGER IMPL
	 */

	/**
	 * Topic used to publish localization events
	 */
	public static final String LOCALIZATION_TOPIC_PREFIX = "com/welvera/knxng/services/localization/";
	
	/**
	 * Visualization topics are built from literal strings, not from this prefix, so changing it
	 * does not move them.
	 */
	public static final String VISUALIZATION_TOPIC_PREFIX = "com/welvera/knxng/services/visualization/";
	
	
	/**
	 * Topic used to detect that Channel has been added to localization mode
	 */
	public static final String LOCALIZATION_TOPIC_STARTED = LOCALIZATION_TOPIC_PREFIX + "STARTED";
	
	/**
	 * Topic used to detect that Channel has been removed from localization mode
	 */
	public static final String LOCALIZATION_TOPIC_STOPPED = LOCALIZATION_TOPIC_PREFIX + "STOPPED";
	
	/**
	 * Topic used to send a refresh notification to keep localization mode active
	 */
	public static final String LOCALIZATION_TOPIC_REFRESH = LOCALIZATION_TOPIC_PREFIX + "REFRESH";
	
	/**
	 * Topic to send a notification if updates a localization effect on a product
	 */
	public static final String LOCALIZATION_EFFECT_TOPIC_UPDATED = LOCALIZATION_TOPIC_PREFIX + "UPDATED";
	
	/**
	 * Differs from LOCALIZATION_ITEMS_TOPIC_PREFIX below only by the final "s"; the two prefixes
	 * carry different topics and must stay distinct.
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_PREFIX = "com/welvera/knxng/services/localizationitem/";
	
	/**
	 * Topic used to detect physical channel that is enabled by localization mode
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_ADDED = LOCALIZATION_ITEM_TOPIC_PREFIX + "ADDED";
	
	/**
	 * Topic used to detect physical channel that is disabled by localization mode
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_REMOVED = LOCALIZATION_ITEM_TOPIC_PREFIX + "REMOVED";
	
	/**
	 * Topic used to publish id of the physical detected object
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_DETECTED = LOCALIZATION_ITEM_TOPIC_PREFIX + "DETECTED";
	
	
	/**
	 * Localization item
	 */
	
	/**
	 * Localization topics prefix
	 */
	public static final String LOCALIZATION_ITEMS_TOPIC_PREFIX = "com/welvera/knxng/services/localizationitems/";
	
	/**
	 * Topic used when all physical channels are disabled by localization mode
	 */
	public static final String LOCALIZATION_ITEMS_TOPIC_REMOVED = LOCALIZATION_ITEMS_TOPIC_PREFIX + "REMOVED";
	
	/**
	 * Shares its prefix with STARTED, STOPPED, REFRESH and UPDATED, so the suffix alone tells
	 * these topics apart.
	 */
	public static final String LOCALIZATION_TOPIC_ERROR = LOCALIZATION_TOPIC_PREFIX + "ERROR";


	/**
	 * Localization Item key name for item id
	 */
	public static final String LOCALIZATION_ITEM_ID = "id";
	
	/**
	 * Localization Item key name for item type
	 */
	public static final String LOCALIZATION_ITEM_TYPE = "type";
	
	/**
	 * Error message  key name for localization
	 */
	public static final String LOCALIZATION_ERROR_MESSAGE = "message";

	/**
	 * Localization item key name for item channel index
	 */
	public static final String CHANNEL_INDEX = "channelIndex";
	
	/**
	 * Localization item key name for item individual address
	 */
	public static final String INDIVIDUAL_ADDRESS = "individualAddress";

	/**
	 * Property service end points names
	 */
	public static final String LOCALIZATION_MANUAL_LOC = "manualLoc";

	/**
	 * Key under which a client key is passed; DEFAULT_CLIENT_KEY below gives 0 as the default
	 * value.
	 */
	public static final String LOCALIZATION_CLIENT_KEY = "clientKey";

	public static final String LOCALIZATION_REQUEST_TYPE = "localizationRequest";
	
	/**
	 * Constants used for the back end form
	 */
	public static final String LOCALIZATION_SERVICE_PID = "com.welvera.easy.services.localization.impl.LocalizationManagerImpl";
	
	/**
	 * Property key whose expected values are PROP_PROFILE_FEC or PROP_PROFILE_SEC.
	 */
	public static final String PROP_PROFILE_TYPE = "Profile";
	
	public static final String PROP_PROFILE_FEC = "FEC";
	
	public static final String PROP_PROFILE_SEC = "SEC"; 
	
	/**
	 * Values for the physical effect, matched as plain lowercase strings.
	 */
	public static final String LOCALIZATION_EFFECT_PHYSIC_ON = "on";
	
	public static final String LOCALIZATION_EFFECT_PHYSIC_OFF = "off";
	
	
	/**
	 * Property key whose expected values are PROP_MEDIA_RF or PROP_MEDIA_TP.
	 */
	public static final String PROP_MEDIA_TYPE = "propertyMedia";
	
	public static final String PROP_MEDIA_RF = "RF";
	
	public static final String PROP_MEDIA_TP = "TP";

	/**
	 * LOCALIZATION MODE TIMER CONSTANTS
	 * 
	 */

	public static final int TIMER_KEEP_LOCALIZATION_MODE = 1;

	/**
	 * The three timer kinds must keep distinct values so one can be told from another.
	 */
	public static final int TIMER_REFRESH_LOCALIZATION_MODE = 2;

	public static final int TIMER_STOP_LOCALIZATION_MODE = 3;

	/**
	 * Both times are in milliseconds: refresh every 30 s, keep for 60 s, so one missed refresh
	 * still falls inside the keep window.
	 */
	public static final int TIMER_REFRESH_TIME = 30000;

	public static final int TIMER_KEEP_TIME = 60000;

	/**
	 * VISUALIZATION MANAGER CONSTANTS
	 * 
	 */

	public static final String LOCALIZATION_AND_VISUALIZATION_TOPIC_STARTED = "com/welvera/knxng/services/localization/visualization/STARTED";

	
	/**
	 * Nests under the localization prefix, so a subscription to that whole prefix also receives
	 * these visualization topics.
	 */
	public static final String LOCALIZATION_AND_VISUALIZATION_TOPIC_STOPPED = "com/welvera/knxng/services/localization/visualization/STOPPED";


	
	public static final String VISUALIZATION_ITEM_ADDED = "com/welvera/knxng/services/visualization/ADDED";
	
	public static final String VISUALIZATION_ITEM_DELETED = "com/welvera/knxng/services/visualization/DELETED";
	
	/**
	 * Map key for the channel id in visualization events; it differs from LOCALIZATION_ITEM_ID
	 * ("id").
	 */
	public static final String VISUALIZATION_ITEM_ID = "channelid"; 
	
	public static final long DEFAULT_CLIENT_KEY = 0;
	
	
	
}
