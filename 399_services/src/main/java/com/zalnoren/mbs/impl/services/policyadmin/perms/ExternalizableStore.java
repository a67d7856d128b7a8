package com.zalnoren.mbs.impl.services.policyadmin.perms;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * Data access layer for stored functions; every entry lives under the "permissions" root node, one
 * child node per id.
 */
class ExternalizableStore {
	private final DB			db;
	private static final int	ID	= 1;
	private final String[]		rootNode;
	private final String[]		idNode;

	/**
	 * Creates an object used as data acces layer to the db where function info is
	 * stored.
	 */
	ExternalizableStore(DB db) {

		rootNode = new String[1];
		idNode = new String[2];

		this.db = db;

		idNode[0] = rootNode[0] = "permissions";
	}

	/**
	 * List all ids stored in the db.
	 * 
	 * @return an array of String with the ids.
	 */
	String[] listIds() throws IOException {
		return db.list(rootNode, (byte) ID);
	}

	/**
	 * Retrieves data from the db by id.
	 * 
	 * @param id the id to read
	 * @return the retrieved object data.
	 */
	Externalizable get(String id, Externalizable extern) throws IOException {
		// idNode is a shared path buffer; the lock keeps another thread from overwriting slot 1
		// between setting the id and the db call.
		synchronized (idNode) {
			idNode[1] = id;
			db.getValue(idNode, extern);
		}

		return extern;
	}

	/**
	 * Stores data to the db asigned to an id.
	 * 
	 * @param id the key to use
	 * @param extern the object to store
	 */
	void put(String id, Externalizable extern) throws IOException {
		synchronized (idNode) {
			idNode[1] = id;
			// A null value deletes the entry for that id instead of storing it.
			if (null == extern) {
				db.delete(idNode);
			} else {
				db.setValue(idNode, extern, (byte) 20);
			}
		}
	}

	void close() {
		db.close();
	}
}
