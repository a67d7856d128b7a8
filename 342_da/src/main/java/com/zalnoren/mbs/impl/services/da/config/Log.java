/*
 * Gives the DA configuration code one shared logger reached through static methods. open creates
 * the single instance under a fixed PID, and initLogObjects creates five category objects (XML
 * parsing, database storage, bundle, manifest, configuration) that getLogObject resolves by id.
 * Each static helper forwards a message at one level for one category, and the hasDebug helpers
 * let callers skip building debug text. open must run before any other static method, because they
 * dereference the instance or category fields, which start out null.
 */
package com.zalnoren.mbs.impl.services.da.config;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractLogger;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;

public class Log extends AbstractLogger
{
    private static final String HEADER = "DA Config";
    private static final String PID = "mbs.da.config.log";

    /**
     * Category ids: initLogObjects creates one object per id and getLogObject maps the same
     * strings back, so an id added here needs an entry in both.
     */
    private static final String XML_ID = "xml.parsing";
    private static final String DATABASE_ID = "database.storage";
    private static final String BUNDLE_ID = "bundle";
    private static final String MANIFEST_ID = "manifest";
    private static final String CONFIGURATION_ID = "configuration";

    /**
     * These are static, so every caller shares them; each stays null until initLogObjects assigns
     * it, and clearPropertiesDebugState and the hasDebug helpers dereference them.
     */
    public static ManagedLogObject XML;
    public static ManagedLogObject DATABASE;
    public static ManagedLogObject BUNDLE;
    public static ManagedLogObject MANIFEST;
    public static ManagedLogObject CONFIGURATION;

    public static boolean hasMeasurements;
    /**
     * Every static helper forwards to this one instance; open replaces it without closing an
     * earlier one.
     */
    private static AbstractLogger log;

    protected Log(BundleContext bc)
    {
        super(bc, PID);
    }

    public static void open(BundleContext bc)
    {
        log = new Log(bc);
    }

    public static void closeLog()
    {
        log.close();
    }

    public static void logMeasure(String message)
    {
        log.measure(message);
    }

    /**
     * time is a pair of ticks: slot 1 holds the last tick and moves to slot 0, the current tick
     * goes into slot 1, and their difference is appended to the message. With time = {0, 100} and
     * a current tick of 250, time becomes {100, 250} and message + "150" is logged. The array
     * needs at least two elements.
     */
    public static void measure(long[] time, String message)
    {
        time[0] = time[1];
        time[1] = Time.getTick();
        log.measure(message + (time[1] - time[0]));
    }

    /**
     * Runs the base version first, then creates the five category objects and publishes them in
     * the static fields.
     */
    protected void initLogObjects()
    {
        super.initLogObjects();

        XML = createLogObject(XML_ID);
        DATABASE = createLogObject(DATABASE_ID);
        BUNDLE = createLogObject(BUNDLE_ID);
        MANIFEST = createLogObject(MANIFEST_ID);
        CONFIGURATION = createLogObject(CONFIGURATION_ID);
    }

    protected String getLogHeader()
    {
        return HEADER;
    }

    /**
     * Resolves a category id to its object and hands any id not listed here to the base class.
     */
    protected ManagedLogObject getLogObject(String id)
    {
        if (XML_ID.equals(id))
            return XML;
        if (DATABASE_ID.equals(id))
            return DATABASE;
        if (BUNDLE_ID.equals(id))
            return BUNDLE;
        if (MANIFEST_ID.equals(id))
            return MANIFEST;
        if (CONFIGURATION_ID.equals(id))
            return CONFIGURATION;
        return super.getLogObject(id);
    }

    protected void clearPropertiesDebugState()
    {
        XML.setDebug(false);
        DATABASE.setDebug(false);
        BUNDLE.setDebug(false);
        MANIFEST.setDebug(false);
        CONFIGURATION.setDebug(false);
    }

    // -----------------------XML---------------------
    public static boolean hasDebugXML()
    {
        // Callers test this before composing debug text, as BundleListenerImpl and BundleManager
        // do, so the string is built only when debug is on.
        return XML.hasDebug();
    }

    public static void infoXML(String message)
    {
        log.logInfo(XML, message);
    }

    public static void debugXML(String message)
    {
        // Helpers without a Throwable parameter pass null in its place.
        log.logDebug(XML, message, null);
    }

    public static void warningXML(String message)
    {
        log.logWarning(XML, message, null);
    }

    public static void errorXML(String message)
    {
        log.logError(XML, message, null);
    }

    // ----------------------Bundle---------------------
    public static boolean hasDebugBundle()
    {
        return BUNDLE.hasDebug();
    }

    public static void infoBundle(String message)
    {
        log.logInfo(BUNDLE, message);
    }

    public static void debugBundle(String message)
    {
        log.logDebug(BUNDLE, message, null);
    }

    public static void warningBundle(String message)
    {
        log.logWarning(BUNDLE, message, null);
    }

    public static void warningBundle(String message, Throwable t)
    {
        log.logWarning(BUNDLE, message, t);
    }

    // --------------------DATABASE-----------------------
    public static boolean hasDebugDatabase()
    {
        return DATABASE.hasDebug();
    }

    public static void infoDatabase(String message)
    {
        log.logInfo(DATABASE, message);
    }

    public static void debugDatabase(String message)
    {
        log.logDebug(DATABASE, message, null);
    }

    public static void warningDatabase(String message)
    {
        log.logWarning(DATABASE, message, null);
    }

    public static void errorDatabase(String message, Throwable t)
    {
        log.logError(DATABASE, message, t);
    }

    // --------------------MANIFEST-----------------------
    public static boolean hasDebugManifest()
    {
        return MANIFEST.hasDebug();
    }

    public static void infoManifest(String message)
    {
        log.logInfo(MANIFEST, message);
    }

    public static void debugManifest(String message)
    {
        log.logDebug(MANIFEST, message, null);
    }

    public static void debugManifest(String message, Throwable t)
    {
        log.logDebug(MANIFEST, message, t);
    }

    public static void warningManifest(String message, Throwable t)
    {
        log.logWarning(MANIFEST, message, t);
    }

    public static void errorManifest(String message)
    {
        log.logError(MANIFEST, message, null);
    }

    // --------------------CONFIGURATION-----------------------
    public static boolean hasDebugConfiguration()
    {
        return CONFIGURATION.hasDebug();
    }

    public static void infoConfiguration(String message)
    {
        log.logInfo(CONFIGURATION, message);
    }

    public static void debugConfiguration(String message, Throwable t)
    {
        log.logDebug(CONFIGURATION, message, t);
    }

    public static void warningConfiguration(String message, Throwable t)
    {
        log.logWarning(CONFIGURATION, message, t);
    }

    public static void errorConfiguration(String message)
    {
        log.logError(CONFIGURATION, message, null);
    }

    public static void errorConfiguration(String message, Throwable t)
    {
        log.logError(CONFIGURATION, message, t);
    }

    // --------------------additional-----------------------
    public static Logger getLogger(){
        // Returns the shared instance typed as Logger; BundleManager passes it to the bundle
        // handler it builds.
        return log;
    }

    /**
     * Sets the print level on the shared instance, so open must have run first.
     */
    public static void setPrintLevelStatic(int level){
        log.setPrintLevel(level);
    }
}
