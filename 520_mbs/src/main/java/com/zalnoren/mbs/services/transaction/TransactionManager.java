package com.zalnoren.mbs.services.transaction;

/**
 * The service that manages transactions and knows the one the current thread works in.
 */
public interface TransactionManager {

	/**
	 * @return the transaction the current thread works in, or null if there is none
	 */
	TransactionContext getTransaction();

	/**
	 * Starts a transaction for the current thread.
	 *
	 * @return the new transaction, which its starter commits or rolls back
	 */
	Transaction begin();
}
