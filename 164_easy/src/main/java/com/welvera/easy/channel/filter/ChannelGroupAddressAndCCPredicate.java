package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;

import java.util.Collection;
import java.util.List;

/**
 * Takes several addresses and also requires a shared connection code. It has no null check on the
 * channel or its datapoint list.
 */
public class ChannelGroupAddressAndCCPredicate implements Predicate<MappableChannel> {

    private List<GroupAddress> groupAddresses;
    private boolean isInput;
    private Collection<ConnectionCode> connectionCodes;

    /**
     *
     * Prédicat vérifiant si un channel possède un datapoint contenant AU MOINS une des adresses de
     * groupe passée en paramètre dans le type souhaité.
     *
     * @param groupAddresses
     *            Adresse de groupe (ou plusieurs) souhaitées.
     * @param isInput
     *            Type d'adresse (true = input, false = output).
     * @param connectionCodes
     *            ConnectionCode du Datapoint. Ne tient pas compte de l'attribut de direction.
     */
    public ChannelGroupAddressAndCCPredicate(List<GroupAddress> groupAddresses, boolean isInput,
            Collection<ConnectionCode> connectionCodes) {
        this.groupAddresses = groupAddresses;
        this.isInput = isInput;
        this.connectionCodes = connectionCodes;
    }

    @Override
    public boolean apply(MappableChannel input) {
        for (DataPoint datapoint : input.getDatapointList()) {
            for (GroupAddress groupAddress : groupAddresses) {
                // All three conditions must hold for the same datapoint: the address is present,
                // the direction is equal, and at least one connection code is shared.
                if (datapoint.getAddressSet().contains(groupAddress) && datapoint.isInput() == isInput
                        && checkCC(connectionCodes, datapoint.getConnectionCodes())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the two collections share any element. If either side is empty there is no
     * match, so empty connectionCodes rejects every channel.
     */
    private boolean checkCC(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
        for (ConnectionCode code : inputCodes) {
            for (ConnectionCode codeToCompare : outputsCodes) {
                if (code.equals(codeToCompare)) {
                    return true;
                }
            }
        }
        return false;
    }
}
