package com.zalnoren.mbs.services.websockets.application;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.FrameTransmitter;
import com.zalnoren.mbs.services.websockets.SimpleWebSocket;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketHandler;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.WebSocketListenerAdapter;
import com.zalnoren.mbs.services.websockets.WebSocketListenerManager;
import com.zalnoren.mbs.services.websockets.exceptions.ResponseException;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;
import com.zalnoren.mbs.services.websockets.info.RemovedWebSockets;
import com.zalnoren.mbs.services.websockets.info.WebSocketInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocketApplication that keeps track of its web sockets
 * 
 */
public abstract class WebSocketApplication extends WebSocketListenerAdapter {

  public static final String                           URI                                = "websocket.uri";
  public static final String                           SCOPE                              = "websocket.scope";

  private static final Logger                          LOGGER                             = LoggerFactory.getLogger(WebSocketApplication.class);

  // no limit of the connections by default
  private static final int                             MAX_CONNECTIONS_DEFAULT            = -1;

  /**
   * Keyed by WebSocketId. Reads, additions and removals hold lock.
   */
  private final Map<WebSocketId, WebSocket>            internalWebSockets;

  private final String                                 scope;

  private final RemovedWebSockets                      removedWebSockets;

  /**
   * Private monitor guarding internalWebSockets, so that subclasses or callers synchronizing on
   * this instance cannot block it.
   */
  private final Object lock;

  // the frame transmitter can be set only once
  private boolean                                      frameTransmitterIsSet;

  protected final Set<String>                          supportedSubProtocols;
  protected final String                               alias;
  protected final String                               defaultSubProtocol;
  protected final String                               name;

  protected FrameTransmitter                           frameTransmitter;

  /**
   * Scope may be null and is stored before validation; the other three strings are validated
   * first, so a rejected argument leaves no partially built state.
   */
  public WebSocketApplication(final String defaultSubProtocol, final String alias, final String name, final String scope) {
    this.scope = scope;
    ArgumentsValidator.validateParameter("defaultSubProtocol", defaultSubProtocol);
    ArgumentsValidator.validateParameter("alias", alias);
    ArgumentsValidator.validateParameter("name", name);
    this.alias = alias;
    this.internalWebSockets = new HashMap<WebSocketId, WebSocket>();
    this.removedWebSockets = new RemovedWebSockets();
    // LinkedHashSet keeps insertion order, so the default sub-protocol always stays the first
    // element returned by getSupportedSubProtocols.
    this.supportedSubProtocols = new LinkedHashSet<String>();
    this.defaultSubProtocol = defaultSubProtocol;
    this.supportedSubProtocols.add(defaultSubProtocol);
    this.name = name;
    this.lock = new Object();
  }

  public WebSocketApplication(final String defaultSubProtocol, final String alias, final String name) {
    this(defaultSubProtocol, alias, name, null);
  }

  /**
   * This method is used to manage the WebSocketListeners that will be notified for
   * events from websocket level in this WebSocketApplication
   * 
   * @param listenerManager - The WebSocketsListenerManager to use in order to manage the WebSocketListeners
   */
  public void manageWebSocketListeners(final WebSocketListenerManager listenerManager) {

  }

  /**
   * This method is called when there is a new incoming websockets connection
   * that is shared by this application
   */
  public void connected(final WebSocket webSocket) {

  }

  /**
   * Create SocketSender to be used by this application.
   * Can be overridden in order to make a custom SocketSender to be used
   * 
   * @return SocketSender to use by this WebSocketApplication which must
   *         have the same alias like the alias of the application
   */
  public SocketSender createSocketSender() {
    // Returns null by default; subclasses that override it must return a sender whose alias
    // matches this application's alias.
    return null;
  }

  /**
   * Get alias of the application. A WebSocketApplication contains aliases
   * so that to make the web socket connection meaningful. Each url in the websocket
   * servlet maps to one web socket application concept
   * 
   * @return The alias of the applicaton
   */
  public final String getAlias() {
    return this.alias;
  }

  /**
   * Get the default sub-protocol of the application.
   * 
   * @return The sub-protocol of the application
   */
  public final String getDefaultSubProtocol() {
    return this.defaultSubProtocol;
  }

