/*
 * Runs one standalone WebSocket server per configuration pid, built from Config Admin factory
 * configurations and from the SSLServerSocketFactory services that are registered. updated
 * validates the dictionary, turns it into a StandaloneServerConfiguration and creates,
 * reconfigures or replaces the pid's server; deleted and close stop servers again. A filter in the
 * configuration makes the server secure. createServer picks a matching SSL factory from the
 * service tracker or, if none matches, stores an UnstartedSecureServer that addingService later
 * swaps for a real SecureServer. Every read or write of the pid-to-server map happens inside
 * synchronized(servers), and the tracker callbacks restart, rebuild or start servers under that
 * same lock.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.http.NonSecureServer;
import com.zalnoren.mbs.impl.services.websockets.http.SecureServer;
import com.zalnoren.mbs.impl.services.websockets.http.StandaloneServer;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLServerSocketFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerConfigurationFactory implements ManagedServiceFactory, ConfigurationUpdate, PrivilegedDispatcher, ServiceTrackerCustomizer<SSLServerSocketFactory, SSLServerSocketFactory> {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(ServerConfigurationFactory.class);

	/**
	 * Operation code handed to PrivilegedRunner and matched in dispatchPrivileged to run
	 * startServer0.
	 */
	private static final int START_SERVER = 0;
	
	private final BundleContext bundleContext;
	/**
	 * When true, servers are started through PrivilegedRunner instead of by calling startServer0
	 * directly.
	 */
	private final boolean security;
	private final ProtocolHandler protocolHandler;
	private final WebSocketFactory webSocketFactory;
	/**
	 * Latest WebSocketsServerConfiguration: first the one returned at registration in the
	 * constructor, then whatever update delivers.
	 */
	private final AtomicReference<WebSocketsServerConfiguration> serverConfiguration;
	/**
	 * Server per configuration pid; guarded by synchronizing on the map itself, because both the
	 * Config Admin callbacks and the service tracker callbacks modify it.
	 */
	private final Map<String, StandaloneServer> servers;

	/**
	 * Guarded by this; close sets it to null, after which getSSLServerSocketFactory returns null.
	 */
	private ServiceTracker<SSLServerSocketFactory, SSLServerSocketFactory> sslFactoryTracker;

	/**
	 * Set first by close and checked under the servers lock in updated, so a configuration that
	 * arrives after shutdown has begun does not start a new server.
	 */
	private volatile boolean closed;
	
	public ServerConfigurationFactory(BundleContext bundleContext, ProtocolHandler protocolHandler, WebSocketFactory factory, boolean security) {
		this.bundleContext = bundleContext;
		this.protocolHandler = protocolHandler;
		this.webSocketFactory = factory;
		this.security = security;
		serverConfiguration = new AtomicReference<>();
		// The map is created before the tracker is opened because opening it can call
		// addingService right away, and addingService iterates this map.
		servers = new HashMap<>();
		
		// This object is its own customizer, so the tracker's add, modify and remove events land
		// in addingService, modifiedService and removedService.
		this.sslFactoryTracker = new ServiceTracker<>(bundleContext, SSLServerSocketFactory.class.getName(), this);
		sslFactoryTracker.open();
		
		LOGGER.debug("ServiceTracker for the SSLServerSocketFactory opened.");
		
		// Passes this object to the handler's addConfigurationUpdate and stores the configuration
		// it returns as the starting value.
		WebSocketsServerConfiguration webConf = factory.getServerConfigurationHandler().addConfigurationUpdate(this);
		serverConfiguration.set(webConf);
	}
	
	@Override
	public void update(WebSocketsServerConfiguration webSocketsServerConfiguration) {
		this.serverConfiguration.set(webSocketsServerConfiguration);
	}

	@Override
	public String getName() {
		return "Standalone Server Configuration";
	}
	
	@Override
	public void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
		try {
			LOGGER.info("Received a StandaloneServerConfiguration with pid: {} and properties: {} ", pid, properties);
			// Validation and conversion run before the lock is taken; an invalid dictionary throws
			// ConfigurationException and leaves any existing server for the pid untouched.
			StandaloneServerConfiguration configuration = getStandaloneServerConfiguration(pid, properties);
			
			StandaloneServer server;
			synchronized (servers) {
				if (closed) {
					LOGGER.debug("The factory is closed, ignoring configuration update!");
					return;
				}
				
				server = servers.get(pid);
				if (server == null) {
					server = createServer(pid, configuration);
				} else {
					StandaloneServerConfiguration oldConfiguration = server.getServerConfiguration();
					// When all eight properties are equal, the running server is left as it is and
					// is not restarted.
					if (checkEquals(configuration, oldConfiguration)) {
						LOGGER.info("The configuration is equal to the older one, ignoring it!");
						return;
					}
					// The old server is stopped before either branch runs, so a changed
					// configuration always means a restart.
					stopServer(server);
					
					// The filter decided the server's kind and its SSL factory, so with an
					// unchanged filter the existing object takes the new settings; a changed
					// filter needs createServer to choose again.
					if (checkFilterEquals(configuration, oldConfiguration)) {
						server.setConfiguration(configuration);
					} else {
						server = createServer(pid, configuration);
					}
				}
				
				try {
					startServer(server);
				} finally {
					// Stored even when the start throws, so deleted, close and the tracker
					// callbacks can still reach this server and stop or rebuild it.
					servers.put(pid, server);
				}
			}
		} catch (ServerException e) {
			String msg = "ServerException occurred during configuration update";
			LOGGER.error("ServerException occurred during configuration update", e);
			throw new ConfigurationException(null, "ServerException occurred during configuration update", e);
		} catch (ConfigurationException e) {
			LOGGER.error("ConfigurationException occurred during configuration update", e);
			throw e;
		} catch (Exception e) {
			// Catches everything else and wraps it as a ConfigurationException with no property
			// name, for example a ClassCastException from validateProperties when port is not an
			// Integer.
			String msg = "Exception occurred during configuration update";
			LOGGER.error("Exception occurred during configuration update", e);
			throw new ConfigurationException(null, "Exception occurred during configuration update", e);
		}
	}
	
	@Override
	public void deleted(String pid) {
		LOGGER.debug("Try to delete the StandaloneServerConfiguration with pid: {}", pid);
		StandaloneServer server;
		synchronized (servers) {
			server = servers.remove(pid);
		}
		// The entry is removed under the lock but stopped outside it; an unknown pid does nothing.
		if (server != null) {
			stopServer(server);
		}
	}
	
	@Override
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		// Only START_SERVER is handled; any other type does nothing and returns null.
		switch (type) {
		case START_SERVER:
			startServer0((StandaloneServer) arg1);
			break;
		}
		
		return null;
	}
	
	@Override
	public SSLServerSocketFactory addingService(ServiceReference<SSLServerSocketFactory> reference) {
		SSLServerSocketFactory sslFactory = bundleContext.getService(reference);
		LOGGER.debug("ServerConfigurationFactory.addingService: {}", sslFactory);
		// The tracker does not track a reference for which this method returns null, so a
		// reference that yields no service is ignored.
		if (sslFactory == null) {
			return null;
		}
		
		synchronized (servers) {
			for (Entry<String, StandaloneServer> entry : servers.entrySet()) {
				StandaloneServer server = entry.getValue();
				// Only placeholders still waiting for a factory are considered; running
				// SecureServers keep the factory they already have.
				if (server instanceof UnstartedSecureServer) {
					StandaloneServerConfiguration configuration = server.getServerConfiguration();
					try {
						// The server's own filter is parsed again and matched against the new
						// reference; a filter with bad syntax is logged and that server is
						// skipped.
						Filter filter = getFilter(configuration.filter());
						if (!filter.match(reference)) {
							continue;
						}
					} catch (InvalidSyntaxException e) {
						LOGGER.error(BasicUtils.getStackTrace(e));
						continue;
					}
					
					//PID, Scope and Filter are not changed - only the SSLServerSocketFactory implementation
					server = new SecureServer(protocolHandler, configuration, webSocketFactory, server.getPid(), server.getScope(), sslFactory);
					// setValue replaces the value without structurally changing the map, so the
					// iteration stays valid.
					entry.setValue(server);
					try {
						// A failure is only logged, so the remaining placeholders still get a
						// chance to start.
						startServer(server);
					} catch (Exception e) {
						LOGGER.error("Failed to start server", e);
					}
				}
			}
		}
		
		return sslFactory;
	}

	@Override
	public void modifiedService(ServiceReference<SSLServerSocketFactory> reference, SSLServerSocketFactory service) {
		LOGGER.debug("ServerConfigurationFactory.modifiedService: {}", service);
		synchronized (servers) {
			for (Entry<String, StandaloneServer> entry : servers.entrySet()) {
				StandaloneServer server = entry.getValue();
				// The identity comparison selects only servers built with this exact factory
				// instance.
				if ((server instanceof SecureServer) && ((SecureServer)server).getSSLServerSocketFactory() == service) {
					//PID, Scope and Filter are not changed - only the SSLServerSocketFactory implementation
					StandaloneServerConfiguration configuration = server.getServerConfiguration();
					// With restart false, the server is left running untouched.
					if (!configuration.restart()) {
						LOGGER.warn("The StandaloneServerConfiguration property restart is set to false so won't take any other actions");
						continue;
					}
					
					String pid = server.getPid();
					LOGGER.info("The Secure Server with pid = {} is restarting because the SSLServerSocketFactory has been changed.", pid);
					// Stopping also removes the pid from webSocketFactory's running servers;
					// startServer adds it back if the restart succeeds.
					stopServer(server);
					
					// Connected WebSockets for the pid are closed only when this flag is set;
					// validateProperties lets it be true only together with restart.
					if (configuration.stopConnectedWebSockets()) {
						webSocketFactory.closeAllWebSockets(pid, "The configuration forces to close all webSockets.");
					}
					
					try {
						startServer(server);
					} catch (Exception e) {
						LOGGER.error("Failed to start server", e);
					}
				}
			}
		}
	}

	@Override
	public void removedService(ServiceReference<SSLServerSocketFactory> reference, SSLServerSocketFactory service) {
		try {
			LOGGER.debug("ServerConfigurationFactory.removedService: {}", service);
			synchronized (servers) {
				for (Entry<String, StandaloneServer> entry : servers.entrySet()) {
					StandaloneServer server = entry.getValue();
					if ((server instanceof SecureServer) && ((SecureServer)server).getSSLServerSocketFactory() == service) {
						StandaloneServerConfiguration configuration = server.getServerConfiguration();
						if (!configuration.restart()) {
							LOGGER.warn("The StandaloneServerConfiguration property restart is set to false so won't take any other actions");
							continue;
						}
						
						String pid = server.getPid();
						LOGGER.info("The Secure Server with pid = {} is stopping because the SSLServerSocketFactory has been removed.", pid);
						
						stopServer(server);
						if (configuration.stopConnectedWebSockets()) {
							webSocketFactory.closeAllWebSockets(pid, "The configuration forces to close all webSockets.");
						}
						
						// createServer applies the filter again, so the pid gets another matching
						// factory if the tracker still offers one, or otherwise an
						// UnstartedSecureServer that waits for the next addingService.
						server = createServer(pid, configuration);
						entry.setValue(server);
						
						try {
							startServer(server);
						} catch (Exception e) {
							LOGGER.error("Failed to start server", e);
						}
					}
				}
			}
		} finally {
			// Releases the service obtained by getService in addingService, even if rebuilding a
			// server threw.
			bundleContext.ungetService(reference);
		}
	}
	
	public void close() {
		// Set before the lock is taken, so an updated call waiting for the lock sees it and
		// returns.
		this.closed = true;
		
		Set<StandaloneServer> standaloneServers;
		synchronized (servers) {
			// Servers are copied and the map is cleared under the lock, then stopped outside it; a
			// failure to stop one server is logged and the loop continues.
			standaloneServers = new HashSet<>(servers.values());
			servers.clear();
		}
		
		for (StandaloneServer server : standaloneServers) {
			try {
				stopServer(server);
				LOGGER.debug("StandaloneServer with pid: {} has been stopped", server.getPid());
			} catch (Throwable t) {
				LOGGER.error(BasicUtils.getStackTrace(t));
			}
		}
		
		ServiceTracker<SSLServerSocketFactory, SSLServerSocketFactory> tmpTracker;
		// The tracker is swapped out under the same lock that getSSLServerSocketFactory uses, so a
		// concurrent lookup sees either the open tracker or null.
		synchronized(this) {
			tmpTracker = sslFactoryTracker;
			sslFactoryTracker = null;
		}
		
		if (tmpTracker != null) {
			tmpTracker.close();
		}
	}
	
	// Picks the matching factory with the highest ranking, then the lowest service id
	private synchronized SSLServerSocketFactory getSSLServerSocketFactory(Filter filter) {
		if (sslFactoryTracker == null) {
			//closed
			return null;
		}
		
		ServiceReference<SSLServerSocketFactory>[] refs = sslFactoryTracker.getServiceReferences();
		
		if (refs == null || refs.length == 0) {
			return null;
		}
		
		ServiceReference<SSLServerSocketFactory> selectedRef = null;
		int selectedRanking = 0;
		long selectedId = 0;
		for (ServiceReference<SSLServerSocketFactory> ref : refs) {
			if (filter.match(ref)) {
				Object property = ref.getProperty(Constants.SERVICE_RANKING);
				// A missing or non-Integer ranking counts as 0, and likewise a non-Long id counts
				// as 0.
				int ranking = property instanceof Integer ? (Integer) property : 0;
				
				property = ref.getProperty(Constants.SERVICE_ID);
				long id = property instanceof Long ? (Long) property : 0;
				
				// Example with references A (ranking 0, id 5), B (ranking 0, id 3) and C (ranking
				// 10, id 9) in that order: A is taken first, B replaces it because the rankings
				// tie and 3 <= 5, and C replaces B because 10 > 0, so C is returned.
				if (selectedRef == null || ranking >= selectedRanking && (ranking != selectedRanking || id <= selectedId)) {
					selectedRef = ref;
					selectedRanking = ranking;
					selectedId = id;
				}
			}
		}
		
		return selectedRef != null ? sslFactoryTracker.getService(selectedRef) : null;
	}
	
	private StandaloneServerConfiguration getStandaloneServerConfiguration(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
		validateProperties(pid, properties);
		// The properties are validated before the configuration is created.
		StandaloneServerConfiguration configuration = Configurable.createConfigurable(StandaloneServerConfiguration.class, properties);
		
		// A null result from createConfigurable becomes a ConfigurationException instead of
		// reaching updated as null.
		if (configuration == null) {
			String reason = "The standaloneServerConfiguration is null";
			LOGGER.error(reason);
			throw new ConfigurationException(null, reason);
		}
		
		return configuration;
	}
	
	private void validateProperties(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
		// A null pid, a null dictionary or an empty dictionary is rejected before any property is
		// read.
		if (pid != null && properties != null && !properties.isEmpty()) {
			// port must be an Integer; a missing port, or one outside 1025..65535 such as 80,
			// fails with an error naming port.
			Integer port = (Integer) properties.get("port");
			if (port != null && port >= 1025 && port <= 65535) {
				String filter = (String) properties.get("filter");
				if (filter != null) {
					try {
						// This only checks the syntax; the parsed filter is discarded.
						getFilter(filter);
					} catch (InvalidSyntaxException e) {
						throw new ConfigurationException("filter", "Invalid syntax: " + e.getMessage());
					}
				}
				
				Boolean restart = (Boolean) properties.get("restart");
				Boolean stopConnectedWebSockets = (Boolean) properties.get("stopConnectedWebSockets");
				if (restart != null || stopConnectedWebSockets != null) {
					// stopConnectedWebSockets may be true only when restart is explicitly true. A
					// missing or false restart with stopConnectedWebSockets true is rejected; both
					// true, both false, or only restart true all pass.
					if ((restart == null || !restart) && stopConnectedWebSockets != null && stopConnectedWebSockets) {
						throw new ConfigurationException("stopConnectedWebSockets", "Invalid value: cannot be true! This property depends on "
								+ "other property: restart, which has value false (only when the value is set to true is OK)");
					}
				}
			} else {
				throw new ConfigurationException("port", "Not valid number. The port must be between 1025 and 65535");
			}
		} else { //if any of the params is null or empty
			String reason = "The pid and/or properties are null or the properties is empty!";
			LOGGER.error(reason);
			throw new ConfigurationException(null, reason);//no property is associated with this error
		}
	}
	
	/**
	 * Compares every property of the two configurations; any single difference makes updated
	 * restart the server.
	 */
	private static boolean checkEquals(StandaloneServerConfiguration now, StandaloneServerConfiguration old) {
		if (now.port() != old.port()) {
			return false;
		}
		
		if (!checkFilterEquals(now, old)) {
			return false;
		}
		
		if (now.soTimeout() != old.soTimeout()) {
			return false;
		}
		
		if (now.backlog() != old.backlog()) {
			return false;
		}
		
		// Null-safe string equality: two null hosts count as equal, but a null host and a non-null
		// host do not.
		if (now.host() != null ? !now.host().equals(old.host()) : old.host() != null) {
			return false;
		}
		
		if (now.scope() != null ? !now.scope().equals(old.scope()) : old.scope() != null) {
			return false;
		}
		
		if (now.restart() != old.restart()) {
			return false;
		}
		
		if (now.stopConnectedWebSockets() !=  old.stopConnectedWebSockets()) {
			return false;
		}
		
		return true;
	}
	
	private static boolean checkFilterEquals(final StandaloneServerConfiguration now, final StandaloneServerConfiguration old) {
		// Null-safe comparison; two null filters are equal, so two non-secure configurations
		// always match here.
		if (now.filter() != null ? !now.filter().equals(old.filter()) : old.filter() != null) {
			return false;
		}
		
		return true;
	}
	
	private StandaloneServer createServer(final String pid, final StandaloneServerConfiguration configuration) {
		String sslFilterText = configuration.filter();
		String scope = configuration.scope();
		// The filter decides the server kind. No filter gives a NonSecureServer; a filter gives a
		// SecureServer if a matching factory is tracked, and an UnstartedSecureServer if not.
		if (sslFilterText != null) {
			SSLServerSocketFactory sslFactory = null;
			try {
				Filter filter = getFilter(sslFilterText);
				sslFactory = getSSLServerSocketFactory(filter);
			} catch (InvalidSyntaxException e) {
				// A filter with bad syntax leaves sslFactory null and so yields an
				// UnstartedSecureServer instead of an exception.
				LOGGER.error(BasicUtils.getStackTrace(e));
			}
			
			if (sslFactory != null) {
				return new SecureServer(protocolHandler, configuration, webSocketFactory, pid, scope, sslFactory);
			} else {
				return new UnstartedSecureServer(protocolHandler, configuration, webSocketFactory, pid, scope);
			}
		} else {
			return new NonSecureServer(protocolHandler, configuration, webSocketFactory, pid, scope);
		}
	}
	
	private void startServer(StandaloneServer standaloneServer) throws ServerException {
		String pid = standaloneServer.getPid();
		try {
			if (security) {
				LOGGER.debug("Security is turned on. Trying to start a standalone server: pid={}", pid);
				// Passes this dispatcher, the START_SERVER code and the server to
				// PrivilegedRunner; dispatchPrivileged maps that code back to startServer0.
				PrivilegedRunner.doPrivileged(null, this, START_SERVER, standaloneServer, null, null, null);
			} else {
				LOGGER.debug("Trying to start a standalone server: pid={}", pid);
				startServer0(standaloneServer);
			}
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Failed to start Standalone Server with pid: " + pid, e);
			throw new ServerException("Cannot start standalone server with pid: " + pid, e);
		}
	}
	
	private void startServer0(StandaloneServer standaloneServer) throws IOException {
		standaloneServer.startServer();
		// The server is added to webSocketFactory's running servers only if it reports running
		// after startServer; an UnstartedSecureServer's startServer only logs.
		if (standaloneServer.isRunning()) {
			String pid = standaloneServer.getPid();
			webSocketFactory.addStandaloneServerInfo(pid, standaloneServer);
			LOGGER.debug("The server with pid '{}' has been added to the running servers", pid);
		}
	}
	
	private void stopServer(StandaloneServer server) {
		String pid = server.getPid();
		LOGGER.debug("Trying to stop server with pid={}", pid);
		// removeStandaloneServerInfo runs in finally, so the pid is dropped from the running
		// servers even when stopServer throws.
		try {
			server.stopServer();
		} finally {
			webSocketFactory.removeStandaloneServerInfo(pid);
		}
		LOGGER.debug("The server with pid '{}' has been stopped and removed from the running servers", pid);
	}
	
	private Filter getFilter(String filterText) throws InvalidSyntaxException {
		// The bundle context parses the text and throws InvalidSyntaxException for a malformed
		// LDAP filter.
		return bundleContext.createFilter(filterText);
	}
	
	/**
	 * Number of pids currently held, including servers whose start failed and unstarted secure
	 * placeholders.
	 */
	int getConfigurationsCount() {
		synchronized (servers) {
			return servers.size();
		}
	}
	
	/**
	 * Placeholder for a pid whose filter matched no tracked factory. It keeps the configuration,
	 * pid and scope so that addingService can build the SecureServer once a matching factory
	 * appears.
	 */
	private static class UnstartedSecureServer extends StandaloneServer {
		public UnstartedSecureServer(ProtocolHandler protocolHandler, StandaloneServerConfiguration configuration, WebSocketFactory factory, String pid, String scope) {
			super(protocolHandler, configuration, factory, true, pid, scope);
		}
		
		@Override
		public void startServer() throws IOException {
			LOGGER.info("There is no suitable SSLServerSocketFactory available, so the Secure Server won't start");
		}
	}
}
