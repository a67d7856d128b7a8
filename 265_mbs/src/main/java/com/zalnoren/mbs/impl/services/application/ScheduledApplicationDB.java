/*
 * Persists ScheduledApplication records in the DB service as a tree.
 * ScheduledApplications/<id>/<key> holds the pid, topic, filter and recurring flag, and
 * ScheduledApplications/<id>/SA.ARGUMENTS/<name> holds each argument. The path arrays are static
 * and overwritten in place on each call, so every method that uses them does so inside
 * synchronized(DB_SYNCH); the private helpers run only from within that block. At startup,
 * loadScheduleIDs records the stored IDs in ScheduledApplicationImpl.storedScheduleIds, and
 * loadRegisterAll rebuilds a ScheduledApplicationImpl for each record. addToDB and removeFromDB
 * write and delete single records. Each operation looks up the DB service, logs and returns early
 * if it is absent, and ungets it in finally once obtained.
 */
package com.zalnoren.mbs.impl.services.application;

import com.zalnoren.mbs.impl.services.application.container.Activator;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * All members are static; the class only groups the storage operations.
 */
public final class ScheduledApplicationDB {

    /**
     * The same name as DB.class.getName(), which addToDB and removeFromDB use instead.
     */
    private static final String DB_CLASS_NAME = 
        "com.zalnoren.mbs.services.db.DB";

    /**
     * Root node whose children are the schedule IDs.
     */
    private static String[]     dbSchAppRootPath            = {"ScheduledApplications"};

    private static String       DB_SCHDAPP_PID              = "SA.PID";
    
    private static String       DB_SCHDAPP_TOPIC              = "SA.TOPIC";
    
    private static String       DB_SCHDAPP_FILTER           = "SA.FILTER";

    private static String       DB_SCHDAPP_RECURRING        = "SA.RECURRING";
    
    private static String       DB_SCHDAPP_ARGUMENTS        = "SA.ARGUMENTS";
    
    // Path in db
    private static String[]     dbSchAppPath =
         {"ScheduledApplications", "<Sch_ID>", "<key>"};
    /**
     * The placeholder entries are overwritten before use: index 1 with the schedule ID and, in the
     * arguments path, index 3 with the argument key.
     */
    private static String[]     dbSchAppRmPath =
        {"ScheduledApplications", "<Sch_ID>"};
    private static String[]     dbSchAppPathArgs =
        {"ScheduledApplications", "<Sch_ID>", DB_SCHDAPP_ARGUMENTS, "<args_key>"};
    private static String[]     dbSchAppPathArgsRoot =
        {"ScheduledApplications", "<Sch_ID>", DB_SCHDAPP_ARGUMENTS};
   
