package com.welvera.txa100.easy.installation.reset;

/**
 * Marker for the hard-reset worker for unknown TP products, adding no members.
 */
public interface HardResetUnknownTpProductsRunnable extends HardReset {
}
