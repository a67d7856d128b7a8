/*
 * Two file types, each carrying a fixed int code returned by getIntValue: LEARNING is 1,
 * INSTALLATION is 2.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

/**
 * File type
 */
public enum TxhFileType implements TxhEntity, EnumWithIntValue {

    LEARNING(1), 
    INSTALLATION(2);

    private int fileType;

    TxhFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public int getIntValue() {
        return fileType;
    }
}
