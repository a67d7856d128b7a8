package com.zalnoren.mbs.services.websockets.info;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.WebSocketId;

/**
 * Holds combined data related to a specific WebSocket (related to a specific WebSockets application).
 */
public final class WebSocketInfo
{
	private final WebSocketId webSocketId;
	private final String individualUri;
	private final String sessionId;
	private final String applicationUri;
	private final String subProtocol;
	private final boolean hasSslSession;
	
	/**
	 * Not final and not set by the constructor, so it is null until setServerId is called.
	 */
	private String serverId;
	
	/**
	 * Constructor with 6 parameters.
	 *
	 * @param webSocketId
	 * 		an id which uniquely identifies a WebSocket
	 * @param individualUri
	 * 		the absolute (full) path on this server belonging to this WebSocket
	 * @param sessionId
	 * 		the specific id of the session used for this WebSocket
	 * @param applicationUri
	 * 		the URI of the WebSockets application related to this WebSocket
	 * @param subProtocol
	 * 		the sub-protocol used for this WebSocket communication
	 * @param hasSslSession
	 * 		shows if the WebSocket is secured via SSL
	 * @throws IllegalArgumentException
	 * 		when any of the object parameters is null
	 */
	public WebSocketInfo(final WebSocketId webSocketId,
						 final String individualUri,
						 final String sessionId,
						 final String applicationUri,
						 final String subProtocol,
						 final boolean hasSslSession)
	{
		// Only object parameters are checked; hasSslSession is a primitive and needs no check.
		ArgumentsValidator.validateParameter("webSocketId", webSocketId);
		ArgumentsValidator.validateParameter("individualUri", individualUri);
		ArgumentsValidator.validateParameter("sessionId", sessionId);
		ArgumentsValidator.validateParameter("applicationUri", applicationUri);
		ArgumentsValidator.validateParameter("subProtocol", subProtocol);
		
		// webSocketId is what RemovedWebSockets.contains compares with equals, so it must not
		// change after construction.
		this.webSocketId = webSocketId;
		this.individualUri = individualUri;
		this.sessionId = sessionId;
		this.applicationUri = applicationUri;
		this.subProtocol = subProtocol;
		this.hasSslSession = hasSslSession;
	}
	
	/**
	 * Returns the absolute (full) path on this server related to this WebSocket.
	 *
	 * @return the absolute (full) path on this server related to this WebSocket
	 */
	public String getIndividualUri()
	{
		return individualUri;
	}
	
	/**
	 * Returns the session id for this WebSocket.
	 *
	 * @return the session id for this WebSocket
	 */
	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Returns the id which uniquely identifies this WebSocket.
	 *
	 * @return the id which uniquely identifies this WebSocket
	 */
	public WebSocketId getWebSocketId()
	{
		return webSocketId;
	}
	
	/**
	 * Returns the WebSockets application URI to which this WebSocket is related to.
	 *
	 * @return the WebSockets application URI to which this WebSocket is related to
	 */
	public String getApplicationUri()
	{
		return applicationUri;
	}
	
	/**
	 * Returns the specific sub-protocol related to this WebSocket.
	 *
	 * @return the specific sub-protocol related to this WebSocket
	 */
	public String getSubProtocol()
	{
		return subProtocol;
	}
	
	/**
	 * Returns true if this WebSocket is a secure one (SSL), otherwise false.
	 *
	 * @return true if this WebSocket is a secure one (SSL), otherwise false if it is normal
	 */
	public boolean hasSslSession()
	{
		return hasSslSession;
	}
	
	/**
	 * Returns the id of the server in which this WebSocket client is running.
	 *
	 * @return the id of the server in which this WebSocket client is running
	 */
	public String getServerId()
	{
		return serverId;
	}
	
	/**
	 * Sets the server id of the related WebSocket.
	 *
	 * @param serverId
	 * 		server identifier
	 */
	public void setServerId(final String serverId)
	{
		// Plain field write with no synchronization; a value written by one thread is not
		// guaranteed to be visible to another.
		this.serverId = serverId;
	}
}
