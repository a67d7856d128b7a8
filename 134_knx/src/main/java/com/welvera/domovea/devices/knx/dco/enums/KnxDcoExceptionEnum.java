package com.welvera.domovea.devices.knx.dco.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

/**
 * All the technical exceptions of the KNX DCO.
 *
 */
public class KnxDcoExceptionEnum extends AbstractDomoveaExceptionEnum {
    /** Serial Version UID. */
    private static final long serialVersionUID = -8736155886843920172L;
    /** Raised when a datapoint is not set. */
    public static final KnxDcoExceptionEnum UTILS_DP_NOT_SET =
        new KnxDcoExceptionEnum("KNXDCOEXCEPTION.UTILS_DP_NOT_SET", 1, false);

    /**
     * Constructor.
     * @param pErrorMessageKey The error message key.
     * @param pErrorCode The error code for error management.
     * @param pIsDisplayException true if this exception needs to be displayed to user, false if this exception is not to
     *            display in HMI
     * @param pErrorMessageParameters error message parameters if any
     */
    private KnxDcoExceptionEnum(final String pErrorMessageKey, final int pErrorCode,
        final boolean pIsDisplayException, final String... pErrorMessageParameters) {
        // The key, code and display flag are passed unchanged to the shared base. The key also
        // serves as the message lookup entry, so it must stay in step with the resource bundle.
        super(pErrorMessageKey, pErrorCode, pIsDisplayException, pErrorMessageParameters);
    }
}
