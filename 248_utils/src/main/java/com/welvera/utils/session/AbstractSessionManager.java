package com.welvera.utils.session;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSessionManager {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	private static final long TERMINATING_WAIT_TIMEOUT_MS = 10000;
	private static final int MAX_WAITING_OPERATIONS = 1000;
	private static final int OPERATION_TIMEOUT_MIN = 1;

	protected String currentOperationId;
	protected Thread currentOperationThread;
	
	/** counts the nested open() calls made by the thread owning the session, for session re-entrance */
	private AtomicInteger sameThreadCallsCounter = new AtomicInteger(0);
	
	private final Object synchSession = new Object();
	
	private volatile boolean isSessionRunning = false;						//true if we have currently a session open
	
	/**
	 * Holds operation ids in arrival order; its head decides which waiting thread opens the next
	 * session.
	 */
	protected BlockingQueue<String> waitingOperations = new ArrayBlockingQueue<String>(MAX_WAITING_OPERATIONS);

	/**
	 * Opens a session, or joins the current one if it belongs to the calling thread
	 * @param operation a description of the operation on which open() is called
	 * 
	 */
	public void open(final String operation) {
		Thread callingThread = Thread.currentThread();
		
		// Thread ids are compared, so a re-entrant open from the owning thread only bumps the
		// nesting counter and never blocks.
		if (currentOperationThread != null && currentOperationThread.getId() == callingThread.getId()) {
			// the open() function has been called by the same thread and a session is already started
			logger.debug("session for operation {} not opened as a session already exists for this thread (operation id {})", operation, currentOperationId);
			sameThreadCallsCounter.incrementAndGet();
		} else {
			// the open() function has been called by another thread, a new session can be opened
			openANewThreadSession(operation, callingThread);
		}
	}

	private void openANewThreadSession(final String operation, final Thread callingThread) {
		final String operationId = getOperationId(operation);
		try {
			// A full queue does not block; the operation then waits until the queue empties, since
			// isNotNext is false only for the head or an empty queue.
			if (!waitingOperations.offer(operationId)) {
				logger.error("operation {} can not be added to queue. This operation will be executed when queue will be empty.", operationId);
			}
			
			synchronized (synchSession) {
				waitForOperationTurn(operationId);
				isSessionRunning = true;
				currentOperationId = operationId;
				currentOperationThread = callingThread;
			}
			
			doOpen(operationId);
		} finally {
			// Removed in finally so a failing doOpen does not leave its id at the head and block
			// every later operation.
			waitingOperations.remove(operationId);
		}
	}

	protected abstract String getOperationId(String operation);
	
	protected abstract void doOpen(String operationId);

	protected void waitForOperationTurn(final String operationId) {
		synchronized (synchSession) {
			final DateTime timeout = DateTime.now().plusMinutes(OPERATION_TIMEOUT_MIN);
			// The running-session condition stops holding after one minute, but the queue order
			// condition has no timeout.
			while ((isSessionRunning && DateTime.now().isBefore(timeout)) || isNotNext(operationId)) {	
				try {
					// Waits at most ten seconds per round so the timeout is rechecked even without
					// a notify.
					synchSession.wait(TERMINATING_WAIT_TIMEOUT_MS);
				} catch (final InterruptedException e) {
					logger.error("thread interrupted while waiting", e);
				}
			}
			// Timeout is only logged; the caller then opens a session even if another is still
			// running.
			if (DateTime.now().isAfter(timeout)) {
				logger.error("stop waiting for coupler session end, timeout reached");
			}
		}
	}

	private boolean isNotNext(final String operationId) {
		final String nextOperationId = waitingOperations.peek();
		return nextOperationId != null && !nextOperationId.equals(operationId);
	}
	
	/**
	 * Closes the current session, unless nested open() calls are still pending
	 */
	public void close() {
		// Each nested open needs a matching close; for example two opens in one thread need two
		// closes before the session really ends.
		if (sameThreadCallsCounter.get() > 0) {
			logger.debug("session is not closed as the parent operation {} is still running", currentOperationId);
			sameThreadCallsCounter.decrementAndGet();
		} else {
			closeCurrentThreadSession();
		}
	}
	
	private void closeCurrentThreadSession() {
		synchronized (synchSession) {
			doClose();
			isSessionRunning = false;
			currentOperationId = null;
			currentOperationThread = null;
			// Wakes every thread in waitForOperationTurn so the next queued operation can proceed.
			synchSession.notifyAll();
		}
	}

	protected abstract void doClose();
	
	/**
	 * Blocks while a session is running
	 */
	public void waitUntilFinished() {
		while (isSessionRunning) {
			// A null id is never equal to a queued id, so this waits while any operation is queued
			// and the session runs.
			waitForOperationTurn(null);
		}
	}

}
