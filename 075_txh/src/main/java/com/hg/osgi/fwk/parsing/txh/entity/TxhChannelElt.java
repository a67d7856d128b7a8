/*
 * Describes one channel as flat fields plus two child arrays, parameter elements and datapoint
 * elements, where each TxhDptElt in turn holds its own TxhGaElt array, giving a channel,
 * datapoint, group address tree. Nothing here computes or checks values; each setter stores what
 * it gets, and the array setters take a shallow copy, so the array is new but the elements are
 * shared with the caller.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * Channel definition
 * 
 */
public class TxhChannelElt implements TxhEntity {

    // channel id
    private short id;
    // internal first DP offset
    private byte firstDpOffset;
    // channel status
    private byte status;

    // id to link
    private short idToLink;

    // direction (incoming, outgoing or location)
    private byte inOut;

    // ESD export function
    private byte esdFct;
    // ESD export type
    private byte ajsType;

    // last location action
    private byte lastLocAction;

    // label of the channel
    private short labelId;

    // user label index
    private short userLabelId;

    // channel code, 13 bits
    private short channelCode;

    // channel type
    private TxhType type;
    // channel size
    private int size;

    // param elements
    private TxhParamElt[] txhParamElts;
    // dp elements
    private TxhDptElt[] txhDptElts;

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public byte getFirstDpOffset() {
        return firstDpOffset;
    }

    public void setFirstDpOffset(byte firstDpOffset) {
        this.firstDpOffset = firstDpOffset;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public short getIdToLink() {
        return idToLink;
    }

    public void setIdToLink(short idToLink) {
        this.idToLink = idToLink;
    }

    public byte getInOut() {
        return inOut;
    }

    public void setInOut(byte inOut) {
        this.inOut = inOut;
    }

    public byte getEsdFct() {
        return esdFct;
    }

    public void setEsdFct(byte esdFct) {
        this.esdFct = esdFct;
    }

    public byte getAjsType() {
        return ajsType;
    }

    public void setAjsType(byte ajsType) {
        this.ajsType = ajsType;
    }

    public byte getLastLocAction() {
        return lastLocAction;
    }

    public void setLastLocAction(byte lastLocAction) {
        this.lastLocAction = lastLocAction;
    }

    public short getLabelId() {
        return labelId;
    }

    public void setLabelId(short labelId) {
        this.labelId = labelId;
    }

    public short getUserLabelId() {
        return userLabelId;
    }

    public void setUserLabelId(short userLabelId) {
        this.userLabelId = userLabelId;
    }

    public short getChannelCode() {
        return channelCode;
    }

    /**
     * Any short is stored as given, with no mask; TxhDd2ChannelInfo builds codes in the 13-bit
     * range 0 to 8191 with a 0x1FFF mask, while this setter keeps higher bits if they are passed.
     */
    public void setChannelCode(short channelCode) {
        this.channelCode = channelCode;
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
     * Size is a plain int set by the caller; nothing ties it to the lengths of the two child
     * arrays.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public TxhParamElt[] getTxhParamElts() {
        return txhParamElts;
    }

    /**
     * Shallow copy: replacing an entry of the passed array later does not affect this object, but
     * changing a TxhParamElt it holds does. Null throws NullPointerException.
     */
    public void setTxhParamElts(TxhParamElt[] txhParamElts) {
        this.txhParamElts = Arrays.copyOf(txhParamElts, txhParamElts.length);
    }

    /**
     * Returns the stored array itself, not a copy, so writes into it alter this channel.
     */
    public TxhDptElt[] getTxhDptElts() {
        return txhDptElts;
    }

    public void setTxhDptElts(TxhDptElt[] txhDptElts) {
        this.txhDptElts = Arrays.copyOf(txhDptElts, txhDptElts.length);
    }
}
