package com.welvera.easy.installation.model;

/**
 * Describes the possible states of a pending modification.
 */
public enum PendingModificationState {

    /**
     * Pending modification is waiting to be downloaded.
     */
    PENDING(0),
    /**
     * Pending modification is being downloaded.
     */
    DOWNLOADING(1);

    /**
     * The values 0 and 1 are explicit, so they do not depend on declaration order.
     */
    private int intValue;

    private PendingModificationState(final int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
