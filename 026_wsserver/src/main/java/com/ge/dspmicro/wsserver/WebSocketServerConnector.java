/*
 * Runs an embedded Jetty server that hosts a JSR-356 WebSocket container on a plain port, a TLS
 * port or both, as the required OSGi configuration selects. activate binds the configuration and
 * reads it, then returns without starting anything if both ports are disabled. Otherwise
 * setupJettyServer destroys the current server and builds, wires and starts a fresh one. A nested
 * lifecycle listener publishes the WebSocket ServerContainer as an OSGi service when Jetty reports
 * it started, and withdraws it when the server is stopping or fails, so other bundles see the
 * container only while it serves. deactivate stops and destroys whatever server is current.
 */
package com.ge.dspmicro.wsserver;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import javax.websocket.DeploymentException;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name=WebSocketServerConnector.SERVICE_PID, immediate=true, provide = { WebSocketServerConnector.class },
         designate=WebSocketServerConnector.Configuration.class,configurationPolicy = ConfigurationPolicy.require)
public class WebSocketServerConnector {
	public static final String SERVICE_PID = "com.ge.dspmicro.wsserver";
	private static Logger _logger = LoggerFactory.getLogger(WebSocketServerConnector.class);
	private static final Resources 	_resources = Resources.getInstance();
	
	private ISSLContextFactoryService secAdminSslContextFactory;
	private ISecurityUtils securityUtils;
	
	private Configuration config;
	// Starts as an unconfigured Server so isStarted and deactivate never see null, even when
	// activate returned early or failed before setupJettyServer replaced it.
	private Server server = new Server();
	private BundleContext bc;
	// Kept so cleanServer can detach the listener from the server before destroying it.
	private ServerLifeCycleListener serverLifeCycleListener;
	private ServerContainer wscontainer;
	
	// The % values are localization keys, and each id is a property name from WsServerConfig, so
	// stored configuration is keyed by those strings.
	@Meta.OCD(name = "%component.name")
	interface Configuration {
		@Meta.AD( name= "%contextPath.name", description = "%contextPath.description", id= WsServerConfig.CONTEXT_PATH, required=false, deflt=WsServerConfig.DEFAULT_CONTEXT_PATH) 
		String contextPath();
		
		@Meta.AD( name = "%wsPortConfig.name", description = "%wsPortConfig.description", id = WsServerConfig.WS, required=true, deflt = "DISABLED")
		WsServerConfig.ServerPortConfig wsPortConfig();

		@Meta.AD( name = "%wsCustomPort.name", description= "%wsCustomPort.description", id= WsServerConfig.WS_PORT,type = Meta.Type.Integer,required=false,min=WsServerConfig.MIN_PORT_STR,max=WsServerConfig.MAX_PORT_STR,deflt = "0")
		int wsCustomPort();

		@Meta.AD( name = "%wssPortConfig.name", description = "%wssPortConfig.description", id = WsServerConfig.WSS, required=true,deflt = "DISABLED")
		WsServerConfig.ServerPortConfig wssPortConfig();

		@Meta.AD( name = "%wssCustomPort.name", description= "%wssCustomPort.description", id= WsServerConfig.WSS_PORT,type = Meta.Type.Integer,required=false,min=WsServerConfig.MIN_PORT_STR,max=WsServerConfig.MAX_PORT_STR,deflt = "0")
		int wssCustomPort();

		@Meta.AD( name = "%wantClientAuth.name", description= "%wantClientAuth.description", id= WsServerConfig.WANT_CLIENT_AUTH,type = Meta.Type.Boolean,required=false,deflt = "false")
		boolean wantClientAuth();
		
		@Meta.AD( name = "%needClientAuth.name", description= "%needClientAuth.description", id= WsServerConfig.NEED_CLIENT_AUTH,type = Meta.Type.Boolean,required=false,deflt = "false")
		boolean needClientAuth();
		
