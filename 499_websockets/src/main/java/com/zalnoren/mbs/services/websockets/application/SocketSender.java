package com.zalnoren.mbs.services.websockets.application;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.WebSocketListener;
import com.zalnoren.mbs.services.websockets.WebSocketSender;
import com.zalnoren.mbs.services.websockets.exceptions.ClosedSocketException;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;
import com.zalnoren.mbs.services.websockets.frames.BinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationBinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationTextFrame;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;
import com.zalnoren.mbs.services.websockets.frames.TextFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class that you might extend instead of implementing from scratch the {@link WebSocketSender}.
 * 
 * @see WebSocketSender
 */
public abstract class SocketSender<V extends WebSocketApplication> implements WebSocketSender {

   private final WebSocketListener webSocketListener;

   /** The received {@code WebSocket} instance. */
   private WebSocket webSocket;

   /**
    * Flag which indicates whether a {@code webSocket} has ever been set, either during the creation of this
    * {@code SocketSender} or by the method {@link SocketSender#receiveWebSocket(WebSocket)}. It lets
    * {@link SocketSender#getWebSocket()} tell a socket that was never set apart from one that has been closed.
    */
   private boolean webSocketIsSet;

   /** The {@code WebSocketApplication} instance. */
   protected final V webSocketApplication;

   /** The logger instance. */
   private static final Logger LOGGER = LoggerFactory.getLogger(SocketSender.class);

   /**
    * Instantiates a new {@code SocketSender} with a {@link WebSocketApplication} and without a {@link WebSocket} arguments.
    * @param webSocketApplication the {@code WebSocketApplication} instance. The webSocketApplication must not be null
    * @throws IllegalArgumentException if the {@code webSocketApplication} is null
    */
   public SocketSender(V webSocketApplication) {
      this(webSocketApplication, null);
   }

   /**
    * Instantiates a new {@code SocketSender} with a {@link WebSocketApplication} and {@link WebSocket} arguments.
    * @param webSocketApplication the {@code WebSocketApplication} instance. The webSocketApplication must not be null
    * @param webSocket the {@code WebSocket}.
    * @throws IllegalArgumentException if the {@code webSocketApplication} is null
    * @throws IllegalArgumentException if the {@code webSocket} is not connected
    */
   public SocketSender(V webSocketApplication, WebSocket webSocket) {
      ArgumentsValidator.validateParameter("webSocketApplication", webSocketApplication);

      this.webSocket = webSocket;
      this.webSocketApplication = webSocketApplication;

      // The listener is created before the connected() callback fires. That way a subclass
      // reacting in connected() can already obtain it through getWebSocketListener().
      webSocketListener = createWebSocketListener();

      // A null socket is allowed here. The instance then waits for receiveWebSocket, and until
      // then getWebSocket throws "not set".
      if (webSocket != null) {
         // Validate the passed webSocket
         validateWebSocket(webSocket);

         LOGGER.debug("SocketSender created with an WebSocket argument with id: {}", webSocket.getWebSocketId());

         // The flag is set only after validation succeeds. connected() runs last, once the socket,
         // the application and the listener are all in place.
         webSocketIsSet = true;

         connected();
      }
   }

   /**
    * Unlike receiveWebSocket, this check throws IllegalArgumentException and terminates the socket
    * first.
    */
   private void validateWebSocket(WebSocket webSocket) {
      if (!webSocket.isConnected()) {
         webSocket.terminateConnectionSilently();

         throw new IllegalArgumentException("Cannot create a SocketSender with a WebSocket which is not connected");
      }
   }

   /**
    * Callback which is called when a connected {@link WebSocket} instance is set, either through the constructor or
    * through {@link SocketSender#receiveWebSocket(WebSocket)}.
    */
   public abstract void connected();

