/*
 * Checked exception that carries a message and an optional numeric error code. getMessage returns
 * the stored message, and the one-argument constructor leaves the code at 0.
 */
package com.zalnoren.mbs.services.sonos.modulus;

public class SonosControllerException extends Exception {
    private int errorCode;
    private String errorMessage;

    public SonosControllerException(String message) {
        super(message);
        errorMessage = message;
    }

    public SonosControllerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
