package com.zalnoren.mbs.impl.services.da.internal.fim;

/**
 * Internal part of the FunctionalItemManager interface. Used for runnables to be added
 * 
 *
 */
public interface FIMManager {

	/**
	 * Hands a task to the FIM thread; the boolean return reports whether the task was accepted for
	 * running.
	 */
	public boolean addFIMTask(FIMTask fimOperation);
}
