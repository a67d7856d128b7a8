package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.util.Arrays;

/**
 * A node of a {@link DBImpl}, addressed by its path: every call looks the path up again, so the
 * node follows what the database holds.
 */
final class DBNodeImpl implements DBNode {

	private final DBImpl db;
	private final String[] path;

	DBNodeImpl(DBImpl db, String[] path) {
		this.db = db;
		this.path = path;
	}

	/** The entry at this path, or null; null also when the database is closed. */
	private DBImpl.Entry entry() {
		// Looked up under the database lock on every call.
		return db.entry(path, null);
	}

	private DBNode child(String name) {
		return new DBNodeImpl(db, append(path, name));
	}

	public boolean isValid() {
		return entry() != null;
	}

	public String getName() {
		// The root is named "".
		return path.length == 0 ? "" : path[path.length - 1];
	}

	public byte getType() {
		DBImpl.Entry e = entry();
		return e == null ? -1 : e.type;
	}

	public Object getValue() {
		DBImpl.Entry e = entry();
		return e == null ? null : e.value;
	}

	public Object getValue(Externalizable value) throws IOException {
		// Only the lookup holds the lock; the bytes are read after it is released.
		return DBImpl.readInto(entry(), value);
	}

	public int getIntValue() {
		Object v = getValue();
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public long getLongValue() {
		Object v = getValue();
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	public void setValue(long value) throws IOException {
		// Type 8, as in DBImpl.setValue(long).
		db.set(path, Long.valueOf(value), 8);
	}

	public void setValue(Object value, int type) throws IOException {
		db.set(path, value, type);
	}

	public DBNode firstChild() {
		String name = db.firstChildName(path);
		return name == null ? null : child(name);
	}

	public DBNode next() {
		String name = db.nextName(path);
		// Same parent, last element replaced: {"a","b"} with next name "c" gives {"a","c"}. The
		// root gets null from nextName, so the copy length is never -1.
		return name == null ? null : new DBNodeImpl(db, append(Arrays.copyOf(path, path.length - 1), name));
	}

	public DBNode find(String name) {
		// A node is returned only for a child that exists now.
		return db.entry(path, name) == null ? null : child(name);
	}

	public void delete() throws IOException {
		db.delete(path);
	}

	private static String[] append(String[] path, String name) {
		String[] p = Arrays.copyOf(path, path.length + 1);
		p[path.length] = name;
		return p;
	}
}
