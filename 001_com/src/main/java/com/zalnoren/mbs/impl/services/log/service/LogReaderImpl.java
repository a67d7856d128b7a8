package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.LogEntryComparator;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.Worker;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * Instances of this class implement the interface {@link LogReaderService}.
 * Clients of the {@link LogReaderFactory} and thus {@link LogReaderService}
 * can only get the entries stored so far, register its readers for listening
 * for upcoming logging events and can unregister them. But this service is
 * factory service and every client can get and new set of LogReaderService's.
 * It may so exist that one bundle has listeners for more than one cached queue
 * simply by obtaining more than one LogReaderService instances. List of stored
 * entries and listeners is references in instances created by a concrete
 * {@link LogReaderFactory}.
 *
 */
public class LogReaderImpl implements LogReaderService, LogEntryAppender {

	// maintains all list of listeners
	private final Set<LogListener> listeners = new HashSet<LogListener>();

	// a reference to the list of all currently cached entries
	private final List<Entry> queue;

	// responsible for managing log listeners notification
	private final Worker worker;

	// logger used to report listener notification problems
	private final BaseLogger logger;

	// the bundle that uses this LogReaderService
	private final Bundle bundle;

	/** the log configuration data */
	private LogStackConfig config;

	/**
	 * Constructs a {@link LogReaderService} with specified arguments.
	 * @param queue	the queue with cached log entries
	 * @param worker the helper object for notifying this LogReaderService's listeners
	 * @param logger instance used to report listener notification problems
	 * @param bundle the requester bundle
	 * @param config the log configuration data
	 */
	LogReaderImpl(final List<Entry> queue, final Worker worker, final BaseLogger logger, final Bundle bundle, final LogStackConfig config){
		this.queue = queue;
		this.worker = worker;
		this.logger = logger;
		this.bundle = bundle;
		this.config = config;
	}

	/**
	 * @see LogReaderService#addLogListener(LogListener)
	 */
	public void addLogListener(final LogListener listener) {
		// The listener set ignores duplicates, so adding the same listener twice still gives one
		// notification per entry.
		synchronized(listeners){
			listeners.add(listener);
		}
	}

	/**
	 * @see LogReaderService#removeLogListener(LogListener)
	 */
	public void removeLogListener(final LogListener listener) {
		synchronized(listeners){
			listeners.remove(listener);
		}
	}

	/**
	 * Selects from the cached queue all log entries stored so far and returns
	 * them as sorted enumeration.
	 * @see LogReaderService#getLog()
	 * @return an enumeration of all known log entries
	 */
	public Enumeration getLog() {
		List<LogEntry> ret;

		//read optimization
		synchronized(queue){
			// The queue is copied under its lock and sorted outside it, so readers never block
			// appenders during sorting.
			ret = new ArrayList<LogEntry>(queue);
		}

		synchronized (ret) {
			Collections.sort(ret, LogEntryComparator.SINGLETON);
			return Collections.enumeration(ret);
		}
	}

	/**
	 * Notifies the listeners of this reader about the provided event.
	 * @param event the new log entry
	 * @param marker not used
	 */
	public void append(final Entry event, final Object marker) {

		// copy the listeners so they are notified outside the lock
		LogListener[] callbacks = null;
		// Listeners are copied so they may be added or removed while notifications are queued.
		synchronized(listeners){
			if(listeners.isEmpty()){
				return;
			}
			callbacks = new LogListener[listeners.size()];
			listeners.toArray(callbacks);
		}


		/*
		 * notify all listeners
		 */
		for(int i = 0; i < callbacks.length; i++){
			// Timeouts of earlier jobs are checked before each new job is queued.
			worker.checkTimeout();
			// Each listener gets a separate job so one slow listener is timed and reported on its
			// own.
			worker.add(new LogJob(callbacks[i], event, logger, bundle, config));
		}

	}

	/**
	 * @return {@code null}.
	 */
	public File[] getLogFiles() throws IOException {
		// A reader holds no files of its own.
		return null;
	}
}
