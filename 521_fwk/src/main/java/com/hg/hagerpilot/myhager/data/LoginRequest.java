package com.hg.hagerpilot.myhager.data;

/**
 * Login request to the account service: user name and (hashed) password, sent as JSON.
 */
public class LoginRequest implements HasOriginRequest {

    private String username;

    private String password;

    /**
     * Left null, the service fills in the configured origin.
     */
    private String origin;

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Stored as given; this class does no hashing.
     */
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
