/*
 * Runs the activity log as an OSGi component: providers supply event topics and turn events into
 * activity items, which the event handler feeds into the cache manager. A periodic timer flushes
 * buffered items to the SQL persister, and a second timer trims the database through the cleaner.
 * Activation must read properties before building the cache, because the per-tag queue capacity
 * comes from the static historyDepth. Provider binding, configuration changes and deactivation
 * each rebuild the event handler or timers so they match the current state.
 */
package com.hg.osgi.fwk.activitylogger.core;

import com.hg.osgi.fwk.activitylogger.ActivityItem;
import com.hg.osgi.fwk.activitylogger.ActivityItemProvider;
import com.hg.osgi.fwk.activitylogger.ActivityLoggerAdmin;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.zalnoren.mbs.services.platform.PlatformStateListener;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component(immediate = true, metatype = true)
@Service(ActivityLoggerAdmin.class)
@Properties({@Property(label = "history depth", description = "history depth for one installation or for server logged activities", name = "historyDepth", intValue = 10000),
		@Property(label = "flush period (second)", description = "period of flushing new activities into database in second", name = "flushPeriod", intValue = 10),
		@Property(label = "clean period (second)", description = "period of cleaning oldest activities from database in second", name = "cleanPeriod", intValue = 10) })
public class ActivityLoggerAdminImpl implements ActivityLoggerAdmin, PlatformStateListener {

	protected final static int FLUSH_EVENT_ID = 1;
	protected final static int CLEAN_EVENT_ID = 2;

	protected final static long STATE_CHANGED_TIMEOUT = 2000;

	protected final static String FILTER_ALL = "all";

	// The same collection instance is handed to each new event handler, so that handler iterates
	// the providers currently bound.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = ActivityItemProvider.class, policy = ReferencePolicy.DYNAMIC)
	private Collection<ActivityItemProvider> activityItemProviders = new ArrayList<ActivityItemProvider>();

	private ActivityLoggerCacheManager cacheManager;

	private ActivityLoggerEventHandler activityLoggerEventHandler;
	private BundleContext bc;

	private ActivityLoggerCleaner cleaner;
	private ActivityLoggerSqlPersister sqlPersister;

	private static long flushPeriod;
	private static long cleanPeriod;

	@Reference
	private Timer timer;

	// Capacity of each per-tag queue, read directly by the cache manager; existing tags only get a
	// new capacity when the cache is rebuilt from the database.
	protected static Integer historyDepth;

	@Reference
	private ThreadPoolManager threadPoolManager;

	@Reference
	private PersistenceService persistenceService;

	// The handler is rebuilt so its topic registrations include the new provider; before
	// activation bc is null and only the collection changes.
	protected void bind(ActivityItemProvider activityItemProvider) {
		activityItemProviders.add(activityItemProvider);
		registerEvents();
	}

	protected void unbind(ActivityItemProvider activityItemProvider) {
		activityItemProviders.remove(activityItemProvider);
		registerEvents();
		// While the component is active, both timer listeners are removed and added again so
		// flushing and trimming continue periodically; after deactivation they are already gone.
		if (bc != null) {
			removeTimers();
			setTimers();
		}
	}

	private void removeTimers() {
		timer.removeListener(cacheManager, FLUSH_EVENT_ID);
		timer.removeListener(cleaner, CLEAN_EVENT_ID);
	}

	// historyDepth and the periods must be read first, since the cache queues and timers use them.
	// The cache is filled on a pool thread, so reads right after activation may return only header
	// items until the load finishes.
	@Activate
	protected void activate(BundleContext bc, Map<String, Object> map) {
		this.bc = bc;
		readProperties(map);
		sqlPersister = new ActivityLoggerSqlPersister(bc);
		cacheManager = new ActivityLoggerCacheManager(sqlPersister);
		threadPoolManager.execute(new ActivityLoggerCacheInitializer(cacheManager), ActivityLoggerCacheInitializer.class.getSimpleName());
		cleaner = new ActivityLoggerCleaner(cacheManager);
		setTimers();
		registerEvents();
	}

