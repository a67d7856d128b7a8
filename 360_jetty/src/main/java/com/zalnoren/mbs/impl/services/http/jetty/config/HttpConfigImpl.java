/*
 * Holds one HTTP server configuration as plain fields and refreshes them through updated, the
 * ManagedService callback that Configuration Admin invokes with a property dictionary. Each
 * HttpConfig accessor returns the field set by the latest updated call. A null dictionary resets
 * every field to the static defaults, which repeat the deflt values declared on HttpConfig.
 * Otherwise each key is looked up and converted to its type with the matching default, and the
 * fields are assigned together only after every key has been read.
 */
package com.zalnoren.mbs.impl.services.http.jetty.config;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Configurable HTTP config
 *
 */
public class HttpConfigImpl implements ManagedService, HttpConfig {

    /**
     * Instance fields start as null, false or 0. For example, before the first updated call
     * plainPort() returns 0 and httpEnabled() returns false, not 80 and true.
     */
    private String name;
    /**
     * Each static field ending in Default mirrors the deflt of the HttpConfig attribute with the
     * same name and serves both as the conversion fallback and as the null-dictionary reset value.
     */
    private static String nameDefault = "default";
    private boolean httpEnabled;
    private static boolean httpEnabledDefault = true;
    private int plainPort;
    private static int plainPortDefault = 80;
    private int alternativePlainPort;
    private static int alternativePlainPortDefault = 8080;
    private boolean httpsEnabled;
    private static boolean httpsEnabledDefault = false;
    private boolean http2Enabled;
    private static boolean http2EnabledDefault = false;
    private int securePort;
    private static int securePortDefault = 443;
    private int alternativeSecurePort;
    private static int alternativeSecurePortDefault = 4433;
    private String keystorePath;
    /**
     * Null where HttpConfig gives no deflt; this is the value after a reset with a null
     * dictionary.
     */
    private static String keystorePathDefault = null;
    private String keystorePassword;
    private static String keystorePasswordDefault = null;
    private String keyStoreType;
    /**
     * Empty string, matching deflt = "" on keyStoreType, while the provider just below uses null
     * instead.
     */
    private static String keyStoreTypeDefault = "";
    private String keyStoreProvider;
    private static String keyStoreProviderDefault = null;

    private String trustStorePath;
    private static String trustStorePathDefault = null;
    private String trustStorePassword;
    private static String trustStorePasswordDefault = null;
    private String trustStoreType;
    private static String trustStoreTypeDefault = "";
    private String trustStoreProvider;
    private static String trustStoreProviderDefault = null;

    private String sslProtocol;
    /**
     * Protocol name used as both the fallback and the reset value; it is not checked against any
     * list.
     */
    private static String sslProtocolDefault = "TLS";

    private String sslProvider;

    private static String sslProviderDefault = "";
    private int sessionTimeout;
    /**
     * Seconds, per the HttpConfig description, so 1800 is 30 minutes.
     */
    private static int sessionTimeoutDefault = 1800;
    private int maxEventsPerSecond;
    private static int maxEventsPerSecondDefault = 20;

    private String sessionCookieSameSitePolicy;

    private static String sessionCookieSameSitePolicyDefault = "Lax";
    /**
     * Allowed SameSite names, in the same order as optionValues on HttpConfig; the converted value
     * is compared against this list in updated.
     */
    private static List<String> sessionCookieSameSitePolicyOpt = Arrays.asList("Strict", "Lax", "None");

    private boolean sessionCookieSecure;

    private static boolean sessionCookieSecureDefault = false;
    private boolean sessionCookieHttpOnly;
    private static boolean sessionCookieHttpOnlyDefault = true;

