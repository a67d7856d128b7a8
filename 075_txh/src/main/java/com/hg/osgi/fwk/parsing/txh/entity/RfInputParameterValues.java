/*
 * Holds an input function byte and two byte arrays, each set and read on its own with no checks
 * between them; array setters store a copy, while getters hand back that stored copy itself, so
 * edits to a returned array change this object.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class RfInputParameterValues implements TxhEntity {

    private byte function; // rf input fct
    private byte[] functionAvailable; // rf function available
    private byte[] stdParamAddBlock; // rf_std_param_add_block

    public byte getFunction() {
        return function;
    }

    public void setFunction(byte function) {
        this.function = function;
    }

    public byte[] getFunctionAvailable() {
        return functionAvailable;
    }

    public void setFunctionAvailable(byte[] functionAvailable) {
        this.functionAvailable = Arrays.copyOf(functionAvailable, functionAvailable.length);
    }

    public byte[] getStdParamAddBlock() {
        return stdParamAddBlock;
    }

    public void setStdParamAddBlock(byte[] stdParamAddBlock) {
        this.stdParamAddBlock = Arrays.copyOf(stdParamAddBlock, stdParamAddBlock.length);
    }
}
