/*
 * Keeps recent activity items in memory and buffers new ones for the database. Each tag has a
 * bounded queue of historyDepth items, and a flat list holds every cached item across tags;
 * evictions are applied to both. New items also enter a pending list that the flush timer, or
 * every add after flushAll, writes through the SQL persister.
 */
package com.hg.osgi.fwk.activitylogger.core;

import com.hg.osgi.fwk.activitylogger.ActivityItem;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLoggerCacheManager implements TimerListener {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Flat view of all cached items; anything evicted from a tag queue is removed here too.
	 */
	private Collection<ActivityItem> activityItems = new ArrayList<ActivityItem>();
	private Map<String, ArrayBlockingQueue<ActivityItem>> activityItemsByTag = new HashMap<String, ArrayBlockingQueue<ActivityItem>>();

	private ActivityLoggerSqlPersister sqlPersister;

	private volatile Collection<ActivityItem> activityItemToPersist = new ArrayList<ActivityItem>();

	/**
	 * Set only by flushAll and never reset, so after that every add writes straight through.
	 */
	private boolean isImmediateFlush = false;

	public ActivityLoggerCacheManager(ActivityLoggerSqlPersister sqlPersister) {
		this.sqlPersister = sqlPersister;
	}

	public Collection<ActivityItem> getAll() {
		return get(null);
	}

	public void timer(int timerEventType) {
		if (timerEventType == ActivityLoggerAdminImpl.FLUSH_EVENT_ID) {
			flush();
		}
	}

	/**
	 * A snapshot is iterated so that a concurrent add cannot break the loop. The cache lock is held,
	 * so no item can be added between the snapshot and clear().
	 */
	private synchronized void flush() {
		for (ActivityItem activityItem : new ArrayList<ActivityItem>(activityItemToPersist)) {
			sqlPersister.add(activityItem);
		}
		if (!CollectionUtils.isNullOrEmpty(activityItemToPersist)) {
			activityItemToPersist.clear();
		}
	}

	/**
	 * Null items are ignored. A first-seen tag gets a queue sized to historyDepth, and evicted
	 * items leave the flat list before the new item is appended.
	 */
	public synchronized void add(ActivityItem activityItem) {
		if (activityItem != null) {
			activityItemToPersist.add(activityItem);
			if (activityItemsByTag.get(activityItem.getTag()) == null) {
				activityItemsByTag.put(activityItem.getTag(), new ArrayBlockingQueue<ActivityItem>(ActivityLoggerAdminImpl.historyDepth));
			}
			activityItems.removeAll(addItemToCache(activityItem, activityItemsByTag.get(activityItem.getTag())));
			activityItems.add(activityItem);
			if (isImmediateFlush) {
				flush();
			}
		}
	}

	/**
	 * Evicts from the head until the offer succeeds; with capacity 3 holding a, b, c, adding d
	 * takes a and returns [a]. take does not wait, since offer fails only on a full queue; on
	 * interrupt the item is left out.
	 */
	private Collection<ActivityItem> addItemToCache(ActivityItem activityItem, BlockingQueue<ActivityItem> cache) {
		Collection<ActivityItem> removedItems = new ArrayList<ActivityItem>();
		while (!cache.offer(activityItem)) {
			try {
				removedItems.add(cache.take());
			} catch (InterruptedException e) {
				logger.error("error when adding item to cache", e);
				break;
			}
		}
		return removedItems;
	}

	public synchronized void flushAll() {
		isImmediateFlush = true;
		flush();
	}

	public synchronized void cleanSurplus() {
		sqlPersister.trim();
	}

	/**
	 * This is not synchronized, and it replaces the cache contents wholesale. If the database
	 * holds more items for a tag than historyDepth, the oldest surplus items are dropped from the cache.
	 */
	protected void initCacheFromDatabase() {
		activityItems = new ArrayList<ActivityItem>(sqlPersister.getAll());
		activityItemsByTag.clear();
		for (Map.Entry<String, Collection<ActivityItem>> itemsByTag : sqlPersister.getByTag().entrySet()) {
			ArrayBlockingQueue<ActivityItem> cache = new ArrayBlockingQueue<ActivityItem>(ActivityLoggerAdminImpl.historyDepth, true);
			for (ActivityItem item : itemsByTag.getValue()) {
				activityItems.removeAll(addItemToCache(item, cache));
			}
			activityItemsByTag.put(itemsByTag.getKey(), cache);
		}
	}

	/**
	 * Copies are returned so callers cannot change the cache; null means every item and an unknown
	 * tag gives an empty list.
	 */
	public synchronized Collection<ActivityItem> get(String filter) {
		if (filter == null) {
			return new ArrayList<ActivityItem>(activityItems);
		} else if (activityItemsByTag.containsKey(filter)) {
			return new ArrayList<ActivityItem>(activityItemsByTag.get(filter));
		} else {
			return new ArrayList<ActivityItem>();
		}
	}

	/**
	 * Null is ignored; the tag's database rows are deleted even when nothing is cached for it.
	 */
	public synchronized void clean(String tag) {
		if (tag != null) {
			ArrayBlockingQueue<ActivityItem> removedItems = activityItemsByTag.remove(tag);
			if (removedItems != null) {
				activityItems.removeAll(removedItems);
			}
			sqlPersister.delete(tag);
		}
	}
}
