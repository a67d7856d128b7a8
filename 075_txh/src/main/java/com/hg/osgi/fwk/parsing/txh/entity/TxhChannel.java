package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Channel
 * 
 * indicates the virtual id of the product associated to the channel
 */
public interface TxhChannel {

    /**
     * Implemented by TxhChannelImpl and TxhChannelLoc, so a channel array can hold either kind.
     */
    short getProductId();

    void setProductId(short productId);
}
