/*
 * Lists the ExceptionCode values that can be passed to ChannelException, one for each kind of
 * channel failure; it adds no behaviour, so a new kind needs only a new constant.
 */
package com.welvera.easy.channel.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public enum ChannelExceptionCode implements ExceptionCode {
    PARAMETER_ERROR,
    PARAMETER_NOT_FOUND,
    GROUP_ADDRESS_ERROR,
    REQUEST_ERROR,
    CACHING_CHANNEL_ERROR,
    SERVICE_ERROR,
    LABEL_ERROR,
    RELEARNING_GROUP_ADDRESS_ERROR,
    RELEARNING_AJS_ERROR,
    UPDATE_FUNCTION_ERROR;
}
