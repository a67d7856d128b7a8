package com.hg.hagerpilot.handover.constants;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * The Class HandoverErrorCodeConstants.
 */
public class HandoverErrorCodeConstants {

    /**
     * If user can't log in.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_LOGIN = 1;

    /**
     * Invalid credentials.
     */
    public static final int ERROR_CODE_CREDENTIALS_INVALID = 2;

    /**
     * Account inactive or not confirmed.
     */
    public static final int ERROR_CODE_ACCOUNT_INACTIVE = 3;

    /**
     * Unable to set roles to this user.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_TO_SET_ROLES_TO_USER = 4;

    /**
     * Unable to register this user.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_TO_REGISTER_USER = 5;

    /**
     * Unable to start preparing handover.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_TO_PREPARE_HANDOVER = 6;

    /**
     * Unable to finalize handover.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_TO_FINALIZE_HANDOVER = 7;

    /**
     * User already existing.
     */
    public static final int ERROR_CODE_USER_ALREADY_EXISTING = 8;

    /**
     * No installer account.
     */
    public static final int ERROR_CODE_NO_INSTALLER_ACCOUNT = 9;

    /**
     * Handover point creation failed.
     */
    public static final int ERROR_CODE_HANDOVER_POINT_CREATION_FAILED = 10;

    /**
     * Unable to send the account creation email.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_TO_SEND_ACCOUNT_CREATION_EMAIL = 11;
    
    /**
     * Unable to get the installer user.
     */
    public static final int ERROR_CODE_IMPOSSIBLE_TO_GET_INSTALLER_USER = 12;

    /**
     * Private so the class only holds constants. The codes run 1 to 12, each distinct. They travel
     * as the int errorCode of HandoverException, alongside its HTTP-style status, so they must not
     * be reused or renumbered.
     */
    @CoverageIgnore(reason = "trivial")
    private HandoverErrorCodeConstants(){}

}
