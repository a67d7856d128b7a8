/*
 * Serves the built-in login, logout and 404 pages and their static resources, acting both as the
 * servlet and as the HttpContext that resolves its resources. A resource name resolves first to a
 * readable file in a replaceable directory, otherwise to a classpath entry under /res/. GET
 * requests for top-level names without an extension render the matching .html page through Filter,
 * so ${...} placeholders expand, while other names are streamed as raw bytes. POST passes the
 * credentials to a tracked SimpleLogin service, stores the resulting Authorization in the session
 * and the request, and redirects to the page saved under REDIRECT_ATTR or to the root.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;

class LoginPage extends HttpServlet implements HttpContext, PrivilegedDispatcher {
  
  final static String ALIAS = "/system/http";
  final static String DO_LOGOUT = ALIAS + "/logout";
  final static String DO_LOGIN = ALIAS + "/login";
  final static String DO_404 = ALIAS + "/404";
  final static String DO_PAGE = ALIAS + "/";
  final static String DO_STARTING = ALIAS + "/starting";
  /**
   * Holds the page to return to after login; doPost reads it from the session and Filter reads it
   * from the request for ${referer}.
   */
  final static String REDIRECT_ATTR = "DefaultHttpContext.RedirectPage";
  
  private final SecurityUtil securityUtil = new SecurityUtil();
  
  /**
   * Opened in the constructor and closed in destroy; getService returns null while no SimpleLogin
   * is registered.
   */
  private final ServiceTracker simpleLoginTracker;
  
  private File loginResources;

  LoginPage(BundleContext bc) {
    super();
    // Resolves the SimpleLogin class once, caches it in the static simpleLoginClass field, and
    // tracks services registered under its name.
    simpleLoginTracker = new ServiceTracker(bc,
          (simpleLoginClass == null ?
              simpleLoginClass = classForName(SimpleLogin.class.getName())
            : simpleLoginClass).getName(),
          null);
    simpleLoginTracker.open();
    // Default directory for custom pages; setLoginResources can replace it.
    setLoginResources(HttpConstants.rootDirResource + "/custompages");
  }

  public void setLoginResources(String resources) {
    loginResources = new File(resources);
  }

  public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp) {
    // Lets every request through; this context performs no access check.
    return true;
  }

  public String getMimeType(String name) {
    // Null tells the Http Service to pick the MIME type itself.
    return null;
  }

  public URL getResource(String name) {
    try {
      // Runs the lookup through securityUtil with this object as dispatcher; any failure is logged
      // and treated as a missing resource.
      return (URL) securityUtil.doPrivileged(this, 0, name);
    } catch (Exception e) {
      log("[LoginPage] Error reading resource: " + name, e);
      return null;
    }
  }

  public Object dispatchPrivileged(int doWhat, Object name, Object noHow, Object useLess, Object utils)
    throws Exception
  {
    // custom pages in the resource directory take precedence over the bundled ones
    File file = new File(loginResources, (String)name);                  
    return file.canRead() && file.isFile() ? 
            file.toURL() :     
            getClass().getResource("/res/" + ((String)name));
  }
  
  public void destroy() {
    log("[LoginPage] destroyed");
    simpleLoginTracker.close();
    super.destroy();
  }
  
  public void log(String message) {
    if (null != getServletContext()) {
      super.log(message);
    } else {
      System.out.println(message);
    }
  }
  
  public void log(String message, Throwable cause) {
    if (null != getServletContext()) {
      super.log(message, cause);
    } else {
      System.out.println(message);
      cause.printStackTrace();
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String base = req.getServletPath();
    String path = req.getRequestURI();
    // The page name is the request URI minus the servlet path, e.g. "/login".
    String name = path.substring(base.length());
    
    URL url = null;
    boolean isPage = true;
    
    // A root page has no dot and no slash after its first character: "/login" qualifies, while
    // "/css/site.css" and "/login.html" do not.
    boolean rootPage = name.indexOf('.') == -1 && name.indexOf('/', 1) == -1;
    
    String resName = null;
    if (rootPage) {
      if ("/logout".equals(name)) {
        try {
          // Logout ends the session and then shows the login page; errors from invalidate are
          // ignored.
          req.getSession().invalidate();
          name = "/login";
        } catch (Throwable t) {
        }
      }
      if (name.length() > 0) {
        // Tries name.html first as a filtered page; if it is absent, the bare name is served raw.
        url = getResource((resName = name.substring(1)) + ".html");
        if (url == null) {
          isPage = false;
          url = getResource(resName);    
        }
      }
    } else {
      if (name.length() > 0) {
        isPage = false;
        url = getResource(name);
      }
    }
  
    boolean is404 = false;
    // An empty name or an unresolved resource serves 404.html, filtered so its placeholders still
    // expand.
    if (null == url) {
      url = getResource("404.html");
      is404 = true;  // to set the error
      isPage = true; // to apply fields
    }

    // An explicit request for /404 also gets the 404 status.
    if (is404 || "/404".equals(name)) {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
    
    URLConnection conn = url.openConnection();
    InputStream is = conn.getInputStream();
    try { 
      if (isPage) {
        // Set the content type.
        resp.setContentType("text/html; charset=UTF-8");
        // Generated pages carry per-request values, so caching is turned off.
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
        resp.setHeader("Pragma", "no-cache");
        Filter out = new Filter(req, resp);
        Reader in = new InputStreamReader(is, "UTF-8");
        int ch;
        while (-1 != (ch = in.read())) {
          out.write(ch);
        }
      } else {  
        // The MIME type is guessed from the request URI; if it is unknown, no content type is set.
        String mime = HttpConstants.map.getContentTypeFor(req.getRequestURI());
        if (null != mime) {
          resp.setContentType(mime);
        }
                
        // Set the content length.
        resp.setContentLength(conn.getContentLength());

        // Get the output stream.
        OutputStream os = resp.getOutputStream();
        int read = -1;
        byte[] buff = new byte[512];
        // Copies the resource in 512-byte chunks until read returns -1.
        while ((read = is.read(buff, 0, buff.length)) > -1) {
          os.write(buff, 0, read);
        }
      }
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }
  
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Credentials arrive as the form parameters u and p.
    String name = req.getParameter("u");
    String pass = req.getParameter("p");
    try {
      Authorization auth = login(name, pass);
      if (null != auth) {
        setAuthorization(req, auth);
        HttpSession session = req.getSession();
        // The saved target is used once and then removed; without one the redirect goes to the
        // root.
        String ref = (String) session.getAttribute(REDIRECT_ATTR);
        session.removeAttribute(REDIRECT_ATTR);
        if (null == ref) {
          ref = "/";
        }
        resp.sendRedirect(ref);
        resp.setContentLength(0);
        return;
      } else {
        log("[LoginPage] No SimpleLogin service!");
      }
    } catch (Exception e) {
      log("[LoginPage] Authorization for user " + name + " failed!", e);
    }
    // On any failure the page is rendered again for the same path.
    doGet(req, resp);
  }
  
  final Authorization login(String name, String pass) {
    // Returns null when no SimpleLogin service is registered or its login throws; the exception is
    // logged, not rethrown.
    SimpleLogin simpleLogin = (SimpleLogin) simpleLoginTracker.getService();
    Authorization auth = null;
    if (simpleLogin != null) {
      log("[LoginPage] Trying to authorize user with ID: " + name);
      try {
        auth = simpleLogin.login(name, pass);
      } catch (Exception e) {
        log("[LoginPage] Authorization for user " + name + " failed!", e);
      }
    }
    return auth;
  }
  
  /**
   * Stores the user name and Authorization in the session for later requests and in the request
   * for the current one; a null auth changes nothing.
   */
  final static void setAuthorization(HttpServletRequest req, Authorization auth) {
    if (null != auth) {
      String remoteUser = auth.getName();
      HttpSession sess = req.getSession();
      sess.setAttribute(HttpContext.REMOTE_USER, remoteUser);
      sess.setAttribute(HttpContext.AUTHORIZATION, auth);
      req.setAttribute(HttpContext.REMOTE_USER, remoteUser);
      req.setAttribute(HttpContext.AUTHORIZATION, auth);
    }
  }

  /**
   * Filled lazily by the first constructor call and shared by all instances.
   */
  static Class simpleLoginClass;

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
