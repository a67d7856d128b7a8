package com.zalnoren.mbs.services.transaction;

/**
 * A transaction as the {@link TransactionManager} hands it out for the current thread; its
 * string form identifies it, e.g. in log entries.
 */
public interface TransactionContext {

	/**
	 * Makes the given thread work in this transaction too.
	 */
	void associateThread(Thread thread);

	/**
	 * Ends the current thread's work in this transaction.
	 */
	void disassociateThread();
}
