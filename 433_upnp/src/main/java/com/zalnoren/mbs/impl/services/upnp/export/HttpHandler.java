/*
 * Answers HTTP requests for exported UPnP devices by dispatching on the request method. GET
 * returns device description XML, service description XML, device resources and icons. POST and
 * M-POST pass SOAP control calls and state-variable queries to the control manager. SUBSCRIBE and
 * UNSUBSCRIBE pass to the event manager. Each request reads the shared static cache and managers
 * from SSDPClient into locals, and stays silent when a needed one is null. Responses are written
 * as raw bytes: status line, date, CRLF, header lines, an empty line, then the body. Failures are
 * logged, not rethrown.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.util.http.UPnPHttpCommandHandler;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.osgi.service.upnp.UPnPIcon;

/**
 * A http request handler used to serve the structure of a device,
 * its services and icons, and to dispatch control and event subscription requests.
 */


public class HttpHandler implements UPnPHttpCommandHandler
{  
  /**
   * Ends each header line; two in a row end the header block.
   */
  private final static byte[] RN = "\r\n".getBytes();
  
  /**
   * Path prefixes and suffixes that select the GET branch, e.g. "/description/<udn>/DCPD.XML" or
   * "/scpd/<udn>/<service id>/SCPD.XML".
   */
  private final static String DCPD_ALIAS  = "/description/";
  private final static String DCPD_XML    = "/DCPD.XML";  
  private final static String SCPD_ALIAS  = "/scpd/";
  private final static String SCPD_XML    = "/SCPD.XML";
  private final static String RES_ALIAS   = "/resource/";
  private final static String ICON_ALIAS  = "/icons/";
  /**
   * Marker in an M-POST MAN header; the text after it is the prefix of the SOAPACTION header name.
   */
  private final static String NS = "ns="; 
  /**
   * Default JVM locale, lowercased, with '_' replaced by '-', e.g. en_US gives "en-us". A
   * CONTENT-LANGUAGE header is sent only when the request's locale differs from this.
   */
  private final static String DEFAULT_LOCALE = new StringBuilder(Locale
      .getDefault().toString().toLowerCase()).toString().replace('_', '-');

  /**
   * Header prefix that ends with the CONTENT-LENGTH name, so callers append the decimal length
   * right after it and then CRLF.
   */
  private final static byte[] RESPONSE_CONTENT_TYPE_LENGTH = ("CONTENT-TYPE: text/xml; "
      + "charset=\"utf-8\"\r\n" + "CONTENT-LENGTH: ").getBytes();
  
  /**
   * This method is used to parse the request from the http client.
   * 
   */
  public void parseRequest(final HttpSession sess)
  {
    // Dispatch uses a trimmed, uppercased copy, but each run method re-checks the raw command
    // string case-sensitively, so e.g. a lowercase "get" reaches runGet and gets no reply. Methods
    // not listed here get no response from this handler.
    String cmd = sess.getCommandString().trim().toUpperCase();
    
    if (cmd.startsWith("GET")) // get request
    {
      runGet(sess);
    } 
    else if (cmd.startsWith("POST") || cmd.startsWith("M-POST")) // post
    { 
      runPost(sess);
    } 
    else if (cmd.startsWith("SUBSCRIBE") || cmd.startsWith("UNSUBSCRIBE")) 
    {
      runSubscribe(sess);
    }
  }

