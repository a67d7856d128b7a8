package com.hg.osgi.fwk.services.secureconnection;

/**
 * Holds event topics, event names and configuration keys with their descriptions and defaults.
 * Every key starts with the httpsadmin. prefix, and each key has description and default constants
 * that must stay in step with it.
 */
public class SecureConnectionConstants {

    /** The certificate base topic. */
    public static final String CERTIFICATE_BASE_TOPIC =
            "com/hg/osgi/fwk/services/securemanagemnt/CertificateEvent/";

    /** A certificate has been generated. */
    public static final String GENERATED = "GENERATED";

    /** A certificate has been deleted. */
    public static final String DELETED = "DELETED";

    /** The https base topic. */
    public static final String HTTPS_BASE_TOPIC =
            "com/hg/osgi/fwk/services/securemanagemnt/HttpsEvent/";

    /** The https priority service has been started. */
    public static final String UP = "UP";

    /** The https priority service has been stopped. */
    public static final String DOWN = "DOWN";

    /** Common name property. */
    public static final String COMMON_NAME_PROPERTY = "httpsadmin.commonname";

    /** Common name description property. */
    public static final String COMMON_NAME_DESCRIPTION_PROPERTY =
            "The common name displayed in the auto-signed certificate.";

    /** Common name default property. */
    public static final String COMMON_NAME_DEFAULT_PROPERTY = "Acme";

    /** Organization property. */
    public static final String ORGANIZATION_PROPERTY =
            "httpsadmin.organisation";

    /** Organization description property. */
    public static final String ORGANIZATION_DESCRIPTION_PROPERTY =
            "The organization displayed in the auto-signed certificate.";

    /** Organization default property. */
    public static final String ORGANIZATION_DEFAULT_PROPERTY = "Acme";

    /** Organization unit property. */
    public static final String ORGANIZATION_UNIT_PROPERTY =
            "httpsadmin.organisationunit";

    /** Organization unit description property. */
    public static final String ORGANIZATION_UNIT_DESCRIPTION_PROPERTY =
            "The organization displayed in the auto-signed certificate.";

    /** Organization unit default property. */
    public static final String ORGANIZATION_UNIT_DEFAULT_PROPERTY =
            "Acme Devices";

    /** Certificate validity property. */
    public static final String CERTIFICATE_VALIDITY_PROPERTY =
            "httpsadmin.certificatevalidity";

    /** Certificate validity description property. */
    public static final String CERTIFICATE_VALIDITY_DESCRIPTION_PROPERTY =
            "The certificate validity period expressed in days.";

    /** Certificate validity default property. */
    public static final int CERTIFICATE_VALIDITY_DEFAULT_PROPERTY = 20 * 365;

    /** Certificate alias property. */
    public static final String CERTIFICATE_ALIAS_PROPERTY =
            "httpsadmin.alias";

    /** Certificate alias description property. */
    public static final String CERTIFICATE_ALIAS_DESCRIPTION_PROPERTY =
            "The alias used to store the certificate into a store.";

    /** Certificate alias default property. */
    public static final String CERTIFICATE_ALIAS_DEFAULT_PROPERTY = "ZalnorenHttps";

    /** Https enabled property. */
    public static final String HTTPS_ENABLED_PROPERTY =
            "httpsadmin.enabled";

    /** Https enabled description property. */
    public static final String HTTPS_ENABLED_DESCRIPTION_PROPERTY =
            "True the https service is enabled by default, False otherwise.";

    /** Https enabled default property. */
    public static final boolean HTTPS_ENABLED_DEFAULT_PROPERTY = true;
    
    /** Http redirect property. */
    public static final String HTTP_REDIRECT_PROPERTY =
            "httpsadmin.redirecthttpstream";

    /** Http redirect description property. */
    public static final String HTTP_REDIRECT_DESCRIPTION_PROPERTY =
            "True the http stream needs to be redirected, False otherwise.";

    /** Http redirect enabled default property. */
    public static final boolean HTTP_REDIRECT_DEFAULT_PROPERTY = false;

    /** Http keystore file path property. */
    public static final String HTTP_KSPATH_PROPERTY =
            "httpsadmin.keystore.path";

    /** Http keystore file path description property. */
    public static final String HTTP_KSPATH_DESCRIPTION_PROPERTY =
            "Path to the keystore.";

    /** Http keystore file path default property. */
    public static final String HTTP_KSPATH_DEFAULT_PROPERTY =
            "/root/data/keystore/keystore.pfx";

    /** Http keystore password property. */
    public static final String HTTP_KSPWD_PROPERTY =
            "httpsadmin.keystore.password";

    /** Http keystore password description property. */
    public static final String HTTP_KSPWD_DESCRIPTION_PROPERTY =
            "Keystore password.";

    /** Http keystore password default property. */
    public static final String HTTP_KSPWD_DEFAULT_PROPERTY =
            "<keystore-password>";

    /** Http keystore type property. */
    public static final String HTTP_KSTYPE_PROPERTY =
            "httpsadmin.keystore.type";

    /** Http keystore type description property. */
    public static final String HTTP_KSTYPE_DESCRIPTION_PROPERTY =
            "Keystore type.";

    /** Http keystore type default property. */
    public static final String HTTP_KSTYPE_DEFAULT_PROPERTY = "pkcs12";

    /** Http ssl socket factory. */
    public static final String SSL_SOCKET_FACTORY_PROPERTY = "httpsadmin.sslfactory";

    /**
     * Forbidden constructor.
     */
    private SecureConnectionConstants() {
        // nothing to do.
    }
}
