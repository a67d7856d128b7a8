package com.zalnoren.syncml.common.protocol;

/**
 * <code>Flags</code> interface contains flags used for attribute of the SyncML
 * protocol that are used during the SyncML sessions.
 */
public interface Flags {
    
    /**
     * Number of defined flags.
     */
    static final int HOW_MANY_FLAGS = 6;

    /**
     * Represents <code>All flags</code> set.
     */
    static final int FLAG_ALL = -1;

    /**
     * Represents <code>All Responses Required</code> flags are set.
     */
    static final int FLAG_ALL_RESPONSES_REQUIRED = -2;

    /**
     * Represents <code>Sync Response Required</code> flag.
     */
    static final int FLAG_SYNC_RESPONSE_REQUIRED =      0;
    
    /**
     * Represents <code>Modifications Response Required</code> flag.
     */
    static final int FLAG_MODIFICATIONS_RESPONSE_REQUIRED =
                                                        1;
    
    /**
     * Represents <code>Sync Status Required</code> flag.
     */
    static final int FLAG_SYNC_STATUS_REQUIRED =        2;
    
    /**
     * Represents <code>Final Message</code> flag.
     */
    static final int FLAG_FINAL_MESSAGE =               3;
    
    /**
     * Represents <code>Archive Data</code> flag.
     */
    static final int FLAG_ARCHIVE_DATA =       4;
    
    /**
     * Represents <code>Soft Delete</code> flag.
     */
    static final int FLAG_SOFT_DELETE =        5;
}
