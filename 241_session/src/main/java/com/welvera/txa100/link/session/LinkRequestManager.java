/*
 * Contract for attaching a group address to a channel's datapoint and detaching it again; both
 * calls report failure as AddressingException.
 */
package com.welvera.txa100.link.session;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;

public interface LinkRequestManager {

    public void addAddressToDatapoint(Channel channel, DataPoint dataPoint, GroupAddress groupAddress) throws AddressingException;

    /**
     * The parameter order differs from addAddressToDatapoint because the group address comes first
     * here, so check the order at call sites.
     */
    public void removeAddressFromDatapoint(GroupAddress groupAddress, Channel channel, DataPoint datapoint) throws AddressingException;

}
