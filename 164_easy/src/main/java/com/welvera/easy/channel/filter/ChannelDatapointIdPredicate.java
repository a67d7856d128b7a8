/*
 * Selects channels for which at least one datapoint carries the wanted identifier, stopping at the
 * first match.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.List;

public class ChannelDatapointIdPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * l'id de datapoint contenu.
     * 
     */
    private Long datapointId;

    public ChannelDatapointIdPredicate(Long datapointId) {
        this.datapointId = datapointId;
    }

    @Override
    public boolean apply(MappableChannel input) {
        List<DataPoint> datapointList = input.getDatapointList();
        // A null or empty datapoint list yields false without any comparison.
        if (!CollectionUtils.isNullOrEmpty(datapointList)) {
            for (DataPoint datapoint : datapointList) {
                // Long.equals compares by value, so two separately boxed ids still match; the
                // wanted id must be non-null, and a datapoint whose id is null just fails to
                // match.
                if (datapointId.equals(datapoint.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

}
