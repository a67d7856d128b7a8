/*
 * Collects the channels of one packet: four channel counts, an array of TxhChannel descriptions,
 * location channels, the actual group address bytes per location channel, and etiquette arrays for
 * incoming and outgoing channels. The counts are plain ints and are never compared with the array
 * lengths, so keeping them in step is left to whoever fills this object. Each array setter stores
 * a shallow copy and fails with NullPointerException on null; each getter returns that stored
 * array itself.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * packet channels
 * 
 */
public class TxhChannelInfo implements TxhEntity {

    // number of incoming communication for unique (direct) GA channel
    private int nbChannelUniIn;

    // number of incoming communication channels
    private int nbChannelIn;

    // number of outgoing communication channels
    private int nbChannelOut;

    // number of location channels
    private int nbChannelLoc;

    // channel descriptions
    private TxhChannel[] channels;
    // location channels
    private TxhChannelLoc[] channelLocs;

    // actual group address for each location channel
    private byte[] addrGrpAct;

    // etiquettes
    // of incoming communication channels
    private short[] etiquetteIn;
    // of outgoing communication channels
    private short[] etiquetteOut;

    public int getNbChannelUniIn() {
        return nbChannelUniIn;
    }

    public void setNbChannelUniIn(int nbChannelUniIn) {
        this.nbChannelUniIn = nbChannelUniIn;
    }

    public int getNbChannelIn() {
        return nbChannelIn;
    }

    public void setNbChannelIn(int nbChannelIn) {
        this.nbChannelIn = nbChannelIn;
    }

    public int getNbChannelOut() {
        return nbChannelOut;
    }

    public void setNbChannelOut(int nbChannelOut) {
        this.nbChannelOut = nbChannelOut;
    }

    public int getNbChannelLoc() {
        return nbChannelLoc;
    }

    public void setNbChannelLoc(int nbChannelLoc) {
        this.nbChannelLoc = nbChannelLoc;
    }

    /**
     * Accessor names are singular while the field is channelLocs; both refer to the same array.
     */
    public TxhChannelLoc[] getChannelLoc() {
        return channelLocs;
    }

    public void setChannelLoc(TxhChannelLoc[] channelLoc) {
        this.channelLocs = Arrays.copyOf(channelLoc, channelLoc.length);
    }

    public byte[] getAddrGrpAct() {
        return addrGrpAct;
    }

    public void setAddrGrpAct(byte[] addrGrpAct) {
        this.addrGrpAct = Arrays.copyOf(addrGrpAct, addrGrpAct.length);
    }

    public short[] getEtiquetteIn() {
        return etiquetteIn;
    }

    public void setEtiquetteIn(short[] etiquetteIn) {
        this.etiquetteIn = Arrays.copyOf(etiquetteIn, etiquetteIn.length);
    }

    public short[] getEtiquetteOut() {
        return etiquetteOut;
    }

    public void setEtiquetteOut(short[] etiquetteOut) {
        this.etiquetteOut = Arrays.copyOf(etiquetteOut, etiquetteOut.length);
    }

    public TxhChannel[] getChannels() {
        return channels;
    }

    /**
     * Entries may be any TxhChannel, for example TxhChannelImpl, which carries only a product id,
     * or TxhChannelLoc, which adds a group address, object handles and a free flag.
     */
    public void setChannels(TxhChannel[] channels) {
        this.channels = Arrays.copyOf(channels, channels.length);
    }
}