    /**
     * Dictionary is raw, so the rawtypes and unchecked warnings from passing it to Configurable
     * are suppressed. Under the ManagedService contract, null arrives when no configuration exists
     * for the service.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void updated(Dictionary properties) throws ConfigurationException {
        if (properties != null) {
            // Each attribute is read under the same key as its accessor name. The third argument
            // is false for every key except httpEnabled.
            Object _name = Configurable.get("name", properties, false);
            String __name = Configurable.STRING.convert(_name, nameDefault);
            Object _httpEnabled = Configurable.get("httpEnabled", properties, true);
            // Boolean and int fallbacks are passed as wrapper objects, and the converted result is
            // unboxed with booleanValue() or intValue().
            boolean __httpEnabled = Configurable.BOOLEAN.convert(_httpEnabled, new Boolean(httpEnabledDefault)).booleanValue();
            Object _plainPort = Configurable.get("plainPort", properties, false);
            int __plainPort = Configurable.INTEGER.convert(_plainPort, new Integer(plainPortDefault)).intValue();
            Object _alternativePlainPort = Configurable.get("alternativePlainPort", properties, false);
            int __alternativePlainPort = Configurable.INTEGER.convert(_alternativePlainPort, new Integer(alternativePlainPortDefault)).intValue();
            Object _httpsEnabled = Configurable.get("httpsEnabled", properties, false);
            boolean __httpsEnabled = Configurable.BOOLEAN.convert(_httpsEnabled, new Boolean(httpsEnabledDefault)).booleanValue();
            Object _http2Enabled = Configurable.get("http2Enabled", properties, false);
            boolean __http2Enabled = Configurable.BOOLEAN.convert(_http2Enabled, new Boolean(http2EnabledDefault)).booleanValue();
            Object _securePort = Configurable.get("securePort", properties, false);
            int __securePort = Configurable.INTEGER.convert(_securePort, new Integer(securePortDefault)).intValue();
            Object _alternativeSecurePort = Configurable.get("alternativeSecurePort", properties, false);
            int __alternativeSecurePort = Configurable.INTEGER.convert(_alternativeSecurePort, new Integer(alternativeSecurePortDefault)).intValue();
            Object _keystorePath = Configurable.get("keystorePath", properties, false);
            String __keystorePath = Configurable.STRING.convert(_keystorePath, keystorePathDefault);
            Object _keystorePassword = Configurable.get("keystorePassword", properties, false);
            String __keystorePassword = Configurable.STRING.convert(_keystorePassword, keystorePasswordDefault);
            Object _keyStoreType = Configurable.get("keyStoreType", properties, false);
            String __keyStoreType = Configurable.STRING.convert(_keyStoreType, keyStoreTypeDefault);
            Object _keyStoreProvider = Configurable.get("keyStoreProvider", properties, false);
            String __keyStoreProvider = Configurable.STRING.convert(_keyStoreProvider, keyStoreProviderDefault);
            Object _trustStorePath = Configurable.get("trustStorePath", properties, false);
            String __trustStorePath = Configurable.STRING.convert(_trustStorePath, trustStorePathDefault);
            Object _trustStorePassword = Configurable.get("trustStorePassword", properties, false);
            String __trustStorePassword = Configurable.STRING.convert(_trustStorePassword, trustStorePasswordDefault);
            Object _trustStoreType = Configurable.get("trustStoreType", properties, false);
            String __trustStoreType = Configurable.STRING.convert(_trustStoreType, trustStoreTypeDefault);
            Object _trustStoreProvider = Configurable.get("trustStoreProvider", properties, false);
            String __trustStoreProvider = Configurable.STRING.convert(_trustStoreProvider, trustStoreProviderDefault);
            Object _sslProtocol = Configurable.get("sslProtocol", properties, false);
            String __sslProtocol = Configurable.STRING.convert(_sslProtocol, sslProtocolDefault);
            Object _sslProvider = Configurable.get("sslProvider", properties, false);
            // sslProvider falls back to an empty string, not null, matching its deflt.
            String __sslProvider = Configurable.STRING.convert(_sslProvider, sslProviderDefault);
            Object _sessionTimeout = Configurable.get("sessionTimeout", properties, false);
            int __sessionTimeout = Configurable.INTEGER.convert(_sessionTimeout, new Integer(sessionTimeoutDefault)).intValue();
            Object _maxEventsPerSecond = Configurable.get("maxEventsPerSecond", properties, false);
            int __maxEventsPerSecond = Configurable.INTEGER.convert(_maxEventsPerSecond, new Integer(maxEventsPerSecondDefault)).intValue();
            Object _sessionCookieSameSitePolicy = Configurable.get("sessionCookieSameSitePolicy", properties, false);
            String __sessionCookieSameSitePolicy = Configurable.STRING.convert(_sessionCookieSameSitePolicy, sessionCookieSameSitePolicyDefault);
            // Runs before any field is assigned, so if it throws, the previous configuration stays
            // in place. String.valueOf turns a null result into the text "null", which is not one
            // of the allowed names.
            Configurable.assertOptions("sessionCookieSameSitePolicy", String.valueOf(__sessionCookieSameSitePolicy), sessionCookieSameSitePolicyOpt);
            Object _sessionCookieSecure = Configurable.get("sessionCookieSecure", properties, false);
            boolean __sessionCookieSecure = Configurable.BOOLEAN.convert(_sessionCookieSecure, new Boolean(sessionCookieSecureDefault)).booleanValue();
            Object _sessionCookieHttpOnly = Configurable.get("sessionCookieHttpOnly", properties, false);
            boolean __sessionCookieHttpOnly = Configurable.BOOLEAN.convert(_sessionCookieHttpOnly, new Boolean(sessionCookieHttpOnlyDefault)).booleanValue();
            // All fields are assigned only after every key has been read, converted and checked,
            // so a failure in any earlier step leaves the object as it was rather than
            // half-updated.
            name = __name;
            httpEnabled = __httpEnabled;
            plainPort = __plainPort;
            alternativePlainPort = __alternativePlainPort;
            httpsEnabled = __httpsEnabled;
            http2Enabled = __http2Enabled;
            securePort = __securePort;
            alternativeSecurePort = __alternativeSecurePort;
            keystorePath = __keystorePath;
            keystorePassword = __keystorePassword;
            keyStoreType = __keyStoreType;
            keyStoreProvider = __keyStoreProvider;
            trustStorePath = __trustStorePath;
            trustStorePassword = __trustStorePassword;
            trustStoreType = __trustStoreType;
            trustStoreProvider = __trustStoreProvider;
            sslProtocol = __sslProtocol;
            sslProvider = __sslProvider;
            sessionTimeout = __sessionTimeout;
            maxEventsPerSecond = __maxEventsPerSecond;
            sessionCookieSameSitePolicy = __sessionCookieSameSitePolicy;
            sessionCookieSecure = __sessionCookieSecure;
            sessionCookieHttpOnly = __sessionCookieHttpOnly;
        } else {
            /* Use default values on null configuration */
            name = nameDefault;
            httpEnabled = httpEnabledDefault;
            plainPort = plainPortDefault;
            alternativePlainPort = alternativePlainPortDefault;
            httpsEnabled = httpsEnabledDefault;
            http2Enabled = http2EnabledDefault;
            securePort = securePortDefault;
            alternativeSecurePort = alternativeSecurePortDefault;
            keystorePath = keystorePathDefault;
            keystorePassword = keystorePasswordDefault;
            keyStoreType = keyStoreTypeDefault;
            keyStoreProvider = keyStoreProviderDefault;
            trustStorePath = trustStorePathDefault;
            trustStorePassword = trustStorePasswordDefault;
            trustStoreType = trustStoreTypeDefault;
            trustStoreProvider = trustStoreProviderDefault;
            sslProtocol = sslProtocolDefault;
            sslProvider = sslProviderDefault;
            sessionTimeout = sessionTimeoutDefault;
            maxEventsPerSecond = maxEventsPerSecondDefault;
            // The options check is not run on this branch; the default Lax is in the allowed list
            // anyway.
            sessionCookieSameSitePolicy = sessionCookieSameSitePolicyDefault;
            sessionCookieSecure = sessionCookieSecureDefault;
            sessionCookieHttpOnly = sessionCookieHttpOnlyDefault;
        }
    }

    @Override
    public String name() {
        // Null until updated has run. Afterwards it holds the value converted from key "name", or
        // nameDefault after a reset with a null dictionary.
        return name;
    }

    @Override
    public boolean httpEnabled() {
        return httpEnabled;
    }

    @Override
    public int plainPort() {
        // 0 before the first updated call, and 80 after a reset with a null dictionary.
        return plainPort;
    }

    @Override
    public int alternativePlainPort() {
        return alternativePlainPort;
    }

    @Override
    public boolean httpsEnabled() {
        return httpsEnabled;
    }

    @Override
    public boolean http2Enabled() {
        return http2Enabled;
    }

    @Override
    public int securePort() {
        return securePort;
    }

    @Override
    public int alternativeSecurePort() {
        return alternativeSecurePort;
    }

    @Override
    public String keystorePath() {
        // May be null, both before updated runs and after a reset, since its default is null.
        return keystorePath;
    }

    @Override
    public String keystorePassword() {
        return keystorePassword;
    }

    @Override
    public String keyStoreType() {
        return keyStoreType;
    }

    @Override
    public String keyStoreProvider() {
        return keyStoreProvider;
    }

    @Override
    public String trustStorePath() {
        return trustStorePath;
    }

    @Override
    public String trustStorePassword() {
        return trustStorePassword;
    }

    @Override
    public String trustStoreType() {
        return trustStoreType;
    }

    @Override
    public String trustStoreProvider() {
        return trustStoreProvider;
    }

    @Override
    public String sslProtocol() {
        return sslProtocol;
    }

    @Override
    public String sslProvider() {
        return sslProvider;
    }

    @Override
    public int sessionTimeout() {
        // Returned as stored; the negative values that the HttpConfig description gives meaning to
        // are not altered here.
        return sessionTimeout;
    }

    @Override
    public int maxEventsPerSecond() {
        return maxEventsPerSecond;
    }

    @Override
    public String sessionCookieSameSitePolicy() {
        // Null before the first updated call, and "Lax" after a reset with a null dictionary.
        return sessionCookieSameSitePolicy;
    }

    @Override
    public boolean sessionCookieSecure() {
        return sessionCookieSecure;
    }

    @Override
    public boolean sessionCookieHttpOnly() {
        // True after a reset, but false before updated has run, because the field starts at Java's
        // boolean default.
        return sessionCookieHttpOnly;
    }

}
