package com.hg.osgi.fwk.update.rest.core.events;

/**
 * This utility class provides event dispatcher constants, mostly dedicated to all events topics
 * that must be published to the client.
 */
final public class EventDispatcherConstants
{
	private EventDispatcherConstants()
	{
		// Default Private Constructor
	}
	
	/**
	 * Suffixes are appended to a base topic, giving for example "com/welvera/server/update" +
	 * "/AVAILABLE".
	 */
	private static final String AVAILABLE = "/AVAILABLE";
	private static final String CHANGED = "/CHANGED";
	private static final String STARTED = "/STARTED";

	/** REST services topic, prefixed by com/welvera/server/ */
	private static final String REST_SERVER_UPDATE_TOPIC = "com/welvera/server/update";
	/**
	 * The configuration and info topics are separate bases, so their CHANGED events do not collide
	 * with each other or with the update topic.
	 */
	private static final String REST_SERVER_UPDATE_CONFIGURATION_TOPIC = "com/welvera/server/updateconfiguration";
	private static final String REST_SERVER_UPDATE_INFO_TOPIC = "com/welvera/server/updateinfo";

	/**
	 * AVAILABLE event : sends "com/welvera/server/update/AVAILABLE" to indicate there is an update
	 * available through {@link UpdateEvent#AVAILABLE}.
	 */
	public static final String REST_TOPIC_UPDATE_AVAILABLE = REST_SERVER_UPDATE_TOPIC
			+ AVAILABLE;

	/**
	 * STARTED event : sends "com/welvera/server/update/STARTED" to notify that the system 
	 * is starting to update itself.
	 */
	public static final String REST_TOPIC_UPDATE_STARTED = REST_SERVER_UPDATE_TOPIC
			+ STARTED;

	/**
	 * CHANGED event : sends "com/welvera/server/updateconfiguration/CHANGED" to notify that the update
	 * configuration has changed
	 */
	public static final String REST_TOPIC_UPDATE_CONFIGURATION_CHANGED =   REST_SERVER_UPDATE_CONFIGURATION_TOPIC
			+ CHANGED;
	
	/**
	 * CHANGED event : sends "com/welvera/server/updateinfo/CHANGED" to notify that an update
	 * information has changed
	 */
	public static final String REST_TOPIC_UPDATE_INFO_CHANGED =   REST_SERVER_UPDATE_INFO_TOPIC
			+ CHANGED;

	/** To be sent on the front part when the server has started */
	public static final String SERVER_STARTED_TOPIC = "com/hager/txa100/server/STARTED";


}
