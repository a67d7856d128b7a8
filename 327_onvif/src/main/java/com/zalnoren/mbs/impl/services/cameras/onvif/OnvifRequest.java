/*
 * Sends ONVIF SOAP commands to one camera by HTTP POST and turns each reply into a parsed DOM node
 * or a CameraException. A constructor hands the target to init, which builds the HttpConnection
 * and reads timeouts from system properties. The caller may then set the service path, addressing
 * header, authorization state and camera clock before calling sendRequest. sendRequestInternal
 * wraps the body in a SOAP envelope whose header can carry credentials stamped with the estimated
 * camera time, sends it, and maps HTTP 401, SOAP faults, empty replies and timeouts to exceptions.
 * The connection, clock values and flags are per-instance state shared by every request sent
 * through it.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.services.cameras.CameraException;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.w3c.dom.Node;

public class OnvifRequest {
  public static final String PROPERTY_PRINT_ON_KEY = "cameras.onvif.printOn";
  public static final String PROPERTY_CONNECT_TIMEOUT_KEY = "cameras.onvif.connect.timeout";
  public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.onvif.request.timeout";
  
  public static final String DEFAULT_ONVIF_SERVICE_URI = "/onvif/device_service";
  public static final String ONVIF_CONTENT_TYPE = "application/soap+xml; charset=utf-8;";

  /**
   * Created in init and used by nearly every other method, so a constructor must have finished
   * before any call.
   */
  private HttpConnection  conn; 

  /**
   * Camera clock in ms as given to setCameraTimestamp; fwTimestamp is the matching local reading
   * and is subtracted from System.currentTimeMillis, so it must be on that scale.
   */
  private long            cameraTimestamp;
  private long            fwTimestamp; // ms
  /**
   * When true (the init default) and credentials exist, each envelope header carries the security
   * block; otherwise it carries only addressing.
   */
  private boolean         useSOAPAuthorization;
  /**
   * Set by setAddressingHeader and applied to every later sendRequest.
   */
  private AddressingHeader addressingHeader;

  public OnvifRequest(String host, int port, String username, String password, String uri) {
    if (host == null) {
      throw new IllegalArgumentException("Invalid host");
    }

    if (port == -1) {
      port = 80;
    }

    try {
      StringBuilder sb = new StringBuilder();
      sb.append("http://").append(host).append(":").append(port);
      if (uri != null && uri.length() > 0) {
        sb.append(uri);
      }
      init(new URL(sb.toString()), username, password);
    } catch (MalformedURLException me) {
      throw new IllegalArgumentException(me.getMessage());
    }
  }

  /**
   * init reads only the host, the port (80 if absent) and the path with query from this URL.
   */
  public OnvifRequest(String url, String username, String password) {
    try {
      init(new URL(url), username, password);
    } catch (MalformedURLException me) {
      throw new IllegalArgumentException("Invalid URL: " + url);
    }
  }

  public void setAuthorizationInfo(String authorizationHeader, String authorizationType) {
    conn.setAuthorizationInfo(authorizationHeader, authorizationType);
  }

  public void setAddressingHeader(AddressingHeader addressing) {
    addressingHeader = addressing;
  }

  /**
   * Returns {header, type} in the order setAuthorizationInfo takes them, or null while the
   * connection holds no header.
   */
  public String[] getAuthorizationInfo() {
    String header = conn.getAuthorizationHeader();
    String type = conn.getAuthorizationType();
    if (header != null) { return new String[] { header, type }; }
    return null;
  }

  public void setServiceURL(String url) {
    try {
      conn.setURI(new URL(url).getFile());
    } catch (MalformedURLException me) {
      throw new IllegalArgumentException("Invalid URL: " + url);
    }
  }

  public String getServiceURL() {
    return conn.getURI();
  }

  public void enableSOAPAuthorization(boolean enabled) {
    useSOAPAuthorization = enabled;
  }

  /**
   * The request is timed as ONVIFRequest.<command> only when the Logger has measurements on;
   * finally ends the measure on success and on exception alike.
   */
  public OnvifResponse sendRequest(String soapBody, String command, String commandWSDL) throws CameraException {
    if (Logger.hasMeasurements()) {
      Logger.beginMeasure("ONVIFRequest."+command);
    }
    try {
      return sendRequestInternal(soapBody, command, commandWSDL, addressingHeader);
    } finally {
      if (Logger.hasMeasurements()) {
        Logger.endMeasure("ONVIFRequest."+command);
      }
    }
  
  }
  
  private OnvifResponse sendRequestInternal(String soapBody, String command, String commandWSDL, AddressingHeader addressingHeader) throws CameraException {
    try {
      // The execution time reported in OnvifResponse runs from here, so it covers building,
      // sending and parsing.
      long t1 = System.currentTimeMillis();
      
      if (isPrintOn()) {
        print("Sending onvif request: " + this.toString() + " command: " + command + "\r\n" + soapBody);
      }
      
      // generate Content-Type header
      String contentType = ONVIF_CONTENT_TYPE + (commandWSDL != null ? " action=\"" + commandWSDL + "\"" : "");
      
      // prepare request data
      String requestData = generateSOAPRequest(soapBody, addressingHeader);
      
      // send request data
      conn.setContentType(contentType);
      conn.setRequestData(requestData);
      HttpResponse httpResponse = conn.sendRequest();
      
      if (isPrintOn()) {
        print("Received response: code=" + httpResponse.getResponseCode() + " authroization=" + getAuthorizationDetails() + " time=" + httpResponse.getExecutionTime() + "\r\n" + httpResponse.getResponseData());
      }
        
      // handle response code
      int code = httpResponse.getResponseCode();
      // A 401 is rejected before any parsing, with code 12, the code that handleSoapFault uses for
      // a NotAuthorized fault.
      if (code == 401) {
        // fast unauthorized
        throw new CameraException("OnvifRequest failed. Unauthorized(HTTP). Request: " + this.toString() + " {" + command + "}", 12, null);
      }
      
      // parse SOAP data
      Node parsedSOAPData = parseSOAPResponse(httpResponse);
      
      // handle SOAP Fault
      if (code != 200) {
        // handle error response - prepare exception and throw failure
        Node faultResponse = OnvifParser.getNode("Fault", parsedSOAPData);
        // Every non-200 code ends here, because handleSoapFault always throws, even when there is
        // no Fault element.
        handleSoapFault(command, code, faultResponse);
      } else {
        // looks like fault in 200
        Node faultResponse = OnvifParser.getNode("Fault", parsedSOAPData);
        // A 200 reply that still holds a Fault element is treated as a failure too.
        if (faultResponse != null) {
          handleSoapFault(command, code, faultResponse);
        }
      }
      
      // calculate execution time
      long executionTime = System.currentTimeMillis() - t1;
  
      // finish command and return response
      return new OnvifResponse(httpResponse, parsedSOAPData, executionTime);
    } catch (IllegalArgumentException iae) {
      // Reached when parseSOAPResponse finds an empty body, or when anything else throws
      // IllegalArgumentException; reported with code 1.
      throw new CameraException("OnvifRequest failed. Missing response. Request: " + this.toString() + " {" + command + "}", 1, null);
    } catch (SocketTimeoutException se) {
      throw new CameraException("OnvifRequest failed. Timeout. Request: " + this.toString() + " {" + command + "}", 10, null);
    } catch (CameraException ce) {
      // The exceptions built above for 401 and SOAP faults pass through unchanged instead of being
      // wrapped again by the generic handler.
      throw ce;
    } catch (Exception e) {
      // Any other failure, parser errors included, is wrapped with its message and cause under
      // code 1.
      throw new CameraException("OnvifRequest failed. Reason: " + e.getMessage() + " Request: " + this.toString() + " {" + command + "}", 1, e);
    }
  }

  /**
   * parseOnvifFault never returns null, so this always logs and throws: code 12 for subcode
   * ter:NotAuthorized, otherwise code 1 with the fault text.
   */
  private void handleSoapFault(String command, int httpCode, Node faultResponse) throws CameraException {
    // handle error response - prepare exception and throw failure
    OnvifFault fault = parseOnvifFault(httpCode, faultResponse);
    if (fault != null) {
      Logger.error("received SOAP fault for ONVIF: " + fault.toString() + " {" + command + "} for connection " + this.toString(), null);
      if ("ter:NotAuthorized".equals(fault.getSubCode())) {
        // wrong credentials
        throw new CameraException("ONVIF request failed. Unauthorized(SOAP). {" + command + "}", 12, null);
      } else {
        throw new CameraException("ONVIF: " + fault.toString() + " {" + command + "}", 1, null);
      }    
    }
  }

  /**
   * Affects only envelopes built after this call, so it must be called before sendRequest for
   * those requests to use camera time.
   */
  public void setCameraTimestamp(long cameraTimestamp, long fwTimestamp) {
    this.cameraTimestamp = cameraTimestamp;
    this.fwTimestamp = fwTimestamp;
    if (isPrintOn()) {
      print("Set camera timestamp: " + HttpSecurityHelper.generateUTCDate(cameraTimestamp));
    }
  }

  /**
   * Yields soap/ followed by the connection's authorization type; with SOAP authorization off, the
   * first part is the text null.
   */
  public String getAuthorizationDetails() {
    String soap = useSOAPAuthorization ? "soap" : null;
    String http = conn.getAuthorizationType();
    return soap + "/" + http;
  }

  @Override
  public String toString() {
    return conn.toString();
  }

  /*
   * 
   * implementation
   * 
   */
  private void init(URL url, String username, String password) {
    String host = url.getHost(); // maybe in DNS format
    // getPort gives -1 when the URL names no port, and 80 is assumed, as in the host/port
    // constructor.
    int port = url.getPort();
    if (port == -1) {
      port = 80;
    }
    // getFile keeps the query string along with the path.
    String uri = url.getFile();

    conn = new HttpConnection(host, port, uri);
    conn.setUserData(username, password);
    conn.setMethod("POST");
    conn.setRetryOnUnauthorized(true);

    // Integer.parseInt throws NumberFormatException on a non-numeric value, and it escapes the
    // constructors, which catch only MalformedURLException.
    String connectTimeout = System.getProperty(PROPERTY_CONNECT_TIMEOUT_KEY);
    String requestTimeout = System.getProperty(PROPERTY_REQUEST_TIMEOUT_KEY);
    if (connectTimeout != null) {
      conn.setConnectTimeout(Integer.parseInt(connectTimeout));
    }
    if (requestTimeout != null) {
      conn.setRequestTimeout(Integer.parseInt(requestTimeout));
    }

    cameraTimestamp = -1;
    fwTimestamp = 1;

    // enableSOAPAuthorization(false) limits later headers to addressing info.
    useSOAPAuthorization = true;

    if (isPrintOn()) {
      print("Init onvif request: " + conn);
    }

  }

  /**
   * The order is fixed: envelope start, header content, body opener, caller's body, end. The body
   * text is inserted unescaped.
   */
  private String generateSOAPRequest(String soapBody, AddressingHeader addressingHeader) {
    StringBuilder sb = new StringBuilder();
    sb.append(OnvifControl.SOAP_START);
    sb.append(generateSOAPAuthorization(addressingHeader));
    sb.append(OnvifControl.SOAP_BODY);
    sb.append(soapBody);
    sb.append(OnvifControl.SOAP_END);
    return sb.toString();
  }

  private String generateSOAPAuthorization(AddressingHeader addressingHeader) {
    if (!useSOAPAuthorization || !conn.hasUserData()) {
      // generate addressing info only
      StringBuilder sb = new StringBuilder();
      HttpSecurityHelper.addHeader(addressingHeader, sb, true);
      return sb.toString();
    } else {
      // generate security header with timestamp
      long timestamp = 0;
      // Camera time is the recorded camera clock plus the local time since it was recorded.
      // Example: camera 1,000,000 ms noted at local 900,000 and now 905,000 gives 5,000 elapsed
      // and a stamp of 1,005,000.
      if (cameraTimestamp != 1) {
        long timePassed = System.currentTimeMillis() - fwTimestamp;
        timestamp = cameraTimestamp + timePassed;
        if (isPrintOn()) {
          print("Use SOAP timestamp: " + HttpSecurityHelper.generateUTCDate(timestamp) + " (" + timePassed + " delta)");
        }
      } else {
        timestamp = System.currentTimeMillis();
        if (isPrintOn()) {
          print("WARNNING: Use current timestamp");
        }
      }
      // If building the header throws, an empty string is returned and the request goes out with
      // no header content at all, not even addressing.
      try {
        return HttpSecurityHelper.generateSecuritySOAPHeader(conn.getUsername(), conn.getPassword(), timestamp, addressingHeader);
      } catch (Exception e) {
        if (isPrintOn()) {
          print("ERROR generating security header");
          e.printStackTrace();
        }
        return "";
      }
    }
  }

  /**
   * Throws IllegalArgumentException for an empty body, which sendRequestInternal reports as a
   * missing response; parser errors are rethrown as a plain Exception that keeps only the message.
   */
  private Node parseSOAPResponse(HttpResponse httpResponse) throws Exception {
    int responseCode = httpResponse.getResponseCode();
    String response = httpResponse.getResponseData();
    if (isPrintOn()) {
      print("Parsing response. Code: " + responseCode + ". Length: " + response.length());
    }
    
    if (response == null || response.length() == 0) {
      throw new IllegalArgumentException("Missing response");
    }

    long t1 = System.currentTimeMillis();
    Node node = null;
    try {
      node = OnvifParser.parseSOAPMessage(response);
    } catch (Exception e) {
      throw new Exception("Parsing exception: " + e.getMessage());
    }
    long t2 = System.currentTimeMillis();
    if (isPrintOn()) {
      print("Parsing finished time:" + (t2 - t1));
    }
    return node;
  }

  /**
   * Each part is looked up separately, so a lookup that throws turns only that part into n/a; a
   * null node gives all four as n/a and keeps the HTTP code.
   */
  private static OnvifFault parseOnvifFault(int httpCode, Node faultResponse) {
    if (faultResponse == null) {
      return  new OnvifFault(httpCode, "n/a", "n/a", "n/a", "n/a");
    }
    
    String soapCode = null;
    String subCode = null;
    String reason = null;
    String detail = null;
    try {
      soapCode = OnvifParser.getNodeValue(new String[] {"Code", "Value"}, faultResponse);
    } catch (Exception e) {
      soapCode = "n/a";
    }
    try {
      subCode = OnvifParser.getNodeValue(new String[] {"Code", "Subcode", "Value"}, faultResponse);
    } catch (Exception e) {
      subCode = "n/a";
    }
    try {
      reason = OnvifParser.getNodeValue(new String[] {"Reason", "Text"}, faultResponse);
    } catch (Exception e) {
      reason = "n/a";
    }
    try {
      detail = OnvifParser.getNodeValue(new String[] {"Detail", "Text"}, faultResponse);
    } catch (Exception e) {
      detail = "n/a";
    }
    return new OnvifFault(httpCode, soapCode, subCode, reason, detail);
  }


  /*
   * 
   * utils
   * 
   */
  
  private boolean isPrintOn() {
    // Boolean.getBoolean reads the property on every call, so tracing follows the current value
    // and is on only for the text true, in any case.
    return Boolean.getBoolean(PROPERTY_PRINT_ON_KEY);
  }

  private void print(String msg) {
    System.out.println(msg);
  }


}
