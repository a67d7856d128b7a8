package com.ge.dspmicro.device.api;

import java.net.URL;

/**
 * The Interface IClientIdentity.
 */
public interface IClientIdentity {

    /**
     * Enroll the device using the provided one time token.
     * 
     * @param oneTimeToken the one time token
     * @throws PredixCloudIdentityException if the enrollment process fails
     */
    public void enroll(String oneTimeToken) throws PredixCloudIdentityException;

    /**
     * Gets the oAuth token URL.
     *
     * @return The URL of the oAuth token endpoint
     */
    public URL getOAuthTokenURL();

    /**
     * Gets the client id.
     *
     * @return The clientID
     */
    public String getClientId();

    /**
     * Gets the client Secret.
     *
     * @return The client secret
     */
    public char[] getClientSecret();

    /**
     * Returns true if this device is enrolled.
     *
     * @return true if enrolled, false if not
     */
    public boolean isEnrolled();
}
