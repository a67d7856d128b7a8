/*
 * Declares storage of activity items: add one, fetch all, trim, delete by tag, and group items by
 * tag.
 */
package com.hg.osgi.fwk.activitylogger;

import java.util.Collection;
import java.util.Map;

public interface ActivityLoggerPersistence {
	Collection<ActivityItem> getAll();
	void add(final ActivityItem activity);
	void trim();
	void delete(final String tag);
	Map<String, Collection<ActivityItem>> getByTag();
}