   /**
    * Used internally by the library and is not part of API.
    * <p>This method is called by the library during upgrading the HttpServletRequest which contains the
    * ContextUriPath and receiving a {@link WebSocket} instance.</p>
    * <p>After this method is called the internal socket sender instance will be called with the {@link SocketSender#connected()} method.</p>
    * <p><b>WARNING!</b> Calling this method elsewhere is forbidden.</p>
    * @param webSocket the {@code webSocket} instance. The webSocket must not be null
    * @throws IllegalArgumentException if the {@code webSocket} is null
    * @throws ClosedSocketException if the {@code webSocket} is not connected
    */
   public final synchronized void receiveWebSocket(WebSocket webSocket) {
      ArgumentsValidator.validateParameter("webSocket", webSocket);

      // Here a socket that is not connected is rejected with ClosedSocketException. The socket is
      // left untouched and the previously stored one, if any, is kept.
      if (!webSocket.isConnected()) {
         throw new ClosedSocketException("The webSocket with id: " + webSocket.getWebSocketId() + " is not connected!");
      }

      // The new socket replaces any earlier one without closing it. The flag is set before
      // connected() runs, so getWebSocket succeeds inside that callback.
      this.webSocket = webSocket;
      webSocketIsSet = true;

      connected();
   }

   /**
    * Creates the interface {@link WebSocketListener} implementation.
    * 
    * @return The interface {@code WebSocketListener} implementation.
    */
   private WebSocketListener createWebSocketListener() {
      // Every event is forwarded to the matching callback on the enclosing SocketSender, and the
      // WebSocket argument is dropped. Subclasses therefore only ever see the socket stored in
      // this sender.
      return new WebSocketsApplicationManager() {

         @Override
         public void onMessage(WebSocket webSocket, String message) {
            SocketSender.this.onMessage(message);
         }

         @Override
         public void onMessage(WebSocket webSocket, byte[] message) {
            SocketSender.this.onMessage(message);
         }

         @Override
         public void onContinuationStart(WebSocket webSocket, String fragmentText) {
            SocketSender.this.onContinuationStart(fragmentText);
         }

         @Override
         public void onContinuationStart(WebSocket webSocket, byte[] fragmentData) {
            SocketSender.this.onContinuationStart(fragmentData);
         }

         @Override
         public void onFragment(WebSocket webSocket, boolean isLast, String fragmentText) {
            SocketSender.this.onFragment(isLast, fragmentText);
         }

         @Override
         public void onFragment(WebSocket webSocket, boolean isLast, byte[] fragmentData) {
            SocketSender.this.onFragment(isLast, fragmentData);
         }

         @Override
         public void onClose(WebSocket webSocket, Code closeCode, String reason) {
            SocketSender.this.onClose(closeCode, reason);
         }

         @Override
         public void onPing(WebSocket webSocket, byte[] data) {
            SocketSender.this.onPing(data);
         }

         @Override
         public void onPong(WebSocket webSocket, byte[] data) {
            SocketSender.this.onPong(data);
         }

         @Override
         public void onError(WebSocket webSocket, Exception e, boolean fatal) {
            SocketSender.this.onError(e, fatal);
         }

         @Override
         public void associateWithWebSocketApplication(WebSocket webSocket) {
            // Not needed associate operation
         }

         // On disassociation the listener removes itself from the socket, and then the stored
         // socket is cleared. After that, send methods throw "The WebSocket has been closed." and
         // isConnected returns false.
         @Override
         public void disassociateWithWebSocketApplication(WebSocket webSocket) {
            removeListener(webSocket);

            // Need to set the inner webSocket instance to null in order to suppose that the application does not want to
            // send messages via this SocketSender instance
            synchronized (this) {
               SocketSender.this.webSocket = null;
            }
         }

         // A failure to remove the listener is only logged, so that clearing the stored socket
         // still happens.
         private void removeListener(WebSocket webSocket) {
            try {
               webSocket.remove(this);
            } catch (Exception e) {
               LOGGER.debug("Exception occurred while calling the webSocket.remove(WebSocketListener webSocketListener) method");
               LOGGER.error("" + e.getStackTrace());
            }
         }
      };
   }

