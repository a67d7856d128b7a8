/*
 * Marker for the plain hard-reset worker, adding no members beyond HardReset.
 */
package com.welvera.txa100.easy.installation.reset;

public interface HardResetRunnable extends HardReset {
}
