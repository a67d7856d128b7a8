package com.zalnoren.mbs.services.deploymentadmin;

import org.osgi.service.event.Event;

/**
 * 
 * Interface of Service Handler of Deployment Admin events
 *
 */
public interface DeploymentEventHandler {

	/**
	 * Method called when a new deployment event is received
	 * 
	 * @param event
	 *            - event to handle
	 */
	void handleDeploymentEvent(Event event);

}
