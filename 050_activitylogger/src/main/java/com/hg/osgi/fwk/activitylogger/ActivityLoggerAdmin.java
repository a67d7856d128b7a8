/*
 * Declares reading all items or one tag's items, listing tags, and deleting by tags.
 */
package com.hg.osgi.fwk.activitylogger;

import java.util.Collection;

public interface ActivityLoggerAdmin {
	Collection<ActivityItem> getAll();
	Collection<ActivityItem> get(String tag);
	void delete(Collection<String> tags);
	Collection<String> getTags();
}
