package com.hg.osgi.fwk.management.backup.configuration;

import java.util.List;

/**
 * A feature of an application in a backup configuration file: its name, the update level from
 * which it is backed up, and the symbolic names of the bundles that hold its data.
 */
public class Feature {

	/**
	 * No setters. Only this package or reflection sets these fields, and bundles stays null if
	 * never set.
	 */
	String name;
	int level;
	List<String> bundles;

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public List<String> getBundles() {
		return bundles;
	}
}
