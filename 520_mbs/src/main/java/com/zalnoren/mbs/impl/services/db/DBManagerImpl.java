package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The database service: each named database is one file, "name.db", in the manager's folder or in
 * the folder the caller gives. An open database is shared by name and counted; the last release
 * saves and closes it.
 */
final class DBManagerImpl implements DBManager {

	private final File folder;
	private final Map<String, DBImpl> dbs = new HashMap<String, DBImpl>();

	DBManagerImpl(File folder) {
		this.folder = folder;
	}

	public DB getCustomDB(String name) throws IOException {
		return getCustomDB(name, folder, false);
	}

	public DB getCustomDB(String name, File folder) throws IOException {
		return getCustomDB(name, folder, false);
	}

	public DB getCustomDB(String name, boolean critical) throws IOException {
		return getCustomDB(name, folder, critical);
	}

	public synchronized DB getCustomDB(String name, File folder, boolean critical) throws IOException {
		DBImpl db = dbs.get(name);
		if (db == null) {
			db = new DBImpl(name, new File(folder, name + ".db"), critical);
			dbs.put(name, db);
		}
		db.users++;
		return db;
	}

	public synchronized void ungetCustomDB(String name) throws IOException {
		DBImpl db = dbs.get(name);
		if (db == null) {
			throw new IOException("DB " + name + " is not open");
		}
		if (--db.users <= 0) {
			dbs.remove(name);
			db.close();
		}
	}

	/** Saves and closes every open database. */
	synchronized void close() {
		for (DBImpl db : dbs.values()) {
			db.close();
		}
		dbs.clear();
	}
}
