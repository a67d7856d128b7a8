/*
 * Plain holder for one data-point record: a label id, two single-byte codes, a short and a flag
 * object, each with a getter and setter.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhKnxDp implements TxhEntity {

    private short labelId;
    /**
     * Java bytes are signed, so a stored 0xC8 reads back as -56; mask with 0xFF to get 200.
     */
    private byte ccMain;
    private byte ccAdd;
    private short parTypeUnlink;
    private TxhKnxDpFlag flag;

    public short getLabelId() {
        return labelId;
    }

    public void setLabelId(short labelId) {
        this.labelId = labelId;
    }

    public byte getCcMain() {
        return ccMain;
    }

    public void setCcMain(byte ccMain) {
        this.ccMain = ccMain;
    }

    public byte getCcAdd() {
        return ccAdd;
    }

    public void setCcAdd(byte ccAdd) {
        this.ccAdd = ccAdd;
    }

    public short getParTypeUnlink() {
        return parTypeUnlink;
    }

    public void setParTypeUnlink(short parTypeUnlink) {
        this.parTypeUnlink = parTypeUnlink;
    }

    public TxhKnxDpFlag getFlag() {
        return flag;
    }

    public void setFlag(TxhKnxDpFlag flag) {
        this.flag = flag;
    }
}
