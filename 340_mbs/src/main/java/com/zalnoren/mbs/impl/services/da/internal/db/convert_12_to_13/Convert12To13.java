package com.zalnoren.mbs.impl.services.da.internal.db.convert_12_to_13;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.zones.ExternalizableHomeZone12;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Conversition of the DB from version 12 to version 13. This conversion
 * loads all zones from the list "HDM.Zones", removes the reserved properties
 * from them and saves them again.
 * <p>
 * Note that the "HDM.Zones" list is deleted and replaced by the converted
 * zones.
 */
public class Convert12To13 extends ConvertDB {

    /** The name of the list of zones. */
    private static final String ZONES = "Zones";

    /** The path to the root element. */
    private static final String[] PATH_ROOT = {
            "HDM"
            };

    /** The path to the list of zones. */
    private static final String[] PATH_ZONES = {
            "HDM", ZONES
            };

    /** The path to a single zone. */
    private static final String[] PATH_ZONE = {
            "HDM", ZONES, null
            };

    @Override
    protected void convertDB(DB db) throws IOException {
        // All zones are read and rewritten to the temporary path before the original "HDM.Zones"
        // list is deleted below.
        boolean hasZones = convertZones(db);
        db.delete(PATH_ZONES);
        if (hasZones) {
            convertPath_3[2] = ZONES;
            db.move(convertPath_3, PATH_ROOT);
        }
        setDBVersion(db, 13);
    }

    /**
     * Converts all zone objects saved in the DB.
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @return <tt>true</tt> if the DB contains zones, <tt>false</tt> otherwise
     * @exception IOException
     *                if an I/O error occurs
     */
    private static boolean convertZones(DB db) throws IOException {
        // Zones are listed with type 1, unlike the type 2 used for device and configuration lists,
        // so each name is a single stored value rather than a sub-list.
        String[] names = db.list(PATH_ZONES, (byte) 1);
        int n = names.length;
        // An empty zone list returns early, and convertPath_4 is then left untouched.
        if (n == 0) {
            return false;
        }
        convertPath_4[2] = ZONES;
        for (int i = 0; i < n; i++) {
            ExternalizableHomeZone12 extZone = loadZone(db, names[i]);
            convertZone(extZone);
            // The zone is stored under its original name, so names keep mapping to the same zones
            // after the move.
            storeZone(db, extZone, names[i]);
        }
        return true;
    }

    /**
     * Saves a zones in the DB.
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @param extZone
     *            the zone to be saved
     * @param zoneName
     *            the name of the zone
     * @exception IllegalArgumentException
     *                if the specified key has an invalid format
     * @exception IOException
     *                if an I/O error occurs
     */
    private static void storeZone(DB db, ExternalizableHomeZone12 extZone,
            String zoneName) throws IllegalArgumentException, IOException {
        convertPath_4[3] = zoneName;
        db.setValue(convertPath_4, extZone, (byte) 20);
    }

    /**
     * Loads a zone from the DB.
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @param zoneName
     *            the name of the zone
     * @return the loaded zone
     * @exception IllegalArgumentException
     *                if the specified key has an invalid format
     * @exception IOException
     *                if an I/O error occurs
     */
    private static ExternalizableHomeZone12 loadZone(DB db, String zoneName)
            throws IllegalArgumentException, IOException {
        // PATH_ZONE is a shared static array; a new zone object is made per call so that no state
        // carries over from the previous zone.
        PATH_ZONE[2] = zoneName;
        ExternalizableHomeZone12 extZone = new ExternalizableHomeZone12();
        db.getValue(PATH_ZONE, extZone);
        return extZone;
    }

    /**
     * Converts a single zone.
     * 
     * @param extZone
     *            the zone to be converted
     */
    private static void convertZone(ExternalizableHomeZone12 extZone) {
        Map properties = extZone.getProperties();
        // A zone with no properties is written back unchanged.
        if ((properties == null) || (properties.isEmpty())) {
            return;
        }
        // delete the reserved properties
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            // Matching ignores case and surrounding spaces, so " UID " and "Name" are also
            // removed; the map key itself is not altered.
            key = key.trim().toLowerCase();
            if (key.equals("uid")
                    || key.equals("name")
                    || key.equals("internal")
                    || key.equals("type")
                    || key.equals("devices")
                    || key.equals("parents")) {
                // Removal goes through the iterator because removing from the map while iterating
                // its entry set would break the iteration.
                it.remove();
            }
        }
    }
}
