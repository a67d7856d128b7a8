package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.LogEntryComparator;
import com.zalnoren.mbs.impl.services.log.LogExtensionEntry;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.RemoteZipInputStream;
import com.zalnoren.mbs.impl.services.log.Worker;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.LogFilter;
import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Keeps the in-memory log entries and publishes the {@link LogReaderService} factory,
 * the {@link RemoteLogReader} and the {@link LogFilter} services over them.
 */

public class LogReaderFactory implements ManagedService, LogEntryAppender, RemoteLogReader, SynchronousBundleListener {

	// all LogReaderService created from the current factory instance
	final List<LogReaderImpl> services = new ArrayList<LogReaderImpl>();

	// defines the log entries stored so far
	final List<Entry> queue = new LinkedList<Entry>();
	/**
	 * Shared by the worker, the thread pool and LogJob.toString, so it identifies notifier threads
	 * in dumps.
	 */
	static final String WORKER_THREAD_NAME = "Log Listener Notifier";


	/**
	 * Used when the configuration has no maxEntryCount; until updated runs, maxEntryCount is 0 and
	 * the queue is unbounded.
	 */
	private static final int DEFAULT_ENTRY_COUNT = 100;
	/** stores how many log entries will be kept in memory */
	private volatile int maxEntryCount;

	/** stores the registration for the {@link RemoteLogReader} service published by this service */
	private final ServiceRegistration<RemoteLogReader> remoteLogReaderReg;

	/**
	 * stores the registration for the log service factories published by this
	 * service
	 */
	private final ServiceRegistration<?> regSelf;
	private final ServiceRegistration<LogReaderService> regFactory;
	private final ServiceRegistration<LogFilter> regFilter;

	/** tracker for available appenders (like file appender)*/
    private final ServiceTracker<LogEntryAppender, LogEntryAppender> appendersTracker;

    /** tracks available thread pool manager */
    final ServiceTracker<ThreadPoolManager, ThreadPoolManager> threadPoolTracker;

	/** class used to manage job notifications */
	final Worker worker;

	/** the log configuration data */
	private LogStackConfig config;

	/** logger for internal purposes */
	private BaseLogger logger;

	/** the maximum time to wait for an open log file stream to be closed */
	long breakTimeout;

	/** helper class for performing operations on files */
	private final SecurityUtil securityUtil;

	private BundleContext context;

	public LogReaderFactory(final BundleContext bc, LogStackConfig config) {
		this.config = config;
		this.context = bc;
		// The listener is added before any service is registered so uninstall events are seen from
		// the start.
		bc.addBundleListener(this);
		logger = new BaseLogger(getClass().getName(), config);
		securityUtil = new SecurityUtil(true);
		// Stream waits use 70% of the core timeout, e.g. 30000 ms gives 21000 ms.
		breakTimeout = (long)(PropertyUtils.getLong(bc, "mbs.core.timeout", 30000) * .7);

		appendersTracker = new ServiceTracker<LogEntryAppender, LogEntryAppender>(bc, LogEntryAppender.class, null);
	    appendersTracker.open();
	    threadPoolTracker = new ServiceTracker<ThreadPoolManager, ThreadPoolManager>(bc, ThreadPoolManager.class, null);
	    threadPoolTracker.open();

		// The worker's idle limit is twice the core timeout, e.g. 60000 ms with the default.
		final long inactivityTime = PropertyUtils.getLong(bc, "mbs.core.timeout", 30000) * 2;
		worker = new Worker(inactivityTime, WORKER_THREAD_NAME){
			/**
			 * @see Worker#startNewThread(java.lang.Runnable)
			 */
			protected void startNewThread(Runnable jobQueue) {
				// The pool is looked up on each start, so the worker switches to a dedicated
				// thread whenever no pool is registered.
				final ThreadPoolManager tp = threadPoolTracker.getService();
				if(null != tp){
					tp.execute(jobQueue, WORKER_THREAD_NAME);
				} else {
					// no thread pool available, use a dedicated thread
					ThreadUtils.createThread(null, jobQueue, WORKER_THREAD_NAME).start();
				}
			}
		};

		final Hashtable<String, Object> properties = new Hashtable<String, Object>(10);
		properties.put(Constants.SERVICE_PID,  getClass().getName());



		// Registering with SERVICE_PID makes Configuration Admin call updated with this factory's
		// configuration.
		regSelf = bc.registerService(
		new String[]{ManagedService.class.getName(), LogEntryAppender.class.getName()},
				this,
				properties);
		remoteLogReaderReg = bc.registerService(RemoteLogReader.class, this, null);
		regFactory = bc.registerService(LogReaderService.class, new Factory(), null);
		regFilter = bc.registerService(LogFilter.class, new LogFilterImpl(), null);



	}

