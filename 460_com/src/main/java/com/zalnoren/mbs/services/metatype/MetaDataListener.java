package com.zalnoren.mbs.services.metatype;

public interface MetaDataListener {

    /**
     * Event codes and source types are separate value sets. ADDED and SOURCE_XML are both 0, and
     * REMOVED and SOURCE_SERVICE are both 2.
     */
    int ADDED = 0;

    int REMOVED = 2;

    int UPDATED = 4;

    int SOURCE_XML = 0;

    int SOURCE_SERVICE = 2;


    /**
     * Sent when metadata, be it PID or Factory PID MetaData, is added, modified or removed.
     */
    void metaDataChanged(int event, long source, String pid, String bundleLocation,
            String factoryPid, int sourceType);
}
