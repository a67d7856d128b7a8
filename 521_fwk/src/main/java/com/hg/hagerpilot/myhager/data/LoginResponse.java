package com.hg.hagerpilot.myhager.data;

/**
 * Answer of the account service to a login: whether the credentials are valid, the account id and
 * the token that authorises further requests for this account.
 */
public class LoginResponse {

    /**
     * Primitive: false unless the answer sets it, so a missing field reads as invalid.
     */
    private boolean valid;

    private String myWelveraId;

    private String token;

    public boolean isValid() {
        return valid;
    }

    public String getMyWelveraId() {
        return myWelveraId;
    }

    public String getToken() {
        return token;
    }
}
