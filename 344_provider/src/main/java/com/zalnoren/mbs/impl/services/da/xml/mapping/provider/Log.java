/*
 * Static facade over a single AbstractLogger instance, with one log object for the provider and
 * one for its parser. The logging methods all dereference the static log field or the static log
 * objects. The field is null until open creates the logger, and the log objects are assigned in
 * initLogObjects. closeLog closes the logger but leaves the field set. The measure helpers write
 * elapsed ticks through the logger's measurement output.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractLogger;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;

/**
 * Logger of the XML mapping provider
 */
public class Log extends AbstractLogger
{
    /**
     * Handed with the bundle context to the AbstractLogger constructor.
     */
    private static final String PID = "mbs.da.xml.mapping.provider.log";
    public static final String HEADER = "DA MAPPING XML";

    /**
     * Public and mutable; initLogObjects assigns it, the debug checks read it, and GeneralUtility
     * passes it to DAConvert.
     */
    public static ManagedLogObject MAPPING_PROVIDER;
    public static ManagedLogObject MAPPING_PROVIDER_PARSER;

    private static final String MAPPING_PROVIDER_ID = "mapping.provider";
    private static final String MAPPING_PROVIDER_PARSER_ID = "mapping.provider.parser";

    private static AbstractLogger log;

    public static boolean hasMeasurements;

    protected Log(BundleContext bc)
    {
        super(bc, PID);
    }

    /**
     * Each call creates a new logger and replaces the previous reference.
     */
    public static void open(BundleContext bc)
    {
        log = new Log(bc);
    }

    @Override
    protected void initLogObjects()
    {
        super.initLogObjects();
        MAPPING_PROVIDER = createLogObject(MAPPING_PROVIDER_ID);
        MAPPING_PROVIDER_PARSER = createLogObject(MAPPING_PROVIDER_PARSER_ID);
    }

    public static void closeLog()
    {
        // Guards only against open never having been called; after closing, the field still holds
        // the closed logger.
        if (log != null)
        {
            log.close();
        }
    }

    public static ManagedLogExt getLog()
    {
        return log;
    }

    public static void logMeasure(String message)
    {
        log.measure(message);
    }

    /**
     * Logs the message followed by the ticks elapsed since the previous measurement
     * 
     * @param time holds the previous tick at index 0 and the current one at index 1
     * @param message
     */
    public static void measure(long[] time, String message)
    {
        // The array must have at least two elements. For example, with time {100, 250} and a
        // current tick of 400, time becomes {250, 400} and the logged text ends with 150.
        time[0] = time[1];
        time[1] = Time.getTick();
        log.measure(message + (time[1] - time[0]));
    }

    /**
     * Throws NullPointerException if called before initLogObjects has assigned the parser log
     * object.
     */
    public static boolean hasDebugParser()
    {
        return MAPPING_PROVIDER_PARSER.hasDebug();
    }

    public static void debugParser(String message)
    {
        log.logDebug(MAPPING_PROVIDER_PARSER, message, null);
    }

    public static void debugParser(String message, Throwable t)
    {
        log.logDebug(MAPPING_PROVIDER_PARSER, message, t);
    }

    public static void infoParser(String message)
    {
        log.logInfo(MAPPING_PROVIDER_PARSER, message);
    }

    public static void warningParser(String message)
    {
        log.logWarning(MAPPING_PROVIDER_PARSER, message, null);
    }

    public static void errorParser(String message, Throwable t)
    {
        log.logError(MAPPING_PROVIDER_PARSER, message, t);
    }

    public static boolean hasDebugMappingProvider()
    {
        return MAPPING_PROVIDER.hasDebug();
    }

    public static void debugMappingProvider(String message)
    {
        log.logDebug(MAPPING_PROVIDER, message, null);
    }

    public static void debugMappingProvider(String message, Throwable t)
    {
        log.logDebug(MAPPING_PROVIDER, message, t);
    }

    public static void infoMappingProvider(String message)
    {
        log.logInfo(MAPPING_PROVIDER, message);
    }

    public static void warningMappingProvider(String message)
    {
        log.logWarning(MAPPING_PROVIDER, message, null);
    }

    public static void warningMappingProvider(String message, Throwable t)
    {
        log.logWarning(MAPPING_PROVIDER, message, t);
    }

    public static void errorMappingProvider(String message, Throwable t)
    {
        log.logError(MAPPING_PROVIDER, message, t);
    }

    @Override
    protected ManagedLogObject getLogObject(String id)
    {
        // Only the provider id is answered here; the parser id and any other id fall through to
        // the superclass lookup.
        if (MAPPING_PROVIDER_ID.equals(id))
        {
            return MAPPING_PROVIDER;
        }
        return super.getLogObject(id);
    }

    protected String getLogHeader()
    {
        return HEADER;
    }

    protected void clearPropertiesDebugState()
    {
        // Resets only the provider object's debug flag; the parser object's flag is left as it
        // was.
        MAPPING_PROVIDER.setDebug(false);
    }

    public static Logger getLogger()
    {
        return log;
    }

    /**
     * Static wrapper so callers without an instance can change the print level of the shared
     * logger.
     */
    public static void setPrintLevelStatic(int level)
    {
        log.setPrintLevel(level);
    }
}
