/*
 * Single operation that sends a message, which may be a CloudMessageList, failing with
 * CloudMessagingException.
 */
package com.hg.osgi.fwk.cloud.messaging.connector;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;

public interface CloudConnector {

    void send(AbstractMessage message) throws CloudMessagingException;
}
