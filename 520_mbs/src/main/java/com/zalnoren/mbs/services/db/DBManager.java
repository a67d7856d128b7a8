package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

/**
 * The database service: hands out named databases ("custom DBs"). A name is opened once and shared;
 * every {@link #getCustomDB} is balanced by one {@link #ungetCustomDB}, and the last one saves and
 * closes the database.
 */
public interface DBManager {

	/**
	 * Opens (or shares) the database of that name, stored in the manager's own folder.
	 */
	DB getCustomDB(String name) throws IOException;

	/**
	 * Opens (or shares) the database of that name, stored in the given folder.
	 */
	DB getCustomDB(String name, File folder) throws IOException;

	/**
	 * As {@link #getCustomDB(String)}; a critical database is saved after every change.
	 */
	DB getCustomDB(String name, boolean critical) throws IOException;

	/**
	 * As {@link #getCustomDB(String, File)}; a critical database is saved after every change.
	 */
	DB getCustomDB(String name, File folder, boolean critical) throws IOException;

	/**
	 * Releases the database of that name; the last release saves and closes it.
	 */
	void ungetCustomDB(String name) throws IOException;

	/**
	 * Releases a database handed out by this manager, as {@link #ungetCustomDB(String)} does by name.
	 */
	void ungetCustomDB(DB db) throws IOException;

	/**
	 * The names of the databases stored in the manager's own folder and of those open now.
	 */
	String[] listCustomDBAliases();

	/**
	 * Closes the database, however many users hold it, and deletes its file.
	 *
	 * @return whether its file is gone
	 */
	boolean deleteCustomDB(DB db);

	/**
	 * Closes the database of that name in the manager's own folder, however many users hold it, and
	 * deletes its file.
	 *
	 * @return whether its file is gone
	 */
	boolean deleteCustomDB(String name);
}
