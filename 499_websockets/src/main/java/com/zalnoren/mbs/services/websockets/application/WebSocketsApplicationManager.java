package com.zalnoren.mbs.services.websockets.application;

import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketListenerAdapter;

/**
 * The class is used internally in order to manage WebSockets and have correct lists for the WebSocketInfos
 * 
 */
public abstract class WebSocketsApplicationManager extends WebSocketListenerAdapter {

  /**
   * Called when a socket leaves the application; removes it from the tracked set and records its
   * info.
   */
  public abstract void disassociateWithWebSocketApplication(final WebSocket webSocket);

  /**
   * Called when a socket joins the application; registers it under its WebSocketId.
   */
  public abstract void associateWithWebSocketApplication(final WebSocket webSocket);

}
