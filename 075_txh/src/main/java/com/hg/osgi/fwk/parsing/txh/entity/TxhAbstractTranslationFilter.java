package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * Description of the filters for the corresponding coupler
 */
public class TxhAbstractTranslationFilter implements TxhEntity {

    // nb_link possible values for each filter
    private short[] nbLink;
    // address for each filter
    private short[] addr;

    public short[] getNbLink() {
        return nbLink;
    }

    /**
     * The array is copied, and a null argument throws NullPointerException. Nothing here ties its
     * length to the addr array.
     */
    public void setNbLink(short[] nbLink) {
        this.nbLink = Arrays.copyOf(nbLink, nbLink.length);
    }

    public short[] getAddr() {
        return addr;
    }

    /**
     * Copied like nbLink; the getter hands back this stored copy, not a fresh one.
     */
    public void setAddr(short[] addr) {
        this.addr = Arrays.copyOf(addr, addr.length);
    }
}
