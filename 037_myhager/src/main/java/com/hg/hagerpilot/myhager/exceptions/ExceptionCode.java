/*
 * Error categories, each carrying an HTTP-style status number (400 through 503) that getCode
 * returns for it.
 */
package com.hg.hagerpilot.myhager.exceptions;

public enum ExceptionCode
{
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    EXCEPTION(500),
    SSOUNAVAILABLE(503);

    private int code;
    ExceptionCode(final int value)
    {
        code = value;
    }

    public int getCode()
    {
        return code;
    }
}
