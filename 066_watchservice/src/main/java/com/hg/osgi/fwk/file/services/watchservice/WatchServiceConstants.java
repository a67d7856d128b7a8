/*
 * Shared strings for watch events: a topic prefix plus property keys for path, file name and event
 * type; the class cannot be instantiated.
 */
package com.hg.osgi.fwk.file.services.watchservice;

public class WatchServiceConstants {
    public static final String EVENT_TOPIC_PREFIX	= "com/welvera/file/services/watchservice/WatchServiceEvent/";

    public static final String FILE_PATH    = "path";
    public static final String FILE_NAME    = "name";
    public static final String EVENT_TYPE   = "event";
    
    private WatchServiceConstants(){

    }

}
