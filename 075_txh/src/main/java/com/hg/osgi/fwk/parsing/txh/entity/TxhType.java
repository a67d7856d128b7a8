/*
 * Gives each entity kind a fixed integer code through getIntValue, from END at 0 to VIRTUAL_DPT at
 * 6.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum TxhType implements EnumWithIntValue {
    END(0x0),
    ELEMENT(0x1),
    KNX_PARAM(0x2),
    PRIV_PARAM(0x3),
    DTP(0x4),
    GROUPADDRESS(0x05),
    VIRTUAL_DPT(0x06);

    private int type;

    TxhType(int type) {
        this.type = type;
    }

    public int getIntValue() {
        return type;
    }
}
