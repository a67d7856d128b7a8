/*
 * Selects channels for which at least one datapoint holds an extended group address carrying the
 * wanted serial number. apply walks the datapoints, and datapointHasSerialNumberGroupAddresses
 * scans each datapoint's address set, stopping at the first match.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.List;

public class ChannelSerialNumberAddressesPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * 
     * Serial Number souhaité.
     * 
     */
    private SerialNumber serialNumber;

    public ChannelSerialNumberAddressesPredicate(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean apply(MappableChannel input) {
        List<DataPoint> datapointList = input.getDatapointList();
        // A null or empty datapoint list yields false.
        if (!CollectionUtils.isNullOrEmpty(datapointList)) {
            for (DataPoint datapoint : datapointList) {
                if (datapointHasSerialNumberGroupAddresses(datapoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean datapointHasSerialNumberGroupAddresses(DataPoint datapoint) {
        for (GroupAddress datapointAddress : datapoint.getAddressSet()) {
            // Only ExtendedGroupAddress instances carry a serial number, so plain group addresses
            // are skipped and cannot match.
            if (datapointAddress instanceof ExtendedGroupAddress) {
                // equals is called on the address's own serial number, so that value must be
                // non-null; a null wanted serial number just never matches.
                if (((ExtendedGroupAddress) datapointAddress).getSerialNumber().equals(this.serialNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

}
