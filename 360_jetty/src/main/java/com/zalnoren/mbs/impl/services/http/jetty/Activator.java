/*
 * Runs a set of Jetty-backed HTTP servers keyed by configuration PID and acts as the managed
 * service factory for "mbs.http.config". On activation it opens the helper and error-handler
 * trackers and starts a default server under the null key. Only then does it register itself, so
 * that configuration admin can call updated and deleted. A new configuration takes over the
 * default server if the configs match; otherwise the default is stopped, and a PID's own server is
 * replaced only when its config changed. The servers map is shared by these callbacks and guarded
 * by its own monitor, while starting and stopping run outside that lock.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.impl.services.http.jetty.config.ConfigUtils;
import com.zalnoren.mbs.impl.services.http.jetty.config.HttpConfig;
import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {})
public class Activator implements ManagedServiceFactory {
	private static final Logger  LOGGER = LoggerFactory.getLogger(Activator.class);

	// Unregistered first in deactivate, so configuration admin stops calling updated and deleted
	// before the servers are torn down.
	private ServiceRegistration<ManagedServiceFactory> httpConfigFactoryRegistration;
	// Maps each config PID to its running server; the null key holds the default server from
	// activate until a configuration claims or replaces it.
	private Map<String, HttpServer> servers;
	private BundleContext bc;
	private ServiceTracker<HttpErrorHandler, HttpErrorHandler> errorHandlerTracker;
	private DefaultServletContextHelper defaultServletContextHelper ;
	private HttpHelpersFactory httpHelpersFactory;

	@Activate
	void activate(BundleContext bc) throws InvalidSyntaxException{
		this.bc = bc;
		this.httpHelpersFactory = new HttpHelpersFactory(bc);
		this.httpHelpersFactory.open();
		this.defaultServletContextHelper  = new DefaultServletContextHelper(bc);
		this.defaultServletContextHelper.start();
		this.errorHandlerTracker = new ServiceTracker<>(bc, HttpErrorHandler.class, null);
		this.errorHandlerTracker.open();
		this.servers = new HashMap<>();
		// Runs before the factory registration with an empty map, so the default-server branch in
		// createServer is skipped and this server goes straight under the null key.
		createServer(null, ConfigUtils.DEFAULT_CONFIG); //ensure that there is ALWAYS a server
		Dictionary<String, String> configProperties = new Hashtable<>();
		configProperties.put("service.pid", "mbs.http.config");
		// Registered last, so updated can only arrive once the map, trackers and default server
		// exist.
		this.httpConfigFactoryRegistration = bc.registerService(ManagedServiceFactory.class, this, configProperties);
	}

	@Deactivate
	void deactivate(){
		if(this.httpConfigFactoryRegistration != null){
			this.httpConfigFactoryRegistration.unregister();
			this.httpConfigFactoryRegistration = null;
		}
		// Servers are stopped before the error-handler tracker they were built with is closed.
		stopAllServers();
		this.servers = null;
		this.errorHandlerTracker.close();
		if(this.defaultServletContextHelper != null){
			this.defaultServletContextHelper.stop();
			this.defaultServletContextHelper = null;
		}
		if(this.httpHelpersFactory != null){
			this.httpHelpersFactory.close();
			this.httpHelpersFactory = null;
		}
	}

	@Override
	public String getName() {
		return "Http Server Configuration";
	}

	@Override
	public void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
		// A repeated updated for the same PID reaches createServer, which restarts the server only
		// if the new config differs.
		HttpConfig config = Configurable.createConfigurable(HttpConfig.class, properties);
		createServer(pid, config);
	}

	@Override
	public void deleted(String pid) {
		destroyServer(pid);
	}

	private void createServer(String pid, HttpConfig config){
		HttpServer defaultServer = null;
		synchronized (this.servers) {	
			defaultServer = this.servers.get(null);
		}
		if(defaultServer != null){
			// If the first configuration equals DEFAULT_CONFIG, the running default server is
			// moved from key null to that PID without a restart; otherwise the default is stopped
			// before the new server starts.
			if(defaultServer.isSameConfig(config)){ //we already have a server with this config
				synchronized (this.servers) {
					this.servers.remove(null);
					this.servers.put(pid, defaultServer);
				}
				LOGGER.info("Default HTTP server assigned config PID {}.",pid);
				return;
			}
			destroyServer(null);
		}
		HttpServer existing = null;
		synchronized (this.servers) {	
			existing = this.servers.get(pid);
		}
		// Same PID with an unchanged config leaves the running server alone.
		if(existing != null && existing.isSameConfig(config)){
			LOGGER.info("HTTP server for config {} already STARTED with the same config",pid);
			return;
		}
		// The old server for this PID is stopped before its replacement starts.
		destroyServer(pid);
		HttpServer server = startServer(pid, config);
		// A failed start yields null, so the PID stays out of the map and a later updated will try
		// again.
		if(server != null){
			synchronized (this.servers) {
				this.servers.put(pid, server);
			}
		}
	}

	private void destroyServer(String pid){
		HttpServer server = null;
		synchronized (this.servers) {	
			// Removing an unknown PID returns null, so a second deleted for the same PID does
			// nothing.
			server = this.servers.remove(pid);
		}
		if(server != null){
			stopServer(pid, server);
		}
	}

	private HttpServer startServer(String pid, final HttpConfig config){
		final HttpServer server = AccessController.doPrivileged(new PrivilegedAction<HttpServer>() {			
			@Override
			public HttpServer run() {
				final HttpServer server = new HttpServer(bc, errorHandlerTracker);
				try{
					server.start(config);
					LOGGER.info("HTTP server for config {} STARTED", pid);
					return server;
				}catch(Throwable ex){
					LOGGER.error("Failed to START HTTP server for config '{}'!",pid, ex);
					stopServer(pid, server);
					return null;
				}
			}
		});
		return server;
	}

	private void stopServer(String pid, final HttpServer server){
		AccessController.doPrivileged(new PrivilegedAction<Void>(){
			@Override
			public Void run() {
				try{
					server.stop();
					LOGGER.info("HTTP server for config {} STOPPED", pid);
				}catch(Throwable ex){
					LOGGER.error("Failed to STOP HTTP server for config '{}'!",pid, ex);
				}
				return null;
			}
		});
	}

	private void stopAllServers(){
		Map<String, HttpServer> all = null;
		synchronized (this.servers) {	
			// Copy and clear under the lock, then stop each server outside it so the slow stop
			// calls do not hold the monitor.
			all = new HashMap<>(this.servers);
			this.servers.clear();
		}
		for(Map.Entry<String, HttpServer> entry : all.entrySet()){
			stopServer(entry.getKey(), entry.getValue());
		}
	}
}
