/*
 * A POP3 failure tagged TYPE_POP3; the two-argument form chains to the first, so the type is set,
 * then also stores the server's errorMessage.
 */
package com.zalnoren.mbs.services.mailclient.pop3;

import com.zalnoren.mbs.services.iconnection.IConnectionException;

public class POP3Exception extends IConnectionException {

	private static final long serialVersionUID = -5847675994115969524L;

	public POP3Exception(String message) {
        super(message);
        super.type = IConnectionException.TYPE_POP3;
    }

    public POP3Exception(String message, String errorMessage) {
        this(message);
        super.errorMessage = errorMessage;
    }

}
