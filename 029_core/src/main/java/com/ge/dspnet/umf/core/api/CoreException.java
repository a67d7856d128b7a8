package com.ge.dspnet.umf.core.api;

/**
 * Unchecked error raised by the UMF core and its transports.
 */
public class CoreException extends RuntimeException {
    /**
     * Unchecked, so the throws CoreException clauses in the api interfaces do not force callers to
     * catch it.
     */
    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(Throwable cause) {
        super(cause);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