  /**
   * This method is used to parse a GET request.
   * 
   */
  public void runGet(final HttpSession sess)
  {
    try
    {
      // Each method sets its own timeout: GET 1500, POST 3000, SUBSCRIBE 500.
      sess.setSoTimeout(1500);
      if (sess.getCommandString().startsWith("GET"))
      {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
        {
          Logger.trace(0, "HttpHandler.java", 88, "HttpHandler", "runGet", "GET request accepted from "
              + sess.getRemoteInetAddress().getHostAddress() + "\r\n"
              + "User Agent: " + sess.getHeaders().get("USER-AGENT"), null);      
        }
        OutputStream os;
        String resource = null;
        String locale = null;
        try
        {
          // The resource is the text between the first space and "HTTP", e.g. "GET
          // /scpd/a/b/SCPD.XML HTTP/1.1" gives "/scpd/a/b/SCPD.XML". If "HTTP" is missing, the
          // substring throws and a 400 is written. The resource then stays null, so none of the
          // branches below run.
          resource = sess.getCommandString().substring(
              sess.getCommandString().indexOf(' '),
              sess.getCommandString().indexOf("HTTP"))
                .trim();
        }
        catch (final StringIndexOutOfBoundsException siobe)
        {
          os = sess.getOutputStream();
          os.write(HttpServer.httpBadRequest);
          os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
          os.write(RN);
          os.write(RN);
          
          Logger.trace(2, "HttpHandler.java", 101,
              "HttpHandler", "runGet",
              "Bad request! Command: " + sess.getCommandString(), null);
          
        }
        
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
        {
          Logger.trace(
              0,
              "HttpHandler.java",
              103,
              "HttpHandler",
              "runGet",
              "Resource: " + resource, null);
        }
        // The whole Accept-Language value is used as the locale, q-values and all, and may be
        // echoed back in CONTENT-LANGUAGE.
        locale = (String) sess.getHeaders().get("ACCEPT-LANGUAGE");
        locale = locale == null ? DEFAULT_LOCALE : locale;
        
        if (resource != null && resource.length() > 0)
        {
          // One read of the shared cache is used for the whole request; when it is null, nothing
          // is written.
          final Cache cacheLocal = SSDPClient.cache;
          if (null != cacheLocal)
          {
            if (resource.startsWith(DCPD_ALIAS)
                && resource.endsWith(DCPD_XML))
            {
              // The UDN lies between the prefix and the suffix, e.g.
              // "/description/uuid:1234/DCPD.XML" gives i=13 and the UDN "uuid:1234".
              int i = DCPD_ALIAS.length();
              int j = resource.indexOf(DCPD_XML);
              String udn = resource.substring(i, j);
              
              ExportedDevice entry = cacheLocal.get(udn);
              os = sess.getOutputStream();
              if (entry != null)
              {
                try
                {
                  os.write(HttpServer.httpOKBytes);
                  os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                  os.write(RN);
                  os.write(RESPONSE_CONTENT_TYPE_LENGTH);
                  // The length is computed from the same device, locale and local address that
                  // genDCPD gets below, so the two calls must stay in step or the header will not
                  // match the body.
                  os.write((XMLGenerator.getDCPDSize(
                      entry, locale, sess.getLocalInetAddress())).toString()
                          .getBytes());
                  // The CRLF comes first because the length line above has no line end yet.
                  if(!DEFAULT_LOCALE.equals(locale) ){
                    os.write(RN);
                    os.write(RESPONSE_CONTENT_LANGUAGE);
                    os.write(locale.getBytes());  
                  }
                  os.write(RN);
                  os.write(RN);
                  XMLGenerator.genDCPD(entry, os, locale, sess.getLocalInetAddress());
                } 
                catch (final IOException ex)
                {
                  // Headers may already be sent by now, so the client can get a cut-off response.
                  Logger.trace(1,
                      "HttpHandler.java",
                      133,
                      "HttpHandler",
                      "runGet",
                      "Unexpected error: " + ex, ex);
                }
              } 
              else
              {
                os.write(HttpServer.httpNotFound);
                os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                os.write(RN);
                os.write(RN);
              }
            } 
            else if (resource.startsWith(SCPD_ALIAS)
                && resource.endsWith(SCPD_XML))
            {
              int i = SCPD_ALIAS.length();
              int j = resource.indexOf(SCPD_XML);

              // After the prefix and suffix are removed, the first '/' splits the UDN from the
              // encoded service id, e.g. "uuid:1234/svc1" gives "uuid:1234" and "svc1". With no
              // '/', substring throws and the outer catch ends the request without a reply.
              resource = resource.substring(i, j).trim();
              String udn = resource
                .substring(0, resource.indexOf('/'));
              String sid = resource
                .substring(resource.indexOf('/') + 1);

              ExportedDevice entry = cacheLocal.get(udn);
              os = sess.getOutputStream();
              // Stays true for an unknown device, a device without services, or no matching id,
              // and each of these gets a 404.
              boolean notSend = true;
              
              if (entry != null)
              {
                final ExportedService[] servs = entry.getServices();
                if (servs != null && servs.length > 0)
                {
                  for (int x = 0; x < servs.length; x++)
                  {
                    if (servs[x].getEncodedID().equals(sid))
                    {
                      os.write(HttpServer.httpOKBytes);
                      os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                      os.write(RN);
                      os.write(RESPONSE_CONTENT_TYPE_LENGTH);
                      // The length comes from the cache for the device and service pair, not from
                      // the generator that writes the body.
                      os.write((cacheLocal.getDCPDSize(udn, sid)
                          .toString()).getBytes());
                      if(!DEFAULT_LOCALE.equals(locale) ){
                        os.write(RN);
                        os.write(RESPONSE_CONTENT_LANGUAGE);
                        os.write(locale.getBytes());  
                      }
                      os.write(RN);
                      os.write(RN);
                      XMLGenerator.genSCPD(servs[x], os);
                      notSend = false;
                      break;
                    }
                  }
                }
              }
              if(notSend){
                os.write(HttpServer.httpNotFound);
                os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                os.write(RN);
                os.write(RN);
              }
            } 
            else if (resource.startsWith(RES_ALIAS))
            {
              // The last '/' splits the UDN from the resource name, e.g.
              // "/resource/uuid:1234/logo.png" gives "uuid:1234" and "logo.png". Any earlier
              // slashes stay in the UDN.
              int i = RES_ALIAS.length();
              int j = resource.lastIndexOf('/');
              String udn = resource.substring(i, j);
              String resName = resource.substring(j + 1);
              
              ExportedDevice entry = cacheLocal.get(udn);
              os = sess.getOutputStream();
              InputStream iss = null;          
              // The stream is fetched inside the condition, so only extended devices that return a
              // stream for this name and locale get a 200.
              if (entry != null && entry.isExtended() && (iss = entry.getResourceInputStream(resName, locale)) != null)
              {
                os.write(HttpServer.httpOKBytes);
                os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                os.write(RN);
                os.write(RESPONSE_CONTENT_TYPE);
                
                // isNewEx chooses the locale-aware MIME type lookup.
                if(entry.isNewEx())
                  os.write(entry.getResourceMIMEType(resName, locale).getBytes());
                else
                  os.write(entry.getResourceMIMEType(resName).getBytes());
                  
                if(!DEFAULT_LOCALE.equals(locale) ){
                  os.write(RN);
                  os.write(RESPONSE_CONTENT_LANGUAGE);
                  os.write(locale.getBytes());  
                }
                
                // CONTENT-LENGTH is written only for a positive size; otherwise the header is left
                // out.
                final long contentLength = entry.getResourceSize(resName, locale);
                if(contentLength > 0){
                  os.write(RN);
                  os.write(RESPONSE_CONTENT_LENGTH);
                  os.write(String.valueOf(contentLength).getBytes());                 
                }
                
                os.write(RN);
                os.write(RN);         
                byte[] tmpBuff = new byte[4192];
                int count = 0;
                // count starts at 0, so the first pass writes nothing and only then reads. The
                // loop ends when read returns -1.
                while(count != -1){
                  os.write(tmpBuff, 0, count);
                  count = iss.read(tmpBuff);
                }
                iss.close();
              }            
              else
              {
                os.write(HttpServer.httpNotFound);
                os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                os.write(RN);
                os.write(RN);
              }
            }
            else if (resource.startsWith(ICON_ALIAS))
            {
              int i = ICON_ALIAS.length();
              int j = resource.lastIndexOf('/');
              String udn = resource.substring(i, j);
              String resName = resource.substring(j + 1);
              
              // The last path segment must be the decimal System.identityHashCode of one of the
              // device's icons, e.g. "/icons/uuid:1234/5678" serves the icon whose identity hash
              // is 5678. A parse failure is logged and leaves 0.
              int iconHash = 0;
              
              try{
                iconHash = Integer.parseInt(resName.toUpperCase().trim(), 10);
              }catch(Exception e){
                Logger.trace(1, "HttpHandler.java", 231, "HttpHandler", "runGet",
                    "An error while parsing an icon hash: " + resName, e);
              }
              
              ExportedDevice entry = cacheLocal.get(udn);
              
              os = sess.getOutputStream();
              if (entry != null)
              {
                UPnPIcon[] icons = entry.getIcons(locale);
                UPnPIcon theIcon = null;
               
                int iconIdx = 0;
                // The loop does not stop at a hit, so if two icons share the hash, the last one
                // wins.
                for(;iconIdx<icons.length;iconIdx++){
                  if (System.identityHashCode(icons[iconIdx]) == iconHash)
                  {
                    theIcon = icons[iconIdx];
                  }
                }
                
                InputStream iss = null;
                if (theIcon != null && (iss = theIcon.getInputStream()) != null)
                {
                  os.write(HttpServer.httpOKBytes);
                  os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                  os.write(RN);
                  os.write(RESPONSE_CONTENT_TYPE);
                  os.write(theIcon.getMimeType().getBytes());
                  os.write(RN);
                  os.write(RN);
                  // Same copy loop as for resources. No CONTENT-LENGTH is sent for icons.
                  byte[] tmpBuff = new byte[4192];
                  int count = 0;
                  
                  while(count != -1){                   
                    os.write(tmpBuff, 0, count);
                    count = iss.read(tmpBuff);
                  }
                  iss.close();
                }
                else
                {
                  os.write(HttpServer.httpNotFound);
                  os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                  os.write(RN);
                  os.write(RN);
                }
              }
              else
              {
                os.write(HttpServer.httpNotFound);
                os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                os.write(RN);
                os.write(RN);
              }
            }
            else{
              // Any other path prefix gets a 404 through the shared error helper.
              HttpServer.sendError(sess, HttpServer.httpNotFound);
            }
          }
        }
      }        
    }
    catch (final Throwable th)
    {
      // The error is logged only when debugging is on, and no further reply is written.
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
      {
        Logger.trace(0,
            "HttpHandler.java",
            275,
            "HttpHandler",
            "runGet",
            "An error while processing GET request.", th);
      }
    }
  }

