/*
 * Presents a Jetty websocket session as a javax Session. The policy and upgrade request are
 * captured at construction, and the send remotes are built fresh on each call over the same Jetty
 * remote. Open sessions are found by scanning a snapshot of the shared ActiveEndpointsSet, so they
 * cover every connected endpoint registered there, not just this one.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.CloseReason;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.websocket.api.CloseStatus;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;

public class SessionWrapper
  implements Session
{
  /**
   * Seeded with the current time in milliseconds and incremented per session, so ids are unique
   * within one JVM run and increase. For example, a seed of 1000 gives the ids "1001" and "1002".
   */
  private static final AtomicLong nextID = new AtomicLong(System.currentTimeMillis());
  /**
   * {@link org.eclipse.jetty.websocket.api.Session} that is wrapped by this
   * instance
   */
  private final org.eclipse.jetty.websocket.api.Session session;

  /**
   * Taken once from the Jetty session; the max-size setters below write into it.
   */
  private final WebSocketPolicy policy;
  private final UpgradeRequest upgradeRequest;

  /**
   * Stored as given, not copied, so this map is the one the caller supplied.
   */
  private Map<String, Object> userProperties;
  /** Unmodifiable view of the path parameters extracted from URI path*/
  private Map<String, String> getPathParameters;
  /**
   * Filled lazily by getNegotiatedExtensions.
   */
  private List<Extension> extensions;

  private final String id;
  private final ActiveEndpointsSet activeSet;

  public SessionWrapper(org.eclipse.jetty.websocket.api.Session session, ActiveEndpointsSet activeSet, Map<String, Object> userProperties, Map<String, String> pathParameters)
  {
    this.session = session;
    this.activeSet = activeSet;
    policy = session.getPolicy();
    upgradeRequest = session.getUpgradeRequest();
    this.userProperties = userProperties;

    // A read-only view, so later changes to the caller's map still show through. A null map makes
    // this line throw NullPointerException.
    getPathParameters = Collections.unmodifiableMap(pathParameters);
    id = Long.toString(nextID.incrementAndGet());
  }

  @Override
  public void addMessageHandler(MessageHandler handler) throws IllegalStateException {
    throw new UnsupportedOperationException("Coming soon");
  }

  @Override
  public void removeMessageHandler(MessageHandler handler) {
    throw new UnsupportedOperationException("Coming soon");
  }

  @Override
  public Set<MessageHandler> getMessageHandlers() {
    throw new UnsupportedOperationException("Coming soon");
  }

  @Override
  public void close() throws IOException {
    session.close();
  }

  @Override
  public void close(CloseReason reason) throws IOException {
    // Converts the javax reason into a Jetty CloseStatus with the numeric code and the phrase; for
    // example, GOING_AWAY becomes 1001.
    session.close(new CloseStatus(reason.getCloseCode().getCode(), reason.getReasonPhrase()));
  }

  @Override
  public RemoteEndpoint.Async getAsyncRemote() {
    // Builds a new wrapper on every call. Both remote kinds share the one Jetty remote, and the
    // async one also gets the policy for its send timeout.
    return new AsyncWrapper(session.getRemote(), policy);
  }

  @Override
  public RemoteEndpoint.Basic getBasicRemote() {
    return new BasicWrapper(session.getRemote());
  }

  @Override
  public WebSocketContainer getContainer() {
    throw new UnsupportedOperationException("Coming soon");
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getMaxBinaryMessageBufferSize() {
    return policy.getMaxBinaryMessageBufferSize();
  }

  @Override
  public long getMaxIdleTimeout() {
    return session.getIdleTimeout();
  }

  @Override
  public int getMaxTextMessageBufferSize() {
    return policy.getMaxTextMessageBufferSize();
  }

  @Override
  public List<Extension> getNegotiatedExtensions()
  {
    // Computed on first call and cached as an unmodifiable list.
    if (extensions == null)
      extensions = ExtensionWrapper.toExtensions(session.getUpgradeResponse().getExtensions());
    return extensions;
  }

  /** Never returns null */
  @Override
  public String getNegotiatedSubprotocol()
  {
    String subprotocol = session.getUpgradeResponse().getAcceptedSubProtocol();
    return subprotocol != null ? subprotocol : "";
  }

  @Override
  public Set<Session> getOpenSessions()
  {
    // Loops over a snapshot array, so registrations that change meanwhile do not disturb the loop.
    // An endpoint that is not yet connected, or whose session was already cleared, has a null
    // session and is skipped, as is a closed one.
    EndpointWrapper[] activeEndpoints = activeSet.getEndpoints();
    Set<Session> openSessions = new HashSet<>();
    for (EndpointWrapper endpoint : activeEndpoints) {
      Session session = endpoint.getSession();
      if (session != null && session.isOpen())
        openSessions.add(session);
    }
    // A new set on every call; changing it leaves the registry untouched.
    return openSessions;
  }

  @Override
  public Map<String, String> getPathParameters() {
    return getPathParameters;
  }

  @Override
  public String getProtocolVersion() {
    return session.getProtocolVersion();
  }

  @Override
  public String getQueryString() {
    return upgradeRequest.getQueryString();
  }

  @Override
  public Map<String, List<String>> getRequestParameterMap() {
    return upgradeRequest.getParameterMap();
  }

  @Override
  public URI getRequestURI() {
    return upgradeRequest.getRequestURI();
  }

  @Override
  public Principal getUserPrincipal() {
    return null;
  }

  @Override
  public Map<String, Object> getUserProperties()
  {
    // Returns the constructor's map itself, so changes made here are visible to anyone else
    // holding it.
    return userProperties;
  }

  @Override
  public boolean isOpen() {
    return session.isOpen();
  }

  @Override
  public boolean isSecure() {
    return session.isSecure();
  }

  @Override
  public void setMaxBinaryMessageBufferSize(int size)
  {
    // Writes the policy's max message size. A negative size means no limit and becomes
    // Integer.MAX_VALUE, so -1 sets the maximum; zero passes through unchanged.
    policy.setMaxBinaryMessageSize(size >= 0 ? size : Integer.MAX_VALUE);
  }

  @Override
  public void setMaxTextMessageBufferSize(int size)
  {
    // Same rule as the binary setter: a negative size becomes Integer.MAX_VALUE.
    policy.setMaxTextMessageSize(size >= 0 ? size : Integer.MAX_VALUE);
  }

  @Override
  public void setMaxIdleTimeout(long timeout)
  {
    session.setIdleTimeout(timeout);
  }
}
