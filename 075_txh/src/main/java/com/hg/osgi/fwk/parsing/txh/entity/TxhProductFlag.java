/*
 * Eight independent boolean status flags for a product, each with an is/set pair and false on a
 * new instance. Setters change only their own field, so related states such as commError and
 * commErrorToBeTreated stay consistent only if callers keep them so. TxhProductFlag300 extends
 * this class with more fields, so these eight flags are common to both.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhProductFlag implements TxhEntity {

    private boolean free;
    private boolean newProduct;
    private boolean restartNeeded;
    private boolean commErrorToBeTreated;
    private boolean commError;
    private boolean privParamModified;
    private boolean visualEffectModified;
    private boolean daToDownload;

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isNewProduct() {
        return newProduct;
    }

    public void setNewProduct(boolean newProduct) {
        this.newProduct = newProduct;
    }

    public boolean isRestartNeeded() {
        return restartNeeded;
    }

    public void setRestartNeeded(boolean restartNeeded) {
        this.restartNeeded = restartNeeded;
    }

    public boolean isCommErrorToBeTreated() {
        return commErrorToBeTreated;
    }

    public void setCommErrorToBeTreated(boolean commErrorToBeTreated) {
        this.commErrorToBeTreated = commErrorToBeTreated;
    }

    public boolean isCommError() {
        return commError;
    }

    public void setCommError(boolean commError) {
        // Setting commError does not set commErrorToBeTreated; a caller that needs both must call
        // both setters.
        this.commError = commError;
    }

    public boolean isPrivParamModified() {
        return privParamModified;
    }

    public void setPrivParamModified(boolean privParamModified) {
        // Marking privParamModified leaves TxhProduct's privParam array untouched; the two are
        // updated separately.
        this.privParamModified = privParamModified;
    }

    public boolean isVisualEffectModified() {
        return visualEffectModified;
    }

    public void setVisualEffectModified(boolean visualEffectModified) {
        this.visualEffectModified = visualEffectModified;
    }

    public boolean isDaToDownload() {
        return daToDownload;
    }

    public void setDaToDownload(boolean daToDownload) {
        this.daToDownload = daToDownload;
    }

}
