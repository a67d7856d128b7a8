package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

import java.util.List;

public class ChannelLocationPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Identifiant(s) d'emplacement(s).
     *
     */
    private List<String> locationIds;

    /**
     * Prédicat vérifiant si un channel est situé à l'emplacement souhaité.
     * 
     * @param ids
     *            Identifiants d'emplacement.
     */
    public ChannelLocationPredicate(List<String> ids) {
        locationIds = ids;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // Requires an exact match of the location id. A channel with a null location matches only
        // if the list contains null.
        return locationIds.contains(input.getLocation());
    }
}
