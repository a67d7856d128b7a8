/*
 * Starts the three hard-reset processes, resets the coupler or one product by id, and reports the
 * master reset state as an int and its type as a String.
 */
package com.welvera.txa100.easy.installation.reset;

import com.welvera.easy.product.exception.ProductException;

public interface ResetManager {

    void startHardResetKnownProductsProcess();
    void startHardResetUnknownTpProductsProcess();
    void startHardResetUnknownRfProductsProcess();
    void resetCoupler();
    /**
     * This is the only operation here that declares ProductException.
     */
    void resetProduct(Long productId) throws ProductException;
    int getMasterResetState();
    String getMasterResetType();
}
