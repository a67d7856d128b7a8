package com.zalnoren.mbs.impl.services.websockets.frames.parser;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the parsing of a pingFrame comes from the Client
 * 
 * Notice that the PongFrame is created with the ping payload after the ParseFrame parsing.
 * 
 */
// final & immutable & thread-safe
public final class ParsePingFrame extends ParseFrame {

  private final WebSocketFactory webSocketFactory;
  private final PongFrame pongFrame;

  /**
   * If the webSocket.onXXX reader method throws an exception then it is handled and the webSocket is terminated.
   * 
   * @param inputStream the InputStream which will read the frame from
   * @param fin the flag showing if the FIN flag is set or not
   * @param webSocket the webSocket to notify
   * @throws IOException when some exception occurs during the {@link InputStream} reading
   */
  public ParsePingFrame(final InputStream inputStream, final boolean fin, final WebSocket webSocket,
      final WebSocketFactory webSocketFactory) throws IOException {
    super(inputStream, fin, webSocket);
    this.webSocketFactory = webSocketFactory;
    // Built after the superclass constructor, so the pong echoes the already unmasked ping
    // payload.
    this.pongFrame = new PongFrame(payload);
  }

  @Override
  public boolean isControlFrame() {
    return true;
  }

  @Override
  public void notifyWebSocketListeners() {

    // The pong exists before this call, so getPongFrame is usable even if onPing throws.
    try {
      // notify the listeners
      webSocket.onPing(payload);

    } catch (Exception e) {
      // Any listener exception, checked or runtime, is routed here rather than propagating from
      // this method.
      WebSocketUtil.handleWebSocketException(webSocket, e, webSocketFactory);
    }
  }

  public PongFrame getPongFrame() {
    return pongFrame;
  }
}
