/*
 * Watches folders for changes to their entries and turns each change into an OSGi event. addWatch
 * registers a folder with one shared file-system watch service and keeps its key under the
 * caller's path string. A daemon thread started on activation blocks on that service, maps each
 * signalled key back to its path by scanning the map, and posts one event per entry change. The
 * map is guarded by its own lock, and events are posted outside it. Deactivation clears the map
 * and closes the watch service, which ends the thread.
 */
package com.hg.osgi.fwk.file.services.watchservice.impl;

import com.hg.osgi.fwk.file.services.watchservice.WatchService;
import com.hg.osgi.fwk.file.services.watchservice.WatchServiceConstants;
import com.hg.osgi.fwk.file.services.watchservice.WatchServiceEvents;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link WatchService} on the file system's own watch service: each watched folder is registered
 * for creation, modification and removal of its entries, and a thread posts each change as an
 * event under {@link WatchServiceConstants#EVENT_TOPIC_PREFIX} + {@link WatchServiceEvents} name,
 * with the folder path as given to {@link #addWatch(String)}, the file name and the event type.
 * Changes of the watch list are posted the same way.
 */
@Component(immediate = true)
@Service(WatchService.class)
public class WatchServiceImpl implements WatchService, Runnable {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	EventAdmin eventAdmin;

	/** Watched folder path, as the caller gave it, to its registration. */
	private final Map<String, WatchKey> watches = new HashMap<String, WatchKey>();

	/**
	 * Created on activation and closed on deactivation; every key in the map was registered with
	 * it.
	 */
	private java.nio.file.WatchService watcher;

	@Activate
	protected void activate() throws IOException {
		watcher = FileSystems.getDefault().newWatchService();
		Thread thread = new Thread(this, "Folder watch service");
		// Daemon so a thread still blocked in take() cannot keep the JVM alive; it also ends once
		// the watcher is closed.
		thread.setDaemon(true);
		thread.start();
	}

	@Deactivate
	protected void deactivate() throws IOException {
		synchronized (watches) {
			watches.clear();
		}
		// Closing makes the blocked take() throw ClosedWatchServiceException, which returns from
		// run().
		watcher.close();
	}

	@Override
	public boolean addWatch(String folderPath) {
		synchronized (watches) {
			if (folderPath == null || watches.containsKey(folderPath)) {
				return false;
			}
			try {
				// A path that does not exist or is not a folder fails here, as an IOException or
				// an invalid-path RuntimeException, and leaves the map unchanged.
				WatchKey key = Paths.get(folderPath).register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
				watches.put(folderPath, key);
			} catch (IOException | RuntimeException e) {
				logger.warn("Cannot watch the folder " + folderPath, e);
				return false;
			}
		}
		// Posted after the lock is released, so the lock is not held while posting.
		post(WatchServiceEvents.WATCH_ADDED, folderPath, null);
		return true;
	}

	@Override
	public boolean dropWatch(String folderPath) {
		WatchKey key;
		synchronized (watches) {
			key = watches.remove(folderPath);
		}
		if (key == null) {
			return false;
		}
		// Cancelled outside the lock; the key is already out of the map, so the thread finds no
		// folder for any events still queued on it.
		key.cancel();
		post(WatchServiceEvents.WATCH_REMOVED, folderPath, null);
		return true;
	}

	@Override
	public void dropAllWatches() {
		synchronized (watches) {
			for (WatchKey key : watches.values()) {
				key.cancel();
			}
			watches.clear();
		}
		post(WatchServiceEvents.WATCH_ALL_REMOVED, null, null);
	}

	@Override
	public Set<String> getWatchList() {
		synchronized (watches) {
			// A copy, so callers can iterate it while watches change.
			return new HashSet<String>(watches.keySet());
		}
	}

	/** Posts the changes of the watched folders until the watch service closes. */
	@Override
	public void run() {
		while (true) {
			WatchKey key;
			try {
				key = watcher.take();
			} catch (ClosedWatchServiceException | InterruptedException e) {
				return;
			}
			String folder = null;
			synchronized (watches) {
				for (Map.Entry<String, WatchKey> entry : watches.entrySet()) {
					// Matched by identity; a folder no longer in the map leaves folder null.
					if (entry.getValue() == key) {
						folder = entry.getKey();
					}
				}
			}
			for (WatchEvent<?> event : key.pollEvents()) {
				// Overflow events have no Path context and are skipped, as are all events of a
				// dropped folder.
				if (folder == null || !(event.context() instanceof Path)) {
					continue;
				}
				String name = event.context().toString();
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					post(WatchServiceEvents.FILE_ADDED, folder, name);
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
					post(WatchServiceEvents.FILE_MODIFIED, folder, name);
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					post(WatchServiceEvents.FILE_REMOVED, folder, name);
				}
			}
			// Without a reset the key is not signalled again, and later changes in that folder
			// would go unreported.
			key.reset();
		}
	}

	private void post(WatchServiceEvents type, String folderPath, String fileName) {
		Map<String, Object> props = new HashMap<String, Object>();
		if (folderPath != null) {
			props.put(WatchServiceConstants.FILE_PATH, folderPath);
		}
		if (fileName != null) {
			props.put(WatchServiceConstants.FILE_NAME, fileName);
		}
		props.put(WatchServiceConstants.EVENT_TYPE, type.toString());
		// Read once into a local so an unbind between the check and the call cannot leave a null.
		EventAdmin admin = eventAdmin;
		if (admin != null) {
			admin.postEvent(new Event(WatchServiceConstants.EVENT_TOPIC_PREFIX + type, props));
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Cleared only when the departing service is the one held, so a replacement bound first is
		// kept.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