	public final void close(){
		if(null != remoteLogReaderReg){
			remoteLogReaderReg.unregister();
		}
		if(null != regSelf){
			regSelf.unregister();
		}
		if(null != regFactory){
			regFactory.unregister();
		}
		if(null != regFilter){
			regFilter.unregister();
		}
		if(null != appendersTracker){
			appendersTracker.close();
		}
		// Services and queue are cleared after the registrations are removed so no new reader or
		// entry arrives afterwards from those services.
		services.clear();
		queue.clear();

		worker.dispose();
		context.removeBundleListener(this);
	}

	/*
	 * Log service related
	 ************************************************************************/






	/**
	 * {@inheritDoc}
	 */
	public final void append(final Entry event, final Object marker) {
		synchronized (queue) {
			Bundle bundle = event.getBundle();
			if (bundle != null && bundle.getState() == Bundle.UNINSTALLED) {
				((LogExtensionEntry)event).setBundle(new UninstalledBundleRef(bundle));
			}
		    queue.add(event);
		    // Adding one entry exceeds the limit by at most one, so dropping the single oldest
		    // entry keeps size at maxEntryCount; a limit of 0 means unbounded.
		    if (maxEntryCount > 0 && queue.size() > maxEntryCount) {
		    	Iterator<Entry> it = queue.iterator();
		    	// the first will always be the oldest (if FIFO is used) entry, will discard it
		    	it.next();
		    	it.remove();
		    }
		}

		// Readers are notified after the queue lock is released so listener dispatch never holds
		// the queue lock.
		synchronized(services){
			if(services.isEmpty()){
				return;
			}
			// let every LogReader notify its listeners about the new entry
			for(int i = 0, size = services.size(); i < size; i++){
				LogReaderImpl svc = services.get(i);
				if(svc != null){
					svc.append(event, null);
				}
			}
		}

	}

	/**
	 * Removes at most the first {@code count} log enties in the current queue.
	 * @param count the desired number
	 */
	private void shrink(final int count){
		// Counts above the queue size are clamped, so shrinking never runs past the end. Callers
		// hold the queue lock.
		int toRemove = Math.min(queue.size(), count);
		Iterator<Entry> it = queue.iterator();
		for(int t = 0; t < toRemove; t++){
			it.next();
			it.remove();
		}
	}

	/**
	 * @see ManagedService#updated(Dictionary)
	 */
	public final void updated(final Dictionary<String, ?> properties) throws ConfigurationException {
	    final Number num = Util.getNumber("maxEntryCount", properties);
	    final int maxEntryCount = null == num ? DEFAULT_ENTRY_COUNT : num.intValue();
	    // Zero or negative values are ignored and leave the previous limit in place.
	    if(maxEntryCount > 0){
	    	synchronized (queue) {
				// Only entries above the new limit are trimmed, oldest first; a queue that fits
				// the limit keeps all entries.
				int toShrink = queue.size() - maxEntryCount;
				// set the desired number of preserved entries
				this.maxEntryCount = maxEntryCount;
				if(toShrink > 0){
					// try to free some space
					shrink(toShrink);
				}
			}
	    }
	}

	/**
	 * Instances of this class implement the {@link LogFilter} interface.
	 * Note that this service implementation does not use a {@link org.osgi.service.log.LogReaderService}
	 * object directly - rather only its cached entries list is accessed.
	 */
	final class LogFilterImpl implements LogFilter{

		public final Enumeration<LogEntry> getLogsById(final long id) {
			final LogEntry[] entries = LogReaderFactory.this.getLogsById(id);
			final Vector<LogEntry> ret = new Vector<LogEntry>();
			// Locking the Vector once avoids taking its monitor on every add.
			synchronized(ret){
				for(int i = 0; entries != null && i < entries.length; i++){
					ret.add(entries[i]);
				}
				return ret.elements();
			}

		}

		public final Enumeration<LogEntry> getLogsByTime(final long t1, final long t2) {
			final LogEntry[] entries = getLogs();

			final Vector<LogEntry> ret = new Vector<LogEntry>();
			synchronized(ret){
				for(int i = 0; entries != null && i < entries.length; i++){
					LogEntry e = entries[i];
					long tstamp = e.getTime();
					// Both bounds are inclusive.
					if(t1 <= tstamp && tstamp <= t2){
						ret.add(e);
					}
				}
				return ret.elements();
			}

		}
	}



