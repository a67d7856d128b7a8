package com.hg.osgi.fwk.mdns.exporter.dynamicpropertyhandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the TXT records announced by the tracked services, each written "key=value", and gives
 * them as one set of TXT properties. A record added twice (by two services) stays until both have
 * removed it.
 */
public class DynamicPropertyHandler {

    /**
     * A list, not a set, so duplicates are counted and each add needs its own remove.
     */
    private final List<String> records = new ArrayList<>();

    public synchronized void addRecord(String record) {
        records.add(record);
    }

    public synchronized void removeRecord(String record) {
        // Removes one occurrence only; removing a record that is not held does nothing.
        records.remove(record);
    }

    /**
     * @return the TXT properties of all records; a record without '=' is a key with an empty
     *         value, and of two records with the same key the later added wins
     */
    public synchronized Map<String, String> getRecords() {
        Map<String, String> properties = new HashMap<>();
        for (String record : records) {
            int eq = record.indexOf('=');
            if (eq < 0) {
                properties.put(record, "");
            } else {
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
                properties.put(record.substring(0, eq), record.substring(eq + 1));
            }
        }
        return properties;
    }
}
