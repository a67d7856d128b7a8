/*
 * Wraps one array of TxhChannelElt; the setter stores a shallow copy, so the elements stay shared
 * with the caller.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhRecord implements TxhEntity {

    private TxhChannelElt[] channelElts;

    public TxhChannelElt[] getChannelElts() {
        return channelElts;
    }

    public void setChannelElts(TxhChannelElt[] channelElts) {
        this.channelElts = Arrays.copyOf(channelElts, channelElts.length);
    }
}
