/*
 * Header values for one coupler: individual address, serial number bytes, available and repeteur
 * flags, coupler number, manufacturer id, device type and version. All values are set one by one
 * with no checks; the serial number alone is an array and is copied on set, while its getter
 * returns the stored copy itself.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * Header for a description of a coupler
 */
public class TxhCoupler implements TxhEntity {

    // indiv address of the coupler
    private int indivAddr;
    // serial number of the coupler
    private byte[] serialNumber;
    // flag available
    private boolean available;
    // flag repeteur
    private boolean repeteur;
    // number of the coupler
    private byte couplerNumber;

    // manufacturer id
    private int manufacturer;
    // device type
    private int deviceType;
    // version
    private byte version;

    /**
     * Held as int, so values are not narrowed here; any bound comes from the code that fills it.
     */
    public int getIndivAddr() {
        return indivAddr;
    }

    public void setIndivAddr(int indivAddr) {
        this.indivAddr = indivAddr;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    /**
     * A zero-length array is kept as an empty copy; null throws NullPointerException before
     * anything is stored.
     */
    public void setSerialNumber(byte[] serialNumber) {
        this.serialNumber = Arrays.copyOf(serialNumber, serialNumber.length);
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isRepeteur() {
        return repeteur;
    }

    public void setRepeteur(boolean repeteur) {
        this.repeteur = repeteur;
    }

    public byte getCouplerNumber() {
        return couplerNumber;
    }

    public void setCouplerNumber(byte couplerNumber) {
        this.couplerNumber = couplerNumber;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }
}
