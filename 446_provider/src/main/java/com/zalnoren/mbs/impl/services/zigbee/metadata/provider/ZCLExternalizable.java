package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * ZCL stored information related abstract class, supporting old DB storage
 * logic. Contains methods for storing information to DB and often used fields.
 * 
 */
abstract class ZCLExternalizable implements Externalizable {

    /**
     * Path in DB to the information.
     */
    private String[] dbPath;

    /**
     * Creates a ZCL related DB.
     */
    public ZCLExternalizable() {
        // Objects built this way have no DB path until store is called.
        dbPath = null;
    }

    /**
     * Creates a ZCL related DB.
     *
     * @param dbPath The db path in the metadata storage.
     *
     * @throws IOException When problems regarding db restoring occur.
     */
    public ZCLExternalizable(String[] dbPath) throws IOException {
        // A null path is rejected before restore, which would otherwise read from a null DB path.
        if (dbPath == null) {
            throw new IllegalArgumentException("DB doesn't exist!");
        }
        this.dbPath = dbPath;
        // Runs during construction, before subclass field initializers and constructor bodies; a
        // subclass initializer can therefore overwrite what readObject restored.
        restore();
    }

    /**
     * Returns the db path in the metadata storage.
     *
     * @return The db path in the metadata storage.
     * 
     */
    public String[] getDBPath() {
        return dbPath;
    }


    
    /**
     * Stores the object to the DB.
     *
     * @param dbPath The object path in the XMLDB
     *
     * @throws IOException If problems with storing the object occurs.
     */
    protected void store(String[] dbPath) throws IOException {
        // The path is recorded before storing, so it is set even if storeDB then fails.
        this.dbPath = dbPath;
        ZCLMetaDataManager.storeDB(dbPath, this);
    }
    
    
    /**
     * Restores the object from the DB.
     *
     * @throws IOException If problems with restoring the object occurs.
     */
    protected void restore() throws IOException {
        ZCLMetaDataManager.restoreDB(dbPath, this);
    }


    /**
     * Appends the local DB paths.
     *
     * @param parentDBPath The DB path of the parent object.
     * @param localDBPath The DB path of the local object.
     *
     * @return the appended DB path.
     */
    static String[] appendPaths(String[] parentDBPath, String[] localDBPath) {
        // Parent segments come first: {"a"} and {"b","c"} give {"a","b","c"}. Neither argument may
        // be null.
        String[] dbPath = new String[parentDBPath.length + localDBPath.length];
        System.arraycopy(parentDBPath, 0, dbPath, 0, parentDBPath.length);
        System.arraycopy(localDBPath, 0, dbPath, parentDBPath.length, localDBPath.length);
        return dbPath;
    }
}
