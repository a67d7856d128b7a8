package com.hg.osgi.fwk.activitylogger.core;

import java.util.Dictionary;

import org.osgi.framework.Bundle;

/**
 *This container can be used by any bundle with a database that is need by the MigrationService.
 */

public class DBBundleManifest {

	public static final String PRS_BASE_PATH = "database.basepath";
	/**
	 * Used when the framework property database.basepath is unset.
	 */
	public static final String DEFAULT_BASE_PATH = "//root/data/sqlstorage";
	/**
	 * The header keys are typed Object because they are only used as Dictionary lookup keys.
	 */
	protected static final Object DBPATH_MANIFEST_HEADER = "DBMigration-Path";
	protected static final Object DBNAME_MANIFEST_HEADER = "DBMigration-DBName";
	// Fields
	private final String path;
	private final String name;
	
	/**
	 * Constructor
	 * 
	 * @param path
	 * @param name
	 */
	public DBBundleManifest(String path, String name) {
		super();
		this.path = path;
		this.name = name;
	}

	public String getPath() {
		return this.path;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Parse bundle's manifest
	 * 
	 * @param dict
	 * 
	 * @return a DBBundleManifest, or null if the headers are null or empty
	 */
	private static DBBundleManifest parse(Dictionary<?, ?> dict) {
		DBBundleManifest manifest = null;
		// A null or empty header dictionary gives a null manifest. Missing headers give a manifest
		// with null fields.
		if (dict != null && !dict.isEmpty()) {
			// The cast fails with ClassCastException if a header value is not a String.
			final String path = (String) dict.get(DBPATH_MANIFEST_HEADER);
			final String name = (String) dict.get(DBNAME_MANIFEST_HEADER);
			manifest = new DBBundleManifest(path, name);
		}
		return manifest;
	}

	/**
	 * Create a DBBundleManifest from a bundle
	 * 
	 * @param target
	 *            bundle
	 * @return a DBBundleManifest
	 */
	public static DBBundleManifest getManifest(Bundle target) {
		DBBundleManifest manifest = null;
		if (target != null) {
			manifest = DBBundleManifest.parse(target.getHeaders());
		}
		return manifest;
	}
}
