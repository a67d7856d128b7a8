package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
		// One instance per name: while it is open, the first caller's folder and critical flag
		// hold for everyone.
		DBImpl db = dbs.get(name);
		if (db == null) {
			db = new DBImpl(name, new File(folder, name + ".db"), critical);
			dbs.put(name, db);
		}
		// Every get must be matched by one unget.
		db.users++;
		return db;
	}

	public synchronized void ungetCustomDB(String name) throws IOException {
		DBImpl db = dbs.get(name);
		if (db == null) {
			throw new IOException("DB " + name + " is not open");
		}
		// The last release removes the database and closes it, which saves it.
		if (--db.users <= 0) {
			dbs.remove(name);
			db.close();
		}
	}

	public synchronized void ungetCustomDB(DB db) throws IOException {
		// The name is found by identity among the open databases.
		ungetCustomDB(nameOf(db));
	}

	/**
	 * Open names plus files ending in ".db" in the manager's folder only, sorted and without
	 * duplicates; "x.db" gives "x".
	 */
	public synchronized String[] listCustomDBAliases() {
		Set<String> names = new TreeSet<String>(dbs.keySet());
		String[] files = folder.list();
		if (files != null) {
			for (String file : files) {
				if (file.endsWith(".db")) {
					names.add(file.substring(0, file.length() - 3));
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public synchronized boolean deleteCustomDB(DB db) {
		DBImpl impl = (DBImpl) db;
		// Another instance under the same name is left open. This one is closed whatever its user
		// count.
		if (dbs.get(impl.name) == impl) {
			dbs.remove(impl.name);
		}
		impl.close();
		// True when no file remains.
		return !impl.file.exists() || impl.file.delete();
	}

	public synchronized boolean deleteCustomDB(String name) {
		DBImpl db = dbs.remove(name);
		File file = new File(folder, name + ".db");
		// An open database is saved on close, and then its own file is deleted, which may lie in
		// another folder.
		if (db != null) {
			db.close();
			file = db.file;
		}
		return !file.exists() || file.delete();
	}

	private String nameOf(DB db) throws IOException {
		for (Map.Entry<String, DBImpl> e : dbs.entrySet()) {
			if (e.getValue() == db) {
				return e.getKey();
			}
		}
		throw new IOException("DB is not open");
	}

	/** Saves and closes every open database. */
	synchronized void close() {
		for (DBImpl db : dbs.values()) {
			db.close();
		}
		dbs.clear();
	}
}
