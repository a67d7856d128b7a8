package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.NetworkControllerExt;

/**
 * The KNX service interface for managing the Network Controller.
 * 
 * 
 * @deprecated Use {@link com.zalnoren.mbs.services.hdm.deviceclasses.NetworkControllerExt} instead.
 */
@Deprecated
public interface KnxNetworkController extends NetworkControllerExt {

    /**
     * EMI Types
     */
    public static final String TYPE_IP         = "IP";
    /**
     * These are the EMI type names. getEmiType returns an int, so the mapping from that int to
     * these strings is done elsewhere.
     */
    public static final String TYPE_NETNNODE   = "Net'n'Node";
    public static final String TYPE_PEI16_COMM = "PEI16/Comm";
    public static final String TYPE_PEI16_LINUX = "PEI16/Linux";
    public static final String TYPE_SIM        = "Simulation";
    public static final String TYPE_USB        = "USB";
    public static final String TYPE_WEINZIERL  = "Weinzierl IP Router";

    /**
     * Operation for try to connect to the network.
     */
    static final String OPERATION_CONNECT         = "connect";

    /**
     * Operation for try to disconnect from the network.
     */
    static final String OPERATION_DISCONNECT      = "disconnect";

    /**
     * Operation for reset the Knx network.
     */
    static final String OPERATION_RESET_KNX       = "resetKnx";

    /**
     * Operation to request a data frame with the given data filter.
     */
    static final String OPERATION_DATA_REQUEST = "dataRequest";

    /**
     * Operation to query the group cache.
     */
    public static final String OPERATION_QUERY_GROUP_CACHE = "queryGroupCache";


    /**
     * Property read only. The EMI type (i.e. IP, NetNnode or IP).
     */
    public static final String PROPERTY_EMI_TYPE  = "emiType";

    /**
     * Property read only. The corresponding flag from the device configuration.
     *
     * @see #OPERATION_QUERY_GROUP_CACHE
     */
    static final String PROPERTY_GROUP_CACHE = "groupCache";


    /**
     * Tries to connect to the network.
     */
    void connect() throws HomeDeviceException;

    /**
     * Tries to disconnect from the network.
     */
    void disconnect() throws HomeDeviceException;

    /**
     * Reset the KNX network.
     */
    void resetKnx() throws HomeDeviceException;

    /**
     * Request a data frame from this network. The data filter consists of a list of group address written in an array
     * of byte. e.g 0x00, 0x01, 0x01, 0x00, 0x02, 0x02, ... . The group address is composed of the main group, the
     * middle group and the slave group number. If no data filter has been set in the data request, all the devices
     * should send their current state. If the parameter equals null or is an empty array, no data request command is
     * sent to the bus.
     *
     * @param groupAddresses
     *            an array of bytes that contains a list of group address
     * @return true if the data request has been invoked successfully, otherwise false
     */
    boolean dataRequest(byte[] groupAddresses) throws HomeDeviceException;

    /**
     * Returns the EMI type configured for this Network Controller
     * 
     * @return the EMI type
     */
    int getEmiType();

    /**
     * Gets whether the Group Cache of this network is enabled.
     * 
     * @return boolean flag indicating whether the group cache is enabled
     */
    boolean getGroupCache();

    /**
     * Queries this Group Cache. If the group cache is not enabled or the group cache has not been read entirely, then a
     * null value is returned. The read entire state of the Group Cache can be delivered asynchronously usually several
     * seconds after activation of the controller.
     *
     * @param indice
     *            integer indice scalar
     * @return the content of the Group Address Table at the position indice including indice, group address, DPT,
     *         flags. Each entry in the array represents a byte in the group cache. If no such entry exists in the group
     *         cache null is returned.
     * @throws HomeDeviceException
     */
    byte[] queryGroupCache(int indice) throws HomeDeviceException;
}
