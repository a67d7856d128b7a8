package com.zalnoren.mbs.impl.services.websockets.http;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ConfigurationUpdate;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.StandaloneServerConfiguration;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Abstract StandaloneServer class, that holds the common 
 * implementation of websockets Server. acts as a runnable object. 
 * 
 */
public abstract class StandaloneServer implements Runnable, ConfigurationUpdate {
  
  /** Logger instance. */
  private static final Logger LOGGER = 
      LoggerFactory.getLogger(StandaloneServer.class.getName());
  
  /** *true* if secure web sockets connection, *false* otherwise. */
  private final boolean secure;
  
  /** The protocolHandler that does the work when Upgrading the connection. */
  private final ProtocolHandler protocolHandler;
  
  /**
   * The websocket scope that is used for creating scoped OSGi services 
   * that will register the WebSocket Server services.
   */
  private final String scope;
  
  /** The WebSocketFactory instance. */
  protected final WebSocketFactory webSocketFactory;

  /** The wiring configuration. */
  protected StandaloneServerConfiguration configuration;
  
  /** The port at which the Server listens for client requests. */
  protected int port;
  
  /** The backlog used in creating the Server socket. */
  protected int backlog;
  
  /** The hostname where the Server is started on the current machine. */
  protected String hostname;
  
  /** True when the Server is running, false otherwise. */
  protected  volatile boolean running;
  
  /** The ServerSocket used for accepting client requests. */
  protected  ServerSocket serverSocket;
  
  /** The String that is persistentId from the configuration. */
  protected final String pid;
  
  /**  The server websockets configuration atomically updated. */
  protected final AtomicReference<WebSocketsServerConfiguration> serverConfiguration;
  
  /** The fully qualified class name of the secure ServerSocketFactory implementation. */
  protected String sslServerSocketFactoryClassName;
  
  /**
   * Constructor for creating a new instance of this class.
   * 
   * @param protocolHandler The protocolHandler that does the work 
   * when Upgrading the connection.
   * @param configuration the Standalone Server configuration
   * @param factory WebSocketFactory instance
   * @param secure *true* if secure web sockets connection, *false* otherwise.
   * @param pid The persistent id of the Standalone Server
   * @param scope The scope that is used for creating scoped services for the WebSocket Servers.
   */
  public StandaloneServer(final ProtocolHandler protocolHandler, 
      final StandaloneServerConfiguration configuration, 
      final WebSocketFactory factory, 
      final boolean secure, 
      final String pid, 
      final String scope) {
    
    this.protocolHandler = protocolHandler;
    this.webSocketFactory = factory;
    this.configuration = configuration;
    this.secure = secure;
    this.pid = pid;
    this.serverConfiguration = new AtomicReference<WebSocketsServerConfiguration>();
    this.scope = scope;
    
    // Registers for configuration updates and keeps the configuration current at that moment;
    // update will replace it later.
    this.serverConfiguration.set(
      factory.getServerConfigurationHandler().addConfigurationUpdate(this));
  }
  
  /**
   * Sets a new configuration for the gateway runtime web sockets standalone server.
   * 
   * @param configuration The webSockets standalone configuration
   */
  public void setConfiguration(final StandaloneServerConfiguration configuration) {
    this.configuration = configuration;
  }
  
  @Override
  public final void update(
      final WebSocketsServerConfiguration webSocketsServerConfiguration) {
    serverConfiguration.set(webSocketsServerConfiguration);
  }
  
  public String getPid() {
    return pid;
  }
  
  @Override
  public void run() {
    // Each pass accepts one connection; exceptions are only logged so a single bad client does not
    // stop the server.
    while (running) {
      try {
        serveRequests();
      } catch (final SocketException e) {
        LOGGER.error(BasicUtils.getStackTrace(e));
      } catch (final Exception e) {
        LOGGER.error("Error occurred while processing the client request!", e);
      }
    }
    LOGGER.info("The gateway runtime WebSockets Standalone Server with pid={} has stopped...", pid);
  }
  
