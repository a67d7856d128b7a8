package com.zalnoren.mbs.impl.services.da.internal.db.convert_11_to_12;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

/**
 * Conversition of the DB from version 11 to version 12. This conversion
 * removes the "LastAccessed" entries of all devices from the DB.
 */
public class Convert11To12 extends ConvertDB {

    /** The name of the list of devices. */
    private static final String DEVICES = "Devices";

    /** The name of the list with the timestamp of last access to the device. */
    private static final String LAST_ACCESSED = "LastAccessed";

    /** The path to the list of devices. */
    private static final String[] PATH_DEVICES = {
            "HDM", DEVICES
            };

    /** The path to the last accessed list of a single device. */
    private static final String[] PATH_LAST_ACCESSED = {
            "HDM", DEVICES, "", LAST_ACCESSED
            };

    @Override
    protected void convertDB(DB db) throws IOException {
        // Entries are deleted in place, so unlike the other conversions no list is rebuilt or
        // moved.
        convertDevices(db);
        setDBVersion(db, 12);
    }

    /**
     * Removes the "LastAccessed" lists and their objects of all devices.
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @exception IOException
     *                if an I/O error occurs
     */
    private static void convertDevices(DB db) throws IOException {
        // Listing with type 2 returns the device sub-lists; for each one only its "LastAccessed"
        // child is deleted, and the rest of the device stays.
        String[] uid = db.list(PATH_DEVICES, (byte) 2);
        int n = uid.length;
        for (int i = 0; i < n; i++) {
            // The shared static path is rewritten per device, so index 2 holds the last UID once
            // the loop ends.
            PATH_LAST_ACCESSED[2] = uid[i];
            db.delete(PATH_LAST_ACCESSED);
        }
    }
}
