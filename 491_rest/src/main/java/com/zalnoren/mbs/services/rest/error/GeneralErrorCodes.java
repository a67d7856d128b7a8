package com.zalnoren.mbs.services.rest.error;

import org.osgi.annotation.versioning.ProviderType;

/**
 * General list of error codes for the Web services framework.
 */
@ProviderType
public interface GeneralErrorCodes {

    /**
     * Code representing unknown error.
     */
    int UNKNOWN_ERROR = 50000;

    /**
     * Code representing composite error. See
     * {@link ErrorDescriptionUtils#getErrorDescription(int, String, String, String, java.util.Collection)}
     * for more information.
     */
    int COMPOSITE_ERROR = 50010;

    /**
     * Code representing error for gateway not found.
     */
    int GATEWAY_NOT_FOUND = 50001;

    /**
     * Code representing error for illegal gateway state.
     */
    int ILLEGAL_GATEWAY_STATE = 50002;

    /**
     * Code representing error for invalid syntax of LDAP filter.
     */
    int INVALID_LDAP_FILTER_SYNTAX = 50020;

    /**
     * Code representing error for invalid syntax of representation constraints.
     */
    int INVALID_REPRESENTATION_CONSTRAINTS_SYNTAX = 50021;

    /**
     * Code representing error for illegal query parameters provided by the user.
     */
    int ILLEGAL_QUERY_PARAMETERS = 50030;

    /**
     * Code representing error for illegal pagination parameters provided by the user.
     */
    int ILLEGAL_PAGINATION_PARAMETERS = 50040;

    /**
     * Code representing error where the user does not have enough permissions.
     */
    int INSUFFICIENT_PERMISSIONS = 50050;
}
