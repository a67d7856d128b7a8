package com.ge.dspmicro.tcpsocketserver.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketHandler;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketServer;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************
 * This class implements the ITCPSocketServer interface and 
 * opens and listens for connections from remote client(s).  
 * Received messages are processed and forwarded to their registered 
 * com.ge.dspmicro.tcpsocketserver.api.ITCPSocketHandler services.  
 * The thread maintains a list of client sessions, cleaning up 
 * those that have been unused for more than the given limit.
 */
@Component(name = "com.ge.dspmicro.tcpsocketserver", provide = ITCPSocketServer.class, 
	designateFactory = TCPSocketServerImpl.Configuration.class, configurationPolicy = ConfigurationPolicy.require)
public  class TCPSocketServerImpl implements Runnable, ITCPSocketServer {
	
	private final static Logger _logger = LoggerFactory.getLogger(TCPSocketServerImpl.class);
	
	private SocketServerConfig config = new SocketServerConfig();
	private SessionManager sessionManager;//holds client connections
	private ServerSocketChannel serverSocketChannel;//accepts incoming client connections	
	private ConcurrentHashMap<Integer, ITCPSocketService> socketServiceMap;
	private IRawTCPSocketService rawSocketService;	
	private boolean isStopped;
	private SocketChannel tempChannel;
	private Thread sessionIteratorThread;	
	private ServiceTracker serviceTracker;
	private final Object regLock = new Object();	
	
	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("TCPSocketServerImpl Started");
		}
		
		try {
			//pull out properties from remote configuration:
			Dictionary props = ctx.getProperties();
			// Validation runs before commit so a rejected dictionary leaves the current settings
			// in place; on failure activation still goes on with the defaults or the earlier
			// values.
			config.validateProps(props);
			config.commitProps(props);			
		} catch(org.osgi.service.cm.ConfigurationException ee) {
			_logger.error(TCPSocketServerResources.getInstance().getString
			("TCPSocketServerImpl.config.error"), config.getPort(), ee);
		}
				
		sessionManager = new SessionManager(config);//close outdated sessions/connections in this thread.
		
		// The service tracker and handler map exist only in PROTOBUF mode; in RAW mode a handler
		// must register itself through registerService.
		if (config.getMode()==SocketServerConfig.Mode.PROTOBUF) {
			//to handle remote connections, keep a list of all SocketService providers (handlers)
			//only used for SocketServerConfig.Mode.PROTOBUF
			socketServiceMap = new ConcurrentHashMap<Integer, ITCPSocketService>();
			
			//Open the service tracker.
			TCPSocketServiceTrackerCustomizer customizer = 
							new TCPSocketServiceTrackerCustomizer(ctx.getBundleContext(), this);
			serviceTracker = new ServiceTracker(ctx.getBundleContext(), ITCPSocketService.class.getName(), customizer);
			serviceTracker.open();		
		}
		
		startSocketServerThread();		
	} 
	
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("TCPSocketServerImpl stopped");
		}
		
		if (serviceTracker!=null) {
			serviceTracker.close();
			serviceTracker = null;
		}
		// Cleared so a handler from this run is not used after a restart in modified.
		rawSocketService = null;
		
		stop();//signal the server thread to exit
		
		//need to wait for all the threads to finish for this particular configuration
		if (sessionIteratorThread!=null) {
			try {
				// Waits at most 5 seconds; if the thread is still running the sessions and channel
				// are closed below anyway.
				sessionIteratorThread.join(5000);
			} catch(InterruptedException ie) {
				_logger.error(TCPSocketServerResources.getInstance().getString("TCPSocketServerImpl.close.error"),
								config.getPort(), ie);
			}
		}
		sessionManager.closeAllSessions();//terminate all sessions for this particular configuration.. clean up
		sessionManager.close();//free resources
		closeSocketChannel();
	}
	
	/**
	 * Called when this component's configuration is modified in OSGi.
	 */
	@Modified
	public void modified(ComponentContext ctx) {
		
	   try {
		 	//get the properties from the remote configuration:
		 			int port = config.getPort();
		 			SocketServerConfig.Mode mode = config.getMode();
		 			Dictionary props = ctx.getProperties();
		 			config.validateProps(props);
		 			config.commitProps(props);
					
		 			// Only a change of port or mode restarts the server; other changed properties
		 			// are committed to the shared config and picked up by the running thread and
		 			// session manager without a restart.
		 			if ((port!=config.getPort()) || (!mode.equals(config.getMode()))) {
		 				//need to unregister socket service, thread, and re-register.  Kind of brutal..
		 				
		 				//if port is getting changed, just re-initialize everything.
		 				//if mode is getting changed, it will break all handlers, so just re-initialize.
		 				if (port != config.getPort()) {
			 				_logger.info(TCPSocketServerResources.getInstance().
									getString("TCPSocketServerImpl.port.change", port, config.getPort()));
		 				} else {
		 					_logger.info(TCPSocketServerResources.getInstance().
		 							getString("TCPSocketServerImpl.mode.change", port, config.getMode().name()));
		 				}
		 				
		 				//deactivate and activate
		 				deactivate(ctx);
		 				
		 				sessionManager = new SessionManager(config);//close outdated sessions/connections in this thread.
		 				
		 			
		 				//it can take a bit of time for the session iterator thread to really get cleaned up.
		 				//try a few attempts to see if its gone.
		 				for(int ii=0; ii<10; ii++) {
		 					// Polls until the old server thread has left its loop and closed the
		 					// channel, at most 10 attempts spaced by the idle sleep; with the
		 					// default 10 ms that is about 100 ms in all. With an idle sleep of 0
		 					// the attempts run back to back.
		 					if (serverSocketChannel==null) {
		 						break;
		 					}		 					
		 					try {
		 						TimeUnit.MILLISECONDS.sleep(config.getIdleSleepMs());
		 					} catch(InterruptedException ee) {}
		 				}
		 				
		 				//if the channel is still not close down, throw an error
		 				if (serverSocketChannel!=null) {
		 					if (port!=config.getPort()) {
				 				String emsg = TCPSocketServerResources.getInstance().
				 									getString("TCPSocketServerImpl.port.change.error", port, 
				 											config.getPort());
				 				_logger.error(emsg);
				 				throw new org.osgi.service.cm.ConfigurationException("com.ge.dspmicro.tcpsocketserver.port", emsg);
				 			} else {
				 				String emsg = TCPSocketServerResources.getInstance().
											getString("TCPSocketServerImpl.mode.change.error", port, config.getMode().name());
				 				_logger.error(emsg);
				 				throw new org.osgi.service.cm.ConfigurationException("com.ge.dspmicro.tcpsocketserver.port", emsg);
				 			}
		 				}	 				
		 				
		 				if (config.getMode()==SocketServerConfig.Mode.PROTOBUF) {
		 					//to handle remote connections, keep a list of all SocketService providers (handlers)
		 					//only used for SocketServerConfig.Mode.PROTOBUF
		 					socketServiceMap = new ConcurrentHashMap<Integer, ITCPSocketService>();
		 					TCPSocketServiceTrackerCustomizer customizer = 
		 							new TCPSocketServiceTrackerCustomizer(ctx.getBundleContext(), this);
		 					serviceTracker = new ServiceTracker(ctx.getBundleContext(), ITCPSocketService.class.getName(), customizer);
		 					serviceTracker.open();		
		 				}		 				
		 				
		 				// Cleared only after deactivate has set it, otherwise the new thread would
		 				// exit on its first check of the loop condition.
		 				isStopped = false;
		 				startSocketServerThread();
		 			}
	   } catch (ConfigurationException ee) {
		   _logger.error(TCPSocketServerResources.getInstance().getString("TCPSocketServerImpl.config.error"), ee);
	   }
	}
	
	/**
	 * Synchronized with stop so the flag set by the OSGi thread is seen by the server thread.
	 */
	private synchronized boolean isStopped(){
		return isStopped;
	}
	
	/**
	 * Stops the thread.  To be called when the thread 
	 * is to be killed and no more socket connections will be 
	 * serviced.
	 */
	protected synchronized void stop() {
		isStopped = true;
	}

	@Override
	public int getServerPort() {
		return config.getPort();
	}

	@Override
	public boolean registerService(ITCPSocketHandler service) {
		
		// Only one handler kind is accepted per mode: several ITCPSocketService entries keyed by
		// service ID in PROTOBUF mode, a single IRawTCPSocketService in RAW mode.
		switch (config.getMode()) {
		case PROTOBUF:
			if (service instanceof ITCPSocketService) { 
				synchronized(regLock) {
					int serviceID = ((ITCPSocketService)service).getServiceID();
					//will only register one service ID on this port
					if (socketServiceMap.containsKey(serviceID)==true) {
						// A duplicate service ID leaves the first registration in place; the break
						// falls through to the error log below and false is returned.
						break;
					}
					socketServiceMap.put(serviceID, (ITCPSocketService)service);
				}
				
				return true;
			}
			break;
			
		case RAW:
			if (service instanceof IRawTCPSocketService) {
				synchronized(regLock) {
					if (rawSocketService!=null) {
						// A second raw handler is refused while one is registered, even if it is
						// the same object.
						break;
					}
					rawSocketService = (IRawTCPSocketService)service;
				}
				
				return true;
			}
		}
		
		// Reached only when registration failed, either from a wrong handler type or a taken slot;
		// the message names the interface the current mode expects.
		switch(config.getMode()) {
		case PROTOBUF:
			_logger.error(TCPSocketServerResources.getInstance().getString("TCPSocketServiceImpl.register.mode.error", 
					config.getPort(), config.getMode().name(), ITCPSocketService.class.getName()));
			break;
		case RAW:
			_logger.error(TCPSocketServerResources.getInstance().getString("TCPSocketServiceImpl.register.mode.error", 
					config.getPort(), config.getMode().name(), IRawTCPSocketService.class.getName()));
			break;
		}
		
		return false;
	}

	@Override
	public void unregister(ITCPSocketHandler service) {
		
		switch(config.getMode()) {
		case PROTOBUF:
			if (service instanceof ITCPSocketService) {
				synchronized(regLock) {
					Set<Map.Entry<Integer, ITCPSocketService>> set = socketServiceMap.entrySet();
					Iterator<Map.Entry<Integer, ITCPSocketService>> itr = set.iterator();
					while (itr.hasNext()) {
						ITCPSocketService tcpSocketService = itr.next().getValue();
						// Removes every entry holding this handler, so one handler registered
						// under several IDs is fully dropped.
						if (tcpSocketService.equals(service)) {
							itr.remove();
						}
					}
				}
			}
			break;
		case RAW:
			if (service instanceof IRawTCPSocketService) {
				synchronized(regLock) {
					if (rawSocketService != null && rawSocketService.equals(service)) {
						rawSocketService = null;
					}
				}
			}
			break;		
		}
	}

	@Override
	public void run() {
		int port = getServerPort();
		try {
			
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.socket().bind( new InetSocketAddress(config.getBindAddress(), port));
		// Set after bind so that accept() returns null immediately when nobody is connecting,
		// letting the loop notice the stop flag.
		serverSocketChannel.configureBlocking(false); 
		
		} catch(Exception e) {
			// Thrown on the server thread, so it ends only that thread and the port stays unbound;
			// activate has already returned and does not see the failure.
			throw new RuntimeException("Failed to initialize socket server port "+Integer.toString(port),e);
		}
		
		_logger.info(TCPSocketServerResources.getInstance().getString("TCPSocketServerImpl.port.listen", port, port));
        // Non-blocking accept means this loop never waits on a client; each pass accepts at most
        // one connection and then services all existing sessions.
        while(isStopped()==false) {           	
        	serviceIncomingConnections();//service incoming connections
            sessionManager.iterateAll();//service current sessions
		}//end while
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("[SOCKET_SERVER]: Server Stopped.");
		}
		// The thread closes its own channel on exit; modified waits for the field to become null
		// as a sign the thread is done.
		closeSocketChannel();
	}

	private void closeSocketChannel() {
		try {			 
			if (serverSocketChannel!=null) {
				serverSocketChannel.close();
			}
		 } catch (IOException ee) {
			  _logger.error(TCPSocketServerResources.getInstance().
					  getString("TCPSocketServerImpl.close.error"), config.getPort(), ee);
		 }
		 serverSocketChannel = null;
	}

	public void serviceIncomingConnections()   {		
		
		// Reset each pass so a failed accept cannot hand the previous client's channel to the
		// session manager again.
		tempChannel = null;
		try {
			tempChannel = serverSocketChannel.accept();//accept client connections
			   
		 }
		 //accept() returns null if no connection is available.  
		 catch (Throwable ee) {
			 //catch all errors so a failing accept() does not end the server thread
			 _logger.error(TCPSocketServerResources.getInstance().
					 getString("TCPSocketServerImpl.incoming.error"), config.getPort(), ee);
		 }
		 
		 if (tempChannel != null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("[SOCKET_SERVER]: Connection Received. Passing Socket Session to Worker");
			}
			
			//based on the session max, might dump the client
			sessionManager.createManagedSession(this, tempChannel);
		 }
		 
	}

	/**
	 * Returns null both for an unknown ID and when the server is not in PROTOBUF mode, since the
	 * map is created only in that mode.
	 */
	public ITCPSocketService getServiceByID(int serviceID) {
		if (socketServiceMap!=null) {
			return socketServiceMap.get(serviceID);
		}
		return null;
	}

	public IRawTCPSocketService getRawSocketService() {
		synchronized(regLock) {
			return rawSocketService;
		}
	}	

	private void startSocketServerThread() {
		sessionIteratorThread = new Thread(this);
		sessionIteratorThread.start();
	}
	
	public long getIdleTimeoutMs() {
		return config.getIdleTimeoutMs();
	}
	
	//Configurable properties
	@Meta.OCD(name = "%component.name", factory = true)
	interface Configuration {

		/**
		 * The port is required; both a port change and a mode change force a full restart in
		 * modified.
		 */
		@Meta.AD(
				name = "%port.name", 
				description = "%port.description", 
				id = "com.ge.dspmicro.tcpsocketserver.port", 
				deflt = "3775", 
				required = true,
				min = "0",
				max = "65535")
		int port();
		
		@Meta.AD(
				name = "%maxSessions.name", 
				description = "%maxSessions.description", 
				id = "com.ge.dspmicro.tcpsocketserver.max_sessions", 
				deflt = "10", 
				required = false, 
				min = "1")
		int maxSessions();
		
		@Meta.AD(
				name = "%maxMsgBytes.name", 
				description = "%maxMsgBytes.description", 
				id = "com.ge.dspmicro.tcpsocketserver.max_msg_bytes", 
				deflt = "4096", 
				required = false, 
				min = "256")
		int maxMsgBytes();
		
		@Meta.AD(
				name = "%idleSleepInMilliseconds.name", 
				description = "%idleSleepInMilliseconds.description", 
				id = "com.ge.dspmicro.tcpsocketserver.idle_sleep_ms", 
				deflt = "10", 
				required = false, 
				min = "0")
		long idleSleepInMilliseconds();
		
		/**
		 * Sessions idle longer than this are closed by the session manager; the default 600000 ms
		 * is 10 minutes.
		 */
		@Meta.AD(
				name = "%idleTimeoutInMilliseconds.name", 
				description = "%idleTimeoutInMilliseconds.description", 
				id = "com.ge.dspmicro.tcpsocketserver.idle_timeout", 
				deflt = "600000", 
				required = false)
		long idleTimeoutInMilliseconds();
		
		@Meta.AD(
				name = "%mode.name", 
				description = "%mode.description", 
				id = "com.ge.dspmicro.tcpsocketserver.mode", 
				deflt = "PROTOBUF", 
				required = false)		
		SocketServerConfig.Mode mode();		
	}	
}
