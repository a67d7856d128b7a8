package com.zalnoren.mbs.services.websockets.info;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Is an information holder for the WebSockets from a given application. This is a sink of combined application data and active WebSockets related to this application.
 */
public final class WebSocketApplicationInfo
{
	private final String name;
	private final String alias;
	private final String defaultSubProtocol;
	private final boolean notUsingSystemPing;
	private final int webSocketsCount;
	private final int removedWebSocketsCount;
	private final int maxAllowedWebSocketConnections;
	private final Set<String> supportedSubProtocols;
	private final List<WebSocketInfo> allActiveWebSocketsInfos;
	private final String scope;
	
	/**
	 * Constructor with 10 parameters.
	 *
	 * @param name
	 * 		name of the WebSocket application
	 * @param alias
	 * 		alias under which this application is registered
	 * @param defaultSubProtocol
	 * 		default sub-protocol of the WebSocket application
	 * @param notUsingSystemPing
	 * 		true if the automatic WebSocket clients ping is disabled
	 * @param webSocketsCount
	 * 		the number of the currently active WebSockets within this application
	 * @param removedWebSocketsCount
	 * 		the count of last removed WebSockets within this application
	 * @param maxAllowedWebSocketConnections
	 * 		max number of allowed WebSocket connections for this application
	 * @param supportedSubProtocols
	 * 		supported sub-protocols of the application
	 * @param allActiveWebSocketsInfos
	 * 		all currently active WebSockets related to this application
	 * @param scope
	 * 		the scope of this application
	 */
	public WebSocketApplicationInfo(final String name,
									final String alias,
									final String defaultSubProtocol,
									final boolean notUsingSystemPing,
									final int webSocketsCount,
									final int removedWebSocketsCount,
									final int maxAllowedWebSocketConnections,
									final Set<String> supportedSubProtocols,
									final List<WebSocketInfo> allActiveWebSocketsInfos,
									final String scope)
	{
		// Nothing is validated or copied; the set and list are kept by reference, so changes by
		// their owner show through the getters.
		this.name = name;
		this.alias = alias;
		this.defaultSubProtocol = defaultSubProtocol;
		this.notUsingSystemPing = notUsingSystemPing;
		this.webSocketsCount = webSocketsCount;
		// A count handed over at construction, not derived from any list held here.
		this.removedWebSocketsCount = removedWebSocketsCount;
		this.maxAllowedWebSocketConnections = maxAllowedWebSocketConnections;
		this.supportedSubProtocols = supportedSubProtocols;
		this.allActiveWebSocketsInfos = allActiveWebSocketsInfos;
		this.scope = scope;
	}
	
	/**
	 * Returns the name of the application.
	 *
	 * @return the name of the application.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the alias of the application.
	 *
	 * @return the alias of the application.
	 */
	public String getAlias()
	{
		return alias;
	}
	
	/**
	 * Returns the default sub-protocol of the application.
	 *
	 * @return the default sub-protocol of the application
	 */
	public String getDefaultSubProtocol()
	{
		return defaultSubProtocol;
	}
	
	/**
	 * Returns the value for WebSocket Ping function. If true is returned this function is not in use for this application.
	 *
	 * @return true if the WebSocket Ping is not in use for this application
	 */
	public boolean notUsingSystemPing()
	{
		return notUsingSystemPing;
	}
	
	/**
	 * Returns the number of currently active WebSockets within this application.
	 *
	 * @return the number of currently active WebSockets within this application
	 */
	public int getWebSocketsCount()
	{
		return webSocketsCount;
	}
	
	/**
	 * Returns the count of last removed WebSockets within this application.
	 *
	 * @return the count of last removed WebSockets within this application
	 */
	public int getRemovedWebSocketsCount()
	{
		return removedWebSocketsCount;
	}
	
	/**
	 * Returns the max number of allowed WebSocket connections for this application.
	 *
	 * @return max number of allowed WebSocket connections for this application
	 */
	public int maxAllowedWebSocketConnections()
	{
		return maxAllowedWebSocketConnections;
	}
	
	/**
	 * Returns the set of all supported sub-protocols for the application.
	 *
	 * @return the set of all supported sub-protocols for this application
	 */
	public Set<String> getSupportedSubProtocols()
	{
		// Returns the caller's set as is; changes made through it change this holder.
		return supportedSubProtocols;
	}
	
	/**
	 * Returns all currently active WebSockets related to this application.
	 *
	 * @return all currently active WebSockets of this application
	 */
	public Collection<? extends WebSocketInfo> getAllActiveWebSocketsInfos()
	{
		// Returned as a read-only-typed view of the same list; the caller can still cast it and
		// change it.
		return allActiveWebSocketsInfos;
	}
	
	/**
	 * Returns the scope of this application.
	 *
	 * @return the scope of this application
	 */
	public String getScope()
	{
		return scope;
	}
}