   /**
    * Returns the internal interface {@link WebSocketListener} implementation instance so it can be used when creating a {@link WebSocket} instance.
    * <p><b>IMPORTANT:</b> Do not use this method if you don't know what it is, otherwise you risk to make the socket sender unstable! Please use it only when you know what you do be careful</p>
    * @return The internal interface {@code WebSocketListener} implementation
    */
   public final WebSocketListener getWebSocketListener() {
      return webSocketListener;
   }

   /**
    * These accessors go through getWebSocket, so they throw ServerException when no socket is
    * present instead of returning null.
    */
   @Override
   public final String getIndividualUri() {
      return getWebSocket().getIndividualUri();
   }

   @Override
   public final String getSessionId() {
      return getWebSocket().getSessionId();
   }

   @Override
   public final WebSocketId getWebSocketId() {
      return getWebSocket().getWebSocketId();
   }

   @Override
   public final String getApplicationUri() {
      return getWebSocket().getApplicationUri();
   }

   @Override
   public final String getSubProtocol() {
      return getWebSocket().getSubProtocol();
   }

   @Override
   public final boolean isConnected() {
      boolean isConnected;
      synchronized (this) {
         // This returns false both before any socket is set and after one has been cleared,
         // instead of throwing as getWebSocket does.
         isConnected = webSocket != null && webSocket.isConnected();
      }

      return isConnected;
   }

   @Override
   public final void sendPing(byte[] data) {
      ArgumentsValidator.validateParameter("data", data);

      // The socket is read once into a local variable under the lock. The send and the error
      // handling then use the same instance even if the listener clears the field in the meantime.
      WebSocket webSocket = getWebSocket();

      // ClosedSocketException and ServerException are rethrown untouched before the generic catch.
      // Without these clauses they would fall into handleException and be wrapped a second time,
      // or even swallowed if the application judged them non-fatal. Every send method below
      // follows the same three-step pattern.
      try {
         webSocket.sendPing(data);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendPing(byte[] data)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendPing(byte[] data)");
      }
   }

