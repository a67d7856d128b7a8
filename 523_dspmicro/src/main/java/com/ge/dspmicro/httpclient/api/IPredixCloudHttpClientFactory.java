package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and disposes of HTTP clients for talking to the cloud.
 */
public interface IPredixCloudHttpClientFactory {

    /**
     * @return a new client for the cloud
     * @throws ConfigurationException when the client settings are not usable
     */
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    /**
     * Closes a client created by this factory.
     */
    void deleteHttpClient(IHttpClient client);
}
