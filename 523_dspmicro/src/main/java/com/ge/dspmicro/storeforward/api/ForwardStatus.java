package com.ge.dspmicro.storeforward.api;

/**
 * What a forward callback made of one stored row: forwarded (the row is removed), failed (the row
 * stays at the head and is retried later) or failed but not worth keeping (the row is removed).
 */
public enum ForwardStatus {
    SUCCESSFUL,
    FAILED,
    /**
     * Dropping a row that will never go through keeps it from holding the head of the store
     * forever.
     */
    FAILED_BUT_DELETE
}
