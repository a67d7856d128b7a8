/*
 * Web console security provider that decides for each request whether it may proceed. Anonymous
 * mode and requests for the login page pass at once. If a default-role HttpContext is tracked, its
 * handleSecurity runs first, and the request must then carry an Authorization with the role
 * "administration". Without that context, basic mode checks the Authorization header against
 * SimpleLogin, and form mode redirects to the login page after saving the requested URI. A form
 * POST to doPost logs in and redirects back to the saved URI. Each successful login renews the
 * session and stores the Authorization and user name in both request and session, where later
 * requests find them. logout either hands off to the custom context or clears those attributes.
 */
package com.zalnoren.mbs.impl.services.web.console.auth.pass;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.http.HttpLogoutHandler;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleSecurityProvider3;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The actual security provider for the Web Console.
 */
class SecurityProvider extends SimpleWebConsolePlugin implements WebConsoleSecurityProvider3 {
  private static final long serialVersionUID = 8987249590948571619L;

  /**
   * The servlet alias for the authentication service.
   */
  final static String ALIAS_SERVLET = "/system/console/Login";
  /**
   * Special request/session attribute name used to backup requested url
   */
  final static String REDIRECT_ATTR = SecurityProvider.class.getSimpleName() + ".RedirectPage";
  /**
   * The application label.
   */
  private static final String LABEL = "loginScreen";
  /**
   * The application title.
   */
  private static final String TITLE = "%loginTitle";
  /**
   * The application <b>simple</b> style.
   */
  private static final String[] CSS_REFS = new String[0];
  /**
   * The login page template.
   */
  private String TEMPLATE;

  private final SimpleLogin userAdmin;
  private final String encoding;
  private final BundleContext bundleContext;
  private final ServiceTracker customHttpContextTracker;
  /**
   * Fixed at construction. It picks basic or form authentication, decides whether the login
   * template is read, and shapes the logout reply.
   */
  final boolean basicAuth;
  final ServiceTracker<HttpErrorHandler,HttpErrorHandler> hasErrors;


  SecurityProvider(SimpleLogin userAdmin, boolean basicAuth, String encoding, BundleContext bundleContext, ServiceTracker<HttpErrorHandler,HttpErrorHandler> hasErrors, ServiceTracker customContextTracker) {
    super(LABEL, TITLE, CSS_REFS);
    this.userAdmin = userAdmin;
    this.encoding = encoding;
    this.basicAuth = basicAuth;
    this.bundleContext = bundleContext;
    this.hasErrors = hasErrors;
    this.customHttpContextTracker = customContextTracker;
    // The template is read only for form mode; in basic mode TEMPLATE stays null.
    if (!basicAuth) {
      TEMPLATE = readTemplateFile("/res/login.html");
    }
  }

  /**
   * Returns true for every user object and role, so any request that passes authenticate has full
   * access.
   */
  public boolean authorize(Object o, String s) {
    return true; // return true always !
  }

  /**
   * This name/password overload always returns null; the request-based overload below holds the
   * actual checks.
   */
  public Object authenticate(String s, String s1) {
    return null;
  }

  public boolean authenticate(final HttpServletRequest request, final HttpServletResponse response) {
   // When this property is true, every request passes without any credential check.
   boolean anonymous = PropertyUtils.getBoolean(bundleContext, "mbs.useradmin.anonymousConnect");
    
    if(anonymous){
      return true;
    }
    final String requestURI = request.getRequestURI();
    // The login page must pass unchecked, or the form-mode redirect to it would be sent again each
    // time.
    if (ALIAS_SERVLET.equals(requestURI)) {
      return true;
    }
    try{
      // getService returns null when no default-role HttpContext is tracked; the request then
      // falls through to the basic or form flow.
      final HttpContext customHttpContext = (HttpContext)customHttpContextTracker.getService();
      if(customHttpContext!=null){
        final HttpSession session = getSessionQuiet(request);
        final boolean check = customHttpContext.handleSecurity(request,response);
        boolean auth = false;
        if(check){
          auth = checkAuthorization(request,session);
        }
        // Outcomes: handleSecurity false gives false; true without an administration Authorization
        // sends 401 and gives false; true with one gives true.
        if(check && !auth){
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return false;
        }
        return check;
      }
      final HttpSession session = getSessionQuiet(request);
      return basicAuth ? doBasicAuthentication(request, response, session) : doFormAuthentication(request, response, session);
    } catch (Throwable t){
      return false;
    }
  }

