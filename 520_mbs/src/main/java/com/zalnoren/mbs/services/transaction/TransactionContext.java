package com.zalnoren.mbs.services.transaction;

/**
 * A transaction as the {@link TransactionManager} hands it out for the current thread; its
 * string form identifies it, e.g. in log entries.
 */
public interface TransactionContext {
}