    /**
     * Lock that guards both the DB access sequences and the shared path arrays above.
     */
    private static Object  DB_SYNCH = new Object();

    
    
    
    /**
     * Only fills ScheduledApplicationImpl.storedScheduleIds with each stored schedule ID as a key.
     * Nothing is registered, and failures are logged and swallowed.
     */
    static public void loadScheduleIDs(BundleContext bc) {
        ServiceReference dbRef = bc.getServiceReference(DB_CLASS_NAME);
        if (dbRef == null) {
            Activator.ERROR("[SCHEDULEAPP] "+
                             "Can not load all ScheduledApplications - no DB Service.");
            return;
        }

        DB db = (DB) bc.getService(dbRef);
        if (db == null) {
            Activator.ERROR("[SCHEDULEAPP] "+
                             "Can not load all ScheduledApplications - no DB Service.");
            return;
        }
        
        try {
            synchronized (DB_SYNCH) {
                // Lists the children of the root node, that is, the schedule IDs written by
                // addToDB.
                String[] schedules = db.list(dbSchAppRootPath, 
                                                   (byte) 2);
                
                // no schedules saved                                                    
                if(schedules == null || schedules.length == 0){
                    return;
                }
                
                // save all scheduleIDs for exceptional cases
                // when there is valid one - there will be a new one registered
                
                // note: if register generating fails this scheduleID will
                // be unregistereded but not removed from storedScheduleIds
                // just a waste of disk space; 
               
                // If on next start this ID is already registered 
                // (from services listener) there will be no registration 
                // for it
                for (int i = 0; i < schedules.length; i++) {
                    ScheduledApplicationImpl.storedScheduleIds.put(
                            schedules[i], "");    
                }
            }
            return;
        } catch (Exception e) {
            Activator.ERROR("[SCHEDULEAPP] Can not save ScheduledAppInfo to DB", e);
            return;
        }
        finally {
            bc.ungetService(dbRef);
        }

    }
    /**
     * Unlike loadScheduleIDs, an error while reading is logged and rethrown, and the DB service is
     * still released in finally.
     */
    static public void loadRegisterAll(BundleContext bc) throws Exception {
        ServiceReference dbRef = bc.getServiceReference(DB_CLASS_NAME);
        if (dbRef == null) {
            Activator.ERROR("[SCHEDULEAPP] "+
                             "Can not load all ScheduledApplications - no DB Service.");
            return;
        }

        DB db = (DB) bc.getService(dbRef);
        if (db == null) {
            Activator.ERROR("[SCHEDULEAPP] "+
                             "Can not load all ScheduledApplications - no DB Service.");
            return;
        }
        
        try {
            synchronized (DB_SYNCH) {
                String[] schedules = db.list(dbSchAppRootPath, 
                                                   (byte) 2);
                                                      
                // With no stored schedules there is nothing to register; the finally block still
                // releases the DB service.
                if(schedules == null || schedules.length == 0){
                    return;
                }
                
                for (int i = 0; i < schedules.length; i++) {
                    String scheduleId = schedules[i];
                    // get and register schedules
                    dbSchAppPath[1] = schedules[i];
                    dbSchAppPath[2] = DB_SCHDAPP_PID;
                    String pid = (String)db.getValue(dbSchAppPath);
                    // A record without a pid is skipped, and its ID stays in storedScheduleIds.
                    if (pid != null){
                        dbSchAppPath[2] = DB_SCHDAPP_TOPIC;                    
                        String topic = (String)db.getValue(dbSchAppPath);                
                        dbSchAppPath[2] = DB_SCHDAPP_FILTER;                   
                        String eventFilter = (String)db.getValue(dbSchAppPath);                    
                        dbSchAppPath[2] = DB_SCHDAPP_RECURRING;                    
                        // The cast matches addToDB, which stores the flag as Boolean.TRUE or
                        // Boolean.FALSE under type code 10.
                        Boolean recurring = (Boolean)db.getValue(dbSchAppPath);      
                        dbSchAppPath[2] = DB_SCHDAPP_ARGUMENTS;                    
                        Map arguments = readArguments(db, dbSchAppPath[1]);                       
                        
                        if (Activator.LOG_DEBUG) {
                            Activator.DEBUG(NLS.fmt("Load from DB "+
                                    "ScheduledApplication with ID {0}", 
                                                              scheduleId), null);
                        }
                        
                        // The ID leaves the stored set before the impl is built from the loaded
                        // values.
                        ScheduledApplicationImpl.storedScheduleIds.remove(scheduleId);
                        new ScheduledApplicationImpl(bc, true, scheduleId, 
                                            pid, arguments,
                                            topic, eventFilter, recurring);
                    }
                }      
            }
        } catch (Exception e) {
            Activator.ERROR("[SCHEDULEAPP] Can not save ScheduledAppInfo to DB", e);
            throw e;
        }
        finally {
            bc.ungetService(dbRef);
        }
    }

