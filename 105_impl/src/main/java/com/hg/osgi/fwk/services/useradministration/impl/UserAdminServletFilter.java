package com.hg.osgi.fwk.services.useradministration.impl;

import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocks disabled users: login attempts go to redirectResource, and ongoing requests from a
 * logged-in disabled user go to logoutResource.
 */
public class UserAdminServletFilter implements Filter {

  private static final String HTTP_HEADER_AUTHORIZATION = "authorization";
  
  private static final String REMOTEUSER = "org.osgi.service.http.authentication.remote.user";

  private UserAdminExt userAdminExt;
  private String loginResource;
  private String logoutResource;
  private String redirectResource;

  private final Logger logger;

  public UserAdminServletFilter(UserAdminExt userAdminExt, String loginResource, String logoutResource, String redirectResource) {
    this.logger = LoggerFactory.getLogger(getClass());
    this.userAdminExt = userAdminExt;
    this.loginResource = loginResource;
    this.logoutResource = logoutResource;
    this.redirectResource = redirectResource;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    logger.info("UserAdminServletFilter initialized");
  }

  @Override
  public void destroy() {
    logger.info("UserAdminServletFilter destroyed");
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest httpReq = (HttpServletRequest) request;
    HttpServletResponse httpResp = (HttpServletResponse) response;

    String userName = null;
    // Requests for logoutResource itself keep userName null and redirectUrl empty, so they are
    // never redirected and the logout cannot loop.
    String redirectUrl = "";

    // Filter has to prevent login of disabled user when loginResource is requested.
    if (loginResource.equals(httpReq.getRequestURI())) {
      // On the login page the name comes from the "u" request parameter, before any credentials
      // are checked.
      userName = request.getParameter("u");
      redirectUrl = redirectResource;
    } else {

      // For any resource other than logoutResource, the already logged in user is checked
      // to prevent continuing operation of a disabled user.
      if (!logoutResource.equals(httpReq.getRequestURI())) {

        String headerAuthorization = httpReq.getHeader(HTTP_HEADER_AUTHORIZATION);

        if (headerAuthorization != null && headerAuthorization.startsWith("Basic ")) {
          /*
           * Basic authorization mechanism is used to authenticate the user which has to be checked. Check HTTP header authorization value for
           * user name.
           */
          byte[] encodedBasicAuth = javax.xml.bind.DatatypeConverter.parseBase64Binary(headerAuthorization.substring(6));
          // Uses the platform default charset to turn the decoded bytes into text.
          String decodedBasicAuth = new String(encodedBasicAuth);
          // Only the part before the first colon is used; for "alice:pw" userName is "alice".
          String[] userNameAndPassword = decodedBasicAuth.split(":", -1);
          userName = userNameAndPassword[0];
        } else {
          /*
           * Session authorization mechanism is used to authenticate the user which has to be checked. Check session attribute for user name.
           */
          userName = (String)httpReq.getSession().getAttribute(REMOTEUSER);
        }

        redirectUrl = logoutResource;
      }
    }

    UserExt userExt = userAdminExt.getUserExtByName(userName);
    // Unknown users (null userExt) pass through; only an existing but disabled user is redirected.
    if (userExt != null && !(userExt.isEnabled())) {
      httpResp.sendRedirect(redirectUrl);
      return;
    }

    // pass the request along the filter chain
    chain.doFilter(request, httpResp);
  }
}
