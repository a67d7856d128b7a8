package com.zalnoren.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Logger writing formatted entries ({@link Formatter}) to a file, one after another. Entries are
 * buffered and written when {@link #setEntriesThreshold(int) entriesThreshold} of them wait, when
 * the oldest has waited {@link #setTimeThreshold(int) timeThreshold} milliseconds, and on
 * {@link #flush()} and {@link #close()}. When the file grows past
 * {@link #setMaxFileSize(int) maxFileSize} bytes it becomes backup {@code name.1} (older backups
 * move up to {@code name.2} ... {@code name.maxBackups}, the oldest is deleted) and a new file is
 * started.
 */
public class FileLogger extends Logger {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Falls back to "\n" when the property is not set.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/** Writes the entries that waited too long; shared by all file loggers. */
	private static Timer flushTimer;

	private final File dir;
	private final String name;

	private int maxBackups = 4;
	/**
	 * 32 * 1024 = 32768 bytes.
	 */
	private int maxFileSize = 32 * 1024;
	private int entriesThreshold = 100;
	private int timeThreshold = 10000;
	private Formatter formatter = new Formatter();

	/** Texts of the entries not written yet. */
	private final List<String> pending = new ArrayList<String>();

	/** The task that writes the pending entries in time, or null. */
	private TimerTask flushTask;

	/**
	 * @param dir the folder of the log file
	 * @param name the name of the log file
	 */
	public FileLogger(File dir, String name) {
		this.dir = dir;
		this.name = name;
	}

	public synchronized void setMaxBackups(int maxBackups) {
		this.maxBackups = maxBackups;
	}

	/**
	 * @param maxFileSize the size in bytes after which the file is moved to a backup
	 */
	public synchronized void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/**
	 * @param entriesThreshold the number of waiting entries that are written at once
	 */
	public synchronized void setEntriesThreshold(int entriesThreshold) {
		this.entriesThreshold = entriesThreshold;
	}

	/**
	 * @param timeThreshold the milliseconds an entry waits at most before it is written
	 */
	public synchronized void setTimeThreshold(int timeThreshold) {
		this.timeThreshold = timeThreshold;
	}

	/**
	 * @param formatter the layout of the entries
	 */
	public synchronized void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	@Override
	protected synchronized void entry(LogEntry entry) {
		pending.add(formatter.format(entry));
		// A time threshold of 0 or less writes every entry at once. An entries threshold of 1 or
		// less does the same.
		if (pending.size() >= entriesThreshold || timeThreshold <= 0) {
			flush();
		} else if (flushTask == null) {
			flushTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread and takes this logger's lock, because flush is
					// synchronized.
					flush();
				}
			};
			timer().schedule(flushTask, timeThreshold);
		}
	}

	/**
	 * Class-level lock, so loggers racing to create the shared timer get the same one.
	 */
	private static synchronized Timer timer() {
		if (flushTimer == null) {
			// Daemon thread, so it does not keep the JVM alive. Entries still waiting at exit are
			// written only by flush or close.
			flushTimer = new Timer("FileLogger flush", true);
		}
		return flushTimer;
	}

	/**
	 * Writes the waiting entries to the file.
	 */
	public synchronized void flush() {
		if (flushTask != null) {
			// Writing now makes the scheduled task redundant; the next entry schedules a new one.
			flushTask.cancel();
			flushTask = null;
		}
		if (pending.isEmpty()) {
			return;
		}
		File file = new File(dir, name);
		try {
			// The file is opened in append mode for each flush and closed afterwards, so no handle
			// stays open when the file is renamed.
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), UTF8);
			try {
				for (String text : pending) {
					out.write(text);
					out.write(LINE_SEPARATOR);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("Cannot write log file " + file + ": " + e);
		}
		// Pending texts are cleared even when writing failed, so they are never retried.
		pending.clear();
		// The size is checked after writing, so a file can overshoot by one batch. For example,
		// 30000 bytes plus a 5000-byte batch gives 35000, and then it rotates.
		if (file.length() > maxFileSize) {
			rotate(file);
		}
	}

	/**
	 * Moves the full log file to the first backup, shifting the older backups.
	 */
	private void rotate(File file) {
		// With no backups allowed, the full file is simply deleted.
		if (maxBackups <= 0) {
			file.delete();
			return;
		}
		backup(maxBackups).delete();
		// Shifting from the highest index down keeps any backup from being overwritten. With 4
		// backups: 3 to 4, 2 to 3, 1 to 2, then the file to 1.
		for (int i = maxBackups - 1; i >= 1; i--) {
			File backup = backup(i);
			if (backup.exists()) {
				backup.renameTo(backup(i + 1));
			}
		}
		file.renameTo(backup(1));
	}

	private File backup(int index) {
		return new File(dir, name + '.' + index);
	}

	/**
	 * @return the backups, oldest first, and then the log file, as far as they exist
	 */
	public synchronized File[] getFiles() {
		List<File> files = new ArrayList<File>();
		// A higher index is an older backup, so counting down lists the oldest first.
		for (int i = maxBackups; i >= 1; i--) {
			File backup = backup(i);
			if (backup.isFile()) {
				files.add(backup);
			}
		}
		File file = new File(dir, name);
		if (file.isFile()) {
			files.add(file);
		}
		return files.toArray(new File[files.size()]);
	}

	/**
	 * Writes the waiting entries.
	 */
	@Override
	public void close() {
		// Only flushes; the shared timer is left running for the other loggers.
		flush();
	}
}
