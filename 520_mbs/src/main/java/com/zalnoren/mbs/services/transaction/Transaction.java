package com.zalnoren.mbs.services.transaction;

/**
 * A transaction as {@link TransactionManager#begin()} starts it: the one who began it ends it with
 * {@link #commit()} or {@link #rollback()}.
 */
public interface Transaction extends TransactionContext {

	/**
	 * Makes the work done in this transaction final and ends it.
	 */
	void commit();

	/**
	 * Undoes the work done in this transaction and ends it.
	 */
	void rollback();
}