  /**
   * Get name of the application.
   * 
   * @return The name of the applicaton
   */
  public final String getName() {
    return this.name;
  }

  /**
   * Get set frame transmitter to this application
   * 
   * @return The set frame transmitter to this application
   */
  public final FrameTransmitter getFrameTransmitter() {
    return this.frameTransmitter;
  }

  /**
   * Create a new web socket which will use the given WebSocketHandler to interract
   * with the system processes.
   * 
   * @param webSocketHandler - the web socket handler to create the web socket
   * @param individualUri
   * @param sessionId
   * @param id
   * @param applicationUri
   * @param subProtocol
   * @return a new WebSocket object that wraps the socket and the handler
   * @throws ResponseException if the web socket cannot be created
   */
  public final WebSocket createWebSocket(final WebSocketHandler webSocketHandler, final String individualUri,
                                         final String sessionId, final WebSocketId id,
                                         final String applicationUri, final String subProtocol) {

    // All six arguments are validated before doCreateWebSocket runs, so an overriding factory
    // never receives a null argument.
    ArgumentsValidator.validateParameter("handler", webSocketHandler);
    ArgumentsValidator.validateParameter("individualUri", individualUri);
    ArgumentsValidator.validateParameter("sessionId", sessionId);
    ArgumentsValidator.validateParameter("id", id);
    ArgumentsValidator.validateParameter("applicationUri", applicationUri);
    ArgumentsValidator.validateParameter("subProtocol", subProtocol);
    WebSocket webSocket = null;
    try {
      // Any exception from the factory, including the ServerException thrown just below for a null
      // result, is wrapped in a ResponseException carrying a raw HTTP 500 status line, so the
      // upgrade is refused.
      webSocket = doCreateWebSocket(webSocketHandler, individualUri, sessionId, id, applicationUri, subProtocol);
      if (webSocket == null) {
        throw new ServerException("WebSocket cannot be null!");
      }
      LOGGER.debug("Called WebSocketApplication.createWebSocket(...). The class is: {}", webSocket.getClass().getName());
    } catch (final Exception e) {
      // the doCreateWebSocket(..) might throw an exception that will indicate
      // that the creation has failed
      throw new ResponseException("Exception occurred while calling doCreateWebSocket(...) method." +
                                  " Cannot crea_Ute WebSocket!",
                                  e,
                                  "HTTP/1.1 500 Websocket Server cannot create websocket, so Upgrade Protocol has failed.\r\n\r\n");
    }
    // The manager is attached after creation but the socket is not put into the map here; it is
    // stored only when the socket calls associateWithWebSocketApplication.
    webSocket.add(new WebSocketsApplicationManager() {
      @Override
      public void disassociateWithWebSocketApplication(final WebSocket webSocket) {
        ArgumentsValidator.validateParameter("webSocket", webSocket);
        final WebSocketId webSocketId = webSocket.getWebSocketId();
        final WebSocket socket;
        // Only the removal is done under lock; building WebSocketInfo and logging happen outside
        // it to keep the critical section short.
        synchronized (lock) {
          socket = WebSocketApplication.this.internalWebSockets.remove(webSocketId);
        }

        // A null result means the socket was already removed, for example by
        // checkForClosedWebSockets or an earlier disassociate, so repeated calls record no
        // duplicate removal info.
        if (socket != null) {

          final WebSocketInfo webSocketInfo = new WebSocketInfo(webSocketId,
                                                                socket.getIndividualUri(),
                                                                socket.getSessionId(),
                                                                socket.getApplicationUri(),
                                                                socket.getSubProtocol(),
                                                                socket.getSslSession() != null);
          // The server id is not a constructor argument of WebSocketInfo, so it is set separately.
          webSocketInfo.setServerId(socket.getServerId());

          WebSocketApplication.this.removedWebSockets.add(webSocketInfo);

          LOGGER.debug("Removed a WebSocket: {} from the WebSocketApplication: {}," +
                       " which currently has: {}" +
                       " active websockets and removed websockets: {}",
                       webSocket.getWebSocketId()
                                .getId(),
                       WebSocketApplication.this.name,
                       WebSocketApplication.this.internalWebSockets.size(),
                       WebSocketApplication.this.removedWebSockets.getTotalCount());
        }
      }

      @Override
      public void associateWithWebSocketApplication(final WebSocket webSocket) {
        ArgumentsValidator.validateParameter("webSocket", webSocket);

        // A socket with an id that is already present replaces the earlier entry for that id.
        synchronized (lock) {
          WebSocketApplication.this.internalWebSockets.put(webSocket.getWebSocketId(), webSocket);
        }

        LOGGER.debug("Added a WebSocket: {} to the WebSocketApplication: {}," +
                     " which currently has: {}" +
                     " active websockets and removed websockets: {}",
                     webSocket.getWebSocketId()
                              .getId(),
                     WebSocketApplication.this.name,
                     WebSocketApplication.this.internalWebSockets.size(),
                     WebSocketApplication.this.removedWebSockets.getTotalCount());
      }

    });
    return webSocket;
  }

