/*
 * Builds the property maps attached to channel update and parameter update events. Both public
 * methods start from a shared base of channel id, catalog reference and state, each turned into
 * text or left null. The update variant then compares the old and new channel and adds only the
 * properties that differ, while always setting the "dispatchToDomovea" flag.
 */
package com.welvera.txa100.easy.channel.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelUseEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * allow basic management of generated channel events
 *
 */
public class ChannelEventUtils {

    /**
     * private constructor to avoid instantiation
     */
    private ChannelEventUtils() {
    }

    /**
     * create a new properties array for channel update event
     * 
     * @param newChannel
     * @param oldChannel
     * 
     * @return the new properties
     */
    public static Map<String, Object> getChannelUpdatedEventProperties(Channel newChannel, Channel oldChannel) {
        // The base map is built from the new channel, so id, type and state always describe the
        // channel after the update.
        Map<String, Object> params = getBasicProperties(newChannel);

        // Objects.equals treats two null locations as equal; going from null to a value adds both
        // keys, with OldLocation mapped to null.
        if (!Objects.equals(oldChannel.getLocation(), newChannel.getLocation())) {
            params.put("Location", newChannel.getLocation());
            params.put("OldLocation", oldChannel.getLocation());
        }
        if (!Objects.equals(newChannel.isExportable(), oldChannel.isExportable())) {
            params.put("isExportable", newChannel.isExportable());
        }
        // Unlike the other compared keys, this one is always present: true only when the name or
        // description changed, false otherwise.
        params.put("dispatchToDomovea", isDomoveaDispatchedPropertiesModified(newChannel, oldChannel));

        if (!Objects.equals(oldChannel.hasAFunction(), newChannel.hasAFunction())) {
            params.put("channelWithFunction", newChannel.hasAFunction());
        }
        ChannelUseEnum oldUse = oldChannel.getUse();
        ChannelUseEnum newUse = newChannel.getUse();
        if (!Objects.equals(oldUse, newUse)) {
            params.put("Use", newChannel.getUse());

        }

        // The slash-separated path string is used as a plain map key; if the old id was set and
        // the new one is null, null is stored under it.
        if (!Objects.equals(oldChannel.getUserFunctionId(), newChannel.getUserFunctionId())) {
            params.put("com/welvera/knxng/services/channel/ChannelEvent/FUNCTIONUPDATED", newChannel.getUserFunctionId());
        }

        return params;
    }

    /**
     * create a new properties array for parameter update event
     * 
     * @param newChannel
     * 
     * @return the new properties
     */
    public static Map<String, Object> getParameterUpdatedEventProperties(Channel newChannel) {
        Map<String, Object> params = getBasicProperties(newChannel);
        // A parameter change always asks for dispatch, with no comparison against an earlier
        // channel.
        params.put("dispatchToDomovea", true);
        return params;
    }

    /**
     * Returns a fresh HashMap on each call, so callers can add keys freely; HashMap accepts the
     * null values stored when the reference or state is missing.
     */
    private static Map<String, Object> getBasicProperties(Channel newChannel) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel.id", newChannel.getId());
        params.put("channeltype",
                newChannel.getChannelCatalogReference() == null ? null : newChannel.getChannelCatalogReference().toString());
        params.put("State",
                newChannel.getState() == null ? null : newChannel.getState().toString());
        return params;
    }

    private static boolean isDomoveaDispatchedPropertiesModified(Channel newChannel, Channel oldChannel) {
        return !Objects.equals(oldChannel.getName(), newChannel.getName()) || !Objects.equals(oldChannel.getDescription(), newChannel.getDescription());
    }
}