  /**
   * Same lookup as getAuthorization, but it only answers yes or no and writes nothing back.
   */
  private boolean checkAuthorization(final HttpServletRequest request, final HttpSession session) {
    Object authObject = request.getAttribute(HttpContext.AUTHORIZATION); // check the request attribute first
    if (null == authObject) { // get authorization from session if request does not have the attribute already set
      authObject = null == session ? null : session.getAttribute(HttpContext.AUTHORIZATION);
    }
    if (authObject instanceof Authorization) {
      Authorization realAuth = (Authorization) authObject;
      if (realAuth.hasRole("administration")) {
        return true;
      }
    }
    return false;
  }

  private Authorization getAuthorization(final HttpServletRequest request, final HttpSession session) {
    Object authObject = request.getAttribute(HttpContext.AUTHORIZATION); // check the request attribute first
    if (null == authObject) { // get authorization from session if request does not have the attribute already set
      authObject = null == session ? null : session.getAttribute(HttpContext.AUTHORIZATION);
    }
    if (authObject instanceof Authorization) {
      Authorization realAuth = (Authorization) authObject;
      if (realAuth.hasRole("administration")) {
        // Copying it into both request and session lets later checks in this request find the
        // request attribute first.
        return setAuthorization(realAuth, request, session);
      }
    }
    return null;
  }

  private Authorization setAuthorization(final Authorization realAuth, final HttpServletRequest request, final HttpSession session) {
    request.setAttribute(HttpContext.REMOTE_USER, realAuth.getName());
    request.setAttribute(HttpContext.AUTHORIZATION, realAuth);
    if (null != session) {
      session.setAttribute(HttpContext.REMOTE_USER, realAuth.getName());
      session.setAttribute(HttpContext.AUTHORIZATION, realAuth);
    }
    return realAuth;
  }

  private boolean doFormAuthentication(final HttpServletRequest request, final HttpServletResponse response, final HttpSession session) throws IOException {
    Authorization auth = getAuthorization(request, session);
    if (null != auth) { // if request or session have an authorization already set return true;
      return true;
    }
    // Any tracked HttpErrorHandler means a plain 401 is sent instead of the redirect.
    if (hasErrors.size() > 0) {
      // some error handler had handled the request
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return false;
    }
    //we want to backup the attempted url and after that to redirect to the login form
    request.setAttribute(REDIRECT_ATTR, request.getRequestURI());
    if (null != session) {
      session.setAttribute(REDIRECT_ATTR, request.getRequestURI());
    }
    // Returning false tells the console to stop, leaving the redirect as the whole response.
    response.sendRedirect(ALIAS_SERVLET);
    return false;
  }

  private boolean doBasicAuthentication(final HttpServletRequest request, final HttpServletResponse response, final HttpSession session) throws IOException {
    Authorization auth = getAuthorization(request, session);
    if (null != auth) { // if request or session have an authorization already set return true;
      return true;
    }
    if (hasErrors.size() > 0) {
      // some error handler had handled the request
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return false;
    }
    String authorization = request.getHeader("Authorization");
    if (authorization != null) {
      try {
        //Okay so there is authorization header let's process it!
        authorization = authorization.substring(authorization.indexOf("Basic") + 6).trim();
        // Base64 characters are all ASCII, so the byte-per-char conversion keeps them intact. The
        // decoded bytes are read with the configured encoding.
        String decoded = new String(Base64.decode(asciiGetBytes(authorization)), encoding);
        int i = decoded.indexOf(':');
        if (i > -1 && i < decoded.length()) {
          final String username = decoded.substring(0, i);
          String pass = null;
          // Splits at the first colon: "a:b:c" gives user "a" and password "b:c", while "admin:"
          // leaves the password null and skips the login.
          if (++i < decoded.length()) {
            pass = decoded.substring(i);
          }

          if (username != null && pass != null) {
            // Any exception from login or hasRole is caught below and ends in the challenge.
            auth = userAdmin.login(username, pass);
            if (auth.hasRole("administration")) {
              // The Authorization goes onto a new session that holds the old attributes, so the
              // session id used before login is not the one that becomes authenticated.
              final HttpSession renewed = renewSession(request, session);
              setAuthorization(auth, request, renewed);
              request.setAttribute(HttpContext.AUTHENTICATION_TYPE, "Basic");
              if (null != renewed) {
                renewed.setAttribute(HttpContext.AUTHENTICATION_TYPE, "Basic");
              }
              return true;
            }
          }
        }
      } catch (Throwable t) {
        // this authentication is not successful
      }
    }
    // Sends the Basic challenge with 401. The sendError call is guarded because the response may
    // already be committed.
    response.setHeader("WWW-Authenticate", "Basic realm=\"OSGi Management Console\"");
    try {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authorization Required");
    } catch (Throwable t) {
      //there is already reply for that request!
    }
    return false;
  }

