/*
 * Describes one datapoint inside a channel: id, datapoint number, two cc bytes, a TxhKnxDpFlag, a
 * TxhLinkflag, type, size and the group address elements bound to it. Values are stored as given;
 * only the TxhGaElt array is copied, shallowly, so the same TxhGaElt objects stay shared with the
 * caller and with any other datapoint given them.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * DP definition
 * 
 */
public class TxhDptElt implements TxhEntity {

    // id of the datapoint
    private short id;

    // datapoint number
    private short datapointNumber;
    /**
     * Read and written only as raw bytes here; nothing in this class combines ccMain and ccAdd.
     */
    private byte ccMain;
    private byte ccAdd;
    // Knx datapoint flag
    private TxhKnxDpFlag flag;

    // link
    private TxhLinkflag link;

    // type
    private TxhType type;
    // size datapoint
    private int size;

    private TxhGaElt[] txhGaElts;

    public short getDatapointNumber() {
        return datapointNumber;
    }

    public void setDatapointNumber(short datapointNumber) {
        this.datapointNumber = datapointNumber;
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

    public TxhKnxDpFlag getFlag() {
        return flag;
    }

    public void setFlag(TxhKnxDpFlag flag) {
        this.flag = flag;
    }

    public TxhLinkflag getLink() {
        return link;
    }

    public void setLink(TxhLinkflag link) {
        this.link = link;
    }

    public TxhType getType() {
        return type;
    }

    public void setType(TxhType type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    /**
     * Like the channel size, set directly with no check against other fields.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public TxhGaElt[] getTxhGaElts() {
        return txhGaElts;
    }

    public void setTxhGaElts(TxhGaElt[] txhGaElts) {
        this.txhGaElts = Arrays.copyOf(txhGaElts, txhGaElts.length);
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }
}
