/*
 * Describes one product: address, manufacturer and device-type shorts, a byte-array serial number,
 * parameter and visual-effect bytes, a TxhProductFlag300, per-channel info and version fields.
 * Array setters copy their argument, and the rest store values as given. Nothing checks that
 * lengths agree with other fields, such as the flag's visual-effect count.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhProduct implements TxhEntity {

    private short indivAddr;
    private short manufacturer;
    private short deviceType;
    private byte[] serialNumber;
    /**
     * Typed as the TxhProductFlag300 subclass, so a plain TxhProductFlag cannot be stored here.
     */
    private TxhProductFlag300 flag;
    private TxhDd2ChannelInfo[] dd2ChannelInfo;
    private byte[] privParam;
    private byte[] visualEffect;
    /**
     * A signed byte, while maskVersion is a short; a version byte of 0x90 reads back as -112.
     */
    private byte version;
    private short maskVersion;
    private short userLabelId;

    public short getIndivAddr() {
        return indivAddr;
    }

    public void setIndivAddr(short indivAddr) {
        this.indivAddr = indivAddr;
    }

    public short getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(short manufacturer) {
        this.manufacturer = manufacturer;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte[] serialNumber) {
        // A null argument throws NullPointerException before the field changes.
        this.serialNumber = Arrays.copyOf(serialNumber, serialNumber.length);
    }

    public TxhProductFlag300 getFlag() {
        return flag;
    }

    public void setFlag(TxhProductFlag300 flag) {
        this.flag = flag;
    }

    public TxhDd2ChannelInfo[] getDd2ChannelInfo() {
        return dd2ChannelInfo;
    }

    public void setDd2ChannelInfo(TxhDd2ChannelInfo[] dd2ChannelInfo) {
        // Arrays.copyOf copies only the array, so the TxhDd2ChannelInfo elements are shared with
        // the caller and changes to them show through here.
        this.dd2ChannelInfo = Arrays.copyOf(dd2ChannelInfo, dd2ChannelInfo.length);
    }

    public byte[] getPrivParam() {
        return privParam;
    }

    public void setPrivParam(byte[] privParam) {
        this.privParam = Arrays.copyOf(privParam, privParam.length);
    }

    public byte[] getVisualEffect() {
        return visualEffect;
    }

    public void setVisualEffect(byte[] visualEffect) {
        this.visualEffect = Arrays.copyOf(visualEffect, visualEffect.length);
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public short getMaskVersion() {
        return maskVersion;
    }

    public void setMaskVersion(short maskVersion) {
        this.maskVersion = maskVersion;
    }

    public short getUserLabelId() {
        return userLabelId;
    }

    public void setUserLabelId(short userLabelId) {
        this.userLabelId = userLabelId;
    }
}
