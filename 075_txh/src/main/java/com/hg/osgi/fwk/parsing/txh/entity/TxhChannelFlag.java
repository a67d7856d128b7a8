/*
 * Keeps the state of one channel as nine independent booleans: a free flag, then, for each of four
 * parts (standard parameters, etiquette, function, private parameters), one flag saying it was
 * modified and one saying it is to be read. All start false, as Java boolean fields do, and no
 * method links one flag to another, so setting a modified flag leaves the matching to-read flag
 * unchanged; callers keep any pairing themselves.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Channel flags
 */
public class TxhChannelFlag implements TxhEntity {

    // flag free
    private boolean free;

    // flags modified
    private boolean stdParamModified;
    /**
     * These modified flags cover the same four parts as the to-read group below, so each has a
     * to-read counterpart.
     */
    private boolean etiquetteModified;
    private boolean functionModified;
    private boolean privParamModified;

    // flags to read
    private boolean stdParamToRead;
    private boolean etiquetteToRead;
    private boolean functionToRead;
    private boolean privParamToRead;

    /**
     * False until setFree is called, since no constructor sets it.
     */
    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isStdParamModified() {
        return stdParamModified;
    }

    public void setStdParamModified(boolean stdParamModified) {
        this.stdParamModified = stdParamModified;
    }

    public boolean isEtiquetteModified() {
        return etiquetteModified;
    }

    public void setEtiquetteModified(boolean etiquetteModified) {
        this.etiquetteModified = etiquetteModified;
    }

    public boolean isFunctionModified() {
        return functionModified;
    }

    public void setFunctionModified(boolean functionModified) {
        this.functionModified = functionModified;
    }

    public boolean isPrivParamModified() {
        return privParamModified;
    }

    public void setPrivParamModified(boolean privParamModified) {
        this.privParamModified = privParamModified;
    }

    public boolean isStdParamToRead() {
        return stdParamToRead;
    }

    public void setStdParamToRead(boolean stdParamToRead) {
        this.stdParamToRead = stdParamToRead;
    }

    public boolean isEtiquetteToRead() {
        return etiquetteToRead;
    }

    public void setEtiquetteToRead(boolean etiquetteToRead) {
        this.etiquetteToRead = etiquetteToRead;
    }

    public boolean isFunctionToRead() {
        return functionToRead;
    }

    public void setFunctionToRead(boolean functionToRead) {
        this.functionToRead = functionToRead;
    }

    public boolean isPrivParamToRead() {
        return privParamToRead;
    }

    public void setPrivParamToRead(boolean privParamToRead) {
        this.privParamToRead = privParamToRead;
    }
}
