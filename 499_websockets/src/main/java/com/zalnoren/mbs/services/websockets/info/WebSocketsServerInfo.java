package com.zalnoren.mbs.services.websockets.info;

import java.util.List;
import java.util.Set;

/**
 * The user can get information about all WebSocket applications and the WebSockets related to these applications using this service.
 */
public interface WebSocketsServerInfo
{
	/**
	 * This string constant is the attached property name, which holds the attached WebSockets data to a particular event.
	 */
	public static final String PROPERTY_INFO = "info";
	
	/**
	 * Topic for addition of a WebSockets server.
	 */
	public static final String TOPIC_ADD = "com/zalnoren/mbs/services/websockets/info/add_server";
	
	/**
	 * Topic for deletion of a WebSockets server.
	 */
	public static final String TOPIC_DELETE = "com/zalnoren/mbs/services/websockets/info/delete_server";
	
	/**
	 * Topic for updating a WebSockets server.
	 */
	public static final String TOPIC_UPDATE = "com/zalnoren/mbs/services/websockets/info/update_server";
	
	/**
	 * Returns a set of WebSockets information about all WebSockets applications.
	 * For each application a WebSocketApplicationInfo object is created.
	 *
	 * @return set of WebSocketApplicationInfo objects
	 */
	public Set<WebSocketApplicationInfo> getApplicationsInfo();
	
	/**
	 * Returns the max active connection count from the configuration.
	 *
	 * @return max active connection count
	 */
	public int getMaxConnectionFromConfiguration();
	
	/**
	 * Returns all currently active WebSockets connected to a specific application.
	 *
	 * @param alias
	 * 		the alias of the WebSockets application which WebSockets will be retrieved
	 * @return all currently active WebSockets connected to a specific application
	 */
	public List<WebSocketInfo> getAllActiveWebSocketsInfos(String alias);
	
	/**
	 * Returns information about each WebSocket that has been removed lately.
	 * For example, if you defined an amount of 150 removed WebSockets, information about these 150 WebSockets (lately removed) will be retrieved.
	 *
	 * @param alias
	 * 		the alias of the WebSockets application which WebSockets will be retrieved
	 * @return a list of information about the lately removed WebSockets
	 */
	public List<WebSocketInfo> getLastRemovedWebSocketInfos(String alias);
	
	/**
	 * Returns the number of all removed WebSockets.
	 *
	 * @return the number of all removed WebSockets
	 */
	public int getLastRemovedWebSocketsCount();
	
	/**
	 * This method returns if the specific application is using or not servers ping.
	 *
	 * @param applicationName
	 * 		the name of the application about which the information will be returned
	 * @return true if the ping is not in use for this application, otherwise false is returned
	 */
	public boolean notUsingSystemPing(String applicationName);
	
	/**
	 * Returns set of all standalone WebSocket server information.
	 *
	 * @return set of all standalone WebSocket server information
	 */
	public Set<StandaloneServerInfo> getAllStandaloneServerInfos();
	
	/**
	 * Returns the specific standalone WebSocket server information related to the given pid.
	 *
	 * @param pid
	 * 		the pid of the information that shall be returned
	 * @return the specific standalone WebSocket server information
	 */
	public StandaloneServerInfo getStandaloneServerInfo(String pid);
}