  /** 
   * Accepts client requests and creates HTTPRequests parser 
   * for the Client Protocol upgrade. 
   * @throws IOException In the event of network related errors.
   */
  private void serveRequests() throws IOException {
    LOGGER.debug("ServerSocket accepting for the Server with pid={} ..........", pid);
    Socket socket = null;
    try {
      socket = serverSocket.accept();
    } catch (final SocketException exc) {
      // stopServer closes the server socket, which makes accept throw; when running is already
      // false this is a normal shutdown.
      if (!running) {
        return;
      }
      
      LOGGER.error(BasicUtils.getStackTrace(exc));
    }
    
    // Check if the maximum number of concurrent connections to Server is exceeded.
    checkIfMaximumNumberOfConnectionsExceeded(socket);
    
    //get the SO_TIMEOUT in seconds and multiply by thousand to get milliseconds
    final int soTimeout = configuration.soTimeout();

    int soTimeoutMillis;
    if (soTimeout > 0) {  
      LOGGER.info("The socket SO_TIMEOUT in seconds is: {}", soTimeout);
      // The configured value is in seconds, for example 30 becomes 30000 ms.
      soTimeoutMillis = soTimeout * 1000;
    } else if (soTimeout == 0) {
      LOGGER.info("The socket SO_TIMEOUT is zero so using an infinite timeout");
      soTimeoutMillis = 0;
    } else {
      // A negative value falls back to 60 seconds, which is 60000 ms.
      LOGGER.warn("The SO_TIMEOUT is a negative number so using the default value: {} seconds", 
          60);
      soTimeoutMillis = 60000;
    }
    
    if (socket != null) {
      final HttpRequestParser httpRequestParser = new HttpRequestParser(
        socket, protocolHandler, soTimeoutMillis, scope, pid);
      httpRequestParser.start();
    }
  }
  
  /** 
   * Checks if the maximum number of concurrent connections to Server is exceeded. 
   */
  private void checkIfMaximumNumberOfConnectionsExceeded(final Socket socket) {
    final WebSocketsServerConfiguration configuration = serverConfiguration.get();
    WebSocketUtil.checkMaxServerConnection(configuration, webSocketFactory, socket);
  }
  
  /** Opens the server socket and starts the accepting thread. */
  public abstract void startServer() throws IOException;
  
  public boolean isSecure() {
    return secure;
  }
  
  /**
   * Stops the Server (normally shut down the ServerSocket that accepts the client requests).
   */
  public void stopServer() {
    // Calling this twice is harmless; only the first call closes the socket.
    if (!running) {
      return;
    }
    
    // Cleared before closing the socket so the accept thread treats the resulting SocketException
    // as a shutdown.
    running = false;

    LOGGER.info("Stopping the Server with pid={} ...", pid);
    try {
      if (serverSocket != null && !serverSocket.isClosed()) {
        serverSocket.close();  
      }
      LOGGER.debug("The ServerSocket for Server with pid={} is closed!", pid);
    } catch (final IOException e) {
      LOGGER.error(BasicUtils.getStackTrace(e));
    }
  }

  /** 
   * Returns if this {@link StandaloneServer} is running 
   * and processing client requests.
   */
  public boolean isRunning() {
    return running;
  }

  /** Returns the Standalone Server configuration for this {@link StandaloneServer}. */
  public StandaloneServerConfiguration getServerConfiguration() {
    return configuration;
  }
 
  public void setStandaloneServerParameters() {
    this.port = configuration.port();
    this.backlog = configuration.backlog();
    // Any backlog below 10, including zero or a negative value, is replaced by 100.
    if (backlog < 10) {
      this.backlog = 100;
    }
    this.hostname = configuration.host();
    
    LOGGER.info("Setting the server configuration parameters: port={}, backlog={}, hostname={}", port, 
        backlog, hostname);
    
  }

  public String getSslServerSocketFactoryClassName() {
    return sslServerSocketFactoryClassName;
  }
  
  public String getScope() {
    return scope;
  }
  
  public int getPort() {
    return port;
  }

  public int getBacklog() {
    return backlog;
  }

  public String getHostname() {
    return hostname;
  }
}
