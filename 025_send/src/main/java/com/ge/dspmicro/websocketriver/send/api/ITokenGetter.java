package com.ge.dspmicro.websocketriver.send.api;

import org.apache.http.HttpException;

public interface ITokenGetter {

    /**
     * Gets the access token from the Predix platform.  Should be bearer token.
     * @return Returns the access token from the Predix platform.
     * @throws HttpException
     * @throws ClientConfigurationException 
     */
    public String getAccessToken() throws HttpException, ClientConfigurationException;

}
