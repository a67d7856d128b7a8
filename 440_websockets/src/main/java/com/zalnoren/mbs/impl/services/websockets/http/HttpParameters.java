package com.zalnoren.mbs.impl.services.websockets.http;

import com.zalnoren.mbs.services.http.AppSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * DTO class that is used to pass HTTP data.
 * 
 */
public final class HttpParameters {

  /** The object represents the HTTP session. */
  private final AppSession appSession;
  
  /** The URI we tried to access. */
  private final String uri;
  
  /** The request input stream. */
  private final InputStream input;

  /** The response output stream. */
  private final OutputStream output;
  
  /** The map with request headers. */
  private final Map<String, Object> requestParameters;
  
  /** 
   * Constructor for creating a new instance of this class.
   * 
   * @param appSession The object represents the HTTP session.
   * @param uri The URI we tried to access.
   * @param input The request input stream.
   * @param output The response output stream.
   * @param requestParameters The map with request headers.
   */
  public HttpParameters(
      final AppSession appSession, 
      final String uri, 
      final InputStream input, 
      final OutputStream output,
      final Map<String, Object> requestParameters) {
    // References are stored as given, so callers share the same streams and map; a change to the
    // map through the getter is seen by every holder of this object.
    this.appSession = appSession;
    this.uri = uri;
    this.input = input;
    this.output = output;
    this.requestParameters = requestParameters;
  }
  
  public AppSession getAppSession() {
    return appSession;
  }
  
  public String getUri() {
    return uri;
  }
  
  public InputStream getInput() {
    return input;
  }
  
  public OutputStream getOutput() {
    return output;
  }
  
  public Map<String, Object> getRequestParameters() {
    return requestParameters;
  }

  @Override
  public String toString() {
    // Appends the stream objects' own toString results, not their contents, so logging this never
    // reads or consumes request data.
    return new StringBuilder().append("HttpParameters{")
        .append("appSession=")
        .append(appSession)
        .append(", uri='")
        .append(uri)
        .append('\'')
        .append(", input =")
        .append(input)
        .append(", output=")
        .append(output)
        .append(", requestParameters=")
        .append(requestParameters)
        .append('}')
        .toString();
  }

}
