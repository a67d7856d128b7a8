package com.zalnoren.mbs.impl.services.websockets.frames.parser;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.WebSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the parsing of a continuation binary frame comes from the connected client
 * 
 * Note that the FrameReader thread should guarantee that this data frame will be full received before creating and
 * parsing this frame! If further changes are made here, then they might affect the FrameReader class.
 * 
 */
// final & immutable & thread-safe
public final class ParseContinuationBinaryFrame extends ParseFrame {

  /**
   * Used only to hand listener exceptions to WebSocketUtil.handleWebSocketException.
   */
  private final WebSocketFactory webSocketFactory;

  /**
   * If the webSocket.onXXX reader method throws an exception then it is handled and the webSocket is terminated.
   * 
   * @param inputStream the InputStream which will read the frame from
   * @param fin the flag showing if the FIN flag is set or not
   * @param webSocket the webSocket to notify
   * @throws IOException when some exception occurs during the {@link InputStream} reading
   */
  public ParseContinuationBinaryFrame(final InputStream inputStream, final boolean fin, final WebSocket webSocket,
      final WebSocketFactory webSocketFactory) throws IOException {
    super(inputStream, fin, webSocket);
    this.webSocketFactory = webSocketFactory;
  }

  @Override
  public boolean isControlFrame() {
    return false;
  }

  /**
   * Every continuation fragment goes to onFragment. The fin flag tells the listener whether this
   * fragment ends the message.
   */
  @Override
  public void notifyWebSocketListeners() {
    try {
      // notify the listeners
      webSocket.onFragment(fin, payload);

    } catch (Exception e) {
      // Any listener exception, checked or runtime, is routed here rather than propagating from
      // this method.
      WebSocketUtil.handleWebSocketException(webSocket, e, webSocketFactory);
    }
  }
}
