/*
 * Marker for the hard-reset worker for unknown RF products, adding no members.
 */
package com.welvera.txa100.easy.installation.reset;

public interface HardResetUnknownRfProductsRunnable extends HardReset {
}
