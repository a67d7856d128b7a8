/*
 * Defines a contract with one no-argument restore action for implementers.
 */
package com.welvera.txa100.easy.dao.restore;

public interface Restorable {
    /**
     * Returns nothing, so any outcome shows only through side effects.
     */
    public void restore();
}