		/**
		 * Passed to setDefaultMaxSessionIdleTimeout in milliseconds; the minimum of 1 keeps a zero
		 * or negative idle timeout out of the configuration.
		 */
		@Meta.AD(name="%timeout.name", description = "%timeout.description", id=WsServerConfig.TIMEOUT, type = Meta.Type.Integer, required=true, min=WsServerConfig.MIN_TIMEOUT, deflt=WsServerConfig.DEFAULT_TIMEOUT)
		int timeout();
	}
		
	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException, DeploymentException, Exception {
		// Relies on securityUtils being injected first; a plain @Reference is mandatory, so
		// activation waits for it.
		securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
		config = (Configuration) MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(),true);

		bc = ctx.getBundleContext();
		// With both ports DISABLED the initial unstarted server stays in place, so isStarted
		// reports false and no container service is registered.
		if ( config.wsPortConfig() == WsServerConfig.ServerPortConfig.DISABLED && config.wssPortConfig() == WsServerConfig.ServerPortConfig.DISABLED){
			//No ports configured
			_logger.info(_resources.getString("WebSocketServerConnector.server_not_configured"));
			return;
		}
		// Create the Jetty server
		setupJettyServer();
		if (_logger.isDebugEnabled()){
			_logger.debug("WebSocket Server Started");
		}
		
	}
	
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Safe on a never-started server because stopServer checks isStarted; the server is then
		// destroyed and not reused.
		cleanServer(server);
		if (_logger.isDebugEnabled()){
			_logger.debug("Service Stopped");
		}
	}

	
	// Failures are logged rather than rethrown so cleanServer still removes connectors and
	// destroys the server.
	private void stopServer(Server jettyServer) {
		try {
			if (jettyServer != null && jettyServer.isStarted()) {
				jettyServer.stop();
			}
		} catch (Exception ee) {
			_logger.error(_resources.getString("WebSocketServerConnector.server_stop_failed"),ee);
		}
		
	}
	
	public boolean isStarted(){
		return server.isStarted();
	}
	
	@Reference
	public void setSSLContextFactoryService(ISSLContextFactoryService sslContextFactory) {
		this.secAdminSslContextFactory = sslContextFactory;
	}
	public void unsetSSLContextFactoryService(ISSLContextFactoryService sslContextFactory) {
		this.secAdminSslContextFactory = sslContextFactory;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils secUtils){
		securityUtils = secUtils;
	}
	public void unsetSecurityUtils(ISecurityUtils secUtils){
		securityUtils = null;
	}
	// Order matters: connectors, context and the WebSocket container must all be configured before
	// start, and the listener must be attached before start so lifeCycleStarted fires and
	// registers the container.
	private void setupJettyServer() throws Exception{
		cleanServer(server);
		// a destroyed Jetty server cannot be started again: set up a fresh one
		server = new Server();
		
		// A CUSTOM port of 0, the configured default, asks Jetty to bind an ephemeral port chosen
		// by the OS.
		if (config.wsPortConfig() == WsServerConfig.ServerPortConfig.CUSTOM) {
			int port = config.wsCustomPort();
			ServerConnector wsServerConnector = createWsServerConnector(port, server);
			server.addConnector(wsServerConnector);			
		}
		
		if (config.wssPortConfig() == WsServerConfig.ServerPortConfig.CUSTOM) {
			int port = config.wssCustomPort();
			ServerConnector wssServerConnector = createWssServerConnector(port, server);
			server.addConnector(wssServerConnector);
		}
		
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS); //creates context handler with session support
		context.setContextPath(config.contextPath());
		server.setHandler(context);
		// Installs the JSR-356 container on the context; the listener below publishes this
		// container once the server starts.
		this.wscontainer = WebSocketServerContainerInitializer.configureContext(context);
		wscontainer.setDefaultMaxSessionIdleTimeout(config.timeout());
		serverLifeCycleListener = new ServerLifeCycleListener(bc,wscontainer);
		server.addLifeCycleListener(serverLifeCycleListener);
		
		try {
			server.start();
			_logger.info(_resources.getString("WebSocketServerConnector.server_started"));
		}
		catch(Exception ee) {
			// a failed start leaves the server in FAILED state, where isStarted is false; stop it directly
			try {
				// The start failure has already reached the listener through lifeCycleFailure,
				// which withdraws any registered service.
				server.stop();
			} catch (Exception stopEx) {
				_logger.error(_resources.getString("WebSocketServerConnector.server_stop_failed"),stopEx);
			}
			cleanServer(server);
			// Rethrowing makes activate fail, so the component does not become active with a dead
			// server.
			throw new Exception(_resources.getString("WebSocketServerConnector.server_start_failed"),ee);
		}
		
	}
	
	// Stops first so lifeCycleStopping withdraws the service while the listener is still attached;
	// afterwards the listener is removed and destroy releases the server.
	private void cleanServer(Server jettyServer){
		stopServer(jettyServer);
		Connector[] connectors = jettyServer.getConnectors();
		for(Connector connector : connectors){
			jettyServer.removeConnector(connector);
		}
		jettyServer.removeLifeCycleListener(this.serverLifeCycleListener);
		jettyServer.destroy();
		
	}

	private ServerConnector createWsServerConnector(int port, Server jettyServer) {
		ServerConnector connector = new ServerConnector(jettyServer);
		connector.setPort(port);
		// The host comes from a framework property; when it is unset, getProperty returns null and
		// Jetty binds every interface.
		connector.setHost(bc.getProperty("mbs.http.address"));
		return connector;
	}

	private ServerConnector createWssServerConnector(int port, Server jettyServer) {
		SslContextFactory jettySslContextFactory = new SslContextFactory();
		// The TLS material comes from the security service's server SSLContext; want and need
		// client-auth settings are then applied to the handshake.
		jettySslContextFactory.setSslContext(this.secAdminSslContextFactory.createServerSSLContext());
		jettySslContextFactory.setWantClientAuth(config.wantClientAuth());
		jettySslContextFactory.setNeedClientAuth(config.needClientAuth());
		ServerConnector connector = new ServerConnector(jettyServer, jettySslContextFactory);
		connector.setPort(port);
		connector.setHost(bc.getProperty("mbs.http.address"));
		return connector;
	}
	
	// Ties the OSGi service registration to the Jetty server's lifecycle; serviceRegistration is
	// non-null only between a successful start and the next stop or failure.
	static class ServerLifeCycleListener extends AbstractLifeCycle.AbstractLifeCycleListener {
		private BundleContext bc;
		private ServiceRegistration<?> serviceRegistration;
		private javax.websocket.server.ServerContainer container;
		private static Resources _listenerResources = Resources.getInstance();
		private static Logger _listenerLogger = LoggerFactory.getLogger(ServerLifeCycleListener.class);
		
		public ServerLifeCycleListener(BundleContext ctx, javax.websocket.server.ServerContainer wsContainer) {
			this.bc = ctx;
			this.container = wsContainer;
		}
		
		@Override
		public void lifeCycleStarted(LifeCycle event) {
			// Registers under the javax.websocket.server.ServerContainer interface name with no
			// service properties.
			this.serviceRegistration = bc.registerService(javax.websocket.server.ServerContainer.class.getName(), this.container, null);
		}

		@Override
		public void lifeCycleFailure(LifeCycle event, Throwable cause) {
			// Nulling the registration after unregistering stops a later stopping event from
			// unregistering it a second time.
			if (this.serviceRegistration != null) {
				this.serviceRegistration.unregister();
				this.serviceRegistration = null;
			}
			_listenerLogger.error(_listenerResources.getString("WebSocketServerConnector.server_lifecycle_failed"),cause);
		}

		@Override
		public void lifeCycleStopping(LifeCycle event) {
			if (this.serviceRegistration != null) {
				this.serviceRegistration.unregister();
				this.serviceRegistration = null;
			}
		}
	}
}
