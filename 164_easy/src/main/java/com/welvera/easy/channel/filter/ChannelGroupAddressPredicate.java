package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;

/**
 * Matches a channel that has a datapoint holding exactly this group address in the given
 * direction.
 */
public class ChannelGroupAddressPredicate implements Predicate<MappableChannel> {

    /**
     * Adresse de groupe souhaitée.
     * 
     */
    private GroupAddress groupAddress;

    /**
     * Type d'adresse (true = input, false = output).
     * 
     */
    private boolean isInput;

    /**
     * 
     * Prédicat vérifiant si un channel possède un datapoint contenant l'adresse de
     * groupe passée en paramètre dans le type souhaité.
     * 
     * @param groupAddress
     *            Adresse de groupe souhaitée.
     * @param isInput
     *            Type d'adresse (true = input, false = output).
     */
    public ChannelGroupAddressPredicate(GroupAddress groupAddress, boolean isInput) {
        this.groupAddress = groupAddress;
        this.isInput = isInput;
    }

    @Override
    public boolean apply(MappableChannel input) {

        // A null channel gives false, but a null datapoint list still throws.
        if (input != null) {
            for (DataPoint datapoint : input.getDatapointList()) {
                // contains relies on GroupAddress equality, not on the string form used by
                // ChannelAddressesPredicate.
                if (datapoint.getAddressSet().contains(groupAddress) && datapoint.isInput() == isInput) {
                    return true;
                }
            }
        }

        return false;
    }
}
