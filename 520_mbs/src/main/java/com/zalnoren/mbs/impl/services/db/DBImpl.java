/*
 * Keeps a database as an in-memory tree of named entries, each with a type byte, a value and
 * ordered children, and stores it in a single file. A ReentrantLock guards the tree: public
 * operations wrap their work in begin() and end(), and end() saves a critical database after each
 * change. The file is a magic int followed by the recursive entries, written to a temporary file
 * and then renamed. After close() begin() throws, and entry lookups, save() and the name queries
 * return nothing. The lock can also be taken directly with lock() and unlock() to group several
 * calls.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A database held in memory as a tree of entries and written to one file: on {@link #save()}, on
 * its last release, and after every change when it is critical.
 */
final class DBImpl implements DB {

	private static final Logger logger = LoggerFactory.getLogger(DBImpl.class);

	/** First int of a database file. */
	private static final int MAGIC = 0x44420001;

	/** A node of the tree: its value, its type and its children in insertion order. */
	static final class Entry {
		/**
		 * Null parent only for the root, which can therefore be neither deleted nor moved away.
		 */
		final String name;
		final Entry parent;
		/**
		 * Caller-given type byte, kept apart from the value tag used in the file; list() treats
		 * type 0 as one kind of child and any other type as the other.
		 */
		byte type;
		Object value;
		final Map<String, Entry> children = new LinkedHashMap<String, Entry>();

		Entry(String name, Entry parent) {
			this.name = name;
			this.parent = parent;
		}
	}

	final String name;
	final File file;
	private final boolean critical;
	private final ReentrantLock lock = new ReentrantLock();
	private Entry root = new Entry("", null);
	/**
	 * Volatile so isClosed() can read it without taking the lock.
	 */
	private volatile boolean closed;
	/** Holders counted by the manager. */
	int users;

