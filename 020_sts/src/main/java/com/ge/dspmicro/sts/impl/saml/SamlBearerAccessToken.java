package com.ge.dspmicro.sts.impl.saml;

import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;

/**
 * Adds a key id (the assertion ID) to CXF's server access token.
 */
public class SamlBearerAccessToken extends ServerAccessToken {
    private String tokenKeyId;

    public String getTokenKeyId() {
        return tokenKeyId;
    }

    public void setTokenKeyId(String tokenKeyId) {
        this.tokenKeyId = tokenKeyId;
    }

    /**
     * Creates a SAML Bearer Access Token;
     * 
     * @param samlToken
     *            the token
     * @param expiresIn
     *            time, in seconds, when token expires.
     */
    public SamlBearerAccessToken(Client client, String samlToken, long expiresIn) {
        // Issue time is the current epoch seconds; expiresIn counts from it.
        super(client, "bearer", samlToken, expiresIn, System.currentTimeMillis() / 1000);
    }

    /**
     * Creates a SAML Bearer Access Token; the token type is always "bearer".
     * 
     * @param tokenKey
     *            the token
     * @param issuedAt
     *            time, in seconds, when the token was issued
     */
    protected SamlBearerAccessToken(Client client, String tokenType, String tokenKey, long expiresIn, long issuedAt) {

        // The tokenType argument is ignored; the type is always "bearer".
        super(client, "bearer", tokenKey, expiresIn, issuedAt);
    }
}
