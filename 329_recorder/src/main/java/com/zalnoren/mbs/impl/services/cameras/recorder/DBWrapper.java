package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The <tt>DBWrapper</tt> can be used for initializing and getting a {@link DB} object.
 */
public final class DBWrapper {

    private String dbAlias;
    private ServiceTracker dbManagerTracker;

    private DB db;
    private boolean closed;

    /*
     * A lock for field synchronization
     */
    private Object lock = new Object();

    /**
     * Constructs a <tt>DBWrapper</tt>.
     * 
     * @param bc
     *            the bundle context
     * @param dbAlias
     *            the alias of the custom DB
     */
    public DBWrapper(BundleContext bc, String dbAlias) {
	this.dbAlias = dbAlias;
	this.dbManagerTracker = new ServiceTracker(bc, DBManager.class.getName(), null);
    }

    /**
     * Called when this <tt>DBWrapper</tt> is started.
     */
    public void open() {
	this.dbManagerTracker.open();
    }

    /**
     * Called when this <tt>DBWrapper</tt> is stopped.
     */
    public void close() {
	// The database is detached and the wrapper marked closed under the lock, but released outside
	// it, so a slow ungetCustomDB call never blocks getDB callers.
	DB localDb = null;
	synchronized (lock) {
	    if (closed) {
		return;
	    }
	    localDb = db;
	    db = null;
	    closed = true;
	}

	// Only a database that is still open is handed back to the manager; a null or already closed
	// one is skipped.
	if (isDBActive(localDb)) {
	    DBManager dbManager = (DBManager) dbManagerTracker.getService();
	    if (null != dbManager) {
		try {
		    dbManager.ungetCustomDB(localDb);
		} catch (IOException e) {
		    Logger.warning("The db cannot be released: " + localDb, e);
		}
	    }
	}
	// The tracker is closed last because the release step above still needs it to find the
	// manager.
	this.dbManagerTracker.close();
    }

    /**
     * Returns the <tt>DB</tt> associated with this <tt>DBWrapper</tt>.
     * 
     * @return the DB associated with this <tt>DBWrapper</tt>
     * @throws IOException
     *             if the custom DB cannot be acquired
     */
    public DB getDB() throws IOException {
	DB localDb = null;
	synchronized (lock) {
	    if (closed) {
		throw new IllegalStateException("The Install Bundle Manager is closed.");
	    }
	    localDb = db;
	}

	// A cached database that has been closed elsewhere is replaced by a new one from initDB
	// instead of being returned.
	if (isDBActive(localDb)) {
	    return localDb;
	}
	return initDB();
    }

    private static boolean isDBActive(DB db) {
	return (null != db) && !db.isClosed();
    }

    private DB initDB() throws IOException {
	DBManager dbManager = (DBManager) dbManagerTracker.getService();
	if (null == dbManager) {
	    throw new IllegalStateException("The DB Manager service is missing!");
	}

	// The database is fetched outside the lock. If close ran in the meantime, it is released again
	// below and an exception is thrown, so no database is kept after close.
	DB localDb = dbManager.getCustomDB(dbAlias);
	synchronized (lock) {
	    if (!closed) {
		db = localDb;
		return localDb;
	    }
	}

	dbManager.ungetCustomDB(localDb);
	throw new IllegalStateException("The DBWrapper is closed.");
    }
}
