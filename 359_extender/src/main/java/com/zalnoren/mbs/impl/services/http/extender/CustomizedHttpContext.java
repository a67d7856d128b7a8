package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.util.common.PropertyUtils;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;

/**
 * This HttpContext lets a request through when anonymous access is enabled,
 * when it is already authorized, or after a successful cookie or Basic login.
 */
final class CustomizedHttpContext implements HttpContext
{
  private static final String BASIC_AUTHENTICATION = "Basic";

  private final boolean anonymousConnect;
  private final Servlet loginPage;
  static HttpContext defaultContext;

  CustomizedHttpContext(
    final BundleContext context,
    final HttpContext defaultContext,
    final Servlet loginPage
  )
  {
    anonymousConnect = PropertyUtils.getBoolean(
      context,
      "mbs.useradmin.anonymousConnect"
    );
    this.loginPage = loginPage;

    this.defaultContext = defaultContext;
  }

  public boolean handleSecurity(
    final HttpServletRequest request, final HttpServletResponse response
  )
  {
    // When anonymous access is on, every request passes without any cookie or Basic check.
    if(anonymousConnect) return true;

    if(Util.hasAuth(request))
    {
      return true;
    }

    try
    {
      // The cookie login is tried before Basic credentials, so a valid cookie wins even when an
      // Authorization header is present.
      if(loginPage.loginWithCookie(request, response)) return true;

      String[] authData = Util.getBasicAuthData(request);
      // Without Basic credentials the request is refused, and no challenge header is set here.
      if(null == authData) return false;

      Authorization auth = loginPage.login(
        authData[0], authData[1], request
      );
      if(null == auth) return false;
      loginPage.authManager.setAuthorization(request, auth);
      // specifies which authentication type is used between the server and the browser
      request.setAttribute("org.osgi.service.http.authentication.type", BASIC_AUTHENTICATION);
      // getSession() creates a session if none exists, so the authentication type is kept for
      // later requests of that session.
      request.getSession().setAttribute("org.osgi.service.http.authentication.type", BASIC_AUTHENTICATION);

      return true;
    }catch(Exception e){}

    // Reached when anything in the login path threw, so the request is refused.
    return false;
  }

  //no resources are served through this context
  public final URL getResource(final String name){return null;}

  //the mime type is left to the server
  public final String getMimeType(final String name){return null;}
}