	private void setTimers() {
		if (timer != null) {
			// priority 5, periodical timer (type 1)
			timer.addNotifyListener(cacheManager, 5, 1, flushPeriod, FLUSH_EVENT_ID);
			timer.addNotifyListener(cleaner, 5, 1, cleanPeriod, CLEAN_EVENT_ID);
		}
	}

	// New values are read, the timers are re-added with the new periods, and the database is
	// trimmed before the cache is reloaded, so the rebuilt queues use the new historyDepth.
	@Modified
	protected void modified(Map<String, Object> map) {
		readProperties(map);
		removeTimers();
		setTimers();
		sqlPersister.createCommandsWithLimits();
		cacheManager.cleanSurplus();
		cacheManager.initCacheFromDatabase();
	}

	// The periods arrive in seconds and are stored in milliseconds; for example flushPeriod 10
	// becomes 10000, and a missing or non-Integer value falls back to the default.
	private void readProperties(Map<String, Object> map) {
		Object historyDepthProp = map.get("historyDepth");
		if (historyDepthProp instanceof Integer) {
			historyDepth = (Integer) historyDepthProp;
		} else {
			historyDepth = 10000;
		}

		Object propFlushPeriod = map.get("flushPeriod");
		if (propFlushPeriod instanceof Integer) {
			flushPeriod = 1000 * (Integer) propFlushPeriod;
		} else {
			flushPeriod = 10000;
		}

		Object propCleanPeriod = map.get("cleanPeriod");
		if (propCleanPeriod instanceof Integer) {
			cleanPeriod = 1000 * (Integer) propCleanPeriod;
		} else {
			cleanPeriod = 10000;
		}

	}

	// The previous handler is unregistered first so its services are not left behind; a new one is
	// registered only while the component is active.
	private void registerEvents() {
		unregisterHandler();
		if (bc != null) {
			activityLoggerEventHandler = new ActivityLoggerEventHandler(cacheManager, activityItemProviders);
			activityLoggerEventHandler.register(bc);
		}
	}

	// Clearing bc stops later unbind calls from re-adding timers or a handler.
	@Deactivate
	protected void deactivate() {
		removeTimers();
		unregisterHandler();
		bc = null;
	}

	private void unregisterHandler() {
		if (activityLoggerEventHandler != null) {
			activityLoggerEventHandler.unregister();
			activityLoggerEventHandler = null;
		}
	}

	// Provider header items come first, followed by a copy of every cached item.
	public Collection<ActivityItem> getAll() {
		Collection<ActivityItem> items = getHeaderItems();
		items.addAll(cacheManager.getAll());
		return items;
	}

	private Collection<ActivityItem> getHeaderItems() {
		Collection<ActivityItem> items = new ArrayList<ActivityItem>();
		for (ActivityItemProvider activityItemProvider : activityItemProviders) {
			items.addAll(activityItemProvider.getHeaderItems());
		}
		return items;
	}

	public long getTimeout(int state) {
		return STATE_CHANGED_TIMEOUT;
	}

	// Only the state Integer.MAX_VALUE triggers a flush, and flushAll also makes every later add
	// flush at once.
	public void stateChanged(int state) {
		if (state == Integer.MAX_VALUE) {
			cacheManager.flushAll();
		}
	}

	// "all" adds the whole cache; any other value is treated as a tag, so an unknown tag yields
	// only header items, while null reaches the cache manager and returns everything.
	public Collection<ActivityItem> get(String filter) {
		Collection<ActivityItem> items = getHeaderItems();
		if (FILTER_ALL.equals(filter)) {
			items.addAll(cacheManager.getAll());
		} else {
			items.addAll(cacheManager.get(filter));
		}
		return items;
	}

	// Each tag is dropped from the cache and its rows are deleted from the database, even when the
	// tag is not cached.
	public void delete(Collection<String> tags) {
		for (String tag : tags) {
			cacheManager.clean(tag);
		}
	}

	public Collection<String> getTags() {
		return sqlPersister.getTags();
	}

	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	// Cleared only when the departing instance is the one held, so a replacement already bound is
	// kept.
	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	protected void unbindThreadPoolManager(ThreadPoolManager manager) {
		if (threadPoolManager == manager) {
			threadPoolManager = null;
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService service) {
		if (persistenceService == service) {
			persistenceService = null;
		}
	}
}
