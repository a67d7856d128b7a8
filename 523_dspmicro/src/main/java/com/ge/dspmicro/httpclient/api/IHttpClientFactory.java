package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and disposes of general HTTP clients.
 */
public interface IHttpClientFactory {

    /**
     * @return a new client
     * @throws ConfigurationException when the client settings are not usable
     */
    IHttpClient createHttpClient() throws ConfigurationException;

    /**
     * Closes a client created by this factory.
     */
    void deleteHttpClient(IHttpClient client);
}
