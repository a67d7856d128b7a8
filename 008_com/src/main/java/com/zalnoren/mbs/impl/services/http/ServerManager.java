/*
 * Runs the HTTP bundle's plain and secure servers and keeps the HttpService registration's port
 * properties in step with what is actually bound. Configuration updates and the default start-up
 * both go through startServer. It reuses, stops or creates a Server, binds its sockets (falling
 * back to the secondary port) and reports the bound port through portUpdated into httpProps.
 * Secure starts are routed through AccessController.doPrivileged, with the arguments handed over
 * in instance fields that run() reads. An SSLServerSocketFactory service listener closes secure
 * servers when their factory goes away and restarts them when one appears. A Timer tracker shares
 * static state with every other instance.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Acts as the listener for SSL factory services, as the tracker customizer for the Timer service,
 * and as the privileged action that performs secure server starts.
 */
class ServerManager implements ServiceListener, ServiceTrackerCustomizer,
		PrivilegedAction {

	/**
	 * Socket's SO_TIMEOUT
	 */
	public static final int SO_TIMEOUT = 200;

	/**
	 * Used when managing Application Sessions
	 */
	protected static int nextSessionId = 0;

	/**
	 * Table of open application session
	 */
	protected Hashtable sessions;

	/**
	 * Bundle context of the HTTP bundle
	 */
	static BundleContext bc;

	/**
	 * Used to track the presence of Thread Pool
	 */
	static ServiceTracker thManTracker;

	/**
	 * Used to track the presence of Timer
	 */
	static ServiceTracker timerTracker;
	
	/**
	 * Used to track the presence of available ssl services
	 */

	static ServiceTracker sslTracker;

	/**
	 * The activator of HttpServiceBundle
	 */
	static HttpActivator httpActivator;

	/**
	 * Service reference of Timer
	 */
	static ServiceReference timerRef;

	/**
	 * Timer service
	 */
	static Timer timer;

	/**
	 * Service reference of Thread Pool
	 */
	static ServiceReference thpoolRef;

	/**
	 * Thread Pool service
	 */
	static ThreadPoolManager thpool;

	/**
	 * Server class for the plain HTTP connections
	 */
	Server defPlainServer = null;

	/**
	 * Server class for the secure HTTPS connections
	 */
	Server defSecureServer = null;

	/**
	 * Additional servers, keyed by pid
	 */
	Hashtable servers;

	/**
	 * Contains all started Secure Servers
	 */
	Vector secureStarted;

	/**
	 * Contains all stopped Secure Servers
	 */
	Vector secureStoped;

	/**
	 * HttpServiceFactory used to update the properties of HttpService
	 */
	HttpServiceFactory factory;

	/**
	 * Used to update the properties of HttpService
	 */
	Hashtable httpProps;

	/**
	 * Used to update the properties of HttpService
	 */
	String name;

	/**
	 * True if the ServerManager is already stopped
	 */
	boolean stopped = false;

	/**
	 * True if the user has set his configuration into Config Admin service
	 */
	boolean defaultSM = false;

	/**
	 * flag whether to use/allow connections from OSGi Gateway's machine
	 */
	boolean localAnonConnect = true;

	/**
	 * flag whether to disable caching of the applets templates
	 */
	boolean disableTemplatesCache = false;
	
	/**
	 * flag whether to set reuse address to true
	 */
	boolean setReuseAddress = false;
	
	/**
	 * Specifies the maximum length of the request for which the server accepts incoming connections.
	 */
	int maxReqLen = 4096;

	/**
	 * SSL service reference assigned to newly started secure servers
	 */
	ServiceReference sslRef;
	
	
	/**
	 * Constructor for Configuration Admin Service.
	 */
	ServerManager(BundleContext bc, HttpActivator httpActivator) {

		// Only this constructor sets defaultSM, which later makes startServer copy the timeouts
		// into ThreadProcess and makes close() release the trackers and the listener.
		defaultSM = true;

		// bc and httpActivator are static, so this assignment is seen by every ServerManager,
		// including those made with the other constructor.
		this.bc = bc;

		this.httpActivator = httpActivator;

		factory = HttpActivator.defHttpServiceFactory;

		httpProps = new Hashtable(10, 1);

		sessions = new Hashtable(10, 1);

		// Opening the trackers here means their services may arrive at any later point; close()
		// closes them again only for a manager built by this constructor.
		thManTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(),
				new THPoolTracker());

		thManTracker.open();

		// This instance is its own customizer, so addingService and removedService below decide
		// which Timer is held.
		timerTracker = new ServiceTracker(bc, Timer.class.getName(), this);

		timerTracker.open();

		try {

			// The filter limits serviceChanged to SSLServerSocketFactory registrations, which are
			// the events that stop and restart secure servers.
			bc.addServiceListener(this,
					"(objectclass=javax.net.ssl.SSLServerSocketFactory)");

		} catch (InvalidSyntaxException e) {

			httpActivator.log.error("[HTTP] Unexpected error!", e);
		}
	}
	
	
	/**
	 * Gets the server with the given pid 
	 * 
	 * @param pid
	 * @return the server or null if none has this pid
	 */
	Server getServer(String pid)
	{
		// Lookup order is the default plain server, then the default secure server, then the map
		// of additional servers, and the first pid match wins.
		return (defPlainServer != null && defPlainServer.pid.equals(pid)) ? defPlainServer
				: (defSecureServer != null && defSecureServer.pid.equals(pid)) ? defSecureServer
						: (servers != null) ? (Server) servers.get(pid) : null;
	}
	
	
	/**
	 * Gets the reference to the server which properties will be updated
	 * and stores in serverCase whether it is a default server.
	 * 
	 * @param isPlain
	 * @param pid
	 * @return reference
	 */
	private Server getServer(boolean isPlain, String pid)
	{
		int serverCase = 0;

		Server serverToUpdate = null;
		
		if (isPlain) {

			// A default server still under its start-up pid, or one already carrying this pid, is
			// claimed by the incoming configuration.
			if (defPlainServer != null && ( defPlainServer.pid == "default" || (pid.equals(defPlainServer.pid)))) {

				serverToUpdate = defPlainServer;

				// The default server takes over the configuration pid, so later lookups by that
				// pid find it directly.
				serverToUpdate.pid = pid;
				
				serverCase = 1;
			}
			
		} else {
			
			if (defSecureServer != null && ( defSecureServer.pid == "defaultSecure" || (pid.equals(defSecureServer.pid)))) {

				serverToUpdate = defSecureServer;

				serverToUpdate.pid = pid;

				serverCase = 2;
			}
		}

		if (serverToUpdate == null && servers != null) {

			serverToUpdate = (Server) servers.get(pid);		
		}
		
		// The slot kind travels back through a field, not the return value: 1 means the default
		// plain server, 2 the default secure server, and 0 an additional server or none. Callers
		// must read it right after this call.
		this.serverCase = serverCase; 
		
		return serverToUpdate;
	}

	/**
	 * Constructor for non-configuration admin service.
	 */
	ServerManager(HttpServiceFactory factory, String name) {

		// Managers built here have defaultSM false, so stopping either default server shuts the
		// whole manager down in stopServer.
		this.factory = factory;

		this.name = name;

		httpProps = new Hashtable(10, 1);

		httpProps.put("name", name);

		// Integer.MIN_VALUE is the lowest OSGi service.ranking, so this registration ranks below
		// any registration with a higher ranking.
		httpProps.put("service.ranking", new Integer(Integer.MIN_VALUE));

		sessions = new Hashtable(10, 1);

	}

	/**
	 * Server properties update and Runs them.
	 */
	void updated(String pid, Dictionary properties, boolean isPlain, boolean security)
			throws ConfigurationException {
		
		String lastProperty = null;
		
		try {

			 
			if (HttpActivator.LOG_DEBUG) {
				httpActivator.log
						.debug(
								isPlain ? "[HTTP] Update for Plain Server received!"
										: "[HTTP] Update for Secure Server received!",
								null);
			}

			// read properties from the configuration data
			
			lastProperty = "port";
			
			// port, maxusers, requesttimeout, responsetimeout and persistentconnection are
			// required. A missing key causes a NullPointerException, and a value of the wrong type
			// causes a ClassCastException. Either one is reported below under the name held in
			// lastProperty.
			int port = ((Integer) properties.get(lastProperty)).intValue();

			lastProperty = "secondaryport";
			
			int secondaryPort = -1;
			
			// secondaryport is optional, and -1 means there is no fallback port. An empty address
			// array is treated like a missing one, which means binding to all interfaces.
			Integer secPort = (Integer) properties.get(lastProperty);
			
			if (secPort != null) {
				
				secondaryPort = secPort.intValue();
			}

			lastProperty = "address";
			
			String[] addr = (String[]) properties.get(lastProperty);

			if (addr != null && addr.length == 0) {
				
				addr = null;
			}

			lastProperty = "maxusers";
			
			int maxUsers = ((Integer) properties.get(lastProperty)).intValue();
					
			lastProperty = "requesttimeout";

			int requestTimeout = ((Integer) properties.get(lastProperty)).intValue();

			lastProperty = "responsetimeout";
			
			int responseTimeout = ((Integer) properties.get(lastProperty)).intValue();

			lastProperty = "persistentconnection";
			
			boolean persistentConnection = ((Boolean) properties.get(lastProperty)).booleanValue();

			lastProperty = "on";
			
			boolean on = true;
			
			Boolean b = (Boolean) properties.get(lastProperty);
			
			if (b != null) {

				on = b.booleanValue();
			}
			
			// These four options only move away from their field defaults. Once localAnonConnect
			// is cleared, or another flag is set, a later update cannot return it to its default.
			Boolean localAnonConnect = (Boolean) properties.get("localAnonConnect");
			
			if (localAnonConnect != null && !localAnonConnect.booleanValue()) {
			
				this.localAnonConnect = false;
			}
			
			Boolean disableTemplatesCache = (Boolean) properties.get("disableTemplatesCache");

			if (disableTemplatesCache != null && disableTemplatesCache.booleanValue()) {

				this.disableTemplatesCache = true;
			}

			Boolean setReuseAddress = (Boolean) properties.get("setReuseAddress");

			if (setReuseAddress != null && setReuseAddress.booleanValue()) {

				this.setReuseAddress = true;
			}

			// Unlike the flags above, maxReqLen is overwritten on every update that supplies it.
			Integer maxReqLen = (Integer) properties.get("maxReqLen");

			if (maxReqLen != null) {

				this.maxReqLen = maxReqLen.intValue();
			}

			// read SSL attributes from the configuration data

			lastProperty = "ssprovider";
			
			String secureSocketProvider = (String) properties.get(lastProperty);

			lastProperty = "kmfalgorithm";
			
			String keyManagerFactoryAlgorithm = (String) properties.get(lastProperty);

			lastProperty = "kmfprovider";
			
			String keyManagerFactoryProvider = (String) properties.get(lastProperty);

			lastProperty = "tmfalgorithm";
			
			String trustManagerFactoryAlgorithm = (String) properties.get(lastProperty);

			lastProperty = "tmfprovider";
			
			String trustManagerFactoryProvider = (String) properties.get(lastProperty);

			lastProperty = "filter";
			
			String filter = (String) properties.get(lastProperty);

			// if the properties has been changed update them otherwise
			// ignore this update
			
			Server toUpdate = getServer(isPlain, pid);
			
			// With no existing server for this pid, the update always leads to a start.
			if (toUpdate != null) {

				// The empty branch lets a secure server fall through to startServer, as the inner
				// comment says. Otherwise an update whose compared values all match is dropped.
				if (!isPlain && filter != toUpdate.filter ) {
				
					// the filter of a secure server has changed, so it is restarted
				
				} else if (!differentProps(port, secondaryPort, addr, maxUsers, responseTimeout, on,
						persistentConnection, toUpdate)) { // no need for such update 
				
					return;
				}
			}

			// the properties are different so this server need to be updated  
			startServer(pid, isPlain, port, secondaryPort, addr, maxUsers, requestTimeout, responseTimeout,
					persistentConnection, on, security, secureSocketProvider, keyManagerFactoryAlgorithm,
					keyManagerFactoryProvider, trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
			
		} catch (Exception e) {
			
			httpActivator.log
					.error(
							"[HTTP] Error while updating server configuration!",
							e);
		
			// lastProperty names the key being read when the failure happened, so Configuration
			// Admin can point at the offending property.
			throw new ConfigurationException(lastProperty,
					"[HTTP] Error while updating server configuration!"
							+ e.getMessage());
		}
	}

	/**
	 * Returns false only when all seven values equal the server's current fields. Arrays.equals
	 * treats two null address arrays as equal. requestTimeout and the SSL settings are not part of
	 * the comparison.
	 */
	private boolean differentProps(int port, int secondaryPort, String[] addr, int maxUsers,
			int responseTimeout, boolean on, boolean persistentConnection, Server toCheck) 
	{	
		if (   toCheck.port == port 
				&& toCheck.secondaryPort == secondaryPort
				&& toCheck.maxUsers == maxUsers
				&& toCheck.responseTimeout == responseTimeout
				&& toCheck.running == on
				&& toCheck.persistentConnection == persistentConnection
				&& Arrays.equals(addr, toCheck.addr) )
		{
			return false;			
		}

		return true;
	}

	/**
	 * Stores the requested primary port in primPort and leaves port, the bound port, to
	 * startServer. The SSL settings and the filter are copied only onto secure servers.
	 */
	private void setProps(Server s, int port, int secondaryPort, String[] addr, int maxUsers, int requestTimeout,
			int responseTimeout, boolean persistentConnection, String secureSocketProvider,
			String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider,
			String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, String filter) 
	{
		s.primPort = port;

		s.secondaryPort = secondaryPort;

		s.addr = addr;

		s.maxUsers = maxUsers;

		s.requestTimeout = requestTimeout;

		s.responseTimeout = responseTimeout;

		s.persistentConnection = persistentConnection;

		if (s.isSecure) {

			s.secureSocketProvider = secureSocketProvider;
		
			s.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
		
			s.keyManagerFactoryProvider = keyManagerFactoryProvider;
		
			s.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
		
			s.trustManagerFactoryProvider = trustManagerFactoryProvider;
		
			s.filter = filter;
		}	
	}

	
	
	/**
	 * These fields carry one secure start from startServer into run(). They are shared instance
	 * state, so they are only valid between the assignment block in startServer and the end of
	 * run().
	 */
	boolean addToStopped = false;
	boolean isPlain;
	int port;
	int secondaryPort;
	String[] addr;
	int maxUsers;
	int requestTimeout;
	int responseTimeout;
	boolean persistentConnection;
	boolean on;
	String trustManagerFactoryAlgorithm;
	String secureSocketProvider;
	String keyManagerFactoryAlgorithm;
	String keyManagerFactoryProvider;
	String trustManagerFactoryProvider;
	String filter;
	String pid;
	
	/**
	 * Runs as the PrivilegedAction. It repeats the start with security false, so the call goes
	 * through the normal path and does not recurse into doPrivileged again.
	 */
	public Object run() {
		
		startServer(pid,
					isPlain, 
					port,
					secondaryPort,
					addr,
					maxUsers,
					requestTimeout, 
					responseTimeout,
					persistentConnection,
					on,
					false,
					secureSocketProvider,
					keyManagerFactoryAlgorithm,
					keyManagerFactoryProvider,
					trustManagerFactoryAlgorithm,
					trustManagerFactoryProvider,
					filter
					);
		
		// Resets the handoff state after each privileged start. This also returns sslRef and
		// addToStopped to their defaults, so they affect only the start that ran with them.
		pid = null;
		secureSocketProvider = null;
		trustManagerFactoryAlgorithm = null;
		trustManagerFactoryProvider = null;
		keyManagerFactoryProvider = null;
		keyManagerFactoryAlgorithm = null;
		
		filter = null;
		sslRef = null;
		addToStopped = false;
		
		return null;
	}


	/**
	 * Written by getServer(boolean, String) and copied into a local right away by startServer.
	 */
	private int serverCase = 0;
	
		
	/**
	 * Starts a Http server (PLAIN or SECURE). 
	 */
	private synchronized void startServer(String pid,
											boolean isPlain, 
											int port,
											int secondaryPort,
											String[] addr,
											int maxUsers,
											int requestTimeout, 
											int responseTimeout,
											boolean persistentConnection,
											boolean on,
											boolean security,
											String secureSocketProvider,
											String keyManagerFactoryAlgorithm,
											String keyManagerFactoryProvider,
											String trustManagerFactoryAlgorithm,
											String trustManagerFactoryProvider,
											String filter)
	{
		// After close() has set stopped, every start request is ignored.
		if (stopped) return;

		// A secure start copies every argument into fields and re-enters through run() under
		// doPrivileged. That gives the socket setup in this class and SSLUtil this class's own
		// permissions.
		if (security) {
			
			this.pid = pid;
			
			this.port = port;
			this.secondaryPort = secondaryPort;
			this.maxUsers = maxUsers;
			this.requestTimeout = requestTimeout;
			this.responseTimeout = responseTimeout;
			this.persistentConnection = persistentConnection;
			this.on = on;
			this.isPlain = isPlain;
			
			this.secureSocketProvider = secureSocketProvider;
			this.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
			this.keyManagerFactoryProvider = keyManagerFactoryProvider;
			this.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
			this.trustManagerFactoryProvider = trustManagerFactoryProvider;
			this.filter = filter;
			this.addr = addr;
					
			AccessController.doPrivileged(this);
			
			return;
		}
		
		// These ThreadProcess fields are static, so the most recent configuration managed through
		// Config Admin sets the timeouts for all connections.
		if (defaultSM) {

			ThreadProcess.requestTimeout = requestTimeout;

			ThreadProcess.responseTimeout = responseTimeout;

			ThreadProcess.persistentConnection = persistentConnection;
		}

		Server serverToUpdate = getServer(isPlain, pid);
				
		// Copied into a local because the value is changed below when a new server fills a default
		// slot.
		int serverCase = this.serverCase;
		
		if (serverToUpdate != null) {

			// An existing server is always closed first, and then either stopped for good or
			// re-bound with the new values.
			serverToUpdate.close();

			// Turning a server off removes it from its slot or from the map, drops its port from
			// the service properties, and takes it out of whichever secure list holds it.
			if (!on) {

				serverToUpdate.stopIt();

				if (serverToUpdate == defPlainServer) {

					defPlainServer = null;

				} else if (serverToUpdate == defSecureServer) {

					defSecureServer = null;

				} else {

					servers.remove(pid);
				}

				portUpdated(-1, serverToUpdate.port, isPlain, serverCase);

				if (serverToUpdate.sslRef != null) {

					secureStarted.remove(serverToUpdate);

				} else if (serverToUpdate.secureStopped) {

					secureStoped.remove(serverToUpdate);

					serverToUpdate.secureStopped = false;
				}

				return;
			}

			// Once the new values are stored, the server goes through the same binding code as a
			// new one.
			setProps(serverToUpdate, port, secondaryPort, addr, maxUsers, requestTimeout, responseTimeout, persistentConnection,
					secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider,
					trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
		
		} else if (!on) {

			return;
		}

		String addrS = null;

		int openPort = -1;

		ServerSocket[] serverSocketsArr;

		// With explicit addresses, one socket is opened per address. A failing address is logged
		// and skipped, and the server starts as long as at least one address was bound.
		if (addr != null) {

			StringBuffer sBuffer = new StringBuffer();

			Vector serverSockets = new Vector(addr.length);

			for (int i = 0; i < addr.length; i++) {

				try {

					InetAddress ia = InetAddress.getByName(addr[i]);

					// After the first success, both port arguments become the port actually bound.
					// Example: with addresses A and B, primary 80 busy and secondary 8080, A binds
					// 8080, and B then tries 8080 as both primary and secondary.
					ServerSocket s = openServerSocket(isPlain,
							HttpActivator.setSoTimeout, 
							(openPort == -1 ?  port : openPort),
							(openPort == -1 ?  secondaryPort : openPort), 
							ia, maxUsers, secureSocketProvider,
							keyManagerFactoryAlgorithm, keyManagerFactoryProvider,
										trustManagerFactoryAlgorithm, trustManagerFactoryProvider,
										filter);

					openPort = s.getLocalPort();

					if (i != 0) {

						sBuffer.append(';');
					}

					sBuffer.append(addr[i]);

					serverSockets.addElement(s);

				} catch (UnknownHostException uhe) {

					httpActivator.log.error(NLS.fmt("[HTTP] Could not resolve {0}",
							addr[i]), uhe);

				} catch (Exception e) {

					httpActivator.log.error("[HTTP] Error while trying to open server socket.", e);
				}
			}

			// When no address could be bound, an existing server is marked idle and its port is
			// withdrawn from the properties. The server object itself stays in its slot.
			if (serverSockets.size() == 0) {
				
				httpActivator.log.error(NLS.fmt("[HTTP] Could not start {0}",
						(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket")), null);

				if (serverToUpdate != null) {

					serverToUpdate.setName((isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket") + " - Idle");

					portUpdated(-1, serverToUpdate.port, isPlain, serverCase);
				}

				// With addToStopped set, the secure server is parked in secureStoped, and it is
				// created first if it did not exist. That way serviceChanged can retry it when an
				// SSL factory registers.
				if (addToStopped) {

					if (serverToUpdate == null) {

						serverToUpdate = new Server("HTTP Server SecureSocket - Idle", pid, true, this);

						setProps( serverToUpdate, port, secondaryPort, addr, maxUsers, requestTimeout, responseTimeout,
								persistentConnection, secureSocketProvider, keyManagerFactoryAlgorithm,
								keyManagerFactoryProvider, trustManagerFactoryAlgorithm,
								trustManagerFactoryProvider, filter
						);
					}

					serverToUpdate.secureStopped = true;

					if (secureStoped == null) {

						secureStoped = new Vector(3);
					}

					secureStoped.addElement(serverToUpdate);
				}

				return;
			}

			// The address list is joined with ';' for the server name. Example: addresses A and B
			// give "A;B".
			addrS = sBuffer.toString();

			serverSocketsArr = new ServerSocket[serverSockets.size()];

			serverSockets.copyInto(serverSocketsArr);

		} else {

			try {

				// A null address binds to all local interfaces, and openPort records whichever of
				// the primary or secondary ports succeeded.
				ServerSocket s = openServerSocket(isPlain,
						HttpActivator.setSoTimeout, port, secondaryPort, null, maxUsers,
						secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider,
						trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);

				openPort = s.getLocalPort();

				serverSocketsArr = new ServerSocket[] { s };

			} catch (Exception e) {

				// The failure handling is the same as for the address list above, because a single
				// wildcard socket either binds or fails.
				if (serverToUpdate != null) {

					serverToUpdate.setName((isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket") + " - Idle");

					portUpdated(-1, serverToUpdate.port, isPlain, serverCase);
				}

				if (addToStopped) {

					if (serverToUpdate == null) {

						serverToUpdate = new Server("HTTP Server SecureSocket - Idle", pid, true, this);

						setProps( serverToUpdate, port, secondaryPort, addr, maxUsers, requestTimeout, responseTimeout,
								  persistentConnection, secureSocketProvider, keyManagerFactoryAlgorithm,
								  keyManagerFactoryProvider, trustManagerFactoryAlgorithm,
								  trustManagerFactoryProvider, filter);
					}

					serverToUpdate.secureStopped = true;

					if (secureStoped == null) {

						secureStoped = new Vector(3);
					}

					secureStoped.addElement(serverToUpdate);
				}

				return;
			}
		}

		// The name records the actual bound port and not the requested one, and "null" appears for
		// the address when binding to all interfaces.
		String serverName = NLS.fmt("{0}/InetAddress:{1}/Port:{2}/MaxUsers:{3}",
				new Object[] { isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket", addrS,
						Integer.toString(openPort), Integer.toString(maxUsers) });

		int prevPort = -1;

		if (serverToUpdate == null) {

			serverToUpdate = new Server(serverName, pid, !isPlain, this);

			// A new server fills an empty default slot of its kind first, and otherwise goes into
			// the additional-servers map under its pid.
			if (isPlain) {

				if (defPlainServer == null) {

					defPlainServer = serverToUpdate;
					
					serverCase = 1;
				}
			
			} else {

				if (defSecureServer == null) {

					defSecureServer = serverToUpdate;
					
					serverCase = 2;
				}
			}

			if (serverCase == 0) {

				if (servers == null) {

					servers = new Hashtable(3);
				}

				servers.put(pid, serverToUpdate); 
			}

			setProps( serverToUpdate, port, secondaryPort, addr, maxUsers, requestTimeout, responseTimeout, persistentConnection,
					  secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider,
					  trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);

		} else {

			serverToUpdate.setName(serverName);

			// The old bound port is kept, so portUpdated can replace it in place in the
			// additional-ports array.
			prevPort = serverToUpdate.port;
		}

		serverToUpdate.maxUsers = maxUsers;

		// sslRef is set only during a privileged start. Recording it on the server lets
		// serviceChanged find the servers that depend on a departing factory.
		if (sslRef != null) {

			serverToUpdate.sslRef = sslRef;

			if (secureStarted == null) {

				secureStarted = new Vector(3);
			}

			if (!secureStarted.contains(serverToUpdate)) {

				secureStarted.addElement(serverToUpdate);
			}
		}

		// port must be set before startIt and portUpdated, because both the published property and
		// later stop calls rely on it.
		serverToUpdate.port = openPort;

		serverToUpdate.startIt(serverSocketsArr);

		portUpdated(serverToUpdate.port, prevPort, isPlain, serverCase);
	}


	/**
	 * Starts the default servers with default property values
	 */
	protected void startDefaultServers(boolean security, int startWhat) {

		// startWhat 0 starts both servers and 1 only the plain one. Any other value skips the
		// plain server and starts only the secure one, and only when IS_SECURE is true.
		if (startWhat == 0 || startWhat == 1) {

			startServer("default",
						true,
						HttpConstants.port,
						HttpConstants.secondaryPort,
						HttpConstants.address,
						HttpConstants.maxUsers,
						HttpConstants.requestTimeout,
						HttpConstants.responseTimeout,
						HttpConstants.persistentConnection,
						true, 
						security,
						null, null, null, null, null, null);
		}

		if (HttpActivator.IS_SECURE) {

			if (startWhat == 1) {

				return;
			}

			// The secure default falls back to the fixed secondary port 4433, while the plain
			// default takes its secondary port from HttpConstants.
			startServer("defaultSecure",
						false,
						HttpConstants.securePort, 
						4433, 
						HttpConstants.address,
						HttpConstants.maxUsers, 
						HttpConstants.requestTimeout,
						HttpConstants.responseTimeout, 
						HttpConstants.persistentConnection, 
						true,
						security,
						null, null, null, null, null, null);
		}
	}

	/**
	 * Shuts down the server manager
	 */
	protected void close() {

		// Servers are stopped under the same lock as startServer, so a start cannot run halfway
		// through shutdown. Setting stopped makes every later start a no-op.
		synchronized (this) {

			if (!stopped) {

				if (defPlainServer != null) {

					defPlainServer.stopIt();
				}
			
				if (defSecureServer != null) {

					defSecureServer.stopIt();
				}
			
				if (servers != null) {

					Enumeration adds = servers.elements();

					while (adds.hasMoreElements()) {

						((Server) adds.nextElement()).stopIt();
					}
				}

				stopped = true;
			}
		}

		// Every open application session is invalidated and then dropped, after the lock is
		// released.
		Enumeration e = sessions.elements();

		while (e.hasMoreElements()) {

			((ApplicationSession) e.nextElement()).setInvalid(true, false);
		}

		sessions.clear();

		// Only a manager built for Config Admin owns the trackers and the listener. Clearing the
		// static Timer and thread pool fields affects every instance.
		if (defaultSM) {

			timerTracker.close();

			thManTracker.close();

			if (timer != null) {

				timer = null;

				timerRef = null;
			}

			if (thpool != null) {

				thpool = null;

				thpoolRef = null;
			}

			bc.removeServiceListener(this);
		}
	}


	/**
	 * Stops the server processing
	 */
	void stopServer(Server server) {

		// In Config Admin mode, a default server is stopped and its port withdrawn, but it stays
		// in its slot. Only an additional server is removed from the map and from the secure
		// lists.
		if (defaultSM) {

			server.stopIt();

			if (server == defPlainServer) {

				portUpdated(-1, server.port, !server.isSecure, 1);

			} else if (server == defSecureServer) {

				portUpdated(-1, server.port, !server.isSecure, 2);

			} else {

				// A secure additional server sits in exactly one of the two lists, and
				// secureStopped tells which one to remove it from.
				servers.remove(server.pid);

				if (server.isSecure) {

					if (server.secureStopped) {

						secureStoped.removeElement(server);

					} else {

						secureStarted.removeElement(server);
					}
				}

				portUpdated(-1, server.port, !server.isSecure, 0);
			}

		} else {

			// In the other mode, stopping either default server shuts the whole manager down. It
			// also unregisters its HttpService and removes it from the activator's manager table
			// under its name.
			if (server == defPlainServer) {

				close();

				factory.httpReg.unregister();

				if (HttpActivator.servManagers != null) {

					HttpActivator.servManagers.remove(name);
				}
		
			} else if (server == defSecureServer) {

				close();

				factory.httpReg.unregister();

				if (HttpActivator.servManagers != null) {

					HttpActivator.servManagers.remove(name);
				}

			} else {

				server.stopIt();

				servers.remove(server.pid);

				if (server.isSecure) {

					if (server.secureStopped) {

						secureStoped.removeElement(server);

					} else {

						secureStarted.removeElement(server);
					}
				}

				portUpdated(-1, server.port, !server.isSecure, 0);
			}
		}
	}

	/**
	 * Notifies when the on flag is changed
	 */
	static void flagUpdated(boolean plain, boolean newVal) {
	}

	/**
	 * Stores the open port
	 */
	void portUpdated(int openPort, int prevPort, boolean isPlain, int serverCase) {

		// A manager without properties has nothing to remove, so a removal returns before the
		// registration update.
		if (httpProps == null && openPort == -1) {

			return;
		}
	
		// openPort -1 means remove prevPort. serverCase picks the property: openPort for 1,
		// secureOpenPort for 2, and the additionalPorts or secureAdditionalPorts array for 0.
		if (openPort == -1) {

			switch (serverCase) {

			case 0:

				String propName = (isPlain) ? "additionalPorts"
						: "secureAdditionalPorts";
				
				// The array is taken out first and put back only in its shortened form. Removing
				// the last port therefore leaves the key absent.
				int[] ports = (int[]) httpProps.remove(propName);
	
				// find prevPort in the array of the additional ports
	
				if (ports != null) {
	
					for (int i = 0; i < ports.length; i++) {
	
						if (ports[i] == prevPort) {
	
							// Builds an array one shorter around index i. Example: [8080, 8081,
							// 8082] without 8081 copies [8080] and then [8082], giving [8080,
							// 8082].
							if (ports.length > 1) {
	
								int[] temp = new int[ports.length - 1];
	
								if (i > 0) {
	
									System.arraycopy(ports, 0, temp, 0, i);
								}
	
								if (i < ports.length - 1) {
	
									System.arraycopy(ports, i + 1, temp, i,
											ports.length - (i + 1));
								}
								
								httpProps.put(propName, temp);
							}
	
							break;
						}
					}
				}
	
				break;
				
			case 1:

				// delete the existing port
				
				httpProps.remove("openPort");
				
				break;

			case 2:

				// delete the existing secure port
				
				httpProps.remove("secureOpenPort");

				break;
				
			}

		} else {

			if (httpProps == null) {

				httpProps = new Hashtable(3);
			}
		
			switch (serverCase) {
	
			case 0:

				String propName = (isPlain) ? "additionalPorts"
						: "secureAdditionalPorts";
	
				int[] ports = (int[]) httpProps.get(propName);
	
				if (ports != null) {
	
					// A known previous port is replaced in place. Example: [8080, 8081] with 8081
					// rebound to 9090 becomes [8080, 9090].
					if (prevPort != -1) {
	
						// find prevPort in ports and replace with port
	
						for (int i = 0; i < ports.length; i++) {
	
							if (ports[i] == prevPort) {
	
								ports[i] = openPort;
	
								break;
							}
						}
	
					} else {

						// add the new open port to the additional ports array
	
						int[] tmp = new int[ports.length + 1];
	
						// A new port is appended in a copy one longer. Example: [8080] plus 9090
						// gives [8080, 9090].
						System.arraycopy(ports, 0, tmp, 0, ports.length);
	
						tmp[ports.length] = openPort;
	
						httpProps.put(propName, tmp);
					}
	
				} else {
	
					// create the additional ports array with the new open port
	
					httpProps.put(propName, new int[] { openPort });
				}
				
				break;
				
			case 1: 	
			
					Integer iport = new Integer(openPort);
					
					httpProps.put("openPort", iport);
		
					break;

			case 2: 	
		
				iport = new Integer(openPort);
				
				httpProps.put("secureOpenPort", iport);
	
				break;
				
			}
		}

		// The updated properties are pushed only when the HttpService is already registered.
		// Before that, they just accumulate in httpProps.
		if (factory.httpReg != null) {

			factory.httpReg.setProperties(httpProps);
		}
	}




	/**
	 * Opens a server socket only with one port
	 */
	private ServerSocket openServerSocket(boolean isPlain, int port, InetAddress ia,
			int maxUsers, String secureSocketProvider, String keyManagerFactoryAlgorithm,
			String keyManagerFactoryProvider, String trustManagerFactoryAlgorithm,
			String trustManagerFactoryProvider, String filter) throws Exception
	{
		if (HttpActivator.LOG_DEBUG) {
	
			httpActivator.log
					.debug(
							NLS
									.fmt(
											"[HTTP] Trying to bind {0} to {1}:{2}",
											(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"),
											ia == null ? "0.0.0.0" : ia.toString(),
											Integer.toString(port)), null);
		}

		ServerSocket ret = null;

		// Secure sockets come from SSLUtil, which receives this manager and the SSL settings. All
		// other sockets are plain.
		if (HttpActivator.IS_SECURE && !isPlain) {
			
			ret = SSLUtil.openSSLSocket(this, port, maxUsers, ia, secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider,
					trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
		
		} else {

			// The socket is created unbound, because SO_REUSEADDR only takes effect when it is set
			// before bind.
			ret = new ServerSocket();
			if (setReuseAddress) {
				ret.setReuseAddress(true);
			}
			// A null address gives a wildcard address, so the socket listens on all local
			// interfaces.
			InetSocketAddress sAddress = (ia == null) ? new InetSocketAddress(port) : new InetSocketAddress(ia, port);

			// maxUsers is used as the listen backlog, the limit on connections queued before they
			// are accepted.
			ret.bind(sAddress, maxUsers);
		}
		
		return ret;
	}

	/**
	 * Opens a server socket on the primary port, falling back to the secondary port
	 */
	private ServerSocket openServerSocket(boolean isPlain, boolean setSoTimeout, int port, int secondaryPort, InetAddress ia,
			int maxUsers, String secureSocketProvider, String keyManagerFactoryAlgorithm,
			String keyManagerFactoryProvider, String trustManagerFactoryAlgorithm,
			String trustManagerFactoryProvider, String filter) throws Exception

	{
		ServerSocket ret  = null;
		
		// The primary port is tried first, and the exception from that attempt decides whether the
		// secondary port is tried.
		try {
			
			ret = openServerSocket(isPlain, port, ia, maxUsers, secureSocketProvider, keyManagerFactoryAlgorithm,
					keyManagerFactoryProvider, trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
	
		} catch (Exception e1) {
	
			if (e1.getMessage() == "No SSLServerSocketFactory found!") {
		
				// At log levels above 2 the warning carries the full exception. Otherwise only its
				// toString is logged.
				if (httpActivator.log.getLogLevel() > 2) {
					
					httpActivator.log.warning(NLS.fmt(
								"[HTTP] Could not bind {0} at address and primary port {1}:{2}",
								(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"),
								ia == null? "0.0.0.0" : ia.toString(), 
								Integer.toString(port)), e1);
					
				} else {
		
					// don't log the exception stack
					httpActivator.log.warning(NLS.fmt(
							"[HTTP] Could not bind {0} at address and primary port {1}:{2} Exc: {3}",
							(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"),
							ia == null? "0.0.0.0" : ia.toString(), 
							Integer.toString(port),
							e1.toString()), null);
										
				}
		
				throw e1;
		
			} else {
		
				// In this branch, any failure on the primary port is logged at info level and the
				// secondary port is tried.
				httpActivator.log.info(NLS.fmt(
						"[HTTP] Could not bind {0} at address and primary port {1}:{2}. Starting server on the secondary port.. ",
						(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"),
						ia == null? "0.0.0.0" : ia.toString(), 
						Integer.toString(port)));
			
				try {
											
					// A negative secondary port means there is no fallback, so the original
					// primary-port exception is rethrown.
					if (secondaryPort < 0) {
						
						httpActivator.log.warning(NLS.fmt("[HTTP] No secondary port set for {0}. Server will not be started",
								(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket")), null);
					
						throw e1;
					}

					// If the secondary bind also fails, its exception is logged and propagates to
					// startServer, which then treats that address as unusable.
					ret = openServerSocket(isPlain, secondaryPort, ia, maxUsers, secureSocketProvider, keyManagerFactoryAlgorithm,
							keyManagerFactoryProvider, trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
					
				} catch (Exception e2) {
					
					httpActivator.log.error(NLS.fmt("[HTTP] Could not bind {0} at address and secondary port {1}:{2}",
							(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"),
							ia == null? "0.0.0.0" : ia.toString(), 
							Integer.toString(secondaryPort)), e2);
			
					throw e2;
				}
			}
		}

		try {

			// The 2000 ms accept timeout is applied only when both the argument and the activator
			// flag are true. A failure here is logged, and the socket is still returned.
			if (setSoTimeout && ret != null && HttpActivator.setSoTimeout) {

				ret.setSoTimeout(2000);
			}

		} catch (SocketException e) {

			httpActivator.log.error(NLS.fmt(
					"[HTTP] Could not set SO_TIMEOUT to {0}",
					(isPlain? "HTTP Server PlainSocket" : "HTTP Server SecureSocket")), e);
		}

		return ret;
	}

	/**
	 * Track the presence of available ssl services
	 */
	public void serviceChanged(ServiceEvent event) {

		switch (event.getType()) {

			// A departing SSL factory closes every started secure server bound to it. The list is
			// copied under the lock and the servers are closed outside it. Non-matching entries
			// are nulled, so only the closed servers are moved afterwards.
			case ServiceEvent.UNREGISTERING:
	
				Server started[] = null;
				
				ServiceReference sslRef = event.getServiceReference();
				
				boolean matched;
			
				synchronized (this) {
	
					if (secureStarted == null) {
	
						return;
					}
	
					started = new Server[secureStarted.size()];
	
					secureStarted.copyInto(started);
	
					matched = false;
				}
	
				for (int i = 0; i < started.length; i++) {
	
					if (sslRef == started[i].sslRef) {
						
						started[i].close();
	
						matched = true;
	
					} else {
	
						started[i] = null;
					}
				}
	
				// The servers just closed move from secureStarted to secureStoped and are flagged,
				// so the next factory registration will restart them.
				if (matched) {
	
					synchronized (this) {
	
						if (secureStoped == null) {
	
							secureStoped = new Vector(3);
						}
	
						for (int j = 0; j < started.length; j++) {
	
							if (started[j] != null) {
	
								// The affected servers move from secureStarted to secureStoped,
								// each added only once.
								secureStarted.removeElement(started[j]);

								if (!secureStoped.contains(started[j])) {

									secureStoped.addElement(started[j]);
								}
	
								started[j].secureStopped = true;
							}
						}
					}
				}

			break;
				
			// A new SSL factory triggers a restart of every parked secure server. The list is
			// copied under the lock, because startServer takes the lock again itself.
			case ServiceEvent.REGISTERED: {

				Server stopped[] = null;
				
				synchronized (this) {

					if (secureStoped == null) {
	
						return;
					}
	
					stopped = new Server[secureStoped.size()];
	
					secureStoped.copyInto(stopped);
				}

				for (int i = 0; i < stopped.length; i++) {
		
					// The restart uses the configured primary port (primPort), forces on to true,
					// and passes security true, so each start goes through the privileged path.
					startServer(  
							stopped[i].pid,
							!stopped[i].isSecure,
							stopped[i].primPort,
							stopped[i].secondaryPort,
							stopped[i].addr,
							stopped[i].maxUsers,
							stopped[i].requestTimeout, 
							stopped[i].responseTimeout,
							stopped[i].persistentConnection,
							true, 
							true,
							stopped[i].secureSocketProvider, 
							stopped[i].keyManagerFactoryAlgorithm,
							stopped[i].keyManagerFactoryProvider, 
							stopped[i].trustManagerFactoryAlgorithm, 
							stopped[i].trustManagerFactoryProvider,
							stopped[i].filter);
				}
			}
									
			break;
		}
	}

	/**
	 * Returns the Timer service instance
	 */
	public Object addingService(ServiceReference reference) {

		// Only the first Timer is held. Returning null for any later Timer means the tracker does
		// not track it, and that Timer is never fetched.
		if (timer == null) {

			timer = (Timer) bc.getService(reference);

			if (timer != null) {

				timerRef = reference;

				return timer;
			}

			return null;
		} 

		return null;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		
		// nothing
	}

	/**
	 * Unregister Timer service
	 */
	public void removedService(ServiceReference reference, Object service) {

		// Releases the service only when the reference being removed is the one held, and clears
		// both static fields so no later code uses the released Timer.
		if (timerRef == reference) {

			bc.ungetService(timerRef);

			timerRef = null;

			timer = null;
		}
	}
}
