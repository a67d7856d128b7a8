package com.zalnoren.syncml.dm;

/**
 * <code>DMConstants</code> interface contains defined
 * constants that are used in the SyncML&#8482; Device Management Layer.
 */
public interface DMConstants {


    /**
     * The name of the protocol version element.
     */
    static final String VERPROTO = "VerProto";

    /**
     * The name of the DTD version element.
     */
    static final String VER_DTD = "VerDTD";

    /**
     * Generic alert code: client initiated.
     */
    static final int ALERT_CLIENT_INITIATED = 1201;

    /**
     * Generic alert code: server initiated.
     */
    static final int ALERT_SERVER_INITIATED = 1200;

    /**
     * Generic alert code: next message.
     */
    static final int ALERT_NEXT_MESSAGE = 1222;

    /**
     * Generic alert code: session abort.
     */
    static final int ALERT_SESSION_ABORT = 1223;

    /**
     * Generic alert code: client event.
     */
    static final int ALERT_CLIENT_EVENT = 1224;

    /**
     * Generic alert code: display only.
     */
    static final int ALERT_DISPLAY = 1100;

    /**
     * Generic alert code: continue/abort.
     */
    static final int ALERT_CONTINUE_OR_ABORT = 1101;

    /**
     * Generic alert code: text input.
     */
    static final int ALERT_TEXT_INPUT = 1102;

    /**
     * Generic alert code: single choice.
     */
    static final int ALERT_SINGLE_CHOICE = 1103;

    /**
     * Generic alert code: multiple choice.
     */
    static final int ALERT_MULTIPLE_CHOICE = 1104;

    /**
     * User generic alert.
     */
    static final int ALERT_GENERIC_ALERT = 1226;

    /**
     * String representation of the XML mime-type allowed for encoding
     * Device Management documents.
     */
    static final String XML_MIME = "application/vnd.syncml.dm+xml";

    /**
     * String representation of the WBXML mime-type allowed for encoding
     * Device Management documents.
     */
    static final String WBXML_MIME = "application/vnd.syncml.dm+wbxml";

    /**
     * The root element name of a SyncML message.
     */
    static final String SYNCML = "SyncML";
    /**
     * The name of the DM account node; the ACC_ constants below name its child leaves.
     */
    static final String ACC = "DMAcc";

    // DM Account related elements
    static final String ACC_ADDR = "Addr";
    /**
     * The ACC_ constants give the account node's leaf names exactly as they appear in the tree, so
     * their case must not change.
     */
    static final String ACC_ADDRTYPE = "AddrType";

    static final String ACC_PORTNBR = "PortNbr";
    static final String ACC_CONREF = "ConRef";
    static final String ACC_SERVERID = "ServerId";
    static final String ACC_SERVERPW = "ServerPW";
    static final String ACC_SERVERNONCE = "ServerNonce";
    static final String ACC_USERNAME = "UserName";
    static final String ACC_CLIENTPW = "ClientPW";
    static final String ACC_CLIENTNONCE = "ClientNonce";
    static final String ACC_AUTHPREF = "AuthPref";
    static final String ACC_NAME = "Name";

    /**
     * The DEVINFO_ constants are the leaf names under the DevInfo node.
     */
    static final String DEVINFO = "DevInfo";
    static final String DEVINFO_DEVID = "DevId";
    static final String DEVINFO_MAN = "Man";
    static final String DEVINFO_MOD = "Mod";
    static final String DEVINFO_DMV = "DmV";
    static final String DEVINFO_LANG = "Lang";

    // Device detail leaf elements
    static final String DEVDETAIL = "DevDetail";
    /**
     * MaxDepth, MaxTotLen and MaxSegLen are leaves under the URI node, not directly under
     * DevDetail.
     */
    static final String DEVDETAIL_URI = "URI";
    static final String DEVDETAIL_URI_MAXDEPTH = "MaxDepth";
    static final String DEVDETAIL_URI_MAXTOTLEN = "MaxTotLen";
    static final String DEVDETAIL_URI_MAXSEGLEN = "MaxSegLen";
    static final String DEVDETAIL_DEVTYP = "DevTyp";
    static final String DEVDETAIL_OEM = "OEM";
    static final String DEVDETAIL_FWV = "FwV";
    static final String DEVDETAIL_SWV = "SwV";
    static final String DEVDETAIL_HWV = "HwV";
    static final String DEVDETAIL_LRGOBJ = "LrgObj";
}
