/*
 * Tracks handling state for a translation: an attempt byte, one TxhDownloadFlag and a link count,
 * each with plain accessors.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhTranslationHandling implements TxhEntity {

    private byte attempt;
    private TxhDownloadFlag flag;
    /**
     * An int, whereas TxhTranslationAttribute keeps its nbLink as a short.
     */
    private int nbLink;

    public byte getAttempt() {
        return attempt;
    }

    public void setAttempt(byte attempt) {
        this.attempt = attempt;
    }

    public TxhDownloadFlag getFlag() {
        return flag;
    }

    public void setFlag(TxhDownloadFlag flag) {
        this.flag = flag;
    }

    public int getNbLink() {
        return nbLink;
    }

    public void setNbLink(int nbLink) {
        this.nbLink = nbLink;
    }
}
