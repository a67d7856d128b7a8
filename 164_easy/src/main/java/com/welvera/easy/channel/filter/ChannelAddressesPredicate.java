/*
 * Selects channels for which at least one datapoint holds a group address whose text form equals
 * one of the wanted strings. apply walks the channel's datapoints and stops at the first one for
 * which datapointHasGroupAddresses, which scans that datapoint's address set against the wanted
 * collection, returns true.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.List;

public class ChannelAddressesPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * 
     * Adresse de groupe(ou plusieurs) souhaitée.
     * 
     */
    private Collection<String> addresses;

    public ChannelAddressesPredicate(Collection<String> addresses) {
        this.addresses = addresses;
    }

    @Override
    public boolean apply(MappableChannel input) {
        List<DataPoint> datapointList = input.getDatapointList();
        // A channel whose datapoint list is null or empty never matches.
        if (!CollectionUtils.isNullOrEmpty(datapointList)) {
            for (DataPoint datapoint : datapointList) {
                if (datapointHasGroupAddresses(datapoint)) {
                    return true;
                }
            }
        }
        // Also reached when the wanted collection is empty, so an empty filter rejects every
        // channel.
        return false;
    }

    private boolean datapointHasGroupAddresses(DataPoint datapoint) {
        for (GroupAddress datapointAddress : datapoint.getAddressSet()) {
            for (String ga : addresses) {
                // Matching is on GroupAddress.toString(), so the wanted strings must be written in
                // exactly that format.
                if (ga.equals(datapointAddress.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

}
