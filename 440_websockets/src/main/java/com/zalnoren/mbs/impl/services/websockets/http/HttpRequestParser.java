package com.zalnoren.mbs.impl.services.websockets.http;

import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.mbs.services.websockets.exceptions.ResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP Client request parser. When the request fails then we write back
 * to the client that a bad request had been executed.
 * 
 */
public final class HttpRequestParser extends Thread {
  
  /** Logger instance. */
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequestParser.class);

  /** The HTTP Client Socket. */
  private final Socket socket;
  
  /** The protocolHandler that does the work when Upgrading the connection. */
  private final ProtocolHandler protocolHandler;

  /** 
   * The websocket scope that is used 
   * for creating scoped OSGi services 
   * that will register the WebSocket Server services. 
   */
  private final String scope;

  /**
   * The serverId used by the WebSocketSession
   * that this WebSocket Session will be bound to.
   */
  private final String serverId;
  
  /** The SocketInputStream of the Socket from which this parser reads the client request. */
  private final BufferedInputStream input;

  /**
   * The SocketOutputStream used in the ProtocolHandler to write 
   * error responses and response in success case.
   */
  private final BufferedOutputStream output;

  /**
   * Creates new instance of this class and 
   * sets the Thread name from the socket remote address and port.
   */
  public HttpRequestParser(final Socket socket, 
      final ProtocolHandler protocolHandler, 
      final int soTimeout,
      final String scope, 
      final String serverId) throws IOException {
    
    super("HttpRequestParser Thread for InetAddress : " + socket.getInetAddress()
        + ", remote port : " + socket.getPort());
    this.socket = socket;
    this.scope = scope; 
    this.serverId = serverId;
    this.socket.setSoTimeout(soTimeout);
    this.protocolHandler = protocolHandler;
    
    // These buffered streams are the ones passed to the protocol handler and used for error
    // responses, so every write to the client must go through them to keep the buffered bytes in
    // order.
    input = new BufferedInputStream(socket.getInputStream(), 1024);
    output = new BufferedOutputStream(socket.getOutputStream(), 1024);
  }
  
  @Override
  public void run() {
    BufferedReader reader = null;
    try {
      // The header reader wraps the raw socket stream, not the buffered input above, so bytes the
      // reader pulls ahead stay in its own buffer and never reach the handler's input.
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      processRequest(reader);
    } catch (final ResponseException e)  {
      LOGGER.error("Exception occurred! Try to send HTTP error response", e);
      // Uses the status line carried by the exception; the socket is closed only after the
      // response was attempted, because closing first would drop the reply.
      WebSocketUtil.writeBadRequestResponse(socket, input, output, e.getHttpStatusCode());
      WebSocketUtil.close(socket, input, output);
    } catch (final Exception e) {
      LOGGER.error("Exception occurred! Try to send HTTP error response", e);
      //First response then close
      WebSocketUtil.writeBadRequestResponse(socket, input, output,
          "HTTP/1.1 500 Websocket Server cannot create websocket, so Upgrade Protocol has failed.\r\n\r\n");
      WebSocketUtil.close(socket, input, output);
    }
  }

  /**
   * Reads request and builds map with parameters that is passed to server WebSockets.
   * 
   * @param reader The reader of the input stream 
   * that is given from the client to the server.
   * @throws IOException Throws when some exception while calling 
   * the reader methods occurs.
   */
  private void processRequest(final BufferedReader reader) throws IOException {
    String uri;
    Map<String, Object> requestParameters;
    try {
      uri = processGetHeaderLineAndGetUrl(reader);
      // A null uri means the first line was empty or the stream ended, so the connection is closed
      // without any response.
      if (uri == null) {
        WebSocketUtil.close(socket, input, output);
        return;
      }
      
      requestParameters = parseHttpHeaders(reader);
    } catch (final ResponseException e) {
      LOGGER.error("ResponseException occurred!, ", e);
      // Header errors get their response here, and writeBadRequestResponse closes the socket, like
      // for the errors caught in run.
      WebSocketUtil.writeBadRequestResponse(socket, input, output, e.getHttpStatusCode());
      return;
    }
    
    final SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
    if (remoteSocketAddress != null) {
      // The keys added below sit in the same map as the lowercase request headers, so a header
      // with one of these names is overwritten.
      requestParameters.put("mbs.http.client.address", remoteSocketAddress.toString());
    } 

    if (socket instanceof SSLSocket) {
      final SSLSocket sslSocket = (SSLSocket) socket;
      requestParameters.put("mbs.http.ssl.session", sslSocket.getSession());
    }
    
    // set the WebSocket Scope (when scoping is supported it is used for scoping the server WebSocket services)
    requestParameters.put("websocket.scope", scope);
    
    //set the serverId (needed for serverWebSocketSession generateSessionId)
    requestParameters.put("serverId", serverId);

    // The session argument is always null here; the handler reads the upgrade data only from the
    // map and the buffered streams.
    final boolean valid = protocolHandler.handleUpgrade(null, uri, (Map) requestParameters, input, output);
    
    if (!valid) {
      //if not a valid request in the ProtocolHandler.handleUpgrade method
      WebSocketUtil.writeBadRequestResponse(socket, input, output,
          "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    }
  }
  
  /**
   * Parses HTTP headers from the request and returns 
   * them in a new HashMap.
   *
   * @param reader The request Reader.
   * @throws IOException If an I/O error occurs while
   * reading from input stream. 
   * @throws ResponseException If a header line is invalid.
   **/
  private Map<String, Object> parseHttpHeaders(final BufferedReader reader) throws IOException {
    final Map<String, Object> requestParameters = new HashMap<String, Object>();
    
    String line = reader.readLine();
    // Reading stops at the first blank or whitespace-only line, which ends the header block, or at
    // end of stream; an empty header block gives an empty map.
    while (line != null && line.trim().length() > 0) {
      parseHeaderLine(line, requestParameters);
      line = reader.readLine();
    }

    return requestParameters;
  }
  
  /**
   * Parses a single HTTP header line.
   * 
   * @param line A single header line
   * @param requestParameters The headers save container
   * @throws ResponseException If the header is invalid (does not contain : or contains empty value)
   */
  private void parseHeaderLine(final String line, final Map<String, Object> requestParameters) 
      throws IOException {
    final int index = line.indexOf(':');
    // Index zero means the line starts with a colon, so a header with an empty name is rejected
    // along with lines that have no colon.
    if (index <= 0) {
      throw new ResponseException("Invalid HTTP header: " + line,
          "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    }
    
    // Names are lowercased so lookups ignore case; the value keeps its case and only loses
    // surrounding whitespace.
    final String key = line.substring(0, index).trim().toLowerCase();
    final String val = line.substring(index + 1).trim();
    
    if (val.length() == 0) {
      throw new ResponseException("Invalid HTTP header value contains empty String: " + line, 
        "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    }
    
    // Repeated headers are joined into one value, for example two "Origin: a" and "Origin: b"
    // lines become "a, b".
    String value = (String) requestParameters.get(key);
    if (value != null) {
      value += ", " + val;
    } else {
      value = val;
    }

    requestParameters.put(key, value);
  }
  
  /**
   * 1. Reads the first String from the given {@link BufferedReader}.<br>
   * 2. Detects if it starts with "GET" keyword.<br>
   * 3. Detects if it ends with "HTTP/1.1" keyword.<br>
   * 4. If both conditions are fulfilled - parse the url from the String.
   * 
   * @param br The BufferedReader from which we read the HTTP header line
   */
  private String processGetHeaderLineAndGetUrl(final BufferedReader br) throws IOException {

    String line;

    line = br.readLine();
    // An empty first line is ignored without an error response; the caller treats the null as
    // "nothing to handle".
    if (line == null || line.trim().length() == 0) {
      LOGGER.warn("Invalid HTTP request header: {} (null or empty String has been read from " 
            + "InputStream), but it is first line of the request so ignoring it", line);
      return null;
    }

    line = line.trim();
    if (!line.startsWith("GET")) { 
      throw new ResponseException("It is not a GET request: " + line,
          "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    }

    if (!line.endsWith(" HTTP/1.1")) { 
      throw new ResponseException("Http GET request doesn't end with " + " HTTP/1.1: " + line, 
          "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    } 
    
    // Removes the trailing " HTTP/1.1" (8 characters plus the space), so "GET /ws HTTP/1.1"
    // becomes "GET /ws".
    final String headerWithoutEnd = line.substring(0, line.length() - "HTTP/1.1".length() - 1);
    
    final String url = headerWithoutEnd.substring("GET".length());
    if (url.trim().length() == 0) {
      throw new ResponseException("Missing url in the GET request: " + line, 
          "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    }
    
    // This catches lines like "GETX /ws HTTP/1.1", which pass the startsWith check but have no
    // space after the method.
    if (url.charAt(0) != ' ') {
      throw new ResponseException("There must be space after GET in the GET request: " + line, 
          "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n");
    }

    return url.trim();
  }
}