  /**
   * Method to check for closed WebSocket objects and remove them from the
   * internal containers
   */
  public final void checkForClosedWebSockets() {
    // Iterates over a copy so entries can be removed from the map during the loop. Sockets removed
    // here are not added to removedWebSockets.
    synchronized (this.lock) {
      final Collection<WebSocket> webSockets = new HashSet<WebSocket>(this.internalWebSockets.values());
      for (final WebSocket sock : webSockets) {
        if (!sock.isConnected()) {
          this.internalWebSockets.remove(sock.getWebSocketId());
        }
      }
    }
  }

  /**
   * Create a new web socket by using the given handler
   * 
   * @param webSocketHandler - the handler to be wrapped by the web socket
   * @param applicationUri 
   * @param subProtocol 
   * @return a new SimpleWebSocket object that wraps the socket and the
   *         handler
   */
  public WebSocket doCreateWebSocket(final WebSocketHandler webSocketHandler, final String individualUri,
                                     final String sessionId, final WebSocketId id,
                                     final String applicationUri, final String subProtocol) {
    return new SimpleWebSocket(webSocketHandler, individualUri, sessionId,
                               id, applicationUri, subProtocol);
  }

  /**
   * Get flag to inform whether if the frame transmitter is set or not
   * 
   * @return the flag to inform whether if the frame transmittr is set or not
   */
  public final boolean isFrameTransmitterIsSet() {
    return this.frameTransmitterIsSet;
  }

  /**
   * The frame transmitter that is used by this application as a context for
   * extended protocols is provided by this method
   * 
   * @param frameTransmitter - the FrameTransmitter that is to be set for that application
   * @throws ServerException only once the frame transmitter can be set
   */
  public final void acceptFrameTransmitter(final FrameTransmitter frameTransmitter) {

    ArgumentsValidator.validateParameter("frameTransmitter", frameTransmitter);

    // The flag rather than a null check guards reassignment, so a second call fails even when it
    // passes the same transmitter.
    if (this.frameTransmitterIsSet) {
      throw new ServerException("The FrameTransmitter cannot be set twice!");
    }

    LOGGER.debug("FrameTransmitter is set");

    this.frameTransmitter = frameTransmitter;
    this.frameTransmitterIsSet = true;

  }

  /**
   * Get the supported sub-protocols that cannot be altered
   * 
   * @return the supported sub-protocols that cannot be altered
   */
  public final Set<String> getSupportedSubProtocols() {
    // Read-only view; subclasses can still add entries to supportedSubProtocols, and those
    // additions show through this view.
    return Collections.unmodifiableSet(this.supportedSubProtocols);
  }

  /**
   * Get current internal web sockets that are open for this application
   * 
   * @return Collection of the current internal web sockets
   */
  public final Set<WebSocket> getAllWebSockets() {
    synchronized (this.lock) {
      // Returns a copy so callers can iterate without holding lock while sockets are being added
      // or removed.
      return new HashSet<WebSocket>(this.internalWebSockets.values());
    }
  }

  /**
   * Get web socket contained in this WebSocketApplication based on the given
   * set of id numbers
   * 
   * @param webSocketId
   * @return the associated web socket with this WebSocketApplication
   */
  public final WebSocket getWebSocketById(final WebSocketId webSocketId) {
    ArgumentsValidator.validateParameter("webSocketId", webSocketId);
    synchronized (this.lock) {
      return this.internalWebSockets.get(webSocketId);
    }
  }