	/**
	 * Implementation of {@link ServiceFactory} capable of spawning and keeping
	 * track of {@link LogReaderService} services. {@link LogReaderService} is returned by calling of the
	 * {@link Factory#getService(Bundle, ServiceRegistration)} method. The
	 * slot occupied by the requested service is in internal collection exclusively for the calling bundle. In order
	 * log service in general to be reused for listening for log events, the
	 * services returned by this method should not be stopped unless they are
	 * really not needed like upon stopping of their provider bundle. The service is cleaned up
	 * {@link Factory#ungetService(Bundle, ServiceRegistration, LogReaderService)} method.
	 */
	final class Factory implements ServiceFactory<LogReaderService>{

		/**
		 * Constructs and returns an object accessing the collection of available
		 * log events with read-only privileges and having the capability of listening
		 * to incoming log events.
		 * @return a new instance of the {@link LogReaderService}
		 *
		 */
		public LogReaderImpl getService(final Bundle bundle, final ServiceRegistration<LogReaderService> registration) {
			// Each requesting bundle gets its own reader sharing the single queue and worker.
			final LogReaderImpl ret = new LogReaderImpl(queue, worker, logger, bundle, config);
			synchronized(services){
				services.add(ret);
			}
			return ret;
		}

		/**
		 * {@inheritDoc}
		 */
		public void ungetService(final Bundle bundle, final ServiceRegistration<LogReaderService> registration, final LogReaderService service) {
			synchronized(services){
				// The reader is dropped from the notification list; its listeners receive no
				// further entries.
				services.remove(service);
			}
		}
	}

	/*
	 * RemoteLogReader service implementation
	 ********************************************************************************/

	/**
	 * @return {@code null}.
	 */
	public final File[] getLogFiles() throws IOException {
		return null;
	}

	/**
	 * Uses the registered {@link LogEntryAppender}-s and returns the accessible
	 * storages created by them. For each appender returns the set of files as
	 * they are defined by the appender.
	 * @return list of absolute paths to accessible storages
	 * @throws IOException if an appender fails to list its files
	 */
	public final String[] getLogFileNames() throws IOException {
		// use a Set to eliminate duplicate file names
		final Set<String> filenames = new HashSet<String>();
		final Object[] appenders = appendersTracker.getServices();
		for(int i = 0; appenders != null && i < appenders.length; i++){
			File[] names = ((LogEntryAppender)appenders[i]).getLogFiles();
			for(int j = 0; names != null && j < names.length; j++){
				filenames.add(names[j].getAbsolutePath());
			}
		}

		return filenames.toArray(new String[filenames.size()]);
	}

	/**
	 * Returns the requested log file as an {@link InputStream} instance. The
	 * file content is not compressed.
	 * @param name file name (path can be specified)
	 * @return the requested log file as stream
	 * @throws IOException
	 */
	public final InputStream getLogFile(final String name) throws IOException {
		return getLogFile(name, false);
	}

	/**
	 * Returns the requested log file as an {@link InputStream} instance. The
	 * argument {@code compressed} when {@code true} enables compression before
	 * the file content is transferred, unless the file already has the ".gz"
	 * extension. When {@code false}, a ".gz" file is decompressed while read.
	 * @param name file name (path can be specified)
	 * @param compressed whether the file content should be compressed while being
	 * read
	 * @return the requested log file as stream
	 * @throws IOException
	 */
	public final InputStream getLogFile(final String name, final boolean compressed) throws IOException {
		// Only files that a registered appender currently lists may be opened; anything else,
		// including null, is reported as not found.
		if(null == name || !isAppenderLogFile(new File(name))){
			throw new FileNotFoundException(name);
		}
		InputStream stream = getLogInputStream(name);

		if(!compressed){
			// A .gz file is inflated when uncompressed content is asked for and passed through
			// unchanged when compressed content is asked for.
			if(name.endsWith(".gz")){
				stream = new GZIPInputStream(stream);
			}
		}else{
			if(!name.endsWith(".gz")){
				stream = new RemoteZipInputStream(stream);
			}
		}

		return stream;
	}