  /**
   * This method is used to parse a POST request.
   * 
   */
  public void runPost(HttpSession sess)
  {
    try
    {
      sess.setSoTimeout(3000);
      String action = "";
      String man = "";
      String ns = "";
      
      // The target is the text between "POST" and "HTTP/". "M-POST" also contains "POST", so the
      // same call serves both methods.
      String to = Shared.extractString(sess.getCommandString(), "POST", "HTTP/");
      final String type = ((String) sess.getHeaders().get("CONTENT-TYPE"));
      
      if (sess.getCommandString().startsWith("POST"))
      {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
        {
          Logger.trace(0, "HttpHandler.java", 288, "HttpHandler", "runPost", "POST request accepted from "
              + sess.getRemoteInetAddress().getHostAddress() + "\r\n"
              + "On " + sess.getLocalInetAddress().getHostAddress(), null);         
        }
        // The SOAPACTION value keeps its double quotes, as the quoted comparison below expects.
        action = (String) sess.getHeaders().get("SOAPACTION");
      } 
      else if (sess.getCommandString().startsWith("M-POST"))
      {
        
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
        {
          Logger.trace(0, "HttpHandler.java", 291, "HttpHandler", "runPost", "M-POST request accepted from "
              + sess.getRemoteInetAddress().getHostAddress(), null);          
        }
        
        man = (String) sess.getHeaders().get("MAN");
        // For a MAN value ending in "ns=01", ns is "01" and the action is read from the header
        // "01-SOAPACTION".
        ns = man.substring(man.indexOf(NS) + NS.length());
        action = (String) sess.getHeaders().get(ns + "-" + "SOAPACTION");       
      }
      
      // A command that is neither POST nor M-POST keeps the empty action and gets a 400. A missing
      // header leaves action null, so the request ends in the catch below.
      if (action.length() < 1){
        HttpServer.sendError(sess, HttpServer.httpBadRequest);
        return;
      }
      final ControlManager controlManagerLocal = SSDPClient.ctrlMan;
      final Cache cacheLocal = SSDPClient.cache;
      if (null != controlManagerLocal && null != cacheLocal)
      {          
        // State-variable queries are matched on the exact quoted action before the content-type
        // check. The device and service come from a target such as "/control/<udn>/<service id>".
        if ("\"urn:schemas-upnp-org:control-1-0#QueryStateVariable\"".equals(action))
        {               
          String dev = Shared.extractStringT(to, "control/", "/").trim();
          String serv = to.substring(to.lastIndexOf('/') + 1).trim();         
                                 
          ExportedDevice device = cacheLocal.get(dev); 
          
          ExportedService[] servs = device.getServices();
          if (servs != null && servs.length > 0)
          {
            for (int i = 0; i < servs.length; i++)
            {
              if (servs[i].getEncodedID().equals(serv))
              {
                controlManagerLocal.query(sess, servs[i]);
                return;
              }
            }   
          }
          HttpServer.sendError(sess, HttpServer.httpNotFound);
          return;
        }
        // Other actions need a text/xml content type and a control path; anything else gets a 400.
        if (type.indexOf("text/xml") != -1
            && (to.startsWith("/control/") || to.startsWith("control/")))
        {
          // The action name lies between '#' and the closing quote, e.g.
          // "\"urn:x:service:Y:1#Play\"" gives "Play".
          final String actionName = Shared.extractStringT(action, "#", "\"");                
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
          {
            Logger.trace(0, "HttpHandler.java", 309, "HttpHandler", "runPost", "HttpHandler::runPost - Action Name = "
                + actionName, null);
          }
          String dev = Shared.extractStringT(to, "control/", "/").trim();
          
          // The service id is whatever follows the last '/' of the target.
          String serv = to.substring(to.lastIndexOf('/') + 1).trim();               
                     
          ExportedDevice device = cacheLocal.get(dev);
              
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
          {
            Logger.trace(0, "HttpHandler.java", 313, "HttpHandler", "runPost", "HttpHandler::runPost - device  = "
                + device.getUDN(), null);
          }
          ExportedService[] servs = device.getServices();
          if (servs != null && servs.length > 0)
          {
            for (int i = 0; i < servs.length; i++)
            {
              if (servs[i].getEncodedID().equals(serv))
              {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                {
                  Logger.trace(0, "HttpHandler.java", 318, "HttpHandler",
                    "runPost",
                    "HttpHandler::runPost - Service = " + servs[i].getID(), null);
                }
                // The control manager gets the open session and writes the SOAP response itself,
                // so this method returns at once.
                controlManagerLocal.invoke(sess, servs[i], actionName);
                return;
              }
            }
          }
          HttpServer.sendError(sess, HttpServer.httpNotFound);
          return;
        }          
        else
        {
          HttpServer.sendError(sess, HttpServer.httpBadRequest);
          return;
        }        
      }
    } 
    catch (Exception e)
    {
      Logger.trace(1,
          "HttpHandler.java",
          348,
          "HttpHandler",
          "runPost",
          "An error while processing post request.", e);
    }
  }
  
