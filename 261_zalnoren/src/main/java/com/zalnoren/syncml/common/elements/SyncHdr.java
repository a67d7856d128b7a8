package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Represents the SyncHdr element of the SyncML message.
 * SyncML header is PCDATA and used as an indicator that the message is SyncML
 * message. The SyncHdr element also contains attributes for the whole message
 * like routing information and versions. (see SyncML Representation Protocol
 * for more details.).
 */
public class SyncHdr implements Element {
    private String msgID;
    private String sessionID;
    private final String dtdVer;
    private final String protoVer;
    private final Target target;
    private final Source source;
    private String respURI;
    private Cred credential;
    private final Meta meta;
    private final boolean noResp;

    /**
     * Creates a new <code>SyncHdr</code> command.
     * @param verDTD the DTD version number.
     * @param verProto the SyncML Representation Protocol version number.
     * @param sessionID the session identifier.
     * @param msgID the message identifier.
     * @param target the target address.
     * @param source the source address.
     * @param respURI the response URI.
     * @param noResp the hint whether the response could be sent.
     * @param cred the credentials.
     * @param meta the common meta data shared between the sending and receiving
     *          SyncML engines.
     * @throws IllegalArgumentException if the parameters are invalid.
     */
    public SyncHdr(
            final String verDTD,
            final String verProto,
            final String sessionID,
            final String msgID,
            final Target target,
            final Source source,
            final String respURI,
            final boolean noResp,
            final Cred cred,
            final Meta meta) {
        // The message says "or empty", yet only null is rejected here; an empty string passes.
        if (verDTD == null) {
            throw new IllegalArgumentException(
                    "VerDTD cannot be null or empty");
        }
        if (verProto == null) {
            throw new IllegalArgumentException("verProto cannot be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target cannot be null");
        }
        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }
        // The setters reject null or empty msgID and sessionID, so the constructor throws for
        // those too.
        this.setMsgID(msgID);
        this.setSessionID(sessionID);
        this.dtdVer = verDTD;
        this.protoVer = verProto;
        this.target = target;
        this.source = source;
        this.noResp = noResp;
        this.respURI = respURI;
        this.credential = cred;
        this.meta = meta;
    }

    /**
     * @return the <code>target</code> value.
     */
    public Target getTarget() {
        return target;
    }

    /**
     * @return the <code>verDTD</code> value.
     */
    public String getVerDTD() {
        return dtdVer;
    }

    /**
     * @return the <code>verProto</code> value.
     */
    public String getVerProto() {
        return protoVer;
    }

    /**
     * @return the <code>source</code> value.
     */
    public Source getSource() {
        return source;
    }

    /**
     * @return the <code>noResp</code> value.
     */
    public boolean isNoResp() {
        return noResp;
    }

    /**
     * @return the <code>meta</code> value.
     */
    public Meta getMeta() {
        return meta;
    }

    /**
     * @return the <code>sessionID</code> value.
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Sets the <code>sessionID</code> value.
     * @param sessionID the <code>sessionID</code> to set.
     */
    public void setSessionID(final String sessionID) {
        if ((sessionID == null) || (sessionID.length() == 0)) {
            throw new IllegalArgumentException(
                    "sessionID cannot be null");
        }
        this.sessionID = sessionID;
    }

    /**
     * @return the <code>msgID</code> value.
     */
    public String getMsgID() {
        return msgID;
    }

    /**
     * Sets the <code>msgID</code> value.
     * @param msgID the <code>msgID</code> to set.
     */
    public void setMsgID(final String msgID) {
        if ((msgID == null) || (msgID.length() == 0)) {
            throw new IllegalArgumentException(
                    "msgID cannot be null or empty");
        }
        this.msgID = msgID;
    }

    /**
     * @return the <code>respURI</code> value.
     */
    public String getRespURI() {
        return this.respURI;
    }

    /**
     * Sets the <code>respURI</code> value.
     * @param uri the <code>respURI</code> value to set.
     */
    public void setRespURI(final String uri) {
        this.respURI = uri;
    }

    /**
     * Gets the <code>cred</code> value.
     * @return the <code>cred</code> value.
     */
    public Cred getCredential() {
        return this.credential;
    }

    /**
     * Sets the <code>cred</code> value.
     * @param cred the Cred to set.
     */
    public void setCred(final Cred cred) {
        this.credential = cred;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        if (object instanceof SyncHdr) {
            SyncHdr syncHdr = (SyncHdr) object;
            // The six mandatory fields are compared directly because the constructor and setters
            // keep them non-null; the optional ones are compared in a null-safe way.
            return (this.dtdVer.equals(syncHdr.getVerDTD())
                    && this.protoVer.equals(syncHdr.getVerProto())
                    && this.sessionID.equals(syncHdr.getSessionID())
                    && this.msgID.equals(syncHdr.getMsgID())
                    && this.target.equals(syncHdr.getTarget())
                    && this.source.equals(syncHdr.getSource())
                    && (this.respURI != null
                            ? this.respURI.equals(syncHdr.respURI)
                            : syncHdr.respURI == null)
                    && this.noResp == syncHdr.noResp
                    && (this.credential != null
                            ? this.credential.equals(syncHdr.credential)
                            : syncHdr.credential == null)
                    && (this.meta != null
                            ? this.meta.equals(syncHdr.meta) : syncHdr.meta == null));
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Mandatory fields always feed the hash; null optional fields are skipped, so null and
        // missing give the same result, which stays consistent with equals.
        int result = 1;
        result = SyncHdr.updateHashCode(result, this.dtdVer.hashCode());
        result = SyncHdr.updateHashCode(result, this.protoVer.hashCode());
        result = SyncHdr.updateHashCode(result, this.sessionID.hashCode());
        result = SyncHdr.updateHashCode(result, this.msgID.hashCode());
        result = SyncHdr.updateHashCode(result, this.target.hashCode());
        result = SyncHdr.updateHashCode(result, this.source.hashCode());
        if (this.respURI != null) {
            result = SyncHdr.updateHashCode(result, this.respURI.hashCode());
        }
        // The flag goes in as the Boolean hash value, so true and false give different segments.
        result = SyncHdr.updateHashCode(result, this.noResp
                ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode());
        if (this.credential != null) {
            result = SyncHdr.updateHashCode(result,
                    this.credential.hashCode());
        }
        if (this.meta != null) {
            result = SyncHdr.updateHashCode(result, this.meta.hashCode());
        }
        return result;
    }

    /**
     * Standard polynomial step; for example, starting from 1 with segment 5 gives 31 * 1 + 5 = 36.
     */
    private static int updateHashCode(int currentHashCode, int nextSegment) {
        return 31 * currentHashCode + nextSegment;
    }

    /**
     * MsgID and SessionID are printed without null checks because they can never be null after
     * construction.
     */
    StringBuffer printFields(final StringBuffer buf) {
        PrintUtils.printField("MsgID", this.msgID, buf);
        PrintUtils.printField("SessionID", this.sessionID, buf);
        if (this.dtdVer != null) {
            PrintUtils.printField("VerDTD", this.dtdVer, buf);
        }
        if (this.protoVer != null) {
            PrintUtils.printField("VerProto", this.protoVer, buf);
        }
        if (this.target != null) {
            PrintUtils.printField(this.target, buf);
        }
        if (this.source != null) {
            PrintUtils.printField(this.source, buf);
        }
        if (this.respURI != null) {
            PrintUtils.printField("RespURI", this.respURI, buf);
        }
        // NoResp is always printed, as the text "true" or "false".
        PrintUtils.printField("NoResp", String.valueOf(this.noResp), buf);
        if (this.credential != null) {
            PrintUtils.printField(this.credential, buf);
        }
        if (this.meta != null) {
            PrintUtils.printField(this.meta, buf);
        }
        return buf;
    }

    public String toString() {
        return PrintUtils.print("SyncHdr", this.printFields(new StringBuffer()));
    }
}
