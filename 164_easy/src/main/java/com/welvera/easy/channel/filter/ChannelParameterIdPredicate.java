package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.MappableChannel;

import java.util.List;

/**
 * A channel matches when any of its functional blocks has any of the wanted ids as a parameter map
 * key.
 */
public class ChannelParameterIdPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Identifiants de paramètres souhaités.
     *
     */
    private List<Long> ids;

    /**
     * Prédicat vérifiant si un channel possède au moins un paramètre avec l'identifiant souhaité.
     * 
     * @param ids
     *            Identifiants de paramètres souhaités.
     */
    public ChannelParameterIdPredicate(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean apply(MappableChannel input) {

        // An empty id list, or a channel with no functional blocks, gives false.
        for (Long id : ids) {
            for (FunctionalBlock bloc : input.getFunctionalBlocks()) {
                if (bloc.getMapParameters().keySet().contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
