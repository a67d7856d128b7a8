package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Service interface that can be used to communicate with ZigBee coordinators and to change their configuration. If you
 * do not know the actual type of the underlying coordinator, then register your class as {@link RSSIListener} in order
 * to retrieve the RSSI value to the coordinator. The ZigBee connections service will register all services that
 * implement the interface to the {@link RSSIListener}. This service is only available if the underlying ZigBee
 * coordinator supports the particular features needed.
 * <p>
 * See: {@link CoordinatorConnection}
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface CoordinatorInterface {
	/**
	 * Callback for asynchronous coordinator operations.
	 */
	@ConsumerType
	public interface CoordinatorCallback {
		/**
		 * Failure constant if switching channel fails.
		 */
		public static final int FAILURE_SWITCH_CHANNEL = 1;
		/**
		 * Failure constant if no better channel was found.
		 */
		public static final int FAILURE_FIND_BETTER_CHANNEL = 2;
		/**
		 * Failure constant if the channel is invalid.
		 */
		public static final int FAILURE_INVALID_CHANNEL = 3;

		/**
		 * Success result of the operation.
		 * 
		 * @param result
		 *            The asynchronous result of the operation.
		 */
		void success(Object result);

		/**
		 * Failure result of the operation.
		 * 
		 * @param cause
		 *            The cause of the error.
		 */
		void failure(int cause);
	}

	/**
	 * Getter for the current channel.
	 * 
	 * @return The channel this coordinator operates on.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	int getCurrentChannel() throws IOException;

	/**
	 * Switch to a new channel. This operation is asynchronous.
	 * 
	 * @param channel
	 *            The channel to be switched to.
	 * @param ret
	 *            Callback, to deliver the result of the operation.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void switchChannel(int channel, CoordinatorCallback ret) throws IOException;

	/**
	 * Switch to a new channel. This operation is synchronous.
	 * 
	 * @param channel
	 *            The channel to be switched to.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void switchChannel(int channel) throws IOException;

	/**
	 * Tries to dynamically find a better channel and switch to it.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void switchChannel() throws IOException;

	/**
	 * Tries to dynamically find a better channel and switch to it. This operation is asynchronous.
	 * 
	 * @param ret
	 *            Callback, to deliver the result of the operation.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void switchChannel(CoordinatorCallback ret) throws IOException;

	/**
	 * Performs a soft reset of the ZigBee coordinator. This does not reset the network settings.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void softReset() throws IOException;

	/**
	 * Hard reset of the coordinator. The network needs to be rebuild after the operation.
	 * 
	 * @param saveState
	 *            Indicates whenever or not the previous state of the coordinator is going to be saved after the reset.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void hardReset(boolean saveState) throws IOException;

	/**
	 * Retrieves the IEEE address of the coordinator.
	 * 
	 * @return The IEEE address of the coordinator.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	byte[] getIEEEAddress() throws IOException;

	/**
	 * Cleans the binding table of the coordinator.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void cleanBindingTable() throws IOException;

	/**
	 * Assigns a link key to a remote node.
	 * 
	 * @param remoteNodeIEEE
	 *            IEEE Address of the node for which the key should be assigned.
	 * @param linkKey
	 *            The new link key to assign.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	void setDeviceSpecificLinkKey(byte[] remoteNodeIEEE, byte[] linkKey) throws IOException;

	/**
	 * Add a new RSSIListener.
	 * 
	 * @param listener
	 *            New RSSIListener instance.
	 */
	void addRSSIListener(RSSIListener listener);

	/**
	 * Remove an registered RSSIListener.
	 * 
	 * @param listener
	 *            RSSIListener instance to be removed.
	 * 
	 * @return Returns <code>true</code> if succeed and <code>false</code> otherwise.
	 */
	boolean removeRSSIListener(RSSIListener listener);

	/**
	 * Gets neighbors' LQI values for a given network address.
	 * 
	 * @param networkAddress
	 *            Network address to retrieve the neighbor LQI array for. If set to <code>null</code> the coordinator is
	 *            used.
	 * 
	 * @return An array of the neighbors of the specified node.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 * @throws IllegalStateException
	 *             If this connection is closed or in error state.
	 * 
	 */
	NeighborTableEntry[] getLQI(byte[] networkAddress) throws IOException, IllegalStateException;

	/**
	 * Looks up for a better channel to operate on. The new channel is returned but the switch needs to be requested via
	 * the {@link #switchChannel(int)}.
	 * 
	 * @return The new channel.
	 * 
	 * @throws IOException
	 *             If this operation fails.
	 */
	int findBestChannel() throws IOException;
}