    /**
     * Add some stored ScheduledApplication info to DB.
     * 
     * @param impl
     *            - the ScheduledApplicationImpl keeping all necessary
     *            information
     * @throws IOException
     *            if the info can not be written to the DB
     */
    static void addToDB(ScheduledApplicationImpl impl) throws IOException {
        
        // Missing BundleContext or DB service is logged, and the method returns without throwing.
        BundleContext bc = impl.bc;
        if (bc == null) {
            Activator.ERROR("[SCHEDULEAPP] Can not save ScheduledAppInfo to DB: no BundleContext.");
            return;
        }


        ServiceReference dbRef = bc.getServiceReference(DB.class.getName());
        DB db = null;
        if (dbRef != null) {
            db = (DB) bc.getService(dbRef);
        }
        if (db == null) {
            Activator.ERROR("[SCHEDULEAPP] Can not save ScheduledAppInfo: no DB Service.");
            return;
        }

        try {
            synchronized (DB_SYNCH) {
                // Index 1 is set once, and index 2 is rewritten before every setValue, so the
                // order of these assignments matters.
                dbSchAppPath[1] = impl.scheduleId;
                dbSchAppPath[2] = DB_SCHDAPP_PID;
                // Code 2 is what getDBType assigns to String values, so scalar fields and string
                // arguments share a code.
                db.setValue(dbSchAppPath, impl.pid, (byte) 2);
                dbSchAppPath[2] = DB_SCHDAPP_TOPIC;
                db.setValue(dbSchAppPath, impl.topic, (byte) 2);
                dbSchAppPath[2] = DB_SCHDAPP_FILTER;
                // A null filter writes no entry, leaving that key absent for loadRegisterAll.
                if (impl.eventFilter != null) {
                    db.setValue(dbSchAppPath, impl.eventFilter, (byte) 2);
                }
    
                dbSchAppPath[2] = DB_SCHDAPP_RECURRING;
                db.setValue(dbSchAppPath, impl.recurring ? Boolean.TRUE : Boolean.FALSE, 
                                     (byte) 10);
                
                // write arguments
                writeArguments(db, dbSchAppPath[1], impl.arguments);
                                    
                if (Activator.LOG_DEBUG) {
                    Activator.DEBUG(NLS.fmt("Saving ScheduledApplication " +
                                        "with ID {0}", impl.scheduleId), null);
                }
            }
        } catch (IOException e) {
            // Only IOException is logged and rethrown; either way, the DB service is released in
            // finally.
            Activator.ERROR("[SCHEDULEAPP] Can not save ScheduledAppInfo to DB", e);
            throw e;
        }
        finally {
            bc.ungetService(dbRef);
        }
    }

    static void removeFromDB(ScheduledApplicationImpl impl) throws Exception {
        
        BundleContext bc = impl.bc;
        if (bc == null) {
            Activator.ERROR("[SCHEDULEAPP] Can not remove "+
                                        "ScheduledAppInfo from DB. No BundleContext.");
            return;
        }


        ServiceReference dbRef = bc.getServiceReference(DB.class.getName());
        DB db = null;
        if (dbRef != null) {
            db = (DB)bc.getService(dbRef);
        }
        if (db == null) {
            Activator.ERROR("[SCHEDULEAPP] Can not remove "+
                                      "ScheduledAppInfo. No DB Service.");
            return;
        }

        try {
            synchronized (DB_SYNCH) {
                // Deletes the node at ScheduledApplications/<id>, the parent of every key addToDB
                // writes for that ID.
                dbSchAppRmPath[1] = impl.scheduleId;
                db.delete(dbSchAppRmPath);
                    
                if (Activator.LOG_DEBUG) {
                    Activator.DEBUG(NLS.fmt("Remove ScheduledApplication " +
                                        "with ID {0}", impl.scheduleId), null);
                }
            }
        } catch (Exception e) {
            Activator.ERROR("[SCHEDULEAPP] "+
                                     "Can not remove ScheduledAppInfo from DB", e);
            throw e;
        }
        finally {
            bc.ungetService(dbRef);
        }
    }
    
