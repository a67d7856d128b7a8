/*
 * Plain TxhChannel holding only the product id, with none of the location data TxhChannelLoc adds.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhChannelImpl implements TxhChannel {

    private short productId;

    @Override
    public short getProductId() {
        return productId;
    }

    @Override
    public void setProductId(short productId) {
        this.productId = productId;
    }

}
