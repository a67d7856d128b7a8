package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents a ZigBee Controller that can manage the channel, be restarted,
 * provide the network structure and link quality between devices.
 *
 */
@Item
@Name("ZigBee Controller")
@Version("1.0.0")
@Description("Represents a ZigBee Controller that can manage the channel, "
        + "be restarted, provide the network structure and devices link quality.")
@ProviderType
public interface ZigBeeController extends FunctionalItem {

    /**
     * Represents ZigBee channel.
     */
    @Property(access = "RWE")
    @Numeric(min = "11", max = "26")
    @Description("Represents ZigBee channel.")
    public final static String PROPERTY_CHANNEL = "channel";

    /**
     * The operation name for finding the best channel.
     */
    public final static String OPERATION_FIND_BEST_CHANNEL = "findBestChannel";

    /**
     * The operation name for restarting the controller.
     */
    public final static String OPERATION_RESTART = "restart";

    /**
     * The operation name for reading the neighbor table.
     */
    public final static String OPERATION_GET_ROUTER_NEIGHBOR_TABLES =
            "getRouterNeighborTables";

    /**
     * Indicates that there is no channel configured and the implementation is
     * free to choose the best.
     */
    public final static int NO_CHANNEL = -1;

    /**
     * @return the channel that is currently configured.
     * @throws IOException in case of communication failure.
     */
    public int getChannel() throws IOException;

    /**
     * Configures new ZigBee channel.
     * 
     * @param channel the channel to be set.
     * @throws IllegalArgumentException if channel is not {@link #NO_CHANNEL} or
     *         within the valid range.
     * @throws IOException in case of communication failure.
     */
    public void setChannel(int channel) throws IllegalArgumentException, IOException;

    /**
     * Finds the best channel by scanning all ZigBee channels within the
     * currently configured channel mask.
     * 
     * @return the channel for which the noise level is the lowest
     * @throws IOException in case of communication failure.
     */
    @Operation
    @Description("Finds the best channel by scanning all ZigBee channels "
            + "within the currently configured channel mask.")
    public int findBestChannel() throws IOException;

    /**
     * Performs a restart on the controller device.
     * 
     * @throws IOException in case of communication failure.
     */
    @Operation
    @Description("Performs a restart on the controller device.")
    public void restart() throws IOException;

    /**
     * Performs requests to all routers within the network and returns data
     * about their neighbors.
     * 
     * @return a <code>Set</code> containing all the known routers and their
     *         neighbors.
     * @throws IOException in case of communication failure.
     */
    @Operation
    @Description("Performs requests to all routers within the network and "
            + "returns data about their neighbors.")
    public Set<RouterNeighborTable> getRouterNeighborTables() throws IOException;
}
