package com.zalnoren.mbs.services.mailclient.smtp;

import java.util.Properties;

/**
 * This interface should be implemented by the
 * plug-ins, that provide different authentication methods.
 */
public interface SASL
{
    /**
     * A SASL plug-in can define its own SASL mechanism identifier.
     *
     * @returns SASL mechanism's identifier.
     */
    public String getID() ;

    /**
     * The user's data used in the challenge is passing as input parameters of the request. The server's challenge
     * if passing in the string challenge - if it is null, then this is the first step in the authentication and the
     * authentication data is sending to the server.
     * @param data user data used in the challenge
     * @param challenge server's challenge
     * @return response to server
     */
    public String getResponse(Properties data, String challenge) ;
}
