/*
 * Has the same parent as TxhTranslationFilter but keeps its flags as raw ints, so copying the
 * array yields fully independent values.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhTranslationFilter200 extends TxhAbstractTranslationFilter implements TxhEntity {
    
    private int[] flag;

    public int[] getFlag() {
        return flag;
    }

    public void setFlag(int[] flag) {
        this.flag = Arrays.copyOf(flag, flag.length);
    }
}
