/*
 * Turns an HTTP error into a response. Requests sent with X-Requested-With: XMLHttpRequest, and
 * errors other than 404 under /system/http, get only the status and an empty body. Every other
 * error is logged at debug level and its details are stored as request attributes. The servlet
 * then spools a page chosen by status code.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class HttpErrorHandlerImpl implements HttpErrorHandler
{
  Servlet servlet;

  public HttpErrorHandlerImpl(final Servlet servlet)
  {
    this.servlet = servlet;
  }

  public void handleError(
    ServletRequest request, ServletResponse response,
    int errorCode, String msg
  ) throws Exception
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;

    // The constant comes first, so a missing header compares as false instead of throwing.
    if("xmlhttprequest".equalsIgnoreCase(req.getHeader("X-Requested-With")))
    {
      resp.setStatus(errorCode);
      resp.setContentLength(0);
      return;
    }

    String uri = req.getRequestURI();
    // An empty string stands in for a null URI and message, so the startsWith call and the
    // attributes below never see null.
    if(null == uri) uri = "";

    if(null == msg) msg = "";

    // A 404 under /system/http still falls through to the 404 page. For example, a 403 on
    // /system/http/x returns a bare 403.
    if(uri.startsWith("/system/http")
      && errorCode != HttpServletResponse.SC_NOT_FOUND
    )
    {
      resp.setStatus(errorCode);
      resp.setContentLength(0);
      return;
    }

    final Log log = Activator.log;
    if(log != null && log.getDebug())
      log.debug(
        NLS.fmt(
          Messages.PROCESS_ERR,
          Integer.toString(errorCode),
          uri
        ), null
      );

    // These attributes are set before spooling, so they travel on the request handed to the
    // servlet.
    req.setAttribute("mbs.http.error.code", new Integer(errorCode));
    req.setAttribute("mbs.http.error.message", msg);
    req.setAttribute("mbs.http.error.referer", uri);
    req.setAttribute("mbs.http.servlet.base", "/system/http");

    String page = null;
    // Only 401, 404 and 503 have their own pages. Any other code, for example 500, gets
    // error.html.
    switch(errorCode)
    {
    case HttpServletResponse.SC_UNAUTHORIZED:
      page = "401.html";
      // This names a scheme other than Basic, so the 401 does not ask the browser for Basic
      // credentials.
      resp.addHeader("WWW-Authenticate", "None");
      break;
    case HttpServletResponse.SC_NOT_FOUND:
      page = "404.html";
      break;
    case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
      page = "503.html";
      break;
    default:
      page = "error.html";
      break;
    }

    servlet.spoolResource(page, req, resp, false, errorCode);
  }
}
