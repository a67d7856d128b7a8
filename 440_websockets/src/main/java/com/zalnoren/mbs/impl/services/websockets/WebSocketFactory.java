package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.impl.services.websockets.http.HttpParameters;
import com.zalnoren.mbs.impl.services.websockets.http.StandaloneServer;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ConfigurationUpdate;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.StandaloneServerConfiguration;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsConfigurationHandler;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.FrameTransmitter;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketHandler;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;
import com.zalnoren.mbs.services.websockets.exceptions.ResponseException;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;
import com.zalnoren.mbs.services.websockets.info.StandaloneServerInfo;
import com.zalnoren.mbs.services.websockets.info.WebSocketApplicationInfo;
import com.zalnoren.mbs.services.websockets.info.WebSocketInfo;
import com.zalnoren.mbs.services.websockets.info.WebSocketsServerInfo;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main factory for WebSockets and WebSocketApplications management. It is responsible for
 * registration and for un-registration of WebSocketApplications. It also the main factory for new WebSocket
 * creation as it finds the respective {@link WebSocketApplication} selected for that WebSocket. It also closes and
 * removes all finished WebSockets.
 */
public final class WebSocketFactory implements ConfigurationUpdate, TimerListener, WebSocketsServerInfo,
    HttpSessionListener
{

  /**
   * Map for the registered WebSocketApplications. In this Map, the keys are the uri-s of the WebSocketApplications and
   * the values are the respective WebSocketApplicationHolder instances.
   */
  private final Map<String, WebSocketApplicationHolder> applications;

  /**
   * Holds the currently active WebSockets.
   */
  private final WebSocketsHolder connections;

  /**
   * This is the instance that provides the transport layer for WebSockets.
   */
  private final FrameTransmitter frameTransmitter;

  /**
   * The holder of the WebSocket server configurations.
   */
  private final WebSocketsConfigurationHandler webSocketsConfigurationHandler;

  /** The current configuration. */
  private final AtomicReference<WebSocketsServerConfiguration> serverConfiguration;

  /** The uri-s of the WebSocketApplications that have set that they are not using system ping frames. */
  private final Set<String> notUsingSystemPing = new HashSet<String>();

  /** The Map containing the (Standalone) server instances and their related StandaloneServerInfo instances. */
  private final Map<String, StandaloneServerInfo> serverInfos = new HashMap<String, StandaloneServerInfo>();

  /** The set of the configurations PIDs. */
  private final Set<String> configurationsPIDs = new HashSet<String>();

  /** The EventAdmin service. */
  private EventAdmin eventAdmin;

  /** The logger. */
  private final static Logger LOGGER = LoggerFactory.getLogger(WebSocketFactory.class);

  /**
   * Constructor.
   * 
   * @param frameTransmitter
   *          The FrameTransmitter instance.
   * @param webSocketsConfigurationHandler
   *          The webSocketsConfigurationHandler instance.
   */
  public WebSocketFactory(FrameTransmitter frameTransmitter,
      WebSocketsConfigurationHandler webSocketsConfigurationHandler)
  {
    this.applications = new HashMap<String, WebSocketApplicationHolder>();
    this.connections = new WebSocketsHolder(webSocketsConfigurationHandler, this);
    this.frameTransmitter = frameTransmitter;
    this.webSocketsConfigurationHandler = webSocketsConfigurationHandler;
    this.serverConfiguration = new AtomicReference<WebSocketsServerConfiguration>();
    // The configuration returned on registration is stored before it is applied, so connection
    // checks made right after construction already see it.
    this.serverConfiguration.set(webSocketsConfigurationHandler.addConfigurationUpdate(this));
    // apply the last removed count from the initial configuration
    updateLastRemovedCount(this.serverConfiguration.get());
  }

  /**
   * <p>
   * Registers a WebSocketApplication. Previous WebSocketApplication registered for that uri will be overwritten.
   * </p>
   * 
   * @param uri
   *          The uri to register the WebSocketApplication for.
   * @param webSocketApplication
   *          The WebSocketApplication to be registered.
   */
  public void addWebSocketApplication(String uri, WebSocketApplication webSocketApplication)
  {
    // The transmitter is only handed over when the application has none, so a transmitter set
    // earlier is kept.
    if (!webSocketApplication.isFrameTransmitterIsSet())
    {
      webSocketApplication.acceptFrameTransmitter(frameTransmitter);
    }
    synchronized (applications)
    {
      WebSocketApplicationHolder holder = new WebSocketApplicationHolder(webSocketApplication, uri);
      // A holder already registered for the same uri is replaced. The sockets of the replaced
      // application are not closed here.
      applications.put(uri, holder);
    }
    LOGGER.info("Added a WebSocketApplication with name: {} with registered uri: {}",
        webSocketApplication.getName(), uri);
  }

  /**
   * Un-registers the WebSocketApplication that is registered for the given uri.
   * 
   * @param uri
   *          The uri to un-register the WebSocketApplication for.
   */
  public void removeWebSocketApplication(String uri)
  {
    LOGGER.info("Removing an WebSocketApplication with the following uri: {}", uri);
    WebSocketApplicationHolder holder = null;
    synchronized (applications)
    {
      holder = applications.remove(uri);
    }
    if (null == holder)
    {
      LOGGER.warn("WARNING! Missing webSocketApplication with the following uri: {}", uri);
      return;
    }
    WebSocketApplication webSocketApplication = holder.getWebSocketApplication();
    String name = webSocketApplication.getName();
    LOGGER.info("Closing all WebSocketApplication WebSocket instances for WebSocketApplication: {}", name);
    Set<WebSocket> webSockets = webSocketApplication.getAllWebSockets();
    // Returning early on an empty set means the transmitter is never called with nothing to close.
    if (webSockets.isEmpty())
    {
      LOGGER.info("There is no active webSocket instance for that application: {}", name);
      LOGGER.info("Removed an WebSocketApplication with the following uri: {} and name: {}", uri, name);
      return;
    }
    // close the WebSockets related to the {@link WebSocketApplication} that is being removed
    closeWebSockets(webSockets, Code.NORMAL_CLOSE, "The WebSocketApplication is down!");
    LOGGER.info("Removed an WebSocketApplication with the following uri: {} and name: {}", uri, name);
  }

  /**
   * Returns the WebSocketApplicationHolder for the WebSocketApplication of the given uri.
   * 
   * @param uri
   *          The website URI.
   * @return The WebSocketApplicationHolder for the WebSocketApplication of the given uri.
   */
  WebSocketApplicationHolder findWebSocketApplicationHolder(String uri)
  {
    LOGGER.debug("Trying to create an WebSocket for the following uri: {}. "
        + "Trying to find an WebSocketApplication registered for the following uri", uri);
    // firstly we will try the quicker way - looking in the map
    WebSocketApplicationHolder holder = null;
    synchronized (applications)
    {
      // An exact alias match is tried first. The prefix search only runs when no alias equals the
      // whole uri.
      holder = applications.get(uri);
    }
    if (holder != null)
    {
      return holder;
    }

    // if not found we search all registered applications one by one (it is more expensive operation)
    return findMatchingWebSocketApplicationHolder(uri);
  }


  /**
   * Finds that {@link WebSocketApplicationHolder} instance that matches best the provided website URI.
   * 
   * @param uri
   *          The website URI.
   * @return The {@link WebSocketApplicationHolder} instance that matches best the provided website URI.
   */
  private WebSocketApplicationHolder findMatchingWebSocketApplicationHolder(String uri)
  {
    Collection<WebSocketApplicationHolder> holders;
    synchronized (applications)
    {
      // The holders are copied while the lock is held, so the more expensive matching loop runs
      // without blocking registrations.
      holders = new ArrayList<WebSocketApplicationHolder>(applications.values());
    }
    LOGGER.debug("Currently active WebSocketApplications: {}", holders.size());
    WebSocketApplicationHolder foundApplicationHolder = null;
    WebSocketApplicationHolder currentHolder;
    for (WebSocketApplicationHolder appHolder : holders)
    {
      WebSocketApplication webSocketApplication = appHolder.getWebSocketApplication();
      String applicationUri = webSocketApplication.getAlias();
      // A plain prefix is not enough. The character right after the alias is checked next, so an
      // alias "/chat" matches "/chat", "/chat/room" and "/chat?x" but not "/chatroom".
      if (uri.startsWith(applicationUri))
      {
        currentHolder = appHolder;
        if (checkForSlashAfterApplicationUri(applicationUri, uri))
        {
          foundApplicationHolder = getMatchingHolder(applicationUri, foundApplicationHolder, currentHolder);
        }
      }
    }
    return foundApplicationHolder;
  }

  /**
   * Gets that WebSocketApplicationHolder that matches best the provided website URI.
   * 
   * @param currentAppUri
   *          The current WebSocketApplication URI.
   * @param tempHolder
   *          The WebSocketApplicationHolder that matches best the webPage URI at this moment.
   * @param currentHolder
   *          The WebSocketApplicationHolder to be checked if matches better the provided website URI than the
   *          WebSocketApplicationHolder that matches best the provided website URI at this moment.
   * @return That WebSocketApplicationHolder that matches best the provided website URI.
   */
  private WebSocketApplicationHolder getMatchingHolder(String currentAppUri, WebSocketApplicationHolder tempHolder,
      WebSocketApplicationHolder currentHolder)
  {
    if (tempHolder == null)
    {
      LOGGER.debug("Found WebSocketApplication candidate registered for the following uri: {}", currentAppUri);
      return currentHolder;
    }

    WebSocketApplication tempApplication = tempHolder.getWebSocketApplication();
    String tempAppUri = tempApplication.getAlias();
    // The longest matching alias wins. For example, "/a/b" beats "/a" for "/a/b/c". Only a
    // strictly longer alias replaces the current one, so among equal-length aliases the first one
    // seen in the iteration order stays.
    if (tempAppUri.length() < currentAppUri.length())
    {
      LOGGER.debug("Found WebSocketApplication with better "
          + "matching application uri: {}, which is longer than the previous found: {}.", currentAppUri,
          tempAppUri);
      return currentHolder;
    }
    // just ignore
    LOGGER.debug("Found WebSocketApplication with worse "
        + "matching application uri{}," + " which is shorter than the previous found: {} so we are ignoring it.",
        currentAppUri, tempAppUri);
    return tempHolder;
  }

  /**
   * Checks if there is a slash '/' or a '?' symbol after the match of the provided WebSocketApplication URI in the
   * provided website URI, or if both URIs have the same length.
   * 
   * @param currentAppUri
   *          The current WebSocketApplication URI.
   * @param uri
   *          The website URI.
   * @return True if the website URI ends right after the WebSocketApplication URI or continues with a '/' or '?'
   *         symbol, false otherwise.
   */
  private boolean checkForSlashAfterApplicationUri(String currentAppUri, String uri)
  {
    int appUriLength = currentAppUri.length();
    if (appUriLength == uri.length())
    {
      return true;
    }
    // This index is always valid here. The caller has already checked that uri starts with the
    // alias, and the length check above rules out equal lengths, so uri is strictly longer.
    if (uri.charAt(appUriLength) == '/' || uri.charAt(appUriLength) == '?')
    {
      return true;
    }
    return false;
  }

  /**
   * Creates a {@link WebSocket} and returns it.
   * 
   * @param sessionId
   *          The session id.
   * @param httpParameters
   *          The HTTP request.
   * @param holder
   *          The {@link WebSocketApplicationHolder} instance related to that {@link WebSocket}.
   * @param subProtocol
   *          The current sub protocol used for this WebSocket.
   * @param serverId
   *          The server identifier.
   * @param id
   *          The {@link WebSocketId} instance for that {@link WebSocket}.
   * @param handler
   *          The {@link WebSocketHandler} instance for that {@link WebSocket}.
   * @return The newly created {@link WebSocket}.
   */
  WebSocket createWebSocket(String sessionId, HttpParameters httpParameters, WebSocketApplicationHolder holder,
      String subProtocol, String serverId, WebSocketId id, WebSocketHandler handler)
  {
    WebSocketApplication webSocketApplication = holder.getWebSocketApplication();
    // The counter is increased before the limit check, so the checked total already includes this
    // attempt. Both catch blocks undo the increase, so a rejected or failed attempt leaves the
    // count unchanged.
    holder.addConnection();
    try
    {
      // This check can throw a ResponseException. The first catch block passes it on unchanged so
      // the 503 response survives.
      checkIfMaximumNumberOfConnectionsExceeded(webSocketApplication, holder.getTotalConnections());
      String uri = httpParameters.getUri();
      String applicationUri = webSocketApplication.getAlias();
      String individualUri = WebSocketUtil.extractIndividualUri(uri, applicationUri);
      WebSocket webSocket = webSocketApplication.createWebSocket(handler, individualUri,
          sessionId, id, applicationUri, subProtocol);
      webSocket.setServerId(serverId);
      synchronized (connections)
      {
        connections.addWebSocket(sessionId, webSocket);
      }
      return webSocket;
    }
    catch (ResponseException e)
    {
      LOGGER.error("Error occurred while creating WebSocket instance", e);
      holder.removeConnection();
      // we throw forward that exception
      throw e;
    }
    catch (Exception e)
    {
      LOGGER.error("Error occurred while creating WebSocket instance", e);
      holder.removeConnection();
      // Any other failure is wrapped with a 500 status line, which becomes the response to the
      // failed upgrade.
      throw new ResponseException(e.getMessage(), e, "HTTP/1.1 500 Websocket Server cannot create websocket, "
          + "so Upgrade Protocol has failed.\r\n\r\n");
    }
  }

  /**
   * We need double check for limits for:
   * 
   * - just web socket application connections
   * 
   * - web socket application with the web socket server configuration
   * 
   * @param webSocketApplication
   *          The WebSocketApplication
   * @param applicationTotalConnections
   *          The total application connections at this moment
   * @throws ResponseException
   *           if the max connections exceed the max connections per application according to the configuration
   */
  private void checkIfMaximumNumberOfConnectionsExceeded(WebSocketApplication webSocketApplication,
      int applicationTotalConnections)
  {
    WebSocketsServerConfiguration configuration = serverConfiguration.get();

    // The server-wide limit is checked before the per-application limit.
    WebSocketUtil.checkMaxServerConnection(configuration, this, null);

    int maxNumberOfConnections = maxNumberOfConnection(webSocketApplication, configuration);

    // The total includes the attempt being made, so a strict comparison is used. For example, with
    // a limit of 10 and 10 open sockets, the total is 11 and the attempt is rejected. With 9 open
    // sockets, the total is 10 and the attempt is accepted.
    if (applicationTotalConnections > maxNumberOfConnections)
    {
      throw new ResponseException("Exceeded maximum allowed connection per application: "
          + "allowed = " + maxNumberOfConnections + " total attempted connections = "
          + applicationTotalConnections, "HTTP/1.1 503 Websocket Server has reach maximum allowed "
          + "connection, so Upgrade Protocol has failed.\r\n\r\n");
    }
  }

  /**
   * Gets the maximum number of connection the current {@link WebSocketApplication} can have.
   * 
   * @param webSocketApplication
   *          The current {@link WebSocketApplication}
   * @param configuration
   *          The {@link WebSocketsServerConfiguration}
   * @return the maximum number of connection the current {@link WebSocketApplication} can have.
   */
  private int maxNumberOfConnection(WebSocketApplication webSocketApplication,
      WebSocketsServerConfiguration configuration)
  {
    // web socket application with the web socket server configuration
    int maxConnectionPerApplication = configuration.maxConnectionPerWebApplication();
    // just web socket application connections
    int appMaxConnections = webSocketApplication.maxAllowedWebSocketConnections();
    // A zero or negative value from the application means it sets no limit of its own, so only the
    // configuration value applies.
    if (appMaxConnections <= 0)  // we check only the Server Configuration
    {
      LOGGER.info("The max number of WebSocket connections per '{}' WebSocketApplication is {} and "
          + "it is set by the WebSocket Server Configuration. "
          + "Currently active WebSockets = {}", new Object[]{webSocketApplication.getName(),
          maxConnectionPerApplication, webSocketApplication.getAllWebSockets().size()});
      return maxConnectionPerApplication;
    }
    // the smaller of the Configuration value and the WebSocketApplication value is used
    if (maxConnectionPerApplication < appMaxConnections)
    {
      LOGGER.info("The max number of WebSocket connections per '{}' WebSocketApplication is {} and"
          + " it is taken from the WebSocket Server Configuration, "
          + "because it is smaller number compared to webSocketApplication.maxAllowedWebSocketConnections() = {}"
          + ". Currently active WebSockets = {}", new Object[]{webSocketApplication.getName(),
          maxConnectionPerApplication, appMaxConnections, webSocketApplication.getAllWebSockets().size()});
      return maxConnectionPerApplication;
    }
    LOGGER.info("The max number of WebSocket connections per '{}' WebSocketApplication is {} and"
        + " it is taken from the WebSocketApplication, "
        + "because it is smaller number compared to WebSocket Server Configuration = {} or equal"
        + ". Currently active WebSockets = {}", new Object[]{webSocketApplication.getName(),
        appMaxConnections, maxConnectionPerApplication, webSocketApplication.getAllWebSockets().size()});
    return appMaxConnections;
  }

  /**
   * Gets the {@link WebSocketApplicationHolder} for the {@link WebSocketApplication} under the provided
   * {@link WebSocketApplication} URI.
   * 
   * @param uri
   *          The {@link WebSocketApplication} URI.
   * @return The {@link WebSocketApplicationHolder} for the {@link WebSocketApplication} under the provided
   *         {@link WebSocketApplication} URI.
   */
  public WebSocketApplicationHolder getHolder(String uri)
  {
    WebSocketApplicationHolder holder;
    synchronized (applications)
    {
      holder = applications.get(uri);
    }
    return holder;
  }

  /**
   * <p>
   * Handles these server {@link Exception}s occurred during the processing of {@link WebSocket} data.
   * </p>
   * 
   * @param webSocket
   *          The {@link WebSocket} that was being handled.
   * @param e
   *          The server exceptions occurred.
   * @return <code>true</code> if the provided {@link WebSocket} should be closed because of the error.
   */
  public final boolean isFatal(WebSocket webSocket, Exception e)
  {
    String applicationUri = webSocket.getApplicationUri();
    WebSocketApplicationHolder holder;
    synchronized (applications)
    {
      // The socket's application uri is used as an exact key with no prefix matching. A socket
      // whose application was removed has no holder, and is then reported as fatal.
      holder = applications.get(applicationUri);
    }
    if (null == holder)
    {
      LOGGER.error("There is no WebSocketApplication for that applicationUri: {}, so closing it", applicationUri);
      return true;
    }

    WebSocketApplication webSocketApplication = holder.getWebSocketApplication();
    boolean partOfApplication = webSocketApplication.isPartOfApplication(webSocket);
    if (!partOfApplication)
    {
      // if it is not part of the application according to that uri, we close it
      LOGGER.debug("This WebSocket:{} is not part of any WebSocketApplication, so closing it",
          webSocket.getWebSocketId().getId());
    }
    // Because of short-circuiting, the application's onError is only called for sockets it owns. A
    // foreign socket is closed without consulting the application.
    return (!partOfApplication) || onError(webSocket, e, webSocketApplication);
  }

  /**
   * Notify the application about that error and get the decision if the {@link WebSocket} should be closed or not.
   * 
   * @param webSocket
   *          The {@link WebSocket} that was being handled.
   * @param e
   *          The server exceptions occurred.
   * @param webSocketApplication
   *          The related {@link WebSocketApplication}.
   * @return <code>true</code> if the provided {@link WebSocket} should be closed because of the error.
   */
  private boolean onError(WebSocket webSocket, Exception e, WebSocketApplication webSocketApplication)
  {
    try
    {
      return webSocketApplication.onError(webSocket, e);
    }
    catch (Exception exc)
    {// just close
      // An exception thrown by the application's own error handler counts as a fatal error, and
      // the socket is closed.
      LOGGER.error("Exception occurred while calling the WebSocketApplication.onError(...) method", exc);
      return true;
    }
  }

  /**
   * Closes the provided {@link WebSocket}s through the {@link FrameTransmitter}.
   * 
   * @param webSockets
   *          The set of {@link WebSocket} instances that have to be closed.
   * @param endPointGoingDown
   *          The close code.
   * @param reason
   *          The reason for closing the websockets
   * @throws ServerException
   *           With the causing exception
   */
  private void closeWebSockets(Set<WebSocket> webSockets, Code endPointGoingDown, String reason)
  {
    try
    {
      frameTransmitter.closeWebSockets(webSockets, endPointGoingDown, reason);
    }
    catch (Exception e)
    {
      // Any failure from the transmitter is rethrown unchecked as a ServerException.
      throw new ServerException(e);
    }
  }

  /**
   * Closes all opened {@link WebSocket}s, meaning it is used on server shut down.
   */
  void closeAllWebSockets()
  {
    Set<WebSocket> webSockets;
    synchronized (connections)
    {
      // The set is taken under the connections lock. Closing then happens outside the lock.
      webSockets = connections.getAllWebSockets();
    }

    closeWebSockets(webSockets, Code.END_POINT_GOING_DOWN, "Closing all WebSockets!");
  }

  /**
   * Removes the {@link WebSocket} from the {@link WebSocket} set.
   * 
   * @param webSocket
   *          The {@link WebSocket} to be removed.
   */
  void removeWebSocket(WebSocket webSocket)
  {
    WebSocketApplicationHolder holder = getHolder(webSocket.getApplicationUri());
    boolean success;
    synchronized (connections)
    {
      // The application counter is decreased only if this call really removed the socket. Because
      // of this, a socket removed twice decreases the counter only once.
      success = connections.remove(webSocket);
    }
    // holder may not exist if the app has been removed
    if (holder != null && success)
    {
      holder.removeConnection();
    }
  }

  /**
   * Gets the count of the currently connected {@link WebSocket}s.
   * 
   * @return The count of the currently connected {@link WebSocket}s.
   */
  public int getConnectedWebSocketsCount()
  {
    int size;
    synchronized (connections)
    {
      size = connections.size();
    }
    return size;
  }

  /**
   * Gets the {@link WebSocketsConfigurationHandler}.
   * 
   * @return the {@link WebSocketsConfigurationHandler}.
   */
  public WebSocketsConfigurationHandler getServerConfigurationHandler()
  {
    return webSocketsConfigurationHandler;
  }

  /**
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ConfigurationUpdate#update(com.zalnoren.mbs.
   *      impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration)
   */
  public void update(WebSocketsServerConfiguration webSocketsServerConfiguration)
  {
    serverConfiguration.set(webSocketsServerConfiguration);
    updateLastRemovedCount(webSocketsServerConfiguration);
  }

  /**
   * Updates the {@link WebSocketApplication#setLastRemovedCount(int)} provided with a web socket server configuration
   * object
   * 
   * @param webSocketsServerConfiguration
   *          The web socket server configuration object
   */
  private void updateLastRemovedCount(WebSocketsServerConfiguration webSocketsServerConfiguration)
  {
    if (webSocketsServerConfiguration == null)
    {
      LOGGER.warn("WebSocketsServerConfiguration is null");
      return;
    }
    Set<WebSocketApplicationHolder> holders;
    synchronized (applications)
    {
      // The holders are copied under the lock. Each application's setter is then called outside
      // the lock.
      holders = new HashSet<WebSocketApplicationHolder>(applications.values());
    }
    int lastRemovedCount = webSocketsServerConfiguration.lastRemovedCount();
    for (WebSocketApplicationHolder h : holders)
    {
      WebSocketApplication webSocketApplication = h.getWebSocketApplication();
      webSocketApplication.setLastRemovedCount(lastRemovedCount);
    }
  }

  /**
   * Gets the currently active {@link WebSocket}s holder instance (set of {@link WebSocket}s).
   * 
   * @return The currently active {@link WebSocket}s holder instance (set of {@link WebSocket}s).
   */
  public WebSocketsHolder getWebSocketHolder()
  {
    return connections;
  }

  /**
   * Lets every registered {@link WebSocketApplication} check for {@link WebSocket}s that have been closed.
   * 
   * @param event
   *          The event code.
   */
  public void timer(int event)
  {
    // The values are copied before iterating, so the loop does not run over the live map while
    // applications are being added or removed.
    Collection<WebSocketApplicationHolder> applicationHolders = new HashSet<WebSocketApplicationHolder>(
        applications.values());
    for (WebSocketApplicationHolder holder : applicationHolders)
    {
      WebSocketApplication webSocketApplication = holder.getWebSocketApplication();
      webSocketApplication.checkForClosedWebSockets();
    }
  }

  /**
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.websockets.info.WebSocketsServerInfo#getApplicationsInfo()
   */
  public Set<WebSocketApplicationInfo> getApplicationsInfo()
  {
    Set<WebSocketApplicationInfo> infos = new HashSet<WebSocketApplicationInfo>();
    Set<WebSocketApplicationHolder> holders;
    synchronized (applications)
    {
      holders = new HashSet<WebSocketApplicationHolder>(applications.values());
    }
    for (WebSocketApplicationHolder h : holders)
    {
      WebSocketApplication webSocketApplication = h.getWebSocketApplication();
      WebSocketApplicationInfo applicationInfo = new WebSocketApplicationInfo(webSocketApplication.getName(),
          webSocketApplication.getAlias(), webSocketApplication.getDefaultSubProtocol(),
          webSocketApplication.notUsingSystemPing(), webSocketApplication.getWebSocketsCount(),
          webSocketApplication.getRemovedWebSocketsCount(), webSocketApplication.maxAllowedWebSocketConnections(),
          webSocketApplication.getSupportedSubProtocols(), webSocketApplication.getAllActiveWebSocketsInfos(),
          webSocketApplication.getScope());
      infos.add(applicationInfo);
    }
    return infos;
  }

  /**
   * Returns the max number of connections per application from the server configuration.
   */
  public int getMaxConnectionFromConfiguration()
  {
    return serverConfiguration.get().maxConnectionPerWebApplication();
  }

  /**
   * Gets the last removed {@link WebSocketInfo}es from the {@link WebSocketApplication} with the provided uri.
   * 
   * @param webSocketApplicationAlias
   *          The identity under some {@link WebSocketApplication} instance.
   * @return The last removed {@link WebSocketInfo}es.
   */
  public List<WebSocketInfo> getLastRemovedWebSocketInfos(String webSocketApplicationAlias)
  {
    ArgumentsValidator.validateParameter("webSocketApplicationAlias", webSocketApplicationAlias);
    WebSocketApplication webSocketApplication = getAppFromUri(webSocketApplicationAlias);
    return webSocketApplication.getLastRemovedWebSocketInfos();
  }

  /**
   * Checks whether the provided WebSocketApplication use its own system ping mechanism.
   * 
   * @param applicationUri
   *          The application URI.
   * @return True if the provided WebSocketApplication use its own system ping mechanism, false otherwise.
   */
  public boolean notUsingSystemPing(String applicationUri)
  {
    ArgumentsValidator.validateParameter("applicationUri", applicationUri);
    synchronized (notUsingSystemPing)
    {
      return notUsingSystemPing.contains(applicationUri);
    }
  }

  /**
   * Adds the application uri to the set of uri-s of the WebSocketApplications that use their own mechanism for
   * supporting ping/pong system frames. This means that they are not using the system ping/pong frames.
   * 
   * @param applicationUri
   *          The (not using system ping) WebSocketApplication URI.
   */
  public void addNotUsingSystemPing(String applicationUri)
  {
    synchronized (notUsingSystemPing)
    {
      notUsingSystemPing.add(applicationUri);
    }
  }

  /**
   * Gets the {@link WebSocketApplication} from the provided uri.
   * 
   * @param webSocketApplicationAlias
   *          The alias of the {@link WebSocketApplication} from which to return the instance
   * @return The {@link WebSocketApplication} from the provided uri.
   * @throws ServerException
   *           when the {@link WebSocketApplication} for the provided uri is missing.
   */
  private WebSocketApplication getAppFromUri(String webSocketApplicationAlias)
  {
    WebSocketApplicationHolder holder;
    synchronized (applications)
    {
      holder = applications.get(webSocketApplicationAlias);
    }
    if (null == holder)
    {
      throw new ServerException("Missing WebSocketApplication with that uri: " + webSocketApplicationAlias);
    }
    return holder.getWebSocketApplication();
  }

  /**
   * Gets the last removed {@link WebSocket}s count.
   * 
   * @return The last removed {@link WebSocket}s count.
   */
  public int getLastRemovedWebSocketsCount()
  {
    return serverConfiguration.get().lastRemovedCount();
  }

  /**
   * Gets all active {@link WebSocketInfo}es for the active {@link WebSocket}s of the {@link WebSocketApplication}
   * registered under the provided uri.
   * 
   * @param webSocketApplicationAlias
   *          The website identity under some {@link WebSocketApplication} instance.
   * @return the all active {@link WebSocketInfo}es for the active {@link WebSocket}s of the {@link WebSocketApplication}
   *         registered under the provided uri.
   */
  public List<WebSocketInfo> getAllActiveWebSocketsInfos(String webSocketApplicationAlias)
  {
    ArgumentsValidator.validateParameter("webSocketApplicationAlias", webSocketApplicationAlias);
    WebSocketApplication webSocketApplication = getAppFromUri(webSocketApplicationAlias);
    return webSocketApplication.getAllActiveWebSocketsInfos();
  }

  /**
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.websockets.info.WebSocketsServerInfo#getAllStandaloneServerInfos()
   */
  public Set<StandaloneServerInfo> getAllStandaloneServerInfos()
  {
    synchronized (serverInfos)
    {
      return new HashSet<StandaloneServerInfo>(serverInfos.values());
    }
  }

  /**
   * Returns the StandaloneServerInfo instance among the server infos that is with the provided pid. If missing then
   * <code>null</code> is returned.
   * 
   * @param pid
   *          The pid of the configured instance of any (Standalone) server.
   * @return The StandaloneServerInfo instance among the server infos that is with the provided pid. If missing then
   *         <code>null</code> is returned.
   */
  public StandaloneServerInfo getStandaloneServerInfo(String pid)
  {
    ArgumentsValidator.validateParameter("pid", pid);
    // The pid is matched case-insensitively. If several stored keys differ only in case, the last
    // one seen in the iteration order is used.
    Set<String> keySet = new HashSet<String>(serverInfos.keySet());
    for (String key : keySet)
    {
      if (pid.equalsIgnoreCase(key))
      {
        pid = key;
      }
    }
    StandaloneServerInfo info;
    synchronized (serverInfos)
    {
      info = serverInfos.get(pid);
    }
    return info;
  }

  /**
   * Adds StandaloneServerInfo related to this standaloneServer.
   * 
   * @param pid
   *          The standaloneServer identifier.
   * @param standaloneServer
   *          The standaloneServer instance.
   */
  public void addStandaloneServerInfo(String pid, StandaloneServer standaloneServer)
  {
    LOGGER.debug("Adding StandaloneServerInfo for the standaloneServer " + "with pid = {}", standaloneServer.getPid());
    StandaloneServerConfiguration serverConfiguration = standaloneServer.getServerConfiguration();
    int soTimeout = serverConfiguration.soTimeout();
    StandaloneServerInfo info = new StandaloneServerInfo(serverConfiguration.filter(),
        standaloneServer.isRunning(), serverConfiguration.host(), serverConfiguration.port(),
        soTimeout >= 0 ? soTimeout : 60, pid, standaloneServer.isSecure(),
        standaloneServer.getSslServerSocketFactoryClassName(), standaloneServer.getScope(),
        serverConfiguration.restart(), serverConfiguration.stopConnectedWebSockets());
    synchronized (serverInfos)
    {
      // A later call with the same pid replaces the stored info.
      serverInfos.put(pid, info);
    }
    // The monitor on this guards both eventAdmin and configurationsPIDs, because postNewInfoEvent
    // is only called from inside this block. Without an EventAdmin, no event is posted and the pid
    // is not recorded.
    synchronized (this)
    {
      if (eventAdmin != null)
      {
        postNewInfoEvent(pid, info);
      }
      else
      {
        LOGGER.warn("Missing EventAdmin Service");
      }
    }

  }

  /**
   * Posts en event related to newly added server info.
   * 
   * @param pid
   *          The standaloneServer identifier.
   * @param info
   *          The {@link StandaloneServerInfo} related to the newly added server instance.
   */
  private void postNewInfoEvent(String pid, StandaloneServerInfo info)
  {
    String topic;
    // The first event for a pid uses the add topic and every later event uses the update topic.
    // Pids are never taken out of this set, so a server re-added after removal is reported as an
    // update.
    if (configurationsPIDs.contains(pid))
    {
      topic = "com/zalnoren/mbs/services/websockets/info/update_server";
    }
    else
    {
      topic = "com/zalnoren/mbs/services/websockets/info/add_server";
      configurationsPIDs.add(pid);
    }
    Map<String, StandaloneServerInfo> infoMap = new HashMap<String, StandaloneServerInfo>();
    // Listeners read the info from the event property named "info".
    infoMap.put("info", info);
    Event event = new Event(topic, infoMap);
    eventAdmin.postEvent(event);
  }

  /**
   * Removes the StandaloneServerInfo related to this standaloneServer.
   * 
   * @param pid
   *          The standaloneServer identifier.
   */
  public void removeStandaloneServerInfo(String pid)
  {
    LOGGER.debug("Removing StandaloneServerInfo for the standaloneServer " + "with pid = {}", pid);
    StandaloneServerInfo info;
    synchronized (serverInfos)
    {
      info = serverInfos.remove(pid);
    }
    synchronized (this)
    {
      if (eventAdmin != null)
      {
        // A delete event is posted even when no info was stored for the pid. In that case it
        // carries a null info.
        postRemoveInfoEvent(info);
      }
      else
      {
        LOGGER.warn("Missing EventAdmin Service");
      }
    }
  }

  /**
   * Posts en event related to removed server info.
   * 
   * @param info
   *          The {@link StandaloneServerInfo} related to the removed server instance.
   */
  private void postRemoveInfoEvent(StandaloneServerInfo info)
  {
    Map<String, StandaloneServerInfo> infoMap = new HashMap<String, StandaloneServerInfo>();
    infoMap.put("info", info);
    Event event = new Event("com/zalnoren/mbs/services/websockets/info/delete_server", infoMap);
    eventAdmin.postEvent(event);
  }

  /**
   * Sets the {@link EventAdmin} service.
   * 
   * @param eventAdmin
   *          The new {@link EventAdmin} service.
   */
  public void setEventAdmin(EventAdmin eventAdmin)
  {
    synchronized (this)
    {
      this.eventAdmin = eventAdmin;
    }
  }

  /**
   * <p>
   * Closes the {@link WebSocket}s created from the server with the provided serverId.
   * </p>
   * 
   * @param serverId
   *          The server instance id.
   * @param reason
   *          The reason for closing the server instances
   */
  public void closeAllWebSockets(String serverId, String reason)
  {
    Set<WebSocket> webSockets;
    synchronized (connections)
    {
      webSockets = connections.getAllWebSockets();
    }
    Set<WebSocket> webSocketsForClosing = new HashSet<WebSocket>();
    for (WebSocket socket : webSockets)
    {
      // Server ids are compared without regard to case.
      if (socket.getServerId().equalsIgnoreCase(serverId))
      {
        webSocketsForClosing.add(socket);
      }
    }

    LOGGER.info("Closing all webSockets created from server with serverId = {}. "
        + "The count is: {}", serverId, webSocketsForClosing.size());

    closeWebSockets(webSocketsForClosing, Code.STANDALONE_SERVER_CLOSED, reason);
  }

  /**
   * (non-Javadoc)
   * 
   * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
   */
  public void sessionCreated(HttpSessionEvent se)
  {
    // Do nothing
  }

  /**
   * (non-Javadoc)
   * 
   * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
   */
  public void sessionDestroyed(HttpSessionEvent httpSessionEvent)
  {
    ArgumentsValidator.validateParameter("httpSessionEvent", httpSessionEvent);
    HttpSession httpSession = httpSessionEvent.getSession();
    ArgumentsValidator.validateParameter("httpSession", httpSession);
    String httpSessionId = httpSession.getId();
    LOGGER.debug("Http Server invalidates sessionId: {}", httpSessionId);
    ArgumentsValidator.validateParameter("httpSessionId", httpSessionId);
    // Sockets are removed by HTTP session id when the session ends.
    connections.remove(httpSessionId);

  }

}
