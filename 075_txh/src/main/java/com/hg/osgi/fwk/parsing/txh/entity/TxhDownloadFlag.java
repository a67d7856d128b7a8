/*
 * Three independent booleans describing a file's download state: whether it is to be loaded,
 * whether loading failed, and ETS mode; all start false and no method sets one from another.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Download flag object
 */
public class TxhDownloadFlag implements TxhEntity {

    // file must be loaded
    private boolean toUpload;
    // error during the downloading process
    private boolean uploadError;
    // ETS mode
    private boolean etsMode;

    public boolean isToUpload() {
        return toUpload;
    }

    public void setToUpload(boolean toUpload) {
        this.toUpload = toUpload;
    }

    public boolean isUploadError() {
        return uploadError;
    }

    public void setUploadError(boolean uploadError) {
        this.uploadError = uploadError;
    }

    public boolean isEtsMode() {
        return etsMode;
    }

    public void setEtsMode(boolean etsMode) {
        this.etsMode = etsMode;
    }
}
