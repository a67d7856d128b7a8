/*
 * Holds the login settings delivered by Configuration Admin: lockout period, cookie expiry, cookie
 * path and external pages path. Each updated() call recomputes all four, and any key that is
 * missing or unreadable falls back to its default. The constructor calls updated(null), so
 * defaults are in place before the first configuration arrives.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import java.util.Dictionary;

import org.osgi.service.cm.ManagedService;

/**
 * The implementation of CM configuration administration
 */
final 
class Configuration implements ManagedService {
	private static final String LOGIN_COOKIE_EXPIRY = "login.cookie.expiry";

	private static final String LOCKOUT_PERIOD = "lock.out.period";

	private static final String LOGIN_COOKIE_PATH = "login.cookie.path";
	
	private static final String EXTERNAL_PAGES_PATH = "external.pages.path";

	private long lockOutPeriod;
	private long loginCookieExpiry;
	private String loginCookiePath;
	private String externalPagesPath;

	Configuration(){
		// init the default properties
		updated(null);
	}

	public final void updated(Dictionary props) {
		// Converts the configured value by a factor of 1000, so the default 30 becomes 30000.
		lockOutPeriod = getInt(LOCKOUT_PERIOD, props, 30) * 1000;
		// Default is 365*24*60 = 525600, stored without any unit conversion.
		loginCookieExpiry = getInt(LOGIN_COOKIE_EXPIRY, props, 365 * 24 * 60);
		loginCookiePath = getString(LOGIN_COOKIE_PATH, props, "/").toString();
		externalPagesPath = getString(EXTERNAL_PAGES_PATH, props, "/www/custompages").toString();
	}

	private static final String getString(String key, Dictionary props, String _default) {
		if(null == props) return _default;
		Object val = props.get(key);
		return null == val ? _default : val.toString();
	}

	/**
	 * Number values are truncated by intValue, so 2.9 gives 2. Strings are parsed as decimal
	 * integers, so "45" gives 45. Anything unparsable, such as "abc", falls back to the default.
	 */
	private static final int getInt(String key, Dictionary props, int _default) {
		if(null == props) return _default;
		Object val = props.get(key);
		if(val instanceof Number)
			return ((Number) val).intValue();
		if(val != null){
			try{
				return Integer.parseInt(val.toString());
			}catch (NumberFormatException nfe) {
				// fall back to the default
			}
		}
		return _default;
	}

	/**
	 * @return the lockOutPeriod
	 */
	public long getLockOutPeriod() {
		return lockOutPeriod;
	}

	/**
	 * @return login cookie expiry time
	 */
	public long getLoginCookieExpiry() {
		return loginCookieExpiry;
	}

	/**
	 * @return login cookie path
	 */
	public String getLoginCookiePath() {
		return loginCookiePath;
	}

	/**
	 * @return the externalPagesPath
	 */
	public String getExternalPagesPath() {
		return externalPagesPath;
	}
}
