/*
 * Checked exception for a failed product discovery; both constructors pass their arguments
 * straight to Exception, one also keeping the underlying cause.
 */
package com.welvera.easy.product.exception;

/**
 * Exception thrown when a scan fail
 *
 */
public class ProductDiscoveryException extends Exception {

    private static final long serialVersionUID = 5731985248276581646L;

    public ProductDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductDiscoveryException(String message) {
        super(message);
    }

}
