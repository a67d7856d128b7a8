package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * It implements the Digest authentication scheme.
 *
 */
public class AuthorizationDigest {

    /**
     * One instance is shared by all objects. Draws from it are serialised in generateCNonce.
     */
    protected static final SecureRandom RND = new SecureRandom();

    private final String realm;
    private final String nonce;
    private final String digestUri;
    private final String algorithm;
    private final String cnonce;
    private final String opaque;
    private final String qop;

    private String username;
    private String response;

    private int nonceCount;

    private byte[] ha1;

    /**
     * A constructor.
     *
     * @param realm
     *            The server realm
     * @param nonce
     *            The server nonce
     * @param digestUri
     *            The uri
     * @param algorithm
     *            The algorithm to be used for digest calculation
     * @param opaque
     *            An opaque
     * @param qop
     *            The qop
     */
    public AuthorizationDigest(String realm, String nonce, String digestUri,
            String algorithm, String opaque, String qop) throws IOException {
        this.realm = realm;
        this.nonce = nonce;
        this.digestUri = digestUri;
        this.algorithm = algorithm;
        this.opaque = opaque;
        this.qop = qop;
        // A client nonce is made only when a qop was offered. Without a qop, the cnonce attribute
        // is left out of the header.
        this.cnonce = (qop == null) ? null : generateCNonce();
    }

    /**
     * A constructor.
     *
     * @param header
     *            The value of the <code>Authorize</code> header
     * @throws IllegalArgumentException
     *             If the creation of the object fails
     */
    public AuthorizationDigest(String header) {
        // The parser skips the first token, which is the scheme name. It lower-cases the keys, so
        // the lookups below rely on lower-case names in Constants.
        Properties props = Utils.parse(header.toCharArray());

        username = props.getProperty(Constants.USER_NAME);
        realm = props.getProperty(Constants.REALM);
        nonce = props.getProperty(Constants.NONCE);
        digestUri = props.getProperty(Constants.DIGEST_URI);
        response = props.getProperty(Constants.RESPONSE);
        algorithm = props.getProperty(Constants.ALGORITHM);
        cnonce = props.getProperty(Constants.CNONCE);
        opaque = props.getProperty(Constants.OPAQUE);
        qop = props.getProperty(Constants.QOP);

        String strValue = props.getProperty(Constants.NONCE_COUNT);
        if (strValue != null) {
            // The nc attribute is hexadecimal, so "0000001a" gives 26. A value that is not hex, or
            // is beyond the int range (such as "ffffffff"), throws NumberFormatException.
            nonceCount = Integer.parseInt(strValue, 16);
        }
    }

    /**
     * Creates the header value for the <code>Authorize</code> header using the
     * values of the internal fields.
     *
     * @param method
     *            The method (the value of the 'Method' attribute in the
     *            <code>Authorize</code> header) used to calculate the
     *            response
     * @param user
     *            The user name (the value of the 'username' attribute in the
     *            <code>Authorize</code> header) used to calculate the
     *            response
     * @param pass
     *            The user's password used to calculate the response
     * @param entityBody
     *            The entity body for the request - only if 'auth-int'
     *            option is used.
     * @return The created header <code>Authorize</code> value.
     * @throws IOException
     *             If any IO error occurs
     * @throws NoSuchAlgorithmException
     *             If the creation of the message digest for the algorithm
     *             used to calculate the response fails
     */
    public String getHeaderValue(String method, String user, String pass,
            byte[] entityBody)
                    throws IOException, NoSuchAlgorithmException {
        // The count is incremented before use, so the first header carries nc=00000001. Each later
        // call advances it by one.
        Object[] responseInfo = Utils.generateResponse(method, realm, digestUri,
                user, pass, nonce, cnonce,
                ++nonceCount, algorithm, qop,
                entityBody, ha1);
        response = (String) responseInfo[0];
        // Replaced with the second element on every call. That element is non-null only when a
        // fresh MD5-sess HA1 was computed.
        ha1 = (byte[]) responseInfo[1];

        //Build the header
        StringBuffer strBuff = new StringBuffer("Digest ");
        // Utils.write skips null values and returns false once something is written, so commas
        // appear only between written attributes. Algorithm, qop and nc go unquoted; all others
        // are quoted. nc is always written as eight hex digits.
        boolean first = true;
        first = Utils.write(Constants.USER_NAME, user, true, first, strBuff);
        first = Utils.write(Constants.REALM, realm, true, first, strBuff);
        first = Utils.write(Constants.NONCE, nonce, true, first, strBuff);
        first = Utils.write(Constants.DIGEST_URI, digestUri, true, first, strBuff);
        first = Utils.write(Constants.ALGORITHM, algorithm, false, first, strBuff);
        first = Utils.write(Constants.RESPONSE, response, true, first, strBuff);
        first = Utils.write(Constants.QOP, qop, false, first, strBuff);
        first = Utils.write(Constants.NONCE_COUNT, Utils.prepareNonceCount(nonceCount), false, first, strBuff);
        first = Utils.write(Constants.CNONCE, cnonce, true, first, strBuff);
        first = Utils.write(Constants.OPAQUE, opaque, true, first, strBuff);

        return strBuff.toString();
    }

    public String getUser() {
        return username;
    }

    public String getRealm() {
        return realm;
    }

    public String getNonce() {
        return nonce;
    }

    public String getDigestURI() {
        return digestUri;
    }

    public String getResponse() {
        return response;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getCnonce() {
        return cnonce;
    }

    public String getOpaque() {
        return opaque;
    }

    public String getQOP() {
        return qop;
    }

    public int getNonceCount() {
        return nonceCount;
    }

    @Override
    public String toString() {
        return "Username = " + username + ", realm = " + realm + ", nonce = " + nonce + ", digestUri = " + digestUri
                + ", response = " + response + ", algorithm = " + algorithm + ", cnonce = " + cnonce + ", opaque = "
                + opaque + ", qop = " + qop + ", nonceCount = " + nonceCount;
    }

    /**
     * Generates the client nonce.
     *
     * @return The generated client nonce in base64 format
     */
    private static String generateCNonce() {
        // Thirty-two random bytes encode to a 44-character base64 string.
        byte[] cNonceData = new byte[32];

        // Locks the shared generator so concurrent constructors draw from it one at a time.
        synchronized (RND) {
            RND.nextBytes(cNonceData);
        }

        return Utils.base64Encode(cNonceData);
    }
}
