package com.zalnoren.mbs.impl.services.websockets.frames.parser;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class represents the parsing of a pongFrame comes from the connected client
 * 
 * Note that the FrameReader thread should guarantee that this Pong will be full received before creating and
 * parsing this frame! If further changes are made here, then they might affect the FrameReader class.
 * 
 */
// final & immutable & thread-safe
public final class ParsePongFrame extends ParseFrame {

  private final WebSocketFactory webSocketFactory;
  /**
   * Decided once, during construction, from the unmasked payload. pingFrame must be non-null
   * because it is dereferenced there.
   */
  private final boolean matchSystemPing;

  /**
   * If the webSocket.onXXX reader method throws an exception then it is handled and the webSocket is terminated.
   * 
   * @param inputStream the InputStream which will read the frame from
   * @param fin the flag showing if the FIN flag is set or not
   * @param pingFrame the ping frame sent by the system, compared with the pong payload
   * @param webSocket the webSocket to notify
   * @throws IOException when some exception occurs during the {@link InputStream} reading
   */
  public ParsePongFrame(final InputStream inputStream, final boolean fin, final PingFrame pingFrame,
      final WebSocket webSocket,
      final WebSocketFactory webSocketFactory) throws IOException {
    super(inputStream, fin, webSocket);
    this.webSocketFactory = webSocketFactory;
    // Byte-for-byte comparison, so a pong differing in any byte or in length goes to the
    // listeners.
    this.matchSystemPing = Arrays.equals(payload, pingFrame.getBytes());
  }

  @Override
  public boolean isControlFrame() {
    return true;
  }

  @Override
  public void notifyWebSocketListeners() {
    // pongs answering the system ping are not passed to the listeners
    if (matchSystemPing) {
      return;
    }

    try {
      webSocket.onPong(payload);
    } catch (Exception e) {
      // Any listener exception, checked or runtime, is routed here rather than propagating from
      // this method.
      WebSocketUtil.handleWebSocketException(webSocket, e, webSocketFactory);
    }
  }

  public boolean isMatchSystemPing() {
    return matchSystemPing;
  }
}