  /**
   * getSession() creates a session if none exists. Any failure yields null, which the flows above
   * treat as having no session.
   */
  private static final HttpSession getSessionQuiet(final HttpServletRequest request) {
    try {
      return request.getSession();
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Copies every attribute, invalidates the old session and copies the attributes into a new one.
   * If the session was already invalid, the attributes collected so far are kept and a new session
   * is still requested. A null session returns null without creating one.
   */
  private static HttpSession renewSession(final HttpServletRequest request, final HttpSession session) {
    if (null == session) {
      return null;
    }
    final Map<String, Object> attributes = new HashMap<String, Object>();
    try {
      final Enumeration<?> names = session.getAttributeNames();
      while (names.hasMoreElements()) {
        final String name = (String) names.nextElement();
        attributes.put(name, session.getAttribute(name));
      }
      session.invalidate();
    } catch (IllegalStateException ignored) {
    }
    final HttpSession renewed = getSessionQuiet(request);
    if (null != renewed) {
      for (Map.Entry<String, Object> entry : attributes.entrySet()) {
        renewed.setAttribute(entry.getKey(), entry.getValue());
      }
    }
    return renewed;
  }

  /**
   * Each char is cast to a byte, which keeps its low eight bits; for example 'A' (65) becomes byte
   * 65.
   */
  private static byte[] asciiGetBytes(String str) {
    final int size = str.length();
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      bytes[i] = (byte) str.charAt(i);
    }
    return bytes;
  }

  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String user = request.getParameter("u");
    final String pass = request.getParameter("p");
    try {
      // Form fields u and p are checked with SimpleLogin. An exception or a missing administration
      // role falls through to show the login page again.
      final Authorization auth = userAdmin.login(user, pass);
      if (auth.hasRole("administration")) {
        final HttpSession session = renewSession(request, getSessionQuiet(request));
        setAuthorization(auth, request, session);
        // Reads the URI saved by doFormAuthentication, which renewSession copied into the new
        // session. Without one, the reply is simply empty.
        final String redirectUrl = (String) session.getAttribute(REDIRECT_ATTR);
        if (redirectUrl != null) {
          response.sendRedirect(redirectUrl);
        }
        response.setContentLength(0);
        return;
      }
    } catch (Exception ignored) {
    }
    renderContent(request, response);
  }

  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    renderContent(request, response);
  }

  /**
   * Both GET and a failed POST print the login template read at construction.
   */
  protected void renderContent(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    response.getWriter().print(TEMPLATE);
  }

  public void logout(final HttpServletRequest request, final HttpServletResponse response) {
    final HttpContext customHttpContext = (HttpContext)customHttpContextTracker.getService();
    // A custom context that handles logout does the whole job, and the client is then redirected
    // to the servlet path.
    if(customHttpContext instanceof HttpLogoutHandler){
      ((HttpLogoutHandler)customHttpContext).logout(request,response);
      try {
        response.sendRedirect(request.getServletPath());
      } catch (IOException ignored) {
      }
    } else {
      // Removes the authentication attributes before invalidating, so they are cleared even if the
      // session object is still held elsewhere.
      final HttpSession session = getSessionQuiet(request);
      if (null != session) {
        session.removeAttribute(HttpContext.AUTHENTICATION_TYPE);
        session.removeAttribute(HttpContext.AUTHORIZATION);
        session.removeAttribute(HttpContext.REMOTE_USER);
        session.invalidate();
      }
      // In basic mode with no error handlers, a request carrying Basic credentials gets a 401 and
      // a new challenge instead of a redirect. Form mode, or any tracked error handler, redirects
      // to the servlet path instead.
      if (basicAuth && hasErrors.size() == 0) {
        final String auth = request.getHeader("Authorization");
        if (null != auth && auth.toLowerCase().startsWith("basic ")) {
          response.setHeader("WWW-Authenticate", "Basic realm=\"OSGi Management Console\"");
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
      } else {
        try {
          response.sendRedirect(request.getServletPath());
        } catch (IOException ignored) {
        }
      }
    }
  }
}
