package com.ge.dspmicro.device.impl.identity;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.device.api.PredixCloudIdentityException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * The device's OAuth2 client identity, as configured: client id, client secret and the URL of the token
 * endpoint. The device counts as enrolled once a client id is set; it takes no one time token (there is
 * no enrollment service to hand it to).
 */
@Component(name = ClientIdentityImpl.SERVICE_PID,
           provide = IClientIdentity.class,
           designate = ClientIdentityImpl.Configuration.class,
           configurationPolicy = ConfigurationPolicy.require)
public class ClientIdentityImpl implements IClientIdentity
{
    /** The Constant SERVICE_PID. */
    public static final String SERVICE_PID = "com.ge.dspmicro.device.clientidentity";

    private volatile Configuration config;

    /**
     * Activate, and take a changed configuration.
     *
     * @param props the configuration
     */
    @Activate
    @Modified
    public void activate(Map<String, Object> props)
    {
        // The whole object is replaced, never changed in place.
        config = Configurable.createConfigurable(Configuration.class, props);
    }

    @Override
    public void enroll(String oneTimeToken) throws PredixCloudIdentityException
    {
        // Always throws, whatever token is given.
        throw new PredixCloudIdentityException("No enrollment service is configured; set the client id and secret.");
    }

    @Override
    public URL getOAuthTokenURL()
    {
        try
        {
            // Null when the URL is unset or malformed, so callers must handle null.
            return config.oauthTokenUrl() == null ? null : new URL(config.oauthTokenUrl());
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    @Override
    public String getClientId()
    {
        return config.clientId();
    }

    @Override
    public char[] getClientSecret()
    {
        // An unset secret gives an empty array. toCharArray makes a new array, so the caller may
        // clear it afterwards.
        return config.clientSecret() == null ? new char[0] : config.clientSecret().toCharArray();
    }

    @Override
    public boolean isEnrolled()
    {
        // An empty client id counts as not enrolled, the same as an unset one.
        return config.clientId() != null && !config.clientId().isEmpty();
    }

    /**
     * The Interface Configuration.
     */
    @Meta.OCD(name = "Client identity")
    static interface Configuration
    {
        /**
         * None of the attributes is required, so each getter can return null. The attribute ids
         * are the PID plus the attribute name, for example
         * com.ge.dspmicro.device.clientidentity.clientId.
         */
        @Meta.AD(id = SERVICE_PID + ".clientId", required = false, description = "The OAuth2 client id.")
        String clientId();

        @Meta.AD(id = SERVICE_PID + ".clientSecret", required = false, description = "The OAuth2 client secret.")
        String clientSecret();

        @Meta.AD(id = SERVICE_PID + ".oauthTokenUrl", required = false, description = "The URL of the OAuth2 token endpoint.")
        String oauthTokenUrl();
    }
}