    // generating path for arguments and writing them in db
    private static void writeArguments(DB db, String indexStr, Map arguments) throws IOException{                        
        if (Activator.LOG_DEBUG) {
            Activator.DEBUG(NLS.fmt("Save arguments for schedule ID {0} args: {1} ", 
                                      indexStr, arguments), null);
        }
        // A null map writes nothing. readArguments then yields null again, because it returns null
        // when it finds no keys.
        if (arguments != null){
            dbSchAppPathArgs[1] = indexStr;
            Iterator iter = arguments.entrySet().iterator();
            while (iter.hasNext()) {
               Map.Entry entry = (Map.Entry)iter.next();
               // Keys are stored as strings through concatenation, so a key of 5 becomes "5" and
               // reads back as a String.
               String key = "" + entry.getKey();
               Object value = entry.getValue();
               dbSchAppPathArgs[3] = key;
    
               // The type code comes from the value's class. An unsupported type throws
               // IOException, which propagates out of addToDB after the fields above have been
               // written.
               db.setValue(dbSchAppPathArgs, value, getDBType(value));
            }    
        }    
    }
    
    /**
     * Maps a value's class name to the type code passed to DB.setValue; null gives 0.
     */
    private static byte getDBType(Object value) throws IOException{
        
        if (value == null){
            return 0;
        }
        Class vClass = value.getClass();        
        String className = vClass.getName();
        
        // array is specified as Ljava.lang.String;
        // if we have array here except of this value we need to get the
        // type check this type in next steps
        if (vClass.isArray()){
            // For arrays, getName gives for example "[I" for int[] or "[Ljava.lang.String;" for
            // String[]. An 'L' after position 0 marks an object array, which is refused, while a
            // primitive array keeps only its last character.
            int i = className.indexOf('L');
            if (i > 0){
                throw new IOException(NLS.fmt("Object[] arrays are not supported as arguments values. Value: {0}",value));
            }
            // So int[] becomes "I" and code 4, the same code as Integer. An int[][] ("[[I") also
            // reduces to "I".
            className = className.substring(className.length()-1);          
        }
        
        
        if (className.equals(String.class.getName())){
            return 2;
        }
        else if (className.equals(Integer.class.getName())){
            return 4;
        }
        else if (className.equals(Long.class.getName())){
            return 8;
        }
        else if (className.equals(Float.class.getName())){
            return 16;
        }
        else if (className.equals(Double.class.getName())){
            return 18;
        }
        else if (className.equals(Byte.class.getName())){
            return 12;
        }
        else if (className.equals(Short.class.getName())){
            return 6;
        }
        else if (className.equals(Character.class.getName())){
            return 14;
        }
        else if (className.equals(Boolean.class.getName())){
            return 10;
        }
        else if (className.equals("I")){
            return 4;
        }
        else if (className.equals("J")){
            return 8;
        }
        else if (className.equals("C")){
            return 14;
        }
        else if (className.equals("S")){
            return 6;
        }
        else if (className.equals("D")){
            return 18;
        }
        else if (className.equals("F")){
            return 16;
        }
        else if (className.equals("B")){
            return 12;
        }
        else if (className.equals("Z")){
            return 10;
        }
        // Any other class, such as java.util.Date, is rejected.
        throw new IOException(NLS.fmt("Unknown type value: {0}", value));
    }
    
    
    // Read ScheduledApplication arguments from db
    private static Map readArguments(DB db, String indexStr) throws Exception{
        Map arguments = new Hashtable();                
        // Both argument paths are pointed at this schedule ID before listing and reading.
        dbSchAppPathArgsRoot[1] = indexStr;
        dbSchAppPathArgs[1] = indexStr;
        // Each listed child name is an argument key written by writeArguments.
        String[] allKeys = db.list(dbSchAppPathArgsRoot, (byte) 1);
        Object value;
        for (int i = 0; i < allKeys.length; i++){        
            dbSchAppPathArgs[3] = allKeys[i];
            value = db.getValue(dbSchAppPathArgs);
            arguments.put(allKeys[i], value);        
        }
        if (Activator.LOG_DEBUG) {
            Activator.DEBUG(NLS.fmt("Load arguments for schedule ID {0} " +
                        "args: {1}  ", indexStr, arguments), null);
        }
        // An empty result becomes null, matching a schedule saved with null arguments.
        return arguments.isEmpty() ? null : arguments;
    }
}