  /**
   * Returns a snapshot of all the active WebSocketIds in the application.
   * 
   * @return a snapshot of all websockets
   */
  public final Set<WebSocketId> getAllWebSocketsIds() {
    synchronized (this.lock) {
      return new HashSet<WebSocketId>(this.internalWebSockets.keySet());
    }
  }

  /**
   * Method called when an error occures in a web socket.
   * 
   * @return <code>true</code> if a CloseFrame should be sent to the client
   *         and otherwise <code>false</code>.
   * 
   */
  public boolean onError(final WebSocket webSocket, final Exception exception) {
    // by default it is preffered to notify the client for failure
    // and not to close the connection silently
    return true;
  }

  /**
   * Override this method to specify the max connections that this
   * web socket application will allow.
   * 
   * @return allowed maximum simultaneous web socket connections
   */
  public int maxAllowedWebSocketConnections() {
    // The default of -1 means the number of connections is not limited.
    return MAX_CONNECTIONS_DEFAULT;
  }

  /**
   * Method to check whether if the given WebSocket is part of this application
   * 
   * @return true if the given WebSocket is part of this application and otherwise
   *         false
   */
  public final boolean isPartOfApplication(final WebSocket webSocket) {
    ArgumentsValidator.validateParameter("webSocket", webSocket);
    synchronized (this.lock) {
      // containsValue scans every entry, so its cost grows with the number of connected sockets.
      return this.internalWebSockets.containsValue(webSocket);
    }
  }

  /**
   * This method is used in order to set the count of the last removed WebSockets
   * whose information is kept.
   * 
   * @param lastCount - the last count to keep info related for
   */
  public final void setLastRemovedCount(final int lastCount) {
    this.removedWebSockets.setLastRemovedCount(lastCount);
  }

  /**
   * Get list of infos for the last removed WebSockets based on the last removed count
   * set with {@link WebSocketApplication#setLastRemovedCount}.
   * 
   * @return list of infos for the last removed WebSockets based on the last removed count
   */
  public final List<WebSocketInfo> getLastRemovedWebSocketInfos() {
    return this.removedWebSockets.getLastRemovedWebSocketInfos();
  }

  /**
   * Get count of currently stored WebSockets objects in the WebSocketApplication
   * 
   * @return count of currently stored WebSockets objects in the WebSocketApplication
   */
  public final int getWebSocketsCount() {
    synchronized (this.lock) {
      return this.internalWebSockets.size();
    }
  }

  /**
   * Method that returns whether if this application will not use system ping at all.
   * By default <code>false</code> is returned.
   * 
   * @return whether if this web socket application is not using at all the system ping
   * @see WebSocketApplication#createSocketSender()
   */
  public boolean notUsingSystemPing() {
    return false;
  }

  /**
   * Get the current count of collected removed WebSockets
   * 
   * @return the current count of collected removed WebSockets
   */
  public final int getRemovedWebSocketsCount() {
    // Counts removals held by RemovedWebSockets, independent of how many infos setLastRemovedCount
    // keeps.
    return this.removedWebSockets.getTotalCount();
  }

  /**
   * Get all currently active (not-closed) WebSockets infos that are contained in this
   * web socket application
   * 
   * @return list of all the active WebSockets infos from this web socket application
   */
  public final List<WebSocketInfo> getAllActiveWebSocketsInfos() {
    final List<WebSocketInfo> webSocketInfos = new ArrayList<WebSocketInfo>();
    final Set<WebSocket> webSockets;
    synchronized (this.lock) {
      // The snapshot is taken under lock; WebSocketInfo objects are then built outside it, so a
      // socket closed meanwhile may still be reported.
      webSockets = new HashSet<WebSocket>(this.internalWebSockets.values());
    }
    for (final WebSocket webSocket : webSockets) {
      final WebSocketInfo webSocketInfo = new WebSocketInfo(webSocket.getWebSocketId(),
                                                            webSocket.getIndividualUri(),
                                                            webSocket.getSessionId(),
                                                            webSocket.getApplicationUri(),
                                                            webSocket.getSubProtocol(),
                                                            webSocket.getSslSession() != null);
      webSocketInfo.setServerId(webSocket.getServerId());
      webSocketInfos.add(webSocketInfo);
    }
    return webSocketInfos;
  }

  public String getScope() {
    return scope;
  }

}
