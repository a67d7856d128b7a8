package com.zalnoren.mbs.impl.services.websockets.http;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.StandaloneServerConfiguration;
import com.zalnoren.mbs.services.http.ProtocolHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The websockets Server that uses the Java Sockets 
 * implementation for starting on a port to which the Clients will connect.
 * 
 */
public final class NonSecureServer extends StandaloneServer {

  /** Logger instance. */
  private static final Logger LOGGER = LoggerFactory.getLogger(NonSecureServer.class);
  
  /**
   * Constructor of the nonSecure {@link StandaloneServer}.
   * 
   * @param protocolHandler The protocolHandler that does the work 
   * when Upgrading the connection.
   * @param configuration the Standalone Server configuration
   * @param factory WebSocketFactory instance
   * @param pid The persistent id of the Standalone Server
   * @param scope The scope that is used for creating scoped services for the WebSocket Servers.
   */
  public NonSecureServer(final ProtocolHandler protocolHandler, 
      final StandaloneServerConfiguration configuration, 
      final WebSocketFactory factory, 
      final String pid, 
      final String scope) {
    
    // Passing false marks this server as non-secure for isSecure.
    super(protocolHandler, configuration, factory, false, pid, scope);
  }
  
  @Override
  public void startServer() throws IOException {
    LOGGER.info("Starting non secure server with pid={}", pid);

    // Port, backlog and hostname have to be read from the configuration before the socket is
    // created, because the fields below are only filled in here.
    super.setStandaloneServerParameters();
    
    // With no hostname the socket binds to all local addresses.
    if (hostname != null) {
      super.serverSocket = new ServerSocket(port, backlog, InetAddress.getByName(hostname));
    } else {
      super.serverSocket = new ServerSocket(port, backlog);
    }
    
    // running must be true before the accept thread starts, because its loop exits at once when
    // the flag is false.
    running = true;
    new Thread(this, "The standalone Server Thread with pid: " + pid).start();
    LOGGER.info("The gateway runtime WebSockets Standalone non secure Server has started");
  }
}
