package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This service represents remote ZigBee nodes in the ZigBee network. Each {@link ZigBeeDevice} provides property set to
 * ensure the availability of: Remote node identity, Capabilities of the remote node and Structure of Profiles and
 * clusters to be available.
 * <p>
 * {@link ZigBeeDevice}s are published in Service Registry with the following service properties:
 * <ul>
 * <li><b>Simple descriptor properties.</b> Each simple descriptor of each endpoint is set into properties which keys
 * are:
 * <ul>
 * <li>endpoint.&lt;endpointId&gt;.device.id</li>
 * <li>endpoint.&lt;endpointId&gt;.device.version</li>
 * <li>endpoint.&lt;endpointId&gt;.profile.id</li>
 * <li>endpoint.&lt;endpointId&gt;.profile.name</li>
 * <li>endpoint.&lt;endpointId&gt;.input.clusters</li>
 * <li>endpoint.&lt;endpointId&gt;.output.clusters</li>
 * </ul>
 * </li>
 * </ul>
 * <p>
 * NOTE: This interface is not intended to be implemented by any client code.
 */
@ProviderType
public interface ZigBeeDevice {

	/**
	 * Indicates that remote ZigBee node is a Coordinator.
	 */
	public static final int TYPE_COORDINATOR = 0x0;
	/**
	 * Indicates that remote ZigBee node is a Router.
	 */
	public static final int TYPE_ROUTER = 0x1;
	/**
	 * Indicates that remote ZigBee node is an End Device.
	 */
	public static final int TYPE_END_DEVICE = 0x2;

	/**
	 * Marks the IEEE address of the node.
	 */
	public static final int REFRESH_IEEE_ADDRESS = 0x001;
	/**
	 * Marks the network address of the node.
	 */
	public static final int REFRESH_NETWORK_ADDRESS = 0x002;
	/**
	 * Marks the Node Descriptor.
	 */
	public static final int REFRESH_NODE_DESCRIPTOR = 0x004;
	/**
	 * Marks the Power Descriptor.
	 */
	public static final int REFRESH_POWER_DESCRIPTOR = 0x008;
	/**
	 * Marks the Complex Descriptor.
	 */
	public static final int REFRESH_COMPLEX_DESCRIPTOR = 0x010;
	/**
	 * Marks the User Descriptor.
	 */
	public static final int REFRESH_USER_DESCRIPTOR = 0x020;
	/**
	 * Marks the active endpoints.
	 */
	public static final int REFRESH_ACTIVE_ENDPOINTS = 0x040;
	/**
	 * Marks the Simple Descriptors.
	 */
	public static final int REFRESH_SIMPLE_DESCRIPTORS = 0x080;

	/**
	 * Marks all data in the {@link ZigBeeDevice} for refresh.
	 */
	public static final int REFRESH_ALL = 0xffff;

	/**
	 * Checks whenever or not the device has a connection to the coordinator.
	 * 
	 * @return <code>true</code> if the device has a connection to the coordinator, otherwise <code>false</code>.
	 */
	boolean hasRadioConnection();
	
	/**
	 * Gets the IEEE address. Note: The implementer of this method should take care of the endianness of the byte array. 
	 * 
	 * @return The IEEE address of the remote node or <code>null</code> if such information is not available.
	 */
	byte[] getIEEEAddress();

	/**
	 * Gets the assigned network address. Note: The implementer of this method should take care of the endianness of the byte array. 
	 * 
	 * @return The network address assigned to the remote node or <code>null</code> if such information is not
	 *         available.
	 */
	byte[] getNetworkAddress();

	/**
	 * Get the coordinator connection this device is associated with.
	 * 
	 * @return The {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} through which the device communicates with the ZigBee network.
	 */
	CoordinatorConnection getCoordinatorConnection();

	/**
	 * Gets the node descriptor.
	 * <p>
	 * This descriptor contains information about the logical type of the ZigBee node, its frequency band, MAC
	 * capabilities flags, manufacture code, maximum buffer size, and maximum incoming and outgoing transfer size.
	 * 
	 * @return The node descriptor.
	 */
	NodeDescriptor getNodeDescriptor();

	/**
	 * Gets the power descriptor.
	 * <p>
	 * This descriptor contextual point in time about an end device's power configuration.
	 * 
	 * @return The power descriptor.
	 */
	PowerDescriptor getPowerDescriptor();

