/*
 * Runnable that sends one message through a cloud connector on whichever thread runs it. A
 * CloudMessagingException from the send is logged and not rethrown, so the failure is neither
 * retried nor reported to whoever queued the job.
 */
package com.hg.osgi.fwk.cloud.messaging.impl;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.connector.CloudConnector;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendJob implements Runnable {
	Logger logger = LoggerFactory.getLogger(getClass());
	private final CloudConnector connector;
	private final AbstractMessage message;
	
	public SendJob(CloudConnector cnct, AbstractMessage msg){
		connector = cnct;
		message = msg;
	}
	
	@Override
	public void run() {
		// Try to send the message to the cloud
		try{
			connector.send(message);
		} catch (CloudMessagingException e) {		
			logger.error("Cannot send the message", e);
		}
	}
}
