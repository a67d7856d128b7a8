package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.queue.ArrayQueue;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.thread.HDMTemporaryThread;

/**
 * The thread that performs the queued mapping tasks.
 */
public class MappingThread extends HDMTemporaryThread<MappingTask, Object> {

	// the thread name
	public static final String MAPPING_THREAD_NAME = "Device Access Mapping Thread";

	// the size of the list
	private static final int LIST_SIZE = 5;
	// the mapping task list
	private ArrayQueue<MappingTask> mappingTaskList = new ArrayQueue<MappingTask>(LIST_SIZE);

	/**
	 * The constructor
	 * 
	 * @param ac the activator
	 */
	public MappingThread(Activator ac) {
		// The queue holds up to 5 tasks at first; whether it grows past that depends on
		// ArrayQueue.
		super(ac);
	}

	/**
	 * Add mapping task
	 * 
	 * @param mappingTask the mapping task
	 * @return result
	 */
	public boolean addMappingTask(MappingTask mappingTask) {
		return addElement(mappingTask, null);
	}

	/**
	 * get the thread name
	 * 
	 * @return the thread name
	 */
	protected String getThreadName() {
		return MAPPING_THREAD_NAME;
	}

	/**
	 * Called when the thread is closed.
	 */
	protected void closed() {
		// Tasks still queued when the thread closes are thrown away and never run.
		mappingTaskList.clear();

	}

	/**
	 * add the task to the list
	 * 
	 * @param mappingTask the mapping task
	 * @param args        ignored
	 * @return true
	 */
	protected boolean performAddElementRequest(MappingTask mappingTask, Object args) {
		// Always accepts the task with no duplicate check, so the same task may be queued twice.
		mappingTaskList.enqueueElement(mappingTask);

		return true;
	}

	/**
	 * Removing elements is not supported.
	 * 
	 * @param elem - the element to be removed
	 * @return false
	 */
	protected boolean performRemoveElementRequest(MappingTask elem) {
		// Tasks cannot be taken back out of the queue once they are added.
		return false;
	}

	/**
	 * Whether there are more elements for processing
	 */
	protected boolean hasMoreElements() {
		return (mappingTaskList.size() > 0);
	}

	/**
	 * This method returns the next element while processing.
	 * 
	 * @return the next element
	 */
	protected MappingTask getNextElement() {
		return mappingTaskList.dequeueElement();
	}

	/**
	 * This method processes the element.
	 * 
	 * @param mappingTask the mapping task
	 */
	protected void performTask(MappingTask mappingTask) {
		if (DASpiLog.getDebugMapping()) {
			DASpiLog.debugMapping("[Thread] Start performs task " + mappingTask); //$NON-NLS-1$
		}

		// Every task failure is caught here, so one bad task cannot stop the thread from running
		// later ones.
		try {
			mappingTask.performTask();
		} catch (Throwable e) {
			// The error message may be null; the throwable is still logged with it.
			logError(e.getMessage(), e);
		}
	}

	/**
	 * This method logs an error message.
	 * 
	 * @param message - the error message
	 * @param e       - the Throwable responsible for the error message
	 */
	protected void logElementError(String message, Throwable e) {
		logError(message, e);
	}

	/**
	 * This method returns true if the log level is debug.
	 * 
	 * @return val The log level is debug returns true otherwise returns false.
	 */
	protected boolean getElementDebug() {
		return DASpiLog.getDebugMapping();
	}

	/**
	 * This method logs a debug message.
	 * 
	 * @param message - the debug message
	 */
	protected void logElementDebug(String message) {
		DASpiLog.debugMapping(message);
	}

	/* Inner methods */

	/**
	 * Logs errors.
	 * 
	 * @param msg The error message.
	 * @param t   The Throwable.
	 */
	private static void logError(String msg, Throwable t) {
		DASpiLog.errorMapping("[Thread] " + msg, t); //$NON-NLS-1$
	}
}
