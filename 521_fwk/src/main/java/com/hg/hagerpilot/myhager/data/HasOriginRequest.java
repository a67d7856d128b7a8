package com.hg.hagerpilot.myhager.data;

/**
 * A request to the account service that names the application it comes from. The service fills
 * in the configured origin when the request has none.
 */
public interface HasOriginRequest {

    /**
     * @return the origin, or null when not set
     */
    String getOrigin();

    /**
     * @param origin the origin to set
     */
    void setOrigin(String origin);
}