	/**
	 * Gets the user descriptor.
	 * <p>
	 * This descriptor provides information about end-user specific data.
	 * 
	 * @return The user descriptor or <code>null</code> if such information is not available.
	 */
	UserDescriptor getUserDescriptor();

	/**
	 * Gets the complex descriptor.
	 * <p>
	 * This descriptor provides more detailed information about the node in XML format.
	 * 
	 * @return The complex descriptor or <code>null</code> if such information is not available.
	 */
	ComplexDescriptor getComplexDescriptor();

	/**
	 * Gets all active endpoints.
	 * 
	 * @return The active endpoints.
	 */
	int[] getActiveEndpoints();

	/**
	 * Gets the simple descriptor of a specific endpoint.
	 * 
	 * @param endpoint
	 *            The endpoint to retrieve the simple descriptor.
	 * 
	 * @return The simple descriptor or <code>null</code> if such information is not available.
	 */
	SimpleDescriptor getSimpleDescriptor(int endpoint);

	/**
	 * Adds a binding entry.
	 * 
	 * @param source
	 *            The source endpoint.
	 * @param clusterId
	 *            The Cluster Id.
	 * @param destinationId
	 *            The destination IEEE address/network address.
	 * @param destination
	 *            The destination endpoint.
	 * @param mode
	 *            The binding mode.
	 * 
	 * @throws ZigBeeException
	 *             If the binding entry cannot be successfully added.
	 */
	void addBindingEntry(int source, int clusterId, byte[] destinationId, int destination, int mode)
			throws ZigBeeException;

	/**
	 * Removes a binding entry. Cluster Id need to be 0x<i>FFFF</i> and destination endpoint value need to be
	 * <i>0xFF</i> to remove all entries with specified source and destination id.
	 * 
	 * @param source
	 *            The source endpoint.
	 * @param clusterId
	 *            The Cluster Id.
	 * @param destinationId
	 *            The destination IEEE address/network address.
	 * @param destination
	 *            The destination endpoint.
	 * @param mode
	 *            The binding mode.
	 * 
	 * @throws ZigBeeException
	 *             If the binding entry cannot be successfully removed.
	 */
	void removeBindingEntry(int source, int clusterId, byte[] destinationId, int destination, int mode)
			throws ZigBeeException;

	/**
	 * Gets the binding table of this node. The entries are the destination addresses the node can send data to.
	 * 
	 * @return The binding table or <code>null</code> if such information is not available.
	 */
	BindingEntry[] getBindingEntries() throws ZigBeeException;

	/**
	 * Requests ZigBee Coordinator to allow/deny other devices to join the network through it/stop joining the network
	 * through it.
	 * 
	 * @param duration
	 *            The duration of joining in seconds or <code>0</code> to deny joining to the network, 2 byte mask
	 *            <code>0xFFFF</code> for permanently allowing joining.
	 * 
	 * @throws ZigBeeException
	 *             If the request cannot be executed.
	 */
	void permitJoining(int duration) throws ZigBeeException;

	/**
	 * Retrieves the updated information about the remote node.
	 * 
	 * @param mask
	 *            Bit mask to represent information to be refreshed.
	 * @throws ZigBeeException
	 *             If the retrieval of the information is failed or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions.
	 */
	void refresh(int mask) throws ZigBeeException;

	/**
	 * Removes the remote node from the network.
	 * 
	 * @throws ZigBeeException
	 *             If the removal of the node from the network failed or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions.
	 */
	void remove() throws ZigBeeException;

	/**
	 * Gets the last measured LQI value for the device device.
	 * 
	 * @return the measured value
	 * 
	 * @throws ZigBeeException
	 *             If the underlying coordinator does not provide this information.
	 */
	int getLinkQuality() throws ZigBeeException;
	
	/**
	 * Get the timestamp of the last communication with the device.
	 * 
	 * @return The time stamp in milliseconds since January 1, 1970 or <code>-1</code> if the information is not available.
	 */
	long getLastCommunicationTime();
	
	/**
	 * Gets the internal descriptor.
	 * <p>
	 * This descriptor contains ZigBee attribute values of the coordinator.
	 * 
	 * @return The internal descriptor.
	 */
	InternalDescriptor getInternalDescriptor();
}
