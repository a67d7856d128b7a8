package com.welvera.easy.address.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * Addressing exception codes.
 *
 */
public enum AddressingExceptionCode implements ExceptionCode {

    /** Exception type when an unknown error arise */
    UNKNOWN_ERROR,

    /** Exception type when an address to set to a device is already used on the media */
    ADDRESS_ALREADY_USED,

    /** Exception type when no address is available anymore */
    NO_FREE_ADDRESS,

    /** Exception type when media error occurs */
    MEDIA_ERROR;

}