	/**
	 * Checks whether the given file is one of the files listed by the
	 * registered {@link LogEntryAppender}-s.
	 * @param file the file to check
	 * @return {@code true} if an appender lists the file
	 * @throws IOException if a path cannot be resolved
	 */
	private boolean isAppenderLogFile(final File file) throws IOException {
		// Canonical paths are compared so relative names, "..", and links resolve to the same file
		// as the appender's.
		final String path = file.getCanonicalPath();
		final Object[] appenders = appendersTracker.getServices();
		for(int i = 0; appenders != null && i < appenders.length; i++){
			File[] files = ((LogEntryAppender)appenders[i]).getLogFiles();
			for(int j = 0; files != null && j < files.length; j++){
				if(null != files[j] && path.equals(files[j].getCanonicalPath())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return an array containing all currently known log entries
	 * or empty if nothing is found.
	 */
	public final LogEntry[] getLogs() {
		LogEntry[] ret;
		synchronized (queue) {
		    // The copy is sorted outside the lock to keep appenders blocked only for the copy.
		    ret = queue.toArray(new LogEntry[queue.size()]);
		}

		Arrays.sort(ret, LogEntryComparator.SINGLETON);

		return ret;
	}

	/**
	 * Looks for and returns the appropriate entries found in the current queue.
	 * In general terms this is referred as filtering by bundle id.
	 * @param bid bundle id
	 * @return an array with all found entries or empty if nothing is found.
	 */
	public final LogEntry[] getLogsById(final long bid) {
		final List<LogEntry> entries = new ArrayList<LogEntry>();
		synchronized(queue){
			for (Entry entry : queue) {
				Bundle bundle = entry.getBundle();
				// Entries with no bundle never match any id.
				if (bundle != null && bid == bundle.getBundleId()) {
					entries.add(entry);
				}
			}
		}
		final LogEntry[] ret = entries.toArray(new LogEntry[entries.size()]);
		Arrays.sort(ret, LogEntryComparator.SINGLETON);
		return ret;
	}

	/**
	 * Opens a stream to the named file. A stream already open for the same
	 * file is waited for and closed first.
	 * @param name the file name
	 * @return the opened stream
	 * @throws IOException
	 */
	private final synchronized LogInputStream getLogInputStream(String name) throws IOException{
		// At most one stream per file name is tracked; an open one is waited for before a new one
		// is opened.
		LogInputStream stream = userInputSream.get(name);

		if(null != stream && stream.opened){
			stream.waitForAndClose();
			// After the old stream is closed it is gone from the map, so this recursion opens a
			// fresh stream.
			stream = getLogInputStream(name);
		}else{
			// open the file through SecurityUtil
			File file = new File(name);
			stream = new LogInputStream(securityUtil.getFileInputStream(file), name);
		}

		if(null == stream){
			throw new FileNotFoundException();
		}
		return stream;
	}

	/** stores opened input streams retrieving log files */
	final Map<String, LogInputStream> userInputSream = Collections.synchronizedMap(new HashMap<String, LogInputStream>());

	/**
	 * Input stream over a requested log file. Only one such stream per file
	 * is kept open at a time.
	 */
	final class LogInputStream extends FilterInputStream{

		/** flag indicating whether this stream is still open */
		boolean opened = true;

		/** the resource name of this stream */
		private final String file;

		/**
		 * Creates a {@code LogInputStream} with the specified stream and
		 * the id of resource thats been transferred.
		 * @param in	the stream to be filtered
		 * @param file	the resource identification
		 */
		protected LogInputStream(InputStream in, String file) {
			super(in);
			this.file = file;
			// Registering in the constructor makes the stream visible to later requests for the
			// same name before it is returned.
			userInputSream.put(file, this);
		}

		/**
		 * Closes this stream and releases any system resources
		 * associated with it.
		 */
		public void close() throws IOException {
			// The underlying stream is closed before waiters are woken, so a waiting request never
			// reopens a file still being closed.
			super.close();
			synchronized(this){
				opened = false;
				userInputSream.remove(file);
				notifyAll();
			}
		}

		/**
		 * Waits for not larger than {@link LogReaderFactory#breakTimeout}
		 * until the this stream is not closed and close it.
		 * @throws IOException
		 */
		void waitForAndClose() throws IOException{
			synchronized (this) {
				long start, rem = breakTimeout;
				while(rem > 0 && opened){
					start = Time.getTick();
					try{
						wait(rem);
					}catch(InterruptedException e){
						//for re-check, parent loop calculates actually the remaining time
					}

					// An extra 10 ms is charged per wake-up so spurious or interrupted wakes still
					// end the loop within about breakTimeout.
					rem -= Time.getTick() - start + 10;
				}
			}
			// If the holder did not close in time, the stream is closed on its behalf.
			if(opened){
				close();
			}
		}
	}

	/**
	 * When a bundle is uninstalled, replaces its references in the cached
	 * entries with a single {@link UninstalledBundleRef}.
	 */
	public void bundleChanged(BundleEvent event) {

		// Only uninstall events are handled; the listener is synchronous so references are
		// replaced during the uninstall.
		if (event.getType() != BundleEvent.UNINSTALLED)
			return;

		Bundle bundle = event.getBundle();
		if (bundle == null)
			return;

		Bundle ref = null;
		synchronized (queue) {
			for (Entry entry : queue) {
				if (entry.getBundle() == bundle) {
					// One shared reference is made per uninstalled bundle, and only if some entry
					// refers to it.
					if (ref == null) {
						ref = new UninstalledBundleRef(bundle);
					}
					((LogExtensionEntry)entry).setBundle(ref);
				}
			}
		}
	}
}
