package com.hg.osgi.fwk.migration.database.impl;

import java.util.Dictionary;

import org.osgi.framework.Bundle;

/**
 * The database headers of a bundle's manifest: the path of its migration script inside the
 * bundle (DBMigration-Path), the name of its database file (DBMigration-DBName) and what to do
 * when the bundle is uninstalled (DBMigration-UninstallAction, the int value of an
 * {@link UninstallAction}).
 */
public class DBBundleManifest {

	static final String DBPATH_MANIFEST_HEADER = "DBMigration-Path";
	static final String DBNAME_MANIFEST_HEADER = "DBMigration-DBName";
	static final String UNINSTALL_MANIFEST_HEADER = "DBMigration-UninstallAction";

	private final String path;
	private final String name;
	private final UninstallAction uninstallAction;

	public DBBundleManifest(String path, String name, UninstallAction uninstallAction) {
		this.path = path;
		this.name = name;
		this.uninstallAction = uninstallAction;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public UninstallAction getUninstallAction() {
		return uninstallAction;
	}

	/**
	 * @return the database headers of the bundle, or null if it has no migration script or no
	 *         database name
	 */
	public static DBBundleManifest getManifest(Bundle target) {
		if (target == null) {
			return null;
		}
		Dictionary<String, String> headers = target.getHeaders();
		String path = headers.get(DBPATH_MANIFEST_HEADER);
		String name = headers.get(DBNAME_MANIFEST_HEADER);
		// Both headers are needed to locate the script and the file. A bundle lacking either gets
		// null, and the extender does not track it.
		if (path == null || name == null) {
			return null;
		}
		// The uninstall header is optional here; when it is absent, getEnum receives null.
		return new DBBundleManifest(path, name, UninstallAction.getEnum(headers.get(UNINSTALL_MANIFEST_HEADER)));
	}
}
