package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A database: a tree of named nodes addressed by paths of names. A node holds a typed value (type 0:
 * none, 2: String, 4: int, 8: long, 10: Boolean, 12: byte[], 20: an {@link Externalizable}, kept in
 * its written form) and child nodes; setting a value creates the missing nodes of its path. A null or
 * empty path is the root; a path ends at its first null name ({"IDS", null} is the node "IDS").
 */
public interface DB {

	/** The node at that path; it is not valid while no such node exists. */
	DBNode getNode(String[] path) throws IOException;

	/** The value at that path, or null. An Externalizable value comes back in its written form (byte[]). */
	Object getValue(String[] path) throws IOException;

	/** Reads the Externalizable value at that path into the given object and returns it. */
	Object getValue(String[] path, Externalizable value) throws IOException;

	/** The value at that path as a long (0 when there is none). */
	long getLongValue(String[] path) throws IOException;

	/** The value at that path as an int (0 when there is none). */
	int getIntValue(String[] path) throws IOException;

	/** The type of the node at that path, -1 when there is no such node. */
	byte getType(String[] path) throws IOException;

	/** Whether a node exists at that path. */
	boolean isPresent(String[] path) throws IOException;

	/**
	 * The names of the child nodes of that path: mode 0 those without a value, 1 those with a value,
	 * 2 all. Empty when the path does not exist.
	 */
	String[] list(String[] path, byte mode) throws IOException;

	/** Sets the value and its type at that path. */
	void setValue(String[] path, Object value, byte type) throws IOException;

	/** Sets an int value (type 4). */
	void setValue(String[] path, int value) throws IOException;

	/** Sets a long value (type 8). */
	void setValue(String[] path, long value) throws IOException;

	/** Deletes the node at that path with all its children. */
	void delete(String[] path) throws IOException;

	/** Moves the node at the first path, with all its children, to the second path (replacing what is there). */
	void move(String[] from, String[] to) throws IOException;

	/** Writes the database to its file. */
	void save();

	/** Holds the database for the calling thread until {@link #unlock()}; may be taken again by the holder. */
	void lock();

	/** Releases one {@link #lock()}. */
	void unlock();

	/** Whether the database was closed by its last release or by {@link #close()}. */
	boolean isClosed();

	/** Saves and closes the database; later reads and writes fail. */
	void close();

	/** Writes the whole database to the stream. */
	void backup(OutputStream out) throws IOException;

	/** Replaces the whole database with one written by {@link #backup}. */
	void restore(InputStream in) throws IOException;
}
