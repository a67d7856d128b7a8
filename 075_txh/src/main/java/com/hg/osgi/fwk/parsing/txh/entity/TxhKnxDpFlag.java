/*
 * Six independent boolean flags for a data point, each with a getter and setter. A new instance
 * has all six false, and no setter clears or checks any other flag, so any combination can be
 * stored.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhKnxDpFlag implements TxhEntity {

    private boolean input;
    private boolean output;
    private boolean adapt;
    private boolean visu;
    private boolean x;
    private boolean loc;

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public boolean isOutput() {
        return output;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    public boolean isAdapt() {
        return adapt;
    }

    public void setAdapt(boolean adapt) {
        this.adapt = adapt;
    }

    public boolean isVisu() {
        return visu;
    }

    public void setVisu(boolean visu) {
        this.visu = visu;
    }

    /**
     * isX is the bean-style getter for field x and uses the same is-prefix as the other booleans.
     */
    public boolean isX() {
        return x;
    }

    public void setX(boolean x) {
        this.x = x;
    }

    public boolean isLoc() {
        return loc;
    }

    public void setLoc(boolean loc) {
        this.loc = loc;
    }
}
