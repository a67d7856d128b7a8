/*
 * Declares the settings of one HTTP server as typed accessors, each annotated with its default,
 * its description and whether it is required. ConfigUtils reflects over these accessors to compare
 * and print configs. HttpConfigImpl implements them by reading each value from a configuration
 * dictionary under a key equal to the accessor name. The SameSite policy is the only attribute
 * with optionValues, and HttpConfigImpl checks values against the same three names.
 */
package com.zalnoren.mbs.impl.services.http.jetty.config;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

/**
 * The id equals FACTORY_CONFIG_PID and the name equals FACTORY_CONFIG_NAME; factory = true
 * declares a factory configuration.
 */
@Meta.OCD(name = "Http Server Configuration", factory = true, id = "mbs.http.config", description = "HTTP Server Configuration")
public interface HttpConfig {

    /**
     * Interface fields are implicitly public static final. These two repeat the OCD name and id
     * strings, so editing only one side makes them differ.
     */
    String FACTORY_CONFIG_NAME = "Http Server Configuration";
    String FACTORY_CONFIG_PID = "mbs.http.config";
    /**
     * Same string as the deflt of name() and as the "name" value in the default map that
     * ConfigUtils builds.
     */
    String DEFAULT_CONFIG_NAME = "default";

    //=================================================================================
    //### Common configuration
    @Meta.AD(deflt = "default", description = "Can be used to distinguish different HttpService instances.", required = false)
    String name();

    /**
     * This is the only attribute here without required = false, and HttpConfigImpl likewise reads
     * it with the required flag set to true.
     */
    @Meta.AD(deflt = "true", description = "Should HTTP protocol be enabled?")
    boolean httpEnabled();

    /**
     * Every deflt is a string; HttpConfigImpl keeps the matching int 80 as its fallback, and
     * ConfigUtils may supply a different port for its default config from a framework property.
     */
    @Meta.AD(deflt = "80", description = "Primary HTTP port.", required = false)
    int plainPort();

    @Meta.AD(deflt = "8080", description = "Alternative HTTP port, if the primary is busy.", required = false)
    int alternativePlainPort();

    //=================================================================================
    //### Configuration related to TLS/SSL
    @Meta.AD(deflt = "false", description = "Should HTTPS protocol be enabled?", required = false)
    boolean httpsEnabled();

    @Meta.AD(deflt = "false", description = "Should HTTP/2 protocol be enabled?", required = false)
    boolean http2Enabled();

    @Meta.AD(deflt = "443", description = "Primary HTTPS port.", required = false)
    int securePort();

    @Meta.AD(deflt = "4433", description = "Alternative HTTPS port, if the primary is busy.", required = false)
    int alternativeSecurePort();

    /**
     * No deflt is given. HttpConfigImpl uses null as the fallback for this attribute and for the
     * other attributes without a deflt: keystorePassword, keyStoreProvider, trustStorePath,
     * trustStorePassword and trustStoreProvider.
     */
    @Meta.AD(description = "Path to a keystore file from which to load private credentials. "
            + "If not set, the value of the system property 'javax.net.ssl.keyStore' will be used instead. "
            + "To use a non file-based keystore (i.e. PKCS#11 hardware token), set the value ot this property "
            + "to 'NONE'. ", required = false)
    String keystorePath();

    @Meta.AD(description = "Password for the keystore file. If not set, the value of the system property "
            + "'javax.net.ssl.keyStorePassword' will be used instead.", required = false)
    String keystorePassword();

    /**
     * Unlike the path, password and provider attributes, the type has deflt = "", so
     * HttpConfigImpl's fallback for it is an empty string rather than null.
     */
    @Meta.AD(deflt = "", description = "Keystore type. If not set, the value of the system property "
            + "'javax.net.ssl.keyStoreType' will be used instead.", required = false)
    String keyStoreType();

    @Meta.AD(description = "Keystore provider. If not set, the value of the system property "
            + "'javax.net.ssl.keyStoreProvider' will be used instead.", required = false)
    String keyStoreProvider();

    @Meta.AD(description = "Path to a truststore file, containing trusted client certificates. "
            + "If not set, the value of the system property 'javax.net.ssl.trustStore' will be used instead. "
            + "To use a non file-based truststore (i.e. PKCS#11 hardware token), set the value ot this property "
            + "to 'NONE'. ", required = false)
    String trustStorePath();

    @Meta.AD(description = "Truststore password. If not set, the value of the system property "
            + "'javax.net.ssl.trustStorePassword' will be used instead.", required = false)
    String trustStorePassword();

    @Meta.AD(deflt = "", description = "Truststore type. If not set, the value of the system property "
            + "'javax.net.ssl.trustStoreType' will be used instead.", required = false)
    String trustStoreType();

    @Meta.AD(description = "Truststore provider. If not set, the value of the system property "
            + "'javax.net.ssl.keyStoreProvider' will be used instead.", required = false)
    String trustStoreProvider();

    /**
     * Read as a plain string; no option list restricts it, unlike sessionCookieSameSitePolicy.
     */
    @Meta.AD(deflt = "TLS", description = "SSL protocol to use.", required = false)
    String sslProtocol();

    /**
     * Has an empty-string default, as the key store and trust store types do.
     */
    @Meta.AD(deflt = "", description = "SSL provider to use. If not set, the value of the system property "
            + "'mbs.http.sslProvider' will be used instead.", required = false)
    String sslProvider();

    //=================================================================================
    //### Tuning
    @Meta.AD(deflt = "1800", description = "Default timeout in seconds for invalidating inactive javax.servlet.http.HttpSessions. "
            + "Negative value indicates that sessions will never expire.", required = false)
    int sessionTimeout();

    /**
     * Like sessionTimeout, this is read as a plain int. HttpConfigImpl adds no range check, so the
     * negative values that the descriptions give meaning to reach callers unchanged.
     */
    @Meta.AD(deflt = "20", description = "Rate control parameter, in case of HTTP/2, which limits the events per second, per connection "
            + "for all pings, bad frames, settings frames, priority changes etc. If set to negative number, no rate control will "
            + "be applied.", required = false)
    int maxEventsPerSecond();

    //=================================================================================
    //### Session cookie configuration
    @Meta.AD(deflt = "Lax", description = "SameSite policy for the session cookie. When set to \'None\' it is recommended "
            + "to set the sessionCookieSecure value to 'true'.", required = false, optionValues = {
                    "Strict", "Lax", "None" }, optionLabels = { "Strict", "Lax", "None" })
    String sessionCookieSameSitePolicy();

    /**
     * Independent of httpsEnabled: nothing in HttpConfigImpl ties the two values together.
     */
    @Meta.AD(deflt = "false", description = "Secure policy for the session cookie. If set to 'true', session cookies "
            + "will be available over HTTPS connections only.", required = false)
    boolean sessionCookieSecure();

    /**
     * Default true, mirrored by sessionCookieHttpOnlyDefault in HttpConfigImpl.
     */
    @Meta.AD(deflt = "true", description = "Should the session cookie be HTTP only? HttpOnly cookies are not accessible to "
            + "JavaScript code.", required = false)
    boolean sessionCookieHttpOnly();
}
