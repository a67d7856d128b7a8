package com.hg.osgi.fwk.utils.exception;

/**
 * Interface for the exception codes.
 *
 */
public interface ExceptionCode {

    /*
     * For example you can define some enum for the exception codes.
     *
     * e.g.
     *
     * NOT_FOUND,BAD_REQUEST,FORBIDDEN,INTERNAL_SERVER_ERROR
     *
     * Then by passing enum in the exception and then checking its type the response can be changed.
     */
}
