package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.service.prefs.BackingStoreException;

/**
 * The backing store of the preference nodes, kept in the preferences DB. A node is the DB folder
 * at its name array; each of its properties is a String value under it named "/" + key (a node
 * name cannot hold a slash, so keys and child nodes never clash).
 */
final class PrefNodeImpl {

	/** The preferences DB, null while no DBManager is available. */
	static DB db;

	/**
	 * Type selectors for the DB: FOLDER lists child nodes, VALUES lists stored properties, STRING
	 * is the type every property is written with.
	 */
	private static final byte FOLDER = 0;
	private static final byte VALUES = 1;
	private static final byte STRING = 2;

	/**
	 * The DB is static, so every instance uses the last one set here.
	 */
	PrefNodeImpl(DB db) {
		PrefNodeImpl.db = db;
	}

	/**
	 * Splits a node path on slashes, dropping empty segments: "/a/b" and "a/b" give {"a", "b"}.
	 */
	static String[] parsePath(String pathName) {
		// An empty or all-slash path gives an empty array; retrieveFromMemory then returns the
		// start node itself.
		StringTokenizer tok = new StringTokenizer(pathName, "/");
		String[] ret = new String[tok.countTokens()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = tok.nextToken();
		}
		return ret;
	}

	private static String[] append(String[] path, String name) {
		String[] ret = new String[path.length + 1];
		System.arraycopy(path, 0, ret, 0, path.length);
		ret[path.length] = name;
		return ret;
	}

	private static DB db() throws BackingStoreException {
		DB ret = db;
		if (ret == null) {
			throw new BackingStoreException("DB unavailable");
		}
		return ret;
	}

	/**
	 * Reads the node's properties from the DB and, with loadChildren, creates its stored child
	 * nodes (which load their own children in turn).
	 */
	void load(AbstractPrefNode node, boolean loadChildren) {
		// Read once, so the checks below all use one DB even if the field changes meanwhile. With
		// no DB the node keeps only what it holds in memory.
		DB db = PrefNodeImpl.db;
		if (db == null) {
			return;
		}
		try {
			readProps(db, node, true);
			if (loadChildren) {
				String[] names = db.list(node.nameArr, FOLDER);
				for (int i = 0; i < names.length; i++) {
					if (node.children == null) {
						node.children = new Hashtable(5);
					}
					// Children already in memory are kept, so loading never replaces a node object
					// that a caller holds.
					if (node.getChild(names[i]) == null) {
						node.addChild(names[i], node.createNode(node, names[i], append(node.nameArr, names[i]), true));
					}
				}
			}
		} catch (IOException e) {
			// Logged rather than thrown; the node keeps whatever was read before the error.
			PreferencesActivator.log.error("[Prefs][PrefNodeImpl] Can't load " + node, e);
		}
	}

	/** Copies the stored properties into the node; without overwrite, values held in memory stay. */
	private static void readProps(DB db, AbstractPrefNode node, boolean overwrite) throws IOException {
		String[] keys = db.list(node.nameArr, VALUES);
		for (int i = 0; i < keys.length; i++) {
			// Only slash-prefixed names are properties. The slash is stripped for the in-memory
			// key but kept in the DB path.
			if (keys[i].startsWith("/")) {
				String key = keys[i].substring(1);
				Object value = db.getValue(append(node.nameArr, keys[i]));
				if (node.props == null) {
					node.props = new Hashtable(5);
				}
				// Null values are never put, since a Hashtable cannot hold them.
				if (value != null && (overwrite || !node.props.containsKey(key))) {
					node.props.put(key, value);
				}
			}
		}
	}

	/** Writes the node's properties to the DB, replacing those stored before. */
	void store(AbstractPrefNode node) throws BackingStoreException {
		DB db = db();
		try {
			// Creates the folder first, so the node exists in the DB even when it has no
			// properties.
			if (!db.isPresent(node.nameArr)) {
				db.setValue(node.nameArr, null, FOLDER);
			}
			// Stored keys no longer in memory are deleted, so afterwards the DB holds exactly
			// props.
			String[] stored = db.list(node.nameArr, VALUES);
			for (int i = 0; i < stored.length; i++) {
				if (node.props == null || !node.props.containsKey(stored[i].substring(1))) {
					db.delete(append(node.nameArr, stored[i]));
				}
			}
			if (node.props != null) {
				for (Enumeration e = node.props.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					Object value = node.props.get(key);
					// byte[] values become a String in the platform's default charset; any other
					// value is stored through toString().
					db.setValue(append(node.nameArr, '/' + key),
						value instanceof byte[] ? new String((byte[]) value) : value.toString(), STRING);
				}
			}
		} catch (IOException e) {
			throw new BackingStoreException(e.toString());
		}
	}

	/** Deletes the node with its properties and children from the DB. */
	void removeNode(AbstractPrefNode node) throws BackingStoreException {
		try {
			db().delete(node.nameArr);
		} catch (IOException e) {
			throw new BackingStoreException(e.toString());
		}
	}

	void removeProp(AbstractPrefNode node, String key) throws BackingStoreException {
		try {
			db().delete(append(node.nameArr, '/' + key));
		} catch (IOException e) {
			throw new BackingStoreException(e.toString());
		}
	}

	void clearProps(AbstractPrefNode node) throws BackingStoreException {
		DB db = db();
		try {
			String[] stored = db.list(node.nameArr, VALUES);
			for (int i = 0; i < stored.length; i++) {
				// Deletes every name listed as a value, prefixed or not.
				db.delete(append(node.nameArr, stored[i]));
			}
		} catch (IOException e) {
			throw new BackingStoreException(e.toString());
		}
	}

	/** Adds the stored keys that the node does not hold in memory. */
	void keys(AbstractPrefNode node) throws BackingStoreException {
		try {
			// Without overwrite, in-memory values that have not been stored yet win over the
			// stored ones.
			readProps(db(), node, false);
		} catch (IOException e) {
			throw new BackingStoreException(e.toString());
		}
	}

	/**
	 * The node at pathName, absolute or relative to node; missing (or removed) nodes on the way are
	 * created.
	 */
	AbstractPrefNode retrieveFromMemory(AbstractPrefNode node, String pathName, boolean loadChildren) {
		// A leading slash makes the path absolute, from the root.
		AbstractPrefNode current = pathName.length() > 0 && pathName.charAt(0) == '/' ? node.root : node;
		String[] names = parsePath(pathName);
		for (int i = 0; i < names.length; i++) {
			if (current.children == null) {
				current.children = new Hashtable(5);
			}
			AbstractPrefNode child = current.getChild(names[i]);
			if (child == null || child.removed) {
				// A removed child is also deleted from the DB before it is replaced, so its stored
				// data does not come back in the new node. A failure here is only logged and the
				// new node is created anyway.
				if (child != null && db != null) {
					try {
						removeNode(child);
					} catch (BackingStoreException e) {
						PreferencesActivator.log.error("[Prefs][PrefNodeImpl] Can't remove " + child, e);
					}
				}
				child = current.createNode(current, names[i], append(current.nameArr, names[i]), loadChildren);
				current.addChild(names[i], child);
			}
			current = child;
		}
		return current;
	}
}