  /**
   * This method is used to parse a SUBSCRIBE or UNSUBSCRIBE request.
   * 
   */
  public void runSubscribe(HttpSession sess)
  {    
    // Both shared objects are read once. When either is null, the request gets no response at all.
    final EventManager eventManagerLocal = SSDPClient.evman;
    final Cache cacheLocal = SSDPClient.cache;
    if (null != eventManagerLocal && null != cacheLocal)
    {
      try
      {
        sess.setSoTimeout(500);
        
        if (sess.getCommandString().startsWith("SUBSCRIBE"))
        {
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
          {
            Logger.trace(0,
                "HttpHandler.java",
                361,
                "HttpHandler",
                "runSubscribe",
                "SUBSCRIBE request accepted from "
                    + sess.getRemoteInetAddress().getHostAddress(), null);
          }
          // The target lies between "SUBSCRIBE" and the last space, e.g. "SUBSCRIBE
          // /eventSub/uuid:1234/svc1 HTTP/1.1" gives "/eventSub/uuid:1234/svc1".
          String to = sess.getCommandString().substring("SUBSCRIBE".length(),
              sess.getCommandString().lastIndexOf(' ')).trim();
          String callback = (String) sess.getHeaders().get("CALLBACK");
          if(callback != null){
            // The angle brackets around the callback URL are removed.
            callback = Shared.extractStringT(callback, "<", ">").trim();
          }
          String nt = (String) sess.getHeaders().get("NT");
          String sid = (String) sess.getHeaders().get("SID");
          // A SID marks a renewal. It must come without NT and CALLBACK, or the request gets a
          // 400.
          if (sid != null && sid.length() > 0)
          {
            if (nt == null && callback == null){
              eventManagerLocal.resubscribe(sess, sid);
              return;
            } 
            else{
              HttpServer.sendError(sess, HttpServer.httpBadRequest);
              return;
            }
          }
          else
          {
            // A new subscription needs a non-empty callback starting with "http" (any case), NT
            // equal to "upnp:event", and an eventSub path. Any other combination gets a 412.
            if (null != callback && callback.length()>0 && nt.equals("upnp:event")
                && (to.startsWith("eventSub/") || to.startsWith("/eventSub/"))
                && callback.toUpperCase().startsWith("HTTP"))
            {
              String dev = Shared.extractStringT(to, "eventSub/", "/").trim();
              String serv = to.substring(to.lastIndexOf('/') + 1).trim();
              
              ExportedDevice device = cacheLocal.get(dev);     
              // When the device is found but no service id matches, the loop ends and the method
              // returns without writing a reply.
              if(null != device){
              
                ExportedService[] servs = device.getServices();
                if (servs != null && servs.length > 0)
                {
                  for (int i = 0; i < servs.length; i++)
                  {
                    if (servs[i].getEncodedID().equals(serv))
                    {
                      eventManagerLocal.subscribe(sess, callback, device, servs[i]);
                      return;
                    }
                  }   
                }
              }
              else{
                HttpServer.sendError(sess, HttpServer.httpNotFound);
                return;
              }
            }
            else
            {
              HttpServer.sendError(sess, HttpServer.httpPreconditionFailed);
              return;
            }
          }
        }
        else if (sess.getCommandString().startsWith("UNSUBSCRIBE"))
        {
          String callback = (String) sess.getHeaders().get("CALLBACK");
          String nt = (String) sess.getHeaders().get("NT");
          String sid = (String) sess.getHeaders().get("SID");
          if (sid != null && sid.length() > 0)
          {
            // Unsubscribe accepts NT and CALLBACK only when they are absent or empty, which is
            // looser than the null-only check for renewals.
            if ((nt == null || nt.length() == 0)
                && ((callback == null) || (callback.length() == 0)))
            {
              // The "uuid:" prefix is removed before the lookup, e.g. "uuid:abc" becomes "abc".
              // Renewals pass the SID unchanged.
              if(sid.startsWith("uuid:")){
                sid = sid.substring("uuid:".length());
              }
              eventManagerLocal.unsubscribe(sess, sid);                  
              return;
            }
            else
            {
              HttpServer.sendError(sess, HttpServer.httpBadRequest);
              return;
            }
          }
          else
          {
            // UNSUBSCRIBE without a SID gets a 412.
            HttpServer.sendError(sess, HttpServer.httpPreconditionFailed);
            return;
          }
        }
      } 
      catch (Throwable t)
      {
        // Unlike runGet, this is logged at level 1 whether or not debugging is on.
        Logger.trace(1,
            "HttpHandler.java",
            424,
            "HttpHandler",
            "runSubscribe",
            "An error while subscribing.", t);
      }          
    }     
  }
  

  
  /**
   * Header name prefixes; callers append the value and then the CRLF.
   */
  private static final byte[] RESPONSE_CONTENT_LANGUAGE = "CONTENT-LANGUAGE: ".getBytes();
  private static final byte[] RESPONSE_CONTENT_TYPE = "CONTENT-TYPE: ".getBytes();
  private static final byte[] RESPONSE_CONTENT_LENGTH = "CONTENT-LENGTH: ".getBytes();
  /**
   * Registered when the class loads. Its slot in Logger.dbgProps, together with Logger.DEBUG,
   * gates each debug trace in this class.
   */
  private static int ___dbgindex = Logger
      .addDebugProperty("mbs.upnp.debug.export.HttpHandler");

}
