/*
 * Builds and verifies the server side of HTTP Digest authentication. The first constructor creates
 * a challenge with a fresh nonce, which getHeaderValue turns into a WWW-Authenticate value; the
 * second parses a received value. check compares the fields of an AuthorizationDigest with the
 * challenge and then recomputes the response through Utils.generateResponse. On a match it stores
 * ha1 and the next expected nonce count, so one instance keeps per-nonce state across requests,
 * updated under its own lock.
 */
package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common;

import com.zalnoren.mbs.impl.services.onvif.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public class WWWAuthenticateDigest {

    private static final SecureRandom RND = new SecureRandom();

    /**
     * Filled once per class load by the static block and mixed into every nonce generateNonce
     * produces.
     */
    private static final byte[] PRIVATE_KEY = new byte[32];

    static {
        RND.nextBytes(PRIVATE_KEY);
    }

    protected String realm;
    protected String[] domain;
    protected String nonce;
    protected String opaque;
    protected boolean stale;
    protected String algorithm;
    protected String qop;
    /**
     * Lowest nonce count check accepts when qop is set. It starts at 0, and after a successful
     * check it becomes the received count plus one.
     */
    protected int nonceCount;
    protected String digestUri;
    /**
     * HA1 returned by generateResponse on the last successful check. It is passed back in so
     * generateResponse can skip recomputing it when non-null.
     */
    protected byte[] ha1;

    public WWWAuthenticateDigest(String realm, String[] domain, String digestUri, String opaque,
            boolean stale, String algorithm, String qop) throws Exception {
        this.realm = realm;
        this.domain = domain;
        this.digestUri = digestUri;
        // The nonce is generated without an entity body, so only the key and the current date feed
        // it.
        this.nonce = generateNonce(null);
        this.opaque = opaque;
        this.stale = stale;
        this.algorithm = algorithm;
        this.qop = qop;
    }

    /**
     * digestUri, nonceCount and ha1 are left at their defaults here, so an instance parsed this
     * way carries no URI and starts its count at 0.
     */
    public WWWAuthenticateDigest(String headerStr) {
        Properties props = Utils.parse(headerStr.toCharArray());

        this.realm = props.getProperty(Constants.REALM);
        this.domain = parseDomain(props.getProperty(Constants.DOMAIN));
        this.nonce = props.getProperty(Constants.NONCE);
        this.opaque = props.getProperty(Constants.OPAQUE);
        // Only the text true, in any case, sets stale; a missing or other value leaves it false.
        this.stale = "true".equalsIgnoreCase(props.getProperty(Constants.STALE));
        this.algorithm = props.getProperty(Constants.ALGORITHM);
        if (this.algorithm == null) {
            this.algorithm = Constants.MD5;
        }
        this.qop = props.getProperty(Constants.QOP);
    }

    public static boolean isWWWAuthenticateDigest(String headerValue) {
        return headerValue != null && headerValue.toLowerCase().startsWith("digest ");
    }

    /**
     * Utils.write skips null values, so a missing domain, opaque, algorithm or qop is left out.
     * For example, realm r, nonce n and MD5 give: Digest realm="r",nonce="n",algorithm=MD5.
     */
    public String getHeaderValue() {
        StringBuffer strBuff = new StringBuffer("Digest ");

        boolean first = true;
        first = Utils.write(Constants.REALM, realm, true, first, strBuff);
        first = Utils.write(Constants.DOMAIN, encodeDomain(domain), true, first, strBuff);
        first = Utils.write(Constants.NONCE, nonce, true, first, strBuff);
        first = Utils.write(Constants.OPAQUE, opaque, true, first, strBuff);
        if (stale) {
            first = Utils.write(Constants.STALE, Boolean.TRUE, false, first, strBuff);
        }

        first = Utils.write(Constants.ALGORITHM, algorithm, false, first, strBuff);
        // The returned flag is not needed because qop is the last parameter written.
        Utils.write(Constants.QOP, qop, true, first, strBuff);

        return strBuff.toString();
    }

    public String getRealm() {
        return realm;
    }

    public String getNonce() {
        return nonce;
    }

    public String getOpaque() {
        return opaque;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getQOP() {
        return qop;
    }

    @Override
    public String toString() {
        return "Realm = " + realm + ", domain = " + ((domain == null) ? "null" : Arrays.asList(domain).toString())
                + ", nonce = " + nonce + ", opaque = " + opaque + ", stale = " + stale + ", algorithm = " + algorithm
                + ", qop = " + qop + ", nonceCount = " + nonceCount + ", digestUri = " + digestUri;
    }

    /**
     * Each test returns false at the first mismatch, after logging why. Only when all field checks
     * pass does it recompute the response with the caller-supplied password.
     */
    public boolean check(String method, AuthorizationDigest authorization, String password, byte[] entityBody)
            throws Exception {
        if (!realm.equals(authorization.getRealm())) {
            debug("Realms differ: session realm = '" + realm
                    + "', received realm = '" + authorization.getRealm() + "'");
            return false;
        }
        if (!nonce.equals(authorization.getNonce())) {
            debug("Nonces differ: session nonce = '" + nonce
                    + "', received nonce = '" + authorization.getNonce() + "'");
            return false;
        }
        if (!match(authorization.getDigestURI(), digestUri)) {
            debug("DigestURI don't match: session digestUri = '"
                    + digestUri + "', received digestUri = '"
                    + authorization.getDigestURI() + "'");
            return false;
        }
        if (!equals(opaque, authorization.getOpaque())) {
            debug("Opaques differ: session opaque = '" + opaque
                    + "', received opaque = '" + authorization.getOpaque() + "'");
            return false;
        }
        if (!equals(algorithm, authorization.getAlgorithm())) {
            debug("Algorithms differ: session algorighm = '"
                    + algorithm + "', received algorithm = '"
                    + authorization.getAlgorithm() + "'");
            return false;
        }
        if (!contains(qop, authorization.getQOP())) {
            debug("QOP non acceptable: proposed qop = '" + qop
                    + "', received qop = '" + authorization.getQOP() + "'");
            return false;
        }

        synchronized (this) {
            // The count is compared only when the challenge has a qop. For example, after nc=1 is
            // accepted nonceCount is 2, so a later request with nc=1 fails and nc=2 passes.
            if ((nonceCount > authorization.getNonceCount()) && (qop != null) && (qop.length() != 0)) {
                debug("NonceCount is bad: session nonceCount = '" + nonceCount
                        + "' > received nonceCount = '" + authorization.getNonceCount()
                        + "' possible reply attack!");
                return false;
            }

            String response = authorization.getResponse();
            if (response != null) {
                // Uses the client's URI, user name, cnonce and count, plus the client's qop when
                // sent or else the challenge's. The realm, nonce and algorithm come from this
                // challenge.
                Object[] responseInfo = Utils.generateResponse(method, realm,
                        authorization.getDigestURI(), authorization.getUser(), password, nonce,
                        authorization.getCnonce(),
                        authorization.getNonceCount(), algorithm,
                        (authorization.getQOP() == null) ? qop : authorization.getQOP(),
                        entityBody, ha1);

                if (response.equals(responseInfo[0])) {
                    ha1 = (byte[]) responseInfo[1];
                    nonceCount = authorization.getNonceCount() + 1;
                    return true;
                } else {
                    debug("Calculated Response = " + responseInfo[0]
                            + "\nReceived Response = " + response);
                    return false;
                }
            } else {
                // No response value means the check falls through and returns false.
                debug("No response is received!");
            }
        }

        return false;
    }

    private void debug(String msg) {
        if (Log.isDebugEnabled()) {
            Log.debug(Constants.CAT + ": " + msg);
        }
    }

    /**
     * A value the client left out counts as equal; otherwise the match is exact and
     * case-sensitive.
     */
    private static boolean equals(String first, String second) {
        return second == null || first.equals(second);
    }

    /**
     * With no offered qop, only a missing or empty element is accepted. A missing element is
     * accepted only when a single qop was offered. Otherwise tokens are compared
     * case-insensitively, so auth,auth-int contains AUTH-INT.
     */
    private static boolean contains(String set, String element) {
        if (set == null || set.length() == 0) {
            return element == null || element.length() == 0;
        }

        if (element == null) {
            return set.indexOf(',') == -1;
        }

        StringTokenizer st = new StringTokenizer(set, ",");
        while (st.hasMoreTokens()) {
            if (element.equalsIgnoreCase(st.nextToken().trim())) {
                return true;
            }
        }

        return false;
    }

    // Every digest URI is accepted.
    private static boolean match(Object pattern, String str) {
        return true;
    }

    /**
     * Splits on commas and trims each entry, so "/a, /b" gives /a and /b. StringTokenizer drops
     * empty tokens, so a value of only commas yields null.
     */
    private static String[] parseDomain(String domainStr) {
        if (domainStr == null || domainStr.length() == 0) {
            return null;
        }

        StringTokenizer st = new StringTokenizer(domainStr, ",");
        int nTkns = st.countTokens();
        if (nTkns == 0) {
            return null;
        }

        String[] result = new String[nTkns];
        for (int i = 0; i < result.length;) {
            result[i++] = st.nextToken().trim();
        }

        return result;
    }

    /**
     * Joins the entries with commas and no spaces, and returns null for none, so Utils.write then
     * omits the domain parameter.
     */
    private static String encodeDomain(String[] domain) {
        if (domain == null || domain.length == 0) {
            return null;
        }

        StringBuffer strBuffer = new StringBuffer(domain[0]);
        for (int i = 1; i < domain.length;) {
            strBuffer.append(',');
            strBuffer.append(domain[i++]);
        }

        return strBuffer.toString();
    }


    /**
     * Hashes the key, a colon, the optional body with a colon, and the current Date text with MD5.
     * The digest is then Base64-encoded with trailing line breaks removed.
     */
    private static String generateNonce(byte[] entityBody) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance(Constants.MD5);
        md5.update(PRIVATE_KEY);
        md5.update((byte) ':');
        if (entityBody != null) {
            md5.update(entityBody);
            md5.update((byte) ':');
        }
        md5.update(new Date().toString().getBytes("UTF-8"));

        return Utils.base64Encode(md5.digest());
    }
}
