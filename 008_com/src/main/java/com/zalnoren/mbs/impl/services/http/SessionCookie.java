package com.zalnoren.mbs.impl.services.http;

import javax.servlet.http.Cookie;

/**
 * Session cookie with fixed settings: version 1 and path "/", so it is sent for every path on the
 * server.
 */
public class SessionCookie extends Cookie
{
  /**
    * Constructs a cookie with a specified name, value, and age.
    *
    * @param        name a <code>String</code> specifying the name of the cookie
    *
    * @param        value a <code>String</code> specifying the value of the cookie
    *
    * @param        maxAge an integer specifying the maximum age of the cookie in
    *               seconds; if negative, means the cookie is not stored; if zero,
    *               deletes the cookie
    *
    * @see        #setMaxAge
    *
    */
  public SessionCookie(String name, String value, int maxAge)
  {
    super(name, value);
    setMaxAge(maxAge);    
    setVersion(1);
    setPath("/");
  }
}
