/*
 * Bridges Jetty's annotated websocket callbacks to a user endpoint object, which is driven by
 * method descriptors in EndpointMethods. On connect it builds a SessionWrapper, registers itself
 * in the shared ActiveEndpointsSet and applies the message size limits before calling the open
 * method. On close it calls the close method and deregisters in a finally block. A message method
 * that takes whole messages is fed from the two message callbacks; one that takes fragments is fed
 * frame by frame from onFrame, which tracks the fragment type in continuationType. Any non-null
 * value a message method returns is sent back asynchronously, and failed sends are routed into
 * onError.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import com.zalnoren.mbs.impl.websockets.javax.wrappers.methods.EndpointMethods;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket
public class EndpointWrapper
  implements HttpSessionListener
{
  private final Logger LOGGER = LoggerFactory.getLogger(EndpointWrapper.class);
  private final Object endpoint;
  private final ServerEndpointConfig config;
  private final Map<String, String> pathParameters;
  /**
   * Volatile because it is set on connect and cleared on close, while getSession may be read from
   * other endpoints' threads through getOpenSessions. It is null before connect and after close.
   */
  private volatile SessionWrapper session;
  /**
   * Set only by sessionCreated; stays null if this wrapper never receives that event.
   */
  private String httpSessionID;
  private final EndpointMethods methods;
  /**
   * Type of the fragmented message in progress. The first BINARY or TEXT frame sets it, and it is
   * cleared after a final CONTINUATION frame.
   */
  private Frame.Type continuationType;
  private Map<String, Object> sessionProperties;
  /**
   * Shared among endpoints; this wrapper adds itself on connect and removes itself on close.
   */
  private final ActiveEndpointsSet activeEndpoints;

  /**
   * Only stores its collaborators; session stays null until onConnect.
   */
  public EndpointWrapper(ActiveEndpointsSet activeEndpoints,
                         Map<String, String> pathParameters,
                         EndpointMethods methods,
                         ServerEndpointConfig config,
                         Object endpoint,
                         Map<String, Object> sessionProperties)
  {
    this.activeEndpoints = activeEndpoints;
    this.pathParameters = pathParameters;
    this.config = config;
    this.endpoint = endpoint;
    this.sessionProperties = sessionProperties;
    this.methods = methods;
  }

  public String getHttpSessionID() {
    return httpSessionID;
  }

  /**
   * Sends GOING_AWAY; closeSession makes this do nothing when not connected or already closed.
   */
  public void close()
  {
    closeSession(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Shutting down."));
  }

  public Session getSession() {
    return session;
  }

  @Override
  public void sessionCreated(HttpSessionEvent se)
  {
    httpSessionID = se.getSession().getId();
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent se)
  {
    // Ends the websocket with VIOLATED_POLICY when the HTTP session is destroyed.
    closeSession(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "HTTP session invalidated"));
  }

  @OnWebSocketConnect
  public void onConnect(org.eclipse.jetty.websocket.api.Session session) throws Exception
  {
    // The session must exist before registration and before the open method runs, because both
    // getOpenSessions and the open method read it.
    this.session = new SessionWrapper(session, activeEndpoints, sessionProperties, pathParameters);
    activeEndpoints.addSession(this);

    if (methods.onBinaryMessage != null)
      this.session.setMaxBinaryMessageBufferSize((int) methods.onBinaryMessage.maxMessageSize());
    if (methods.onTextMessage != null)
      this.session.setMaxTextMessageBufferSize((int) methods.onTextMessage.maxMessageSize());

    // The open method receives the session and path parameters, plus the EndpointConfig, which set
    // binds by type.
    if (methods.onOpen != null)
      methods.onOpen.newExecution(this.session, pathParameters).set(EndpointConfig.class, config).invoke(endpoint);
  }

  @OnWebSocketClose
  public void onClose(int closeCode, String reasonPhrase) throws Exception
  {
    // The close method still sees the session. The finally block deregisters and clears it even
    // when that method throws.
    try {
      if (methods.onClose != null) {
        // Maps the raw code, for example 1000, to its CloseCode before building the reason.
        CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.getCloseCode(closeCode), reasonPhrase);
        methods.onClose.newExecution(session, pathParameters).set(CloseReason.class, closeReason).invoke(endpoint);
      }
    } finally {
      activeEndpoints.removeSession(this);
      session = null;
    }
  }

  /**
   * Ignores complete text when there is no text method, or when the method takes fragments,
   * because onFrame feeds that case.
   */
  @OnWebSocketMessage
  public void onMessage(String message) throws Throwable
  {
    // Partial text message
    if (methods.onTextMessage == null || methods.onTextMessage.isPartial())
      return;

    Object response = methods.onTextMessage
                             .newExecution(session, pathParameters)
                             .setMessage(message)
                             .invoke(endpoint);
    // A non-null return value from the endpoint method becomes the reply.
    if (response != null)
      sendOnMessageResponse(response);
  }

  @OnWebSocketMessage
  public void onBinaryMessage(byte[] buf, int offset, int length) throws Throwable
  {
    // Partial binary message
    if (methods.onBinaryMessage == null || methods.onBinaryMessage.isPartial())
      return;

    // Copies just the window into an exact-size array. For example, offset 4 and length 3 give a
    // 3-byte array holding buf[4], buf[5] and buf[6].
    byte[] message = new byte[length];
    System.arraycopy(buf, offset, message, 0, length);

    Object response = methods.onBinaryMessage
                             .newExecution(session, pathParameters)
                             .setMessage(message)
                             .invoke(endpoint);
    if (response != null)
      sendOnMessageResponse(response);
  }

  /**
   * Handles frames one at a time. Only pongs, and fragments for message methods that take
   * fragments, lead to an endpoint call here.
   */
  @OnWebSocketFrame
  public void onFrame(Frame frame) throws Throwable
  {
    Object response = null;
    // PONG message
    if (frame.getType() == Frame.Type.PONG) {
      // The pong's payload is passed in; getPayload keeps it non-null.
      if (methods.onPongMessage != null)
        response = methods.onPongMessage.newExecution(session, pathParameters)
                                        .setPong(getPayload(frame))
                                        .invoke(endpoint);
    } // Start handling partial sets of binary/text messages
    else if (frame.getType() == Frame.Type.BINARY) {
      // Remembers the type, so that later CONTINUATION frames, which carry no type of their own,
      // go to the same handler.
      continuationType = Frame.Type.BINARY;
      response = onPartialBinary(frame);
    } else if (frame.getType() == Frame.Type.TEXT) {
      continuationType = Frame.Type.TEXT;
      response = onPartialText(frame);
    }

    // Continue handling partial sets of binary/text messages
    if (frame.getType() == Frame.Type.CONTINUATION) {
      // A continuation that follows no BINARY or TEXT frame only logs a warning.
      try {
        if (continuationType == Frame.Type.BINARY)
          response = onPartialBinary(frame);
        else if (continuationType == Frame.Type.TEXT)
          response = onPartialText(frame);
        else
          LOGGER.warn("Unexpected CONTINUATION type: {}", continuationType);
      } finally {
        // Cleared in finally, so a handler that throws does not leave the next message treated as
        // a continuation.
        if (frame.isFin())
          continuationType = null;
      }
    }

    // Replies are sent per frame: each partial call that returns a value triggers its own send.
    if (response != null)
      sendOnMessageResponse(response);
  }

  /**
   * Returns null, and so sends nothing, unless the binary method takes fragments. The fin flag
   * tells the method whether this piece is the last one.
   */
  private Object onPartialBinary(Frame frame) throws Throwable
  {
    if (methods.onBinaryMessage != null && methods.onBinaryMessage.isPartial())
      return methods.onBinaryMessage
                    .newExecution(session, pathParameters)
                    .setMessage(getPayload(frame))
                    .setFin(frame.isFin())
                    .invoke(endpoint);
    return null;
  }

  private Object onPartialText(Frame frame) throws Throwable
  {
    // Each fragment's payload is decoded from UTF-8 on its own before the call.
    if (methods.onTextMessage != null && methods.onTextMessage.isPartial())
      return methods.onTextMessage
                    .newExecution(session, pathParameters)
                    .setMessage(BufferUtil.toUTF8String(getPayload(frame)))
                    .setFin(frame.isFin())
                    .invoke(endpoint);
    return null;
  }

  /**
   * Unwraps one level: the method gets the cause when there is one, and otherwise the throwable
   * itself.
   */
  @OnWebSocketError
  public void onError(Throwable ex)
  {
    if (methods.onError != null) {
      try {
        Throwable cause = ex.getCause();
        methods.onError
               .newExecution(session, pathParameters)
               .set(Throwable.class, cause != null ? cause : ex)
               .invoke(endpoint);
      } catch (Throwable e) {
        // Failures inside the error method are logged and not passed back to Jetty.
        LOGGER.error("Error while calling @OnError method '%s'!", methods.onError, e, ex);
      }
    } else
      LOGGER.error("EndPoint {} error!", endpoint, ex);
  }

  /**
   * A frame without a payload yields an empty buffer, so handlers never receive null.
   */
  private static ByteBuffer getPayload(Frame frame) {
    ByteBuffer payload = frame.getPayload();
    return payload != null ? payload : BufferUtil.EMPTY_BUFFER;
  }

  /**
   * The reply's type picks the frame kind. A byte[] is wrapped and sent as binary, a ByteBuffer is
   * sent as binary as is, and anything else is sent as text via toString; for example, Integer 42
   * goes out as the text "42".
   */
  private void sendOnMessageResponse(Object response)
  {
    LOGGER.debug("Sending @OnMessage response: [{}]", response);
    SendHandler handler = new SendHandler() {
      @Override
      public void onResult(SendResult result)
      {
        // A failed send is reported through onError like any other endpoint error.
        if (!result.isOK())
          onError(result.getException());
      }
    };

    if (response instanceof byte[]) {
      ByteBuffer buffer = BufferUtil.toBuffer((byte[]) response);
      session.getAsyncRemote().sendBinary(buffer, handler);
    } else if (response instanceof java.nio.ByteBuffer) {
      session.getAsyncRemote().sendBinary((ByteBuffer) response, handler);
    } else
      session.getAsyncRemote().sendText(response.toString(), handler);
  }

  /**
   * Skips a session that is null or already closed. An IOException from close is logged, not
   * thrown.
   */
  private void closeSession(CloseReason reason)
  {
    if (session != null && session.isOpen())
      try {
        session.close(reason);
      } catch (IOException e) {
        LOGGER.error("Error while closing WS session with reason {}!", reason, e);
      }
  }
}
