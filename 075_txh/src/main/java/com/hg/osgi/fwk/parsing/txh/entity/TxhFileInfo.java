/*
 * Wraps a single TxhFileType, which stays null until setFileType is called.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * File info
 */
public class TxhFileInfo implements TxhEntity {

    // type
    private TxhFileType fileType;

    public TxhFileType getFileType() {
        return fileType;
    }

    public void setFileType(TxhFileType fileType) {
        this.fileType = fileType;
    }
}
