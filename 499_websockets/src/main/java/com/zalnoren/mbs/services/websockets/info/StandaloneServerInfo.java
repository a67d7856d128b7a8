package com.zalnoren.mbs.services.websockets.info;

/**
 * This class holds the information for the counterpart of the WebSocket servlet application - the standalone WebSocket server.
 */
public final class StandaloneServerInfo
{
	private final String filter;
	private final boolean running;
	private final String host;
	private final int port;
	private final int soTimeout;
	private final String pid;
	private final boolean isSecure;
	private final String sslServerSocketFactoryClassName;
	private final String scope;
	private final boolean restart;
	private final boolean stopConnectedWebSockets;
	
	/**
	 * Constructor with 11 parameters.
	 *
	 * @param filter
	 * 		this is the configuration filter, which is used for the initialization of the standalone WebSocket servers
	 * @param running
	 * 		if the server is running
	 * @param host
	 * 		the host of the server
	 * @param port
	 * 		the port of the server
	 * @param soTimeout
	 * 		the socket timeout used by the standalone WebSocket server
	 * @param pid
	 * 		unique identifier of the standalone WebSocket server
	 * @param isSecure
	 * 		if the WebSocket server is secure (SSL)
	 * @param sslServerSocketFactoryClassName
	 * 		the class name of the SSL server socket factory
	 * @param scope
	 * 		the scope of this server
	 * @param restart
	 * 		flag which indicates if the server shall be started after update of its configuration
	 * @param stopConnectedWebSockets
	 * 		flag which indicates if the connected WebSockets shall be stopped after update of the configuration for the server
	 */
	public StandaloneServerInfo(final String filter,
								final boolean running,
								final String host,
								final int port,
								final int soTimeout,
								final String pid,
								final boolean isSecure,
								final String sslServerSocketFactoryClassName,
								final String scope,
								final boolean restart,
								final boolean stopConnectedWebSockets)
	{
		// No argument is checked, so any field and its getter may be null.
		this.filter = filter;
		this.running = running;
		this.host = host;
		this.port = port;
		this.soTimeout = soTimeout;
		this.pid = pid;
		this.isSecure = isSecure;
		this.sslServerSocketFactoryClassName = sslServerSocketFactoryClassName;
		this.scope = scope;
		this.restart = restart;
		this.stopConnectedWebSockets = stopConnectedWebSockets;
	}
	
	/**
	 * Returns true if the server is running, otherwise returns false.
	 *
	 * @return true if the server is running, otherwise returns false
	 */
	public boolean isActive()
	{
		// Holds the running flag as captured when this object was built; it is not updated later.
		return running;
	}
	
	/**
	 * Returns the port of the WebSocket server.
	 *
	 * @return the port of the WebSocket server
	 */
	public int getServerPort()
	{
		return port;
	}
	
	/**
	 * Returns the host of the WebSocket server.
	 *
	 * @return the host of the WebSocket server
	 */
	public String getServerHost()
	{
		return host;
	}
	
	/**
	 * Returns this configuration filter, which was used for the initialization of this standalone WebSocket server.
	 *
	 * @return the configuration filter
	 */
	public String getFilter()
	{
		return filter;
	}
	
	/**
	 * Returns the soTimeout which is used by this standalone server.
	 *
	 * @return the socket timeout used by the standalone WebSocket server
	 */
	public int getSoTimeout()
	{
		return soTimeout;
	}
	
	/**
	 * Returns the pid of this standalone WebSocket server.
	 *
	 * @return the pid of this standalone WebSocket server
	 */
	public String getPid()
	{
		return pid;
	}
	
	/**
	 * Returns if this WebSocket server is a secure one.
	 *
	 * @return if this WebSocket server is a secure one
	 */
	public boolean isSecure()
	{
		return isSecure;
	}
	
	/**
	 * Returns the class name of the SSL server socket factory. This call makes sense only for secure servers.
	 *
	 * @return the class name of the SSL server socket factory
	 */
	public String getSslServerSocketFactoryClassName()
	{
		// Returned even for non-secure servers, where the value may be null or meaningless.
		return sslServerSocketFactoryClassName;
	}
	
	/**
	 * Returns the scope of this server.
	 *
	 * @return the scope of this server
	 */
	public String getScope()
	{
		return scope;
	}
	
	/**
	 * Flag which indicates if the server shall be started after update of its configuration.
	 *
	 * @return flag which indicates if the server shall be started after update of its configuration
	 */
	public boolean shouldRestart()
	{
		// Set at construction only; to reflect a later configuration change, a new object is
		// needed.
		return restart;
	}
	
	/**
	 * Flag which indicates if the connected WebSockets shall be stopped after update of the configuration for the server.
	 *
	 * @return flag which indicates if the connected WebSockets shall be stopped after update of the configuration for the server
	 */
	public boolean shouldStopConnectedWebSockets()
	{
		return stopConnectedWebSockets;
	}
}