   @Override
   public final void sendPong(byte[] data) {
      ArgumentsValidator.validateParameter("data", data);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendPong(data);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendPong(byte[] data)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendPong(byte[] data)");
      }
   }

   @Override
   public final void sendText(String text) {
      ArgumentsValidator.validateParameter("text", text);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendText(text);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendText(String text)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendText(String text)");
      }
   }

   @Override
   public final void sendContinuationStart(String firstText) {
      ArgumentsValidator.validateParameter("text", firstText);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendContinuationStart(firstText);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendContinuationStart(String text)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendContinuationStart(String text)");
      }
   }

   @Override
   public final void sendData(byte[] data) {
      ArgumentsValidator.validateParameter("data", data);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendData(data);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendData(byte[] data)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendData(byte[] data)");
      }
   }

   @Override
   public final void sendContinuationStart(byte[] message, int len) {
      ArgumentsValidator.validateParameter("data", message);

      // The guard only rejects a len larger than the array, so for example length 10 with len 12
      // throws. A negative len is not checked here.
      final int length = message.length;
      if (length < len) {
         throw new IllegalArgumentException("message.length=" + length + " cannot be smaller than the len=" + len);
      }

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendContinuationStart(message, len);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendContinuationStart(byte[] data, int len)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendContinuationStart(byte[] data, int len)");
      }
   }

   @Override
   public final void sendFragment(boolean isLast, String fragmentText) {
      ArgumentsValidator.validateParameter("fragmentText", fragmentText);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendFragment(isLast, fragmentText);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendFragment(boolean fin, String fragmentText)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendFragment(boolean fin, String fragmentText)");
      }
   }

   @Override
   public final void sendFragment(boolean isLast, byte[] message, int offset, int len) {
      // Checking the array, offset and length together is left to
      // ArgumentsValidator.validateBinaryParameters.
      ArgumentsValidator.validateBinaryParameters(message, offset, len);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendFragment(isLast, message, offset, len);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendFragment(boolean fin, byte[] fragmentData, int off, int len)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendFragment(boolean fin, byte[] fragmentData, int off, int len)");
      }
   }

   @Override
   public final void close() {
      // The close methods read the field directly instead of calling getWebSocket. Closing a
      // sender that was never connected, or that has been cleared, is therefore a silent no-op
      // rather than a ServerException.
      if (webSocket == null) {
         LOGGER.debug("The webSocket is not connected so ignoring it");
         return;
      }

      // If a graceful close fails for any reason, the connection is terminated outright, so a
      // close call never leaves the socket open.
      try {
         webSocket.close();
      } catch (Exception e) {
         LOGGER.debug("Exception occurred while calling webSocket.close() method, so terminating the connection", e);
         webSocket.terminateConnectionSilently();
      }
   }

   @Override
   public final void close(Code code) {
      // The arguments are validated before the null-socket check, so a null code throws even when
      // there is nothing to close.
      ArgumentsValidator.validateParameter("code", code);

      if (webSocket == null) {
         LOGGER.debug("The webSocket is not connected so ignoring it");
         return;
      }

      try {
         webSocket.close(code);
      } catch (Exception e) {
         LOGGER.debug("Exception occurred while calling webSocket.close(Code code) method, so terminating the connection", e);
         webSocket.terminateConnectionSilently();
      }
   }

   @Override
   public final void close(Code code, String reasonText) {
      // Both the code and the reason text must be non-null, even when no socket is present.
      ArgumentsValidator.validateParameter("code", code);
      ArgumentsValidator.validateParameter("reasonText", reasonText);

      if (webSocket == null) {
         LOGGER.debug("The webSocket is not connected so ignoring it");
         return;
      }

      try {
         webSocket.close(code, reasonText);
      } catch (Exception e) {
         LOGGER.debug("Exception occurred while calling webSocket.close(Code code, String reasonText) method, so terminating the connection", e);
         webSocket.terminateConnectionSilently();
      }
   }

   @Override
   public final void sendPing(PingFrame pingFrame) {
      ArgumentsValidator.validateParameter("pingFrame", pingFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendPing(pingFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendPing(PingFrame pingFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendPing(PingFrame pingFrame)");
      }
   }

   @Override
   public final void sendPong(PongFrame pongFrame) {
      ArgumentsValidator.validateParameter("pongFrame", pongFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendPong(pongFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendPong(PongFrame pongFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendPong(PongFrame pongFrame)");
      }
   }

   @Override
   public final void sendText(TextFrame textFrame) {
      ArgumentsValidator.validateParameter("textFrame", textFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendText(textFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendText(TextFrame textFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendText(TextFrame textFrame)");
      }
   }

   @Override
   public final void sendData(BinaryFrame binaryFrame) {
      ArgumentsValidator.validateParameter("binaryFrame", binaryFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendData(binaryFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendData(BinaryFrame binaryFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendData(BinaryFrame binaryFrame)");
      }
   }

   @Override
   public final void sendContinuationStart(TextFrame firstTextFrame) {
      ArgumentsValidator.validateParameter("textFrame", firstTextFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendContinuationStart(firstTextFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendContinuationStart(TextFrame textFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendContinuationStart(TextFrame textFrame)");
      }
   }

   @Override
   public final void sendFragment(ContinuationTextFrame continuationTextFrame) {
      ArgumentsValidator.validateParameter("continuationTextFrame", continuationTextFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendFragment(continuationTextFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendFragment(ContinuationTextFrame continuationTextFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendFragment(ContinuationTextFrame continuationTextFrame)");
      }
   }

   @Override
   public final void sendContinuationStart(BinaryFrame firstBinaryFrame) {
      ArgumentsValidator.validateParameter("binaryFrame", firstBinaryFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendContinuationStart(firstBinaryFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendContinuationStart(BinaryFrame binaryFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendContinuationStart(BinaryFrame binaryFrame)");
      }
   }

   @Override
   public final void sendFragment(ContinuationBinaryFrame continuationBinaryFrame) {
      ArgumentsValidator.validateParameter("continuationBinaryFrame", continuationBinaryFrame);

      WebSocket webSocket = getWebSocket();

      try {
         webSocket.sendFragment(continuationBinaryFrame);
      } catch (ClosedSocketException e) {
         LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!");
         throw e;
      } catch (ServerException e) {
         LOGGER.debug("Rethrowing ServerException, which occurred while calling webSocket.sendFragment(ContinuationBinaryFrame continuationBinaryFrame)");
         throw e;
      } catch (Exception e) {
         handleException(webSocket, e, "webSocket.sendFragment(ContinuationBinaryFrame continuationBinaryFrame)");
      }
   }

   @Override
   public final void close(CloseFrame closeFrame) {
      // As with the other close methods, a null frame is rejected before the socket is checked.
      ArgumentsValidator.validateParameter("closeFrame", closeFrame);

      if (webSocket == null) {
         LOGGER.debug("The webSocket is not connected so ignoring it");
         return;
      }

      try {
         webSocket.close(closeFrame);
      } catch (Exception e) {
         LOGGER.debug("Exception occurred while calling webSocket.close(CloseFrame closeFrame) method, so terminating the connection", e);
         webSocket.terminateConnectionSilently();
      }
   }

   /**
    * Callback for receiving a new text message from the client via the managed {@code WebSocket}. Note that the message
    * is a full message from the client, which means that no fragmentation is applied to the text message.
    * 
    * @param message the new text message from the client
    * @see SocketSender#sendText(String)
    */
   public void onMessage(String message) {}

   /**
    * Callback for receiving a new binary message from the client via the managed {@code WebSocket}. Note that the
    * message is a full message from the client, which means that no fragmentation is applied to the data message.
    * 
    * @param message the new data message from the client
    * @see SocketSender#sendData(byte[])
    */
   public void onMessage(byte[] message) {}

   /**
    * Callback for receiving a fragmented text data frame. This is the first fragment after which follow one or more
    * {@link #onFragment} operations that are finished with a fragment where the method {@link #onFragment} is called
    * with the parameter isLast equal to true.
    * 
    * @param firstFragmentText the received first fragment/chunk from the managed {@code WebSocket}
    * @see SocketSender#sendContinuationStart(String)
    */
   public void onContinuationStart(String firstFragmentText) {}

   /**
    * Callback for receiving a fragmented data frame. This is the first fragment after which follow one or more
    * {@link #onFragment} operations that are finished with a fragment where the method {@link #onFragment} is called
    * with the parameter isLast equal to true.
    * 
    * @param firstFragment the received first fragment from the managed {@code WebSocket}
    * @see SocketSender#sendContinuationStart(byte[], int)
    */
   public void onContinuationStart(byte[] firstFragment) {}

   /**
    * Callback for receiving a text data fragment sent by a ContinuationTextFrame for example. Note that in case the
    * isLast parameter is {@code true} then this means that there is no other fragment and also means that the managed
    * {@code WebSocket} no more waits for other continuation frames, which means that the received fragment is a final
    * fragment of the message that consists of fragments.
    * 
    * @param isLast indicates whether the current fragment is the last fragment
    * @param text the received fragmented text message
    * @see SocketSender#sendFragment(boolean, String)
    */
   public void onFragment(boolean isLast, String text) {}

   /**
    * Callback for receiving a binary data fragment sent by a ContinuationBinaryFrame for example. Note that in case the
    * isLast parameter is {@code true} then this means that there is no other fragment and also means that the managed
    * {@code WebSocket} no more waits for other continuation frames, which means that the received fragment is a final
    * fragment of the message that consists of fragments.
    * 
    * @param isLast indicates whether the current fragment is the last fragment
    * @param data the received fragmented data message
    * @see SocketSender#sendFragment(boolean, byte[], int, int)
    */
   public void onFragment(boolean isLast, byte[] data) {}

   /**
    * Callback for receiving a close frame with the corresponding information about the {@link Code} and about the reason text.
    * 
    * @param code the received {@code Code} instance
    * @param reasonText the received close frame reason text
    */
   public void onClose(Code code, String reasonText) {}

   /**
    * Callback for receiving a binary ping frame.
    * 
    * @param data the received ping data
    * @see SocketSender#sendPing(byte[])
    */
   public void onPing(byte[] data) {}

   /**
    * Callback for receiving a binary pong frame.
    * 
    * @param data the received pong data
    * @see SocketSender#sendPong(byte[])
    */
   public void onPong(byte[] data) {}

   /**
    * Callback for handling the occurrence of an exception reported by the managed {@code WebSocket}.
    * 
    * @param exception the exception which occurred
    * @param fatal indicates whether the error is fatal
    */
   public void onError(Exception exception, boolean fatal) {}

   /**
    * Terminates the managed {@link WebSocket} silently.
    */
   public final void terminateConnectionSilently() {
      // Like close, this is a no-op without a socket. Any exception raised while terminating is
      // discarded, so the method never throws.
      if (webSocket == null) {
         return;
      }

      try {
         webSocket.terminateConnectionSilently();
      } catch (Exception e) {}
   }

   /**
    * Returns the received {@link WebSocket} instance.
    * <p><b>IMPORTANT:</b> Do not use this method if you don't know what it is, otherwise you risk to make the socket sender unstable! Please use it only when you know what you do be careful</p>
    * @return The received {@code WebSocket}.
    * @throws ServerException if the {@code WebSocket} has not been set or received via the {@link #receiveWebSocket(WebSocket)} method, or has been closed
    */
   public final WebSocket getWebSocket() {
      // Both branches throw ServerException, but with different messages. A null socket with
      // webSocketIsSet false means no socket was ever given; a null socket with the flag true
      // means one was given and later dropped when the listener was disassociated. The flag is
      // never reset to false, so once a socket has been set, the "closed" message is the only one
      // possible.
      synchronized (this) {
         if (webSocket == null && !webSocketIsSet) {
            throw new ServerException("The webSocket instance is not set!");
         }

         if (webSocket == null) {
            throw new ServerException("The WebSocket has been closed.");
         }

         return webSocket;
      }
   }

   /**
    * Handles the {@code exception} for the {@code webSocket} during invoking of the {@code method} method.
    * 
    * @param webSocket the managed WebSocket
    * @param exception the thrown exception
    * @param method the WebSocket method
    */
   private void handleException(WebSocket webSocket, Exception exception, String method) {
      // The application decides whether the failure is fatal. It gets the same socket instance the
      // send used, not a fresh read of the field, so the decision concerns the socket that
      // actually failed.
      LOGGER.debug("Exception occurred so try to decide if the exception is fatal", exception);

      boolean fatal;
      // If the application's own onError throws, the failure is treated as fatal. This stops a
      // faulty callback from letting the original send error pass silently.
      try {
         fatal = webSocketApplication.onError(webSocket, exception);
      } catch (Exception e) {
         LOGGER.debug("Exception occurred while calling webSocketApplication.onError(WebSocket webSocket, Exception e), the decision is terminate webSocket connection", exception);
         LOGGER.error("" + exception.getStackTrace());
         fatal = true;
      }

      // A fatal result reaches the caller as a ServerException wrapping the original exception. A
      // non-fatal one is only logged, so the send method returns normally even though nothing may
      // have been sent.
      if (fatal) {
         throw new ServerException("Fatal exception occurred while calling " + method + " method", exception);
      } else {
         LOGGER.debug("The exception is not fatal!", exception);
      }
   }

}
