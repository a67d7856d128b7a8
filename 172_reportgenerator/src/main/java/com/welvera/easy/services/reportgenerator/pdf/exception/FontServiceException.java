/*
 * Checked exception whose message is built with MessageFormat from a pattern and its parameters,
 * keeping the underlying exception as its cause.
 */
package com.welvera.easy.services.reportgenerator.pdf.exception;

import java.text.MessageFormat;

public class FontServiceException extends Exception {

    private static final long serialVersionUID = 3029461665849139124L;

    public FontServiceException(String message, Object[] parameters, Exception e) {
        super(MessageFormat.format(message, parameters), e);
    }
}
