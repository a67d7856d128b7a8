/*
 * Extends TxhProductFlag with ten more fields, mixing booleans with three byte values, so one
 * object carries the eight inherited flags as well as these. It also restates implements
 * TxhEntity, which the superclass already provides, so that declaration has no extra effect. A new
 * instance has all booleans false and all bytes zero, and each setter touches only its own field.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhProductFlag300 extends TxhProductFlag implements TxhEntity {

    private boolean rfLocalProduct;
    private boolean productFull;
    private boolean productFullToBeTreated;
    /**
     * Byte codes are signed, so 0xFF reads back as -1; compare against masked values (b & 0xFF)
     * when a code may exceed 127.
     */
    private byte typeMedia;
    private byte productType;
    private boolean virtuel;
    /**
     * A count held in a signed byte; nothing here checks it against the length of TxhProduct's
     * visualEffect array.
     */
    private byte nbVisualEffect;
    private boolean repeteur;
    private boolean privParamToRead;
    private boolean toSynchonize;

    public boolean isRfLocalProduct() {
        return rfLocalProduct;
    }

    public void setRfLocalProduct(boolean rfLocalProduct) {
        this.rfLocalProduct = rfLocalProduct;
    }

    public boolean isProductFull() {
        return productFull;
    }

    public void setProductFull(boolean productFull) {
        this.productFull = productFull;
    }

    public boolean isProductFullToBeTreated() {
        return productFullToBeTreated;
    }

    public void setProductFullToBeTreated(boolean productFullToBeTreated) {
        this.productFullToBeTreated = productFullToBeTreated;
    }

    public byte getTypeMedia() {
        return typeMedia;
    }

    public void setTypeMedia(byte typeMedia) {
        this.typeMedia = typeMedia;
    }

    public byte getProductType() {
        return productType;
    }

    public void setProductType(byte productType) {
        this.productType = productType;
    }

    public boolean isVirtuel() {
        return virtuel;
    }

    public void setVirtuel(boolean virtuel) {
        this.virtuel = virtuel;
    }

    public byte getNbVisualEffect() {
        return nbVisualEffect;
    }

    public void setNbVisualEffect(byte nbVisualEffect) {
        this.nbVisualEffect = nbVisualEffect;
    }

    public boolean isRepeteur() {
        return repeteur;
    }

    public void setRepeteur(boolean repeteur) {
        this.repeteur = repeteur;
    }

    public boolean isPrivParamToRead() {
        return privParamToRead;
    }

    public void setPrivParamToRead(boolean privParamToRead) {
        this.privParamToRead = privParamToRead;
    }

    public boolean isToSynchonize() {
        return toSynchonize;
    }

    public void setToSynchonize(boolean toSynchonize) {
        this.toSynchonize = toSynchonize;
    }
}
