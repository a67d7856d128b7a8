/*
 * Checked exception whose message is built from a MessageFormat pattern and its arguments.
 */
package com.hg.osgi.fwk.services.reportmanager.exception;

import java.text.MessageFormat;

public class ReportManagerException extends Exception {

    private static final long serialVersionUID = -7214458500632255391L;

    public ReportManagerException(String errorMessage, Object[] messageParams) {
        // Placeholders such as {0} take messageParams by index; a malformed pattern makes format
        // throw IllegalArgumentException.
        super(MessageFormat.format(errorMessage, messageParams));
    }
}
