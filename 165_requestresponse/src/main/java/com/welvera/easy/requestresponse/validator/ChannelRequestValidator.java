/*
 * Checks only that a request is non-null and of a supported type, with no property rules.
 */
package com.welvera.easy.requestresponse.validator;

import java.util.List;

public class ChannelRequestValidator extends AbstractRequestValidator {

    public ChannelRequestValidator(final List<String> supportedRequests) {
        super(supportedRequests);
    }
}
