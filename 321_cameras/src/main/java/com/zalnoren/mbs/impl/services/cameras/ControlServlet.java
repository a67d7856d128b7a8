/*
 * Proxies camera still images, live video and stored recordings to HTTP clients, for request paths
 * of the form /<action>/<cameraID>. service hands each request to PrivilegedRunner, which calls
 * back into dispatchPrivileged and then service0. service0 parses the path, looks up the camera,
 * resolves the user from the session or the Authorization header, and runs the policy check. It
 * then branches to proxyImage, proxyVideo or proxyRecord. Those ask the camera for a control and a
 * source URL, then copy bytes to the client through push or proxyCameraImage. The constructor
 * initialises policyInvoker and proxyConfig, which close() later releases.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.cameras.util.HttpStreamRequest;
import com.zalnoren.mbs.services.cameras.util.HttpStreamResponse;
import com.zalnoren.mbs.services.cameras.util.HttpUtil;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;

public class ControlServlet extends HttpServlet implements CameraConstants, PrivilegedDispatcher {
  
  private static final String ERROR_PARAMS = "Invalid request! Expected /<path>/<action>/<cameraID>?<params>, where <action> is either 'image', 'video' or 'record', and <cameraID> is a long value of valid camera id";

  final static String ACTION_RECORD = "record";
  
  final static String ACTION_IMAGE = "image";
  
  final static String ACTION_VIDEO = "video";

  private static int[] CODE_200 = { 200 }; 
  
  private static int[] CODE_200_304 = { 200, 304 };
  
  private final CamerasManager camerasManager;
  
  private final BundleContext context;
  
  private final PolicyInvoker policyInvoker;
  
  /**
   * Not final because close() sets it to null; it supplies defCtx for authentication in getUser
   * and the values returned by getProxyURL and getGWHost.
   */
  private ControlServletConfig proxyConfig;
  
  /**
   * The config is created first and receives this servlet; the policy invoker is initialised
   * against the bundle context and stays live until close() calls deInitPolicyInvoker.
   */
  ControlServlet(BundleContext context,CamerasManager cameraManager){
    proxyConfig = new ControlServletConfig(context,this);
    this.camerasManager = cameraManager;
    this.context = context;
    this.policyInvoker = new PolicyInvoker();
    this.policyInvoker.initPolicyInvoker(context);
  }
  
  /**
   * Returns the user stored in the session, or null. When no user is stored and an Authorization
   * header is present, the header is checked by defCtx.handleSecurity (with a null response), and
   * the session attribute is read again afterwards. The result stays null when there is no header,
   * no defCtx, or the check fails. getSession() creates a session if none exists.
   */
  private String getUser(HttpServletRequest request) throws IOException {
    //first check for a previously logged in user
    HttpSession session = request.getSession();
    String remoteUser = (String)session.getAttribute(HttpContext.REMOTE_USER);
    if (remoteUser == null) { // not previously logged in
      // check for Authorization header
      if (request.getHeader("Authorization") != null) {
        HttpContext defCtx = proxyConfig.defCtx;
        if (defCtx != null && defCtx.handleSecurity(request, null)) {
          remoteUser = (String)session.getAttribute(HttpContext.REMOTE_USER);
        }
      }
    }
    return remoteUser;
  }
  
  /**
   * Overrides service, so every HTTP method reaches service0. That happens through
   * PrivilegedRunner, with this servlet as dispatcher and id SERVLET. Exceptions are only logged
   * here, so no error status is written at this level.
   */
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    try {
      PrivilegedRunner.doPrivileged(null, this, SERVLET, req, resp, null, null);
    } catch (Exception e) {
      Logger.error("[StatusManager] Exception handling cameras status.", e);
    }
  }
  
  private static final int SERVLET = 0;
  
  /**
   * Callback from PrivilegedRunner: param1 and param2 carry the request and response. Only SERVLET
   * is handled; any other id does nothing. The return value is always null.
   */
  public Object dispatchPrivileged(int id, Object param1, Object param2, Object param3, Object param4) throws Exception {
    switch (id) {
    case SERVLET: {
      HttpServletRequest req = (HttpServletRequest)param1;
      HttpServletResponse resp = (HttpServletResponse)param2;
      service0(req, resp);
      break;
    }
    }
    return null;
  }
  
  protected void service0(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if(Logger.isDebugOn()) Logger.debug("Proxy request from ["+req.getRemoteHost()+"] for "+req.getRequestURI() + " Session: " + req.getSession().getId(), null);
    String pathInfo = req.getPathInfo();
    
    // check for no path info
    if(pathInfo == null || pathInfo.length() < 2) {
      sendPlainResponse(resp, 200, "proxy is running");
      return;
    }

    String action = null;
    String cam = null;
    
    // For "/image/42" this yields action "image" and cam "42"; tokens after the second are
    // ignored. A single token such as "/image" leaves both null, which gives the 400 below.
    StringTokenizer st = new StringTokenizer(pathInfo, "/");
    if (st.countTokens() > 1) {
      action = st.nextToken();
      cam = st.nextToken();
    }
    
    if (action == null || action.length() == 0 || cam == null || cam.length() == 0) {
      sendPlainResponse(resp, 400, "Bad request");
      return;
    }
    
    // -1 doubles as the "not parsed" marker: a non-numeric id leaves it unchanged. A literal "-1"
    // in the path is therefore also reported as missing.
    long camID = -1;
    Camera camera = null;
    
    try {
      camID = Long.parseLong(cam);
    } catch (Exception e) {}

    if (camID == -1) {
      sendPlainResponse(resp, 400, "No camera ID specified");
      return;
    }
    
    // A null camera is a client error (400); an exception from the manager becomes a 500 carrying
    // its message.
    try {
      camera = this.camerasManager.getCamera(camID);
      if(camera == null) {
        sendPlainResponse(resp, 400, "Invalid camera ID: " + cam);
        return;
      }
    } catch (Exception e) {
      sendPlainResponse(resp, 500, e.getMessage());
      return;
    }

    try {
      final String username = getUser(req);
      String cameraAddress = CameraUtil.getCameraHost(camera);
      // The policy check runs before the action is looked at, so even an unsupported action is
      // only reported to users who pass it. A SecurityException from here maps to 403 below.
      policyInvoker.checkPolicyAdmin(camera.getCameraID(), cameraAddress, username, null);

      if(ACTION_IMAGE.equals(action)) {
        proxyImage(req, resp, camera);
      } else if (ACTION_VIDEO.equals(action)) {
        proxyVideo(req, resp, camera);
      } else if (ACTION_RECORD.equals(action)) {
        proxyRecord(req, resp, camera);
      } else {
        sendPlainResponse(resp, 400, "Unsupported action: " + action);
      }
    } catch (IOException ex) {
      if(Logger.isDebugOn()) Logger.debug(req.getPathInfo(), ex);
    } catch (SecurityException ex) {
      if(Logger.isDebugOn()) Logger.debug(req.getPathInfo(), ex);
      sendPlainResponse(resp, 403, "Forbidden");
    } catch (Exception ex) {
      if(Logger.isDebugOn()) Logger.debug(req.getPathInfo(), ex);
      sendPlainResponse(resp, 500, ex.getMessage());
    }
    
  }
  
  private void proxyImage(HttpServletRequest req, HttpServletResponse resp, Camera camera) throws IOException, CameraException {

    if(Logger.isDebugOn()) Logger.debug("Proxy image from camera #"+camera.getCameraID()+" to " + req.getRemoteHost(), null);

    StillImageControl control = (StillImageControl)CameraUtil.getCameraControl(camera, StillImageControl.class);
    
    if(control == null) {
      sendPlainResponse(resp, 400, "Camera #"+camera.getCameraID()+" doesn't support ImageControl!");
      return;
    }
    
    // Parameters are first flattened by getParameterMap, so single values become Strings, then
    // converted by CameraUtil.typifyParameters before the control builds the URL.
    Map map = CameraUtil.typifyParameters(ControlServlet.getParameterMap(req), 1);

    URL url = null;
    try {
      if (Logger.isDebugOn()) Logger.debug("Get image url to proxy from camera #" + camera.getCameraID() + " Parms: " + map, null);
      url = control.getImageURL(map);
    } catch (Exception e) {
      sendPlainResponse(resp, 400, "Error get image url from Camera #" + camera.getCameraID() + " Parms: " + map + ". Reason: " + e.getMessage());
      return;
    }
    
    if(url == null) {
      sendPlainResponse(resp, 400, "Error get image url from Camera #" + camera.getCameraID() + " Parms: " + map);
      return;
    }
    
    if (Logger.isDebugOn()) Logger.debug("Image url to proxy from camera #" + camera.getCameraID() + " Parms: " + map + ": " + url, null);

    // Cache headers must be set before proxyCameraImage starts copying camera headers and body,
    // because the response may be committed once bytes flow.
    disableCache(resp);

    proxyCameraImage(camera, url, req, resp);
  }
  
  private void proxyVideo(HttpServletRequest req, HttpServletResponse resp, Camera camera) throws IOException, CameraException {
    if(Logger.isDebugOn()) Logger.debug("Proxy video from camera #" + camera.getCameraID() + " to " + req.getRemoteHost(), null);

    VideoControl control = (VideoControl)CameraUtil.getCameraControl(camera, VideoControl.class);
    
    if(control == null) {
      sendPlainResponse(resp, 400, "Camera #"+camera.getCameraID()+" doesn't support VideoControl!");
      return;
    }
    
    if(!camera.isConnected()) {
      sendPlainResponse(resp, 500, "Camera #"+camera.getCameraID()+" is not connected!");
      return;
    }
    
    VideoServer videoServer = null;
    try {
      // The servlet API requires setBufferSize before any content is written, so it comes first. A
      // 1024-byte buffer makes video frames reach the client in small chunks.
      resp.setBufferSize(1024);
      disableCache(resp);
      videoServer = new VideoServer(this.context,req, resp, camera, control);
      videoServer.push();
    } finally {
      if(videoServer != null) videoServer.stop();
    }
  }

  private void proxyRecord(HttpServletRequest req, HttpServletResponse resp, Camera camera) throws IOException, CameraException {
    if (Logger.isDebugOn()) Logger.debug("Proxy record from camera #" + camera.getCameraID() + " to " + req.getRemoteHost(), null);
    
    RecordControl control = (RecordControl) CameraUtil.getCameraControl(camera, RecordControl.class);

    if(control == null) {
      sendPlainResponse(resp, 400, "Camera #" + camera.getCameraID() + " doesn't support RecordControl!");
      return;
    }

    // Unlike proxyImage, the flattened map is passed to the record untyped.
    Map map = ControlServlet.getParameterMap(req);

    String recordId = req.getParameter("record.id");
    String storagePid = req.getParameter("record.storage.pid");

    // Both ids come straight from the query string and may be null when absent; a null record
    // yields 404 with no body.
    Record r = control.getRecord(recordId, storagePid);

    if (r == null) {
      Logger.error("There is not such record: " + recordId + " from storage: " + storagePid, null);
      sendPlainResponse(resp, 404, null);
      return;
    }

    URL url = r.getURL(map);
    
    if(url == null) {
      Logger.error("Record " + recordId + " URL is null!", null);
      sendPlainResponse(resp, 404, null);
      return;
    }

    String filename = r.getName();
    String container = r.getContainer();

    // Appends the container as an extension only when the name does not already end with it:
    // "clip1" with "mp4" becomes "clip1.mp4", while "clip1.mp4" is kept as is. The check has no
    // dot, so "clipmp4" is also kept.
    if(container != null && !filename.endsWith(container)) {
      filename = filename + "." + container;
    }

    InputStream is = null;
    try {
      URLConnection conn = url.openConnection();
      // Credentials derived from the camera are sent as Basic authorization when HttpUtil produces
      // them; any failure to connect or open the stream is answered with 404 and the exception
      // message.
      String basicAuth = HttpUtil.generateBasicAuthorization(camera);
      if(basicAuth != null) {
        conn.setRequestProperty("Authorization", basicAuth);
      }
      is = conn.getInputStream();
    } catch(Exception e) {
      sendPlainResponse(resp, 404, e.getMessage());
      return;
    }
    
    try {
      if(Logger.isDebugOn()) Logger.debug("Push record: " + r.getId() + ". URL: " + url + " File: " + filename, null);
      resp.setHeader("Content-Disposition", "form-data; filename=" + filename);
      // The content type is taken from the record's properties and is set only when present, so
      // otherwise the container default applies.
      String recordContentType = (String) r.getProperties().get("record.contentType");
      if (recordContentType != null) {
        resp.setHeader("Content-Type", recordContentType);
      }
      // Errors during copying are only logged, because status and headers may already have reached
      // the client; the camera stream is closed in the finally block either way.
      push(is, resp.getOutputStream(), resp);
    } catch (Exception e) {
      Logger.error("Error push record! " + r, e);
    } finally {
      if(is != null) is.close();
    }
  }
  
  /**
   * Sets the no-cache headers, text/plain and the status. A body is written only when msg is
   * non-null; the buffer is then flushed and the writer closed, which ends the response. With a
   * null msg, only status and headers are set.
   */
  protected static void sendPlainResponse(HttpServletResponse resp, int code, String msg) throws IOException {
    if(Logger.isDebugOn()) Logger.debug("Return HTTP reponse code: "+code+ ". Message: " + msg, null);
    disableCache(resp);
    resp.setContentType("text/plain");
    resp.setStatus(code);
    if(msg != null) {
      PrintWriter writer = resp.getWriter();
      try {
        writer.print(msg);
        resp.flushBuffer();
      } finally {
        try{writer.close();}catch (Exception e){}
      }      
    }
  }
  
  /**
   * Rewrites the request's own parameter map in place: one-element String[] values become plain
   * Strings, while multi-valued ones stay arrays. For "?a=1&b=2&b=3" the result maps a to "1" and
   * b to {"2","3"}. Replacing values of existing keys does not change the key set being iterated.
   */
  final static Map getParameterMap(HttpServletRequest req) {
    Map props = req.getParameterMap();
    
    // Parameter Map contains String[] values.
    Iterator i = props.keySet().iterator();
    
    while(i.hasNext()) {
      String key = (String) i.next();
      Object val = props.get(key);
      if(val instanceof String[]) {
        String[] arr = (String[])val;
        if(arr.length == 1) {
          props.put(key, arr[0]);
        }
      }
    }
    
    return props;
  }
  
  /**
   * Non-HTTP URLs are read directly through URLConnection. HTTP(S) URLs go through
   * sendHttpCameraRequest: a camera 304 is passed on as a bare status, any other non-200 code as a
   * status with no body, and 200 is streamed with push. Unlike proxyCameraImage, it ignores
   * content-length and leaves the response stream open.
   */
  protected static void proxyHttpCamera(Camera camera, URL source, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    InputStream in = null;
    HttpStreamResponse streamResponse = null;
    String protocol = source.getProtocol();
    if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
      URLConnection conn = source.openConnection();
      in = conn.getInputStream();
    } else {
      try {
        streamResponse = sendHttpCameraRequest(camera, source, req, resp);
      } catch (Exception e) {
        if(streamResponse != null) streamResponse.close();
        sendPlainResponse(resp, 500, e.getMessage());
        return;
      }
      int responseCode = streamResponse.getCode();
      if(responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        if(Logger.isDebugOn()) Logger.debug("Return HTTP reponse code: "+responseCode, null);
        streamResponse.close();
        resp.setStatus(responseCode);
        return;
      } else if(responseCode != HttpURLConnection.HTTP_OK) {
        streamResponse.close();
        sendPlainResponse(resp, responseCode, null);
        return;
      }
      
      in = streamResponse.getInputStream();
    }
      
    try {
      if(Logger.isDebugOn()) Logger.debug("start push from camera #"+camera.getCameraID()+" source: " + source, null);
      push(in, resp.getOutputStream(), resp);
    } catch(Exception e) {
      if(Logger.isDebugOn()) Logger.debug("error push from camera #"+camera.getCameraID() + " source: " + source + ". Reason: " + e.getMessage(), e);
    } finally {
      if(Logger.isDebugOn()) Logger.debug("finish push from camera #"+camera.getCameraID() + " source: " + source, null);
      if(streamResponse != null) streamResponse.close();
    }

  }
  
  /**
   * Same request and status handling as proxyHttpCamera, but when the camera sends a
   * content-length, exactly that many bytes are copied. The response output stream is always
   * closed at the end.
   */
  protected static void proxyCameraImage(Camera camera, URL source, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    InputStream in = null;
    HttpStreamResponse streamResponse = null;
    String contentLengthHeader = null;
    String protocol = source.getProtocol();
    if(!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) {
      URLConnection conn = source.openConnection();
      in = conn.getInputStream();
    } else {
      try {
        streamResponse = sendHttpCameraRequest(camera, source, req, resp);
      } catch (Exception e) {
        if(streamResponse != null) streamResponse.close();
        sendPlainResponse(resp, 500, e.getMessage());
        return;
      }
      int responseCode = streamResponse.getCode();
      if(responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        if(Logger.isDebugOn()) Logger.debug("Return HTTP reponse code: "+responseCode, null);
        streamResponse.close();
        resp.setStatus(responseCode);
        return;
      } else if(responseCode != HttpURLConnection.HTTP_OK) {
        streamResponse.close();
        sendPlainResponse(resp, responseCode, null);
        return;
      }
      
      in = streamResponse.getInputStream();
      // Read only on the HTTP path, so non-HTTP sources always fall back to push.
      contentLengthHeader = streamResponse.getHeaderValue("content-length");
    }
      
    try {
      if(Logger.isDebugOn()) Logger.debug("start push from camera #"+camera.getCameraID()+" source: " + source, null);
      if(contentLengthHeader != null) {
        // A malformed header makes parseInt throw; the catch below only logs it, and the finally
        // block still closes both streams.
        int contentLength = Integer.parseInt(contentLengthHeader);
        OutputStream out = resp.getOutputStream();
        if(Logger.isDebugOn()) Logger.debug("Pushing with content-length : " + contentLength, null);
        int bufferSize = ControlServletConfig.getProxyVideoBuffer()*1024;
        byte[] buffer = new byte[bufferSize];
        BufferedInputStream bis = new BufferedInputStream(in);
        int read = 0;
        while(contentLength > 0) {
          // Each read is capped by the bytes still owed. With a 4096-byte buffer and a length of
          // 5000, the first read asks for 4096 and the second for 904, after which contentLength
          // reaches 0.
          read = bis.read(buffer,0, (contentLength < bufferSize) ? contentLength : bufferSize);
          // If the camera closes early, copying stops with fewer bytes sent than announced.
          if(read == -1) {
            break;
          }
          contentLength -= read;
          out.write(buffer, 0, read);
          out.flush();
        }
      } else {
        push(in, resp.getOutputStream(), resp);
      }
    } catch(Exception e) {
      if(Logger.isDebugOn()) Logger.debug("error push from camera #"+camera.getCameraID() + " source: " + source + ". Reason: " + e.getMessage(), e);
    } finally {
      if(Logger.isDebugOn()) Logger.debug("finish push from camera #"+camera.getCameraID() + " source: " + source, null);
      if(streamResponse != null) streamResponse.close();
      resp.getOutputStream().close();
    }

  }
  
  /**
   * Copies every client header except host, transfer-encoding and authorization onto the camera
   * request, so the client's credentials are not forwarded. After sending, it copies every camera
   * response header except host and transfer-encoding onto the client response with addHeader.
   * This happens before callers inspect the status, so 304 and error replies also carry the
   * camera's headers.
   */
  protected static HttpStreamResponse sendHttpCameraRequest(Camera camera, URL source, HttpServletRequest request,  HttpServletResponse response) throws IOException {

    HttpStreamRequest cameraStreamRequest = HttpUtil.createCameraHttpStreamRequest(camera, source);
    HttpStreamResponse streamResponse = null;
    
    StringBuffer reqsb = new StringBuffer();
    
    for(Enumeration e = request.getHeaderNames(); e != null && e.hasMoreElements();) {
      String key = (String)e.nextElement();
      String val = request.getHeader(key);
      // Host and transfer-encoding are dropped in both directions so the forwarded connection's
      // own values are not overridden.
      if(key != null && val != null && !key.equalsIgnoreCase("host") && !key.equalsIgnoreCase("transfer-encoding") && !key.equalsIgnoreCase("authorization")) {
        reqsb.append("\r\n").append(key).append("=").append(val);
        cameraStreamRequest.addRequestHeader(key, val);
      }
    }

    if(Logger.isDebugOn()) Logger.debug("copy request headers client-->camera for url:  " + source + " " + reqsb, null);
    if(Logger.isDebugOn()) Logger.debug("sending request: " + cameraStreamRequest, null);

    streamResponse = cameraStreamRequest.sendRequest();

    if(Logger.isDebugOn()) Logger.debug("received response : " + streamResponse, null);

    Map responseHeaders = streamResponse.getHeaders();
    if(responseHeaders != null) {
      
      StringBuffer ressb = new StringBuffer();
      
      for(Iterator iter = responseHeaders.keySet().iterator(); iter.hasNext();) {
        String key = (String)iter.next();
        String val = (String)responseHeaders.get(key);
        if(!key.equalsIgnoreCase("host") && !key.equalsIgnoreCase("transfer-encoding")) {
          ressb.append("\r\n").append(key).append("=").append(val);
          response.addHeader(key, val);
        }
      }

      if(Logger.isDebugOn()) Logger.debug("copy response headers camera-->client for url:  " + source + " " + ressb, null);
    }

    return streamResponse;
  }
    
  /**
   * Expires 0 is the epoch, so the response is already expired; together with the no-cache
   * headers, clients refetch every image. Connection: close asks the client not to reuse the
   * connection.
   */
  private static void disableCache(HttpServletResponse response) {
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setDateHeader("Expires", 0);
    response.setHeader("Connection", "close");
  }
  
  /**
   * Copies until end of stream, flushing after every chunk so streamed data reaches the client at
   * once. The buffer size is the configured value times 1024 bytes. Neither stream is closed here;
   * callers own both.
   */
  static void push(InputStream is, OutputStream os, HttpServletResponse response) throws IOException {
    int bufferSize = ControlServletConfig.getProxyVideoBuffer()*1024;
    byte[] buffer = new byte[bufferSize];
    BufferedInputStream bis = new BufferedInputStream(is);
    int read = 0;
    while((read = bis.read(buffer, 0, bufferSize)) != -1) {
      os.write(buffer, 0, read);
      os.flush();
    }
  }
  
  /**
   * pathOnly chooses between the config's path-only and full proxy URL.
   */
  protected String getProxyURL(boolean pathOnly) {
    return pathOnly ? proxyConfig.getPathProxyURL() : proxyConfig.getFullProxyURL();
  }
  
  protected String getGWHost() {
    return proxyConfig.getGWHost();
  }
  
  /**
   * The config is closed only once: nulling it makes a second call skip that step, although the
   * policy invoker is deinitialised on every call.
   */
  void close() {
    this.policyInvoker.deInitPolicyInvoker();
    if(proxyConfig != null) {
      proxyConfig.close();
      proxyConfig = null;
    }
  }

  /**
   * Works on a copy, so the caller's map is unchanged. Width and height are always removed first,
   * and are put back only when both were present and a list is given. The list holds flat pairs
   * {w0,h0,w1,h1,...}, and the pair with the smallest |dw|+|dh| wins; on a tie the earlier pair
   * stays. For 700x500 against {640,480,1280,720}, the scores are 60+20=80 and 580+220=800, so
   * 640x480 is chosen.
   */
  final static Map findClosestResolution(Map parameters, int[] supportedResolutions) {
    parameters = new HashMap(parameters);
    Integer width = (Integer)parameters.remove("width");
    Integer height = (Integer)parameters.remove("height");
    if(null != width && null != height) {
      if(null == supportedResolutions) {
        return parameters;
      }

      // find best resolution
      int weight = Integer.MAX_VALUE, index = 0, size = supportedResolutions.length;
      for(int i = 0; i + 1 < size; i += 2) {
        int w = supportedResolutions[i] - width.intValue();
        int h = supportedResolutions[i+1] - height.intValue();
        int _weight = Math.abs(w) + Math.abs(h);
        if(_weight < weight) {
          weight = _weight;
          index  = i;
        }
      }

      parameters.put("width",  new Integer(supportedResolutions[index]));
      parameters.put("height", new Integer(supportedResolutions[index+1]));
    }

    return parameters;
  }

  /**
   * if 'format' property is not found in parameters the first supported one is searched
   * resolutions for selected format are obtained and 'best' is found
   */
  static Map findClosestResolution(Map parameters, StillImageControl control) {
    // The chosen format is not written back into the parameters. If any lookup throws,
    // supportedResolutions stays null, and the overload then returns the parameters with width and
    // height removed.
    String format = (String)parameters.get("image.format");
    int[] supportedResolutions = null;
    try {
      if(null == format) {
        String[] ret = control.getSupportedFormats();
        if(null != ret && ret.length > 0) {
          format = ret[0];
        }
      }

      if(null != format) {
        supportedResolutions = control.getSupportedResolutions(format);
      }
    } catch(Throwable t) {
      if(Logger.isDebugOn()) Logger.debug("findClosestResolution(): problem getting resolutions", t);
    }
    Map ret = findClosestResolution(parameters, supportedResolutions);
    if(Logger.isDebugOn()) Logger.debug("findClosestResolution(): "+parameters+" -> "+ret, null);
    return ret;
  }
}
