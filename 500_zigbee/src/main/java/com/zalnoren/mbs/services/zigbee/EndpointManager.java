package com.zalnoren.mbs.services.zigbee;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The instance of this interface indicates the ability of a {@link CoordinatorConnection} to manage its active
 * endpoints.
 * <p>
 * See: {@link CoordinatorConnection}
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface EndpointManager {

	/**
	 * The event occurs when an endpoint has been activated or deactivated.
	 */
	@ConsumerType
	public interface EndpointListener {
		/**
		 * This method is called when an endpoint has been activated or deactivated.
		 * 
		 * @param endpoint
		 *            the affected endpoint.
		 * @param active
		 *            if <code>true</code> the endpoint has been activated; if <code>false</code> - the endpoint has been
		 *            deactivated.
		 */
		void onEndpointChange(int endpoint, boolean active);
	}

	/**
	 * Returns the status of the {@link CoordinatorConnection}.
	 * 
	 * @return true if the {@link CoordinatorConnection} is closed.
	 */
	boolean isClosed();

	/**
	 * Returns all the active endpoints on {@link CoordinatorConnection}.
	 * 
	 * @return the active endpoints.
	 */
	int[] getActivedEndpoints() throws IllegalStateException;

	/**
	 * Returns <code>true</code> if the endpoint is active.
	 * 
	 * @param endpointId
	 *            the endpoint identifier
	 * @return <code>true</code> if the endpoint is active, <code>false</code> otherwise.
	 */
	boolean isActive(int endpointId) throws IllegalStateException, IllegalArgumentException;

	/**
	 * Activates an endpoint.
	 * 
	 * @param endpointId
	 *            the endpoint id to activate.
	 */
	void activate(int endpointId) throws IllegalStateException, IllegalArgumentException, IOException;

	/**
	 * Deactivates an endpoint.
	 * 
	 * @param endpointId
	 *            the endpoint id to deactivate.
	 */
	void deactivate(int endpointId) throws IllegalStateException, IllegalArgumentException, IOException;

	/**
	 * Adds an {@link EndpointListener}.
	 * 
	 * @param listener
	 *            the listener instance to be added.
	 */
	void addEndpointListener(EndpointListener listener);

	/**
	 * Removes an {@link EndpointListener}.
	 * 
	 * @param listener
	 *            the listener instance.
	 */
	void removeEndpointListener(EndpointListener listener);

	/**
	 * Sends a Coordinator Announce command.
	 * 
	 * @throws IllegalStateException
	 *             if the :{@link CoordinatorConnection} is closed.
	 * @throws ZigBeeException
	 *             if the WPAN does not support <i>sendCoordinatorAnnounce</i> method.
	 */
	void sendCoordinatorAnnounce() throws IllegalStateException, ZigBeeException;
}
