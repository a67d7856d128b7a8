package com.hg.hagerpilot.myhager.data;

/**
 * Request registering the gateway on an account of the account service, with that account's
 * credentials.
 */
public class RegisterIoTRequest implements HasOriginRequest {

    /**
     * Credentials of the account the gateway is registered on.
     */
    private String username;

    private String password;

    /**
     * Left null, the service fills in the configured origin.
     */
    private String origin;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
