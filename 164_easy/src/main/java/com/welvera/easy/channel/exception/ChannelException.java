/*
 * Signals failures in channel code by pairing a message, a cause or both with an ExceptionCode
 * such as a ChannelExceptionCode; each of the three constructors hands its arguments unchanged to
 * EntityException.
 */
package com.welvera.easy.channel.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class ChannelException extends EntityException {

    public ChannelException(Throwable throwable, ExceptionCode code) {
        super(throwable, code);
    }

    public ChannelException(String message, ExceptionCode code) {
        super(message, code);
    }

    public ChannelException(String message, Throwable throwable, ExceptionCode code) {
        super(message, throwable, code);
    }
}
