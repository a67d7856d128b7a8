/*
 * Runs the three hard-reset variants and the coupler reset, plus a no-argument stop, and declares
 * no checked exceptions.
 */
package com.welvera.txa100.easy.installation.reset;

public interface ResetService {
    void hardResetUnknownTpProducts();
    void hardResetUnknownRfProducts();
    void hardResetAllKnownProducts();
    void resetCoupler();
    void stop();
}
