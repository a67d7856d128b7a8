/*
 * Holds one translation record: a product id, a TxhTranslationAttribute and two integer group
 * addresses, each set and read through plain accessors with no checks.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhTranslationV4 implements TxhEntity {

    private int productId;

    private TxhTranslationAttribute attribute;

    private int rfGroupAddress;
    private int tpGroupAddress;

    public TxhTranslationAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(TxhTranslationAttribute attribute) {
        this.attribute = attribute;
    }

    public int getRFAddress() {
        return rfGroupAddress;
    }

    /**
     * The RF accessors read and write rfGroupAddress and the TP accessors tpGroupAddress, so the
     * method names differ from the field names.
     */
    public void setRFAddress(int rFAddress) {
        this.rfGroupAddress = rFAddress;
    }

    public int getTPAddress() {
        return tpGroupAddress;
    }

    public void setTPAddress(int tPAddress) {
        this.tpGroupAddress = tPAddress;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