	DBImpl(String name, File file, boolean critical) throws IOException {
		this.name = name;
		this.file = file;
		this.critical = critical;
		// A missing file starts an empty tree; a file that is not a database makes the constructor
		// throw.
		if (file.isFile()) {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				root = read(new DataInputStream(in));
			} finally {
				in.close();
			}
		}
	}

	// ---- tree access, called with the lock held

	Entry entry(String[] path) {
		Entry e = root;
		// A null element ends the path, so ["a", "b", null, "x"] means a/b. A null or empty path
		// gives the root, and a missing step gives null.
		for (int i = 0; e != null && path != null && i < path.length && path[i] != null; i++) {
			e = e.children.get(path[i]);
		}
		return e;
	}

	/**
	 * The entry at the path (or its child of that name when name is not null), looked up under the
	 * lock; null when there is none or the database is closed.
	 */
	Entry entry(String[] path, String name) {
		lock.lock();
		try {
			Entry e = closed ? null : entry(path);
			return e == null || name == null ? e : e.children.get(name);
		} finally {
			lock.unlock();
		}
	}

	/** The name of the first child of the path, or null. */
	String firstChildName(String[] path) {
		lock.lock();
		try {
			Entry e = closed ? null : entry(path);
			// LinkedHashMap keeps insertion order, so "first" is the earliest child still present.
			return e == null || e.children.isEmpty() ? null : e.children.keySet().iterator().next();
		} finally {
			lock.unlock();
		}
	}

	/** The name of the entry after the path's last one under the same parent, or null. */
	String nextName(String[] path) {
		lock.lock();
		try {
			// The root has no siblings, so an empty path gives null. For children a, b, c and a
			// path ending in b, the loop finds b and returns "c".
			Entry e = closed || path.length == 0 ? null : entry(path);
			if (e != null) {
				for (Iterator<String> names = e.parent.children.keySet().iterator(); names.hasNext();) {
					if (names.next().equals(e.name)) {
						return names.hasNext() ? names.next() : null;
					}
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	private Entry create(String[] path) {
		Entry e = root;
		// Missing entries along the way are created with type 0 and a null value.
		for (int i = 0; i < path.length && path[i] != null; i++) {
			Entry child = e.children.get(path[i]);
			if (child == null) {
				child = new Entry(path[i], e);
				e.children.put(path[i], child);
			}
			e = child;
		}
		return e;
	}

	void begin() throws IOException {
		// On success begin() returns with the lock held, and the caller must call end() in a
		// finally block. On a closed database it unlocks before throwing, so the lock is not left
		// held.
		lock.lock();
		if (closed) {
			lock.unlock();
			throw new IOException("DB " + name + " is closed");
		}
	}

	void end(boolean changed) {
		try {
			// A critical database is saved while the lock is still held, so no other change can
			// slip in between. The unlock runs even if saving throws.
			if (changed && critical) {
				save0();
			}
		} finally {
			lock.unlock();
		}
	}

	void set(String[] path, Object value, int type) throws IOException {
		// Externalizable values are serialized to bytes before the lock is taken and stored as
		// byte[], so reading them back needs getValue(path, value).
		if (value instanceof Externalizable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				((Externalizable) value).writeObject(bytes);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Cannot write the value of " + String.join("/", path), e);
			}
			value = bytes.toByteArray();
		} else if (value != null && !(value instanceof String) && !(value instanceof Integer)
				&& !(value instanceof Long) && !(value instanceof Boolean) && !(value instanceof byte[])
				&& !(value instanceof long[]) && !(value instanceof String[])) {
			throw new IOException("Unsupported value type " + value.getClass().getName());
		}
		begin();
		try {
			Entry e = create(path);
			// The type is cut to a byte, so 200 is stored as -56.
			e.type = (byte) type;
			e.value = value;
		} finally {
			end(true);
		}
	}

	static Object readInto(Entry e, Externalizable value) throws IOException {
		// Null when the entry is missing or holds no bytes; otherwise the given object is filled
		// and returned.
		if (e == null || !(e.value instanceof byte[])) {
			return null;
		}
		try {
			value.readObject(new ByteArrayInputStream((byte[]) e.value));
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Cannot read the value of " + e.name, ex);
		}
		return value;
	}

	// ---- DB

	public DBNode getNode(String[] path) throws IOException {
		int length = 0;
		// Copies the path up to its first null. No lock is taken and the node does not need to
		// exist yet.
		while (length < path.length && path[length] != null) {
			length++;
		}
		return new DBNodeImpl(this, Arrays.copyOf(path, length));
	}

	public Object getValue(String[] path) throws IOException {
		begin();
		try {
			Entry e = entry(path);
			return e == null ? null : e.value;
		} finally {
			end(false);
		}
	}

	public Object getValue(String[] path, Externalizable value) throws IOException {
		begin();
		try {
			return readInto(entry(path), value);
		} finally {
			end(false);
		}
	}

	public long getLongValue(String[] path) throws IOException {
		Object v = getValue(path);
		// A missing or non-numeric value gives 0.
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	public int getIntValue(String[] path) throws IOException {
		Object v = getValue(path);
		// A Long is cut to its low 32 bits, so 2^32 + 5 gives 5.
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public byte getType(String[] path) throws IOException {
		begin();
		try {
			Entry e = entry(path);
			// -1 tells a missing entry apart from any stored type.
			return e == null ? -1 : e.type;
		} finally {
			end(false);
		}
	}

	public boolean isPresent(String[] path) throws IOException {
		begin();
		try {
			return entry(path) != null;
		} finally {
			end(false);
		}
	}

	public String[] list(String[] path, byte mode) throws IOException {
		begin();
		try {
			Entry e = entry(path);
			List<String> names = new ArrayList<String>();
			if (e != null) {
				for (Entry child : e.children.values()) {
					// Mode 2 lists every child, mode 0 only children of type 0, and any other mode
					// only children whose type is not 0.
					if (mode == 2 || (mode == 0) == (child.type == 0)) {
						names.add(child.name);
					}
				}
			}
			return names.toArray(new String[names.size()]);
		} finally {
			end(false);
		}
	}

	public void setValue(String[] path, Object value, byte type) throws IOException {
		set(path, value, type);
	}

	public void setValue(String[] path, int value) throws IOException {
		set(path, Integer.valueOf(value), 4);
	}

	public void setValue(String[] path, long value) throws IOException {
		set(path, Long.valueOf(value), 8);
	}

	public void delete(String[] path) throws IOException {
		begin();
		try {
			Entry e = entry(path);
			// A missing path or the root is left alone, yet end(true) still saves a critical
			// database.
			if (e != null && e.parent != null) {
				e.parent.children.remove(e.name);
			}
		} finally {
			end(true);
		}
	}

	public void move(String[] from, String[] to) throws IOException {
		begin();
		try {
			Entry e = entry(from);
			if (e == null) {
				throw new IOException("No node " + java.util.Arrays.toString(from));
			}
			Entry old = entry(to);
			// Moving an entry onto itself does nothing, though end(true) still runs.
			if (old == e) {
				return;
			}
			// An entry already at the target is dropped first, so the copy starts from a fresh
			// entry.
			if (old != null && old.parent != null) {
				old.parent.children.remove(old.name);
			}
			// The subtree is deep-copied before the source is unlinked; the value objects
			// themselves, arrays included, are shared by reference.
			copy(e, create(to));
			if (e.parent != null) {
				e.parent.children.remove(e.name);
			}
		} finally {
			end(true);
		}
	}

	private static void copy(Entry from, Entry to) {
		to.type = from.type;
		to.value = from.value;
		for (Entry child : from.children.values()) {
			Entry c = new Entry(child.name, to);
			to.children.put(child.name, c);
			copy(child, c);
		}
	}

	public void save() {
		lock.lock();
		try {
			if (!closed) {
				save0();
			}
		} finally {
			lock.unlock();
		}
	}

	public void lock() {
		// The lock is reentrant, so begin() inside a section held through lock() still succeeds.
		lock.lock();
	}

	/** Releases the lock when the calling thread holds it (callers unlock in finally blocks also when they never locked). */
	public void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void backup(OutputStream out) throws IOException {
		begin();
		try {
			DataOutputStream data = new DataOutputStream(out);
			write(root, data);
			data.flush();
		} finally {
			end(false);
		}
	}

	public void restore(InputStream in) throws IOException {
		// Read before taking the lock, so a slow or broken stream neither blocks other users nor
		// replaces the tree with a partial one.
		Entry read = read(new DataInputStream(in));
		begin();
		try {
			root = read;
		} finally {
			end(true);
		}
	}

	/** Saves and closes; later calls fail. */
	public void close() {
		lock.lock();
		try {
			// Saved once on the first close; later calls do nothing.
			if (!closed) {
				save0();
				closed = true;
			}
		} finally {
			lock.unlock();
		}
	}

	// ---- file form

	private void save0() {
		// The tree is written in full to a ".tmp" sibling, and the old file is removed only once
		// that write has finished. Failures are logged, not thrown, so a change still succeeds in
		// memory when saving fails.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				write(root, out);
			} finally {
				out.close();
			}
			// Reads as (exists and cannot delete) or (cannot rename).
			if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
				throw new IOException("Cannot replace " + file);
			}
		} catch (IOException e) {
			logger.error("[DB] Cannot save {}", file, e);
		}
	}

	private static void write(Entry root, DataOutputStream out) throws IOException {
		out.writeInt(MAGIC);
		writeEntry(root, out);
	}

	/**
	 * Each entry is its name, its type byte, a value tag (0 none, 1 String, 2 int, 3 long, 4
	 * boolean, 5 bytes, 6 long[], 7 String[]) with the value, then the child count and the
	 * children.
	 */
	private static void writeEntry(Entry e, DataOutputStream out) throws IOException {
		writeString(e.name, out);
		out.writeByte(e.type);
		Object v = e.value;
		if (v == null) {
			out.writeByte(0);
		} else if (v instanceof String) {
			out.writeByte(1);
			writeString((String) v, out);
		} else if (v instanceof Integer) {
			out.writeByte(2);
			out.writeInt(((Integer) v).intValue());
		} else if (v instanceof Long) {
			out.writeByte(3);
			out.writeLong(((Long) v).longValue());
		} else if (v instanceof Boolean) {
			out.writeByte(4);
			out.writeBoolean(((Boolean) v).booleanValue());
		} else if (v instanceof long[]) {
			long[] l = (long[]) v;
			out.writeByte(6);
			out.writeInt(l.length);
			for (int i = 0; i < l.length; i++) {
				out.writeLong(l[i]);
			}
		} else if (v instanceof String[]) {
			String[] a = (String[]) v;
			out.writeByte(7);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				writeString(a[i], out);
			}
		} else {
			// set() lets only byte[] reach this branch, Externalizable values having become bytes
			// already.
			byte[] b = (byte[]) v;
			out.writeByte(5);
			out.writeInt(b.length);
			out.write(b);
		}
		out.writeInt(e.children.size());
		for (Iterator<Entry> it = e.children.values().iterator(); it.hasNext();) {
			writeEntry(it.next(), out);
		}
	}

	private static Entry read(DataInputStream in) throws IOException {
		if (in.readInt() != MAGIC) {
			throw new IOException("Not a database");
		}
		return readEntry(null, in);
	}

	private static Entry readEntry(Entry parent, DataInputStream in) throws IOException {
		Entry e = new Entry(readString(in), parent);
		e.type = in.readByte();
		switch (in.readByte()) {
			case 1:
				e.value = readString(in);
				break;
			case 2:
				e.value = Integer.valueOf(in.readInt());
				break;
			case 3:
				e.value = Long.valueOf(in.readLong());
				break;
			case 4:
				e.value = Boolean.valueOf(in.readBoolean());
				break;
			case 5:
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				e.value = b;
				break;
			case 6:
				long[] l = new long[in.readInt()];
				for (int i = 0; i < l.length; i++) {
					l[i] = in.readLong();
				}
				e.value = l;
				break;
			case 7:
				String[] a = new String[in.readInt()];
				for (int i = 0; i < a.length; i++) {
					a[i] = readString(in);
				}
				e.value = a;
				break;
			// Tag 0 and unknown tags leave the value null.
			default:
				break;
		}
		// Children are put back in file order, which keeps the insertion order the name queries
		// rely on.
		for (int n = in.readInt(); n > 0; n--) {
			Entry child = readEntry(e, in);
			e.children.put(child.name, child);
		}
		return e;
	}

	private static void writeString(String s, DataOutputStream out) throws IOException {
		// A full int length prefix, unlike writeUTF, whose length field stops at 65535 bytes.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
