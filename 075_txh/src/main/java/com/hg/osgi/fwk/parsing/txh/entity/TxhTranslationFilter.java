/*
 * Subclass of TxhAbstractTranslationFilter that keeps its flags as TxhDownloadFlag objects; the
 * setter copies only the array, so the flag objects stay shared with the caller.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhTranslationFilter extends TxhAbstractTranslationFilter implements TxhEntity {
    
    private TxhDownloadFlag[] flag;

    public TxhDownloadFlag[] getFlag() {
        return flag;
    }

    public void setFlag(TxhDownloadFlag[] flag) {
        this.flag = Arrays.copyOf(flag, flag.length);
    }
}
