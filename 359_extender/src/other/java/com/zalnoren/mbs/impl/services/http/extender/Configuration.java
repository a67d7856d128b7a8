/*
 * Receives login settings from Configuration Admin through updated and converts them to
 * milliseconds and paths for the getters. The constructor calls updated(null), so every field has
 * its default before any configuration arrives. lock.out.period is read in seconds and
 * login.cookie.expiry in minutes.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import java.util.Dictionary;

import org.osgi.service.cm.ManagedService;

/**
 * Holds the login configuration properties (lock out period, login cookie
 * expiry and path, external pages path). Every property is optional and
 * falls back to its default when missing or not convertible.
 */
final class Configuration implements ManagedService
{
  private final static String     
    LOGIN_COOKIE_EXPIRY = "login.cookie.expiry",
    LOCKOUT_PERIOD = "lock.out.period",
    LOGIN_COOKIE_PATH = "login.cookie.path",
    EXTERNAL_PAGES_PATH = "external.pages.path";

  private long lockOutPeriod, loginCookieExpiry;
  private String loginCookiePath, externalPagesPath;

  Configuration()
  {
    updated(null);
  }

  public final void updated(final Dictionary props)
  {
    // Multiplying by a long avoids int overflow. The default expiry, 525600 minutes, becomes
    // 31,536,000,000 ms, which is beyond int range.
    lockOutPeriod = getInt(LOCKOUT_PERIOD, props, 30) * 1000L;
    loginCookieExpiry = getInt(LOGIN_COOKIE_EXPIRY, props, 525600) * 60000L;

    loginCookiePath = getString(LOGIN_COOKIE_PATH, props, "/").toString();
    externalPagesPath = getString(EXTERNAL_PAGES_PATH, props,
      "/www/custompages"
    ).toString();
  }

  /**
   * Any non-null value is accepted through its toString.
   */
  private static final String getString(
    final String key, final Dictionary props, final String _default
  )
  {
    if(null == props) return _default;
    Object val = props.get(key);
    return null == val ? _default : val.toString();
  }

  /**
   * A Number is truncated by intValue (2.9 becomes 2), a string is parsed ("45" becomes 45), and a
   * missing or unparsable value ("abc") returns the default.
   */
  private static final int getInt(
    final String key, final Dictionary props, final int _default
  )
  {
    if(null == props) return _default;
    Object val = props.get(key);
    if(val instanceof Number) return ((Number)val).intValue();
    if(val != null) try
    {
      return Integer.parseInt(val.toString());
    }catch(final NumberFormatException nfe){}
    return _default;
  }

  public long getLockOutPeriod(){return lockOutPeriod;}

  public long getLoginCookieExpiry(){return loginCookieExpiry;}

  public String getLoginCookiePath(){return loginCookiePath;}

  public String getExternalPagesPath(){return externalPagesPath;}
}
