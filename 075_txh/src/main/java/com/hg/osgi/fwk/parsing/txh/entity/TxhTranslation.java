/*
 * One translation entry made of an address short, a bank short and a serial-number byte array,
 * each with plain accessors.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhTranslation implements TxhEntity {

    private short indivAddr;
    private short bank;
    private byte[] serialNumber;

    public short getIndivAddr() {
        return indivAddr;
    }

    public void setIndivAddr(short indivAddr) {
        this.indivAddr = indivAddr;
    }

    public short getBank() {
        return bank;
    }

    public void setBank(short bank) {
        this.bank = bank;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte[] serialNumber) {
        // Copies the array, so later edits to the caller's array are not seen here; a null
        // argument throws NullPointerException.
        this.serialNumber = Arrays.copyOf(serialNumber, serialNumber.length);
    }
}
