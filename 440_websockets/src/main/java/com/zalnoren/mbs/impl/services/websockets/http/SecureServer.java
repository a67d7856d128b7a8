package com.zalnoren.mbs.impl.services.websockets.http;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.StandaloneServerConfiguration;
import com.zalnoren.mbs.services.http.ProtocolHandler;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * The websockets Secure {@link StandaloneServer} that uses SSLServerSocketFactory 
 * implementation for starting on a port to which the Clients will connect.
 * 
 */
public final class SecureServer extends StandaloneServer {
  
  /** The java Server Socket Factory. */
  private final SSLServerSocketFactory sslFactory;
  
  /** Logger instance. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SecureServer.class);
  
  /**
   * Constructor of the secure {@link StandaloneServer}.
   * 
   * @param protocolHandler The protocolHandler that does the work 
   * when Upgrading the connection.
   * @param configuration the Standalone Server configuration
   * @param factory WebSocketFactory instance
   * @param pid The persistent id of the Standalone Server
   * @param scope The scope that is used for creating scoped services for the WebSocket Servers.
   * @param sslFactory The SSLServerSocketFactory that is used for creating 
   * the secure server socket.
   */
  public SecureServer(final ProtocolHandler protocolHandler, 
      final StandaloneServerConfiguration configuration, 
      final WebSocketFactory factory, 
      final String pid, 
      final String scope, 
      final SSLServerSocketFactory sslFactory) {
    
    // Passing true marks this server as secure for isSecure.
    super(protocolHandler, configuration, factory, true, pid, scope);
    this.sslFactory = sslFactory;
    // The class name is kept only for logging and the getter; sslFactory must be non-null, since
    // it is dereferenced here.
    sslServerSocketFactoryClassName = sslFactory.getClass().getName();
  }
  
  @Override
  public void startServer() throws IOException {
    LOGGER.info("Starting secure server with pid={}", pid);
    
    super.setStandaloneServerParameters();
    
    final String filter = configuration.filter();
    LOGGER.info("The filter used to find SSLServerSocketFactory is: {}", filter);
    LOGGER.info("Trying to start Standalone Secure Server with provided parameters: " 
        + "port={}, backlog={}, hostname={}, SSLServerSocketFactory={}", port, backlog, hostname, 
        sslServerSocketFactoryClassName);
    if (hostname != null) {
      // The factory decides the TLS setup, and accepted sockets are SSLSocket instances, so the
      // request parser puts the SSL session into the request map.
      super.serverSocket = sslFactory.createServerSocket(port, backlog, InetAddress.getByName(hostname));
    } else {
      super.serverSocket = sslFactory.createServerSocket(port, backlog);
    }

    // Set before the thread starts so the accept loop in run does not exit immediately.
    running = true;
    new Thread(this, "The standalone Server Thread with pid: " + pid).start();
    LOGGER.info("The gateway runtime WebSockets Standalone Secure Server has started");
  }
  
  /** returns the sslFactory. **/
  public SSLServerSocketFactory getSSLServerSocketFactory() {
    return this.sslFactory;
  }
}
