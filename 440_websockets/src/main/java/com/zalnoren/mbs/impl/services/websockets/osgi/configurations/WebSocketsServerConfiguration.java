package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

import com.zalnoren.mbs.impl.services.websockets.util.Constants;
import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

/**
 * Configuration definition for the WebSocket Server.
 *
 */
@Meta.OCD(id = Constants.WEBSOCKETS_CONFIGURATION)
public interface WebSocketsServerConfiguration extends ManagedService {

  /**
   * Gets the Ping waiting time.
   *
   * @return the ping waiting time
   */
  @Meta.AD(deflt = "30", name = "Ping waiting time (seconds)", min = "1")
  int pingWaitingTime();

  /**
   * Gets the WebSocket Cleaner time.
   *
   * @return the cleaner time
   */
  @Meta.AD(deflt = "7", name = "WebSocketApplication cleaner (seconds)", min = "1")
  int cleanerTime();

  /**
   * Gets the last removed count.
   *
   * @return the last removed count
   */
  @Meta.AD(deflt = "20", name = "Last removed WebSockets count", min = "1")
  int lastRemovedCount();

  /**
   * Gets the maximal number of allowed WebSocket connections.
   *
   * @return the maximal number of allowed WebSocket connections
   */
  @Meta.AD(deflt = "50", name = "Max number of websocket connections", min = "1")
  int maxConnection();

  /**
   * Gets the maximal number of allowed WebSocket connections per WebSocket application.
   *
   * @return the maximal number of allowed WebSocket connections per WebSocket application
   */
  @Meta.AD(deflt = "20", name = "WebSocketApplication: max number of websocket connections", min = "1")
  int maxConnectionPerWebApplication();

  /**
   * Gets the HTTP context associated to Websockets server.
   * 
   * @return the HTTP context
   */
  @Meta.AD(deflt = Constants.DEFAULT_HTTP_CONTEXT, name = "WebSocketServer HttpContext")
  String httpContext();
}
