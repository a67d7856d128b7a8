/*
 * Upload state flags plus a link count for a translation, all plain fields with is/get and set
 * pairs, false or zero on a new instance.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhTranslationAttribute implements TxhEntity {
    private boolean toUpload;
    private boolean uploadError;
    /**
     * A boolean named type, so it can hold only two kinds; its getter is isType.
     */
    private boolean type;
    private short nbLink;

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

    public boolean isType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public short getNbLink() {
        return nbLink;
    }

    public void setNbLink(short nbLink) {
        this.nbLink = nbLink;
    }
}
