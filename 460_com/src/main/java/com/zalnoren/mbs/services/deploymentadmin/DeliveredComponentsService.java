package com.zalnoren.mbs.services.deploymentadmin;

import org.osgi.service.deploymentadmin.DeploymentException;

/**
 *
 * Interface for implementing a store of delivered components
 *
 */
public interface DeliveredComponentsService {

	/**
	 * Returns all stored elements
	 *
	 * @return component descriptors
	 */
	DeliveredComponent[] listDeliveredComponents();

	/**
	 * Returns element with defined id
	 *
	 * @param id
	 *            - of the element
	 * @return component descriptor
	 */
	DeliveredComponent getDeliveredComponent(String id);

	/**
	 * Remove element from storage
	 *
	 * @param id
	 *            - of the element
	 */
	void removeDeliveredComponent(String id) throws DeploymentException;
}
