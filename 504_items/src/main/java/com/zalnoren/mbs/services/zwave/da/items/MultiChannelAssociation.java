/*
 * Declares the functional item for Z-Wave Multi Channel Association, which extends plain
 * Association groups so that both the source and each destination are addressed by an endpoint as
 * well as a node. It exposes three operations: create, remove and get. Each one first names the
 * source endpoint and then the group. Create and remove then name the destination by its node id
 * and endpoint, so a destination added by create is removed by passing the same four values to
 * remove.
 */
package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.IdToValueTuple;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Multi Channel Association Command Class, Version 2
 *
 * @see Association
 */
@Item
@Name("Z-Wave Multi Channel Association Version 2")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Multi Channel Association Command Class, Version 2.")
@ProviderType
public interface MultiChannelAssociation extends FunctionalItem {

        /**
         * Adds the endpoint targetEndpoint on node targetNodeId as a destination of the given
         * group on the source endpoint. It throws IOException when the Z-Wave network operation
         * fails.
         */
        @Operation
        @Description("Adds one or more destinations to a given association group.")
	void create(@Description("The endpoint(instance) if the multichannel(instance) device that is the source of the association.") int sourceEndpoint,
                @Description("The group to use for the association.") int group, @Description("The target device ids.") int targetNodeId,
                @Description("The endpoint(instance) if the multichannel(instance) device that is the target of the association.") int targetEndpoint) throws IOException;

        /**
         * Removes the specified node from the association group.
         *
         * @param group    The association group identifier.
         * @param targetNodeId   The node identifier to remove from the group identifier specified.
         * @throws IOException The operation failed due to Z-Wave network problems.
         */
        @Description("Removes the destination node's endpoint from the given association group.")
        @Operation
	void remove(@Description("The endpoint(instance) if the multichannel(instance) device that is the source of the association.") int sourceEndpoint,
                @Description("The group to use for the association.") int group, @Description("The target device id.") int targetNodeId,
                @Description("The endpoint(instance) if the multichannel(instance) device that is the target of the association.")int targetEndpoint) throws IOException;

        /**
         * Reads the current destinations of a group on the source endpoint as a set of
         * IdToValueTuple, where Association.get returns plain node ids. It throws IOException on
         * Z-Wave network problems.
         */
        @Description("Retrieves the current destinations of the given association group specified by the provided identifier.")
        @Operation
        Set<IdToValueTuple> get(@Description("The endpoint(instance) if the multichannel(instance) device that is the source of the association.") int sourceEndpoint,
                @Description("The association group id.") int group) throws IOException;

}
