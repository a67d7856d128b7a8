/*
 * Provides static logging for the mapping-configuration code through one shared AbstractLogger
 * instance, created by open and released by closeLog. Two log objects, one for mapping
 * configuration and one for the parser, are created in initLogObjects and resolved by id in
 * getLogObject. The static helpers route each message to one of the two. Until open has run, log
 * is null: the helpers that call methods on it fail with NullPointerException, and only closeLog
 * checks for null.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.config;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractLogger;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;

public class Log extends AbstractLogger {

	private static final String PID = "mbs.da.xml.mapping.config.log";
	public static final String HEADER = "DA MAPPING CONFIG XML";

	/**
	 * Assigned in initLogObjects, not when the class loads, so these stay null until that method
	 * has run.
	 */
	public static ManagedLogObject MAPPING_CONFIG;
	public static ManagedLogObject MAPPING_CONFIG_PARSER;

	private static final String MAPPING_CONFIG_ID = "mapping.config";
	private static final String MAPPING_CONFIG_PARSER_ID = "mapping.config.parser";

	private static AbstractLogger log;


	public static boolean hasMeasurements;

	protected Log(BundleContext bc) {
		super(bc, PID);
	}

	/**
	 * Replaces any earlier instance without closing it, so a later closeLog only closes the newest
	 * one.
	 */
	public static void open(BundleContext bc) {
		log = new Log(bc);
	}

	@Override
	protected void initLogObjects() {
		super.initLogObjects();
		MAPPING_CONFIG = createLogObject(MAPPING_CONFIG_ID);
		MAPPING_CONFIG_PARSER = createLogObject(MAPPING_CONFIG_PARSER_ID);
	}

	/**************************************************** Service and resources methods ***************************************************/
	public static void closeLog() {
		if (log != null) {
			log.close();
		}
	}

	public static ManagedLogExt getLog() {
		return log;
	}

	/************************************************************* Measurements **********************************************************/

	public static void logMeasure(String message) {
		log.measure(message);
	}

	/**
	 * time is a two-slot buffer: the previous tick moves to time[0], the current tick goes to
	 * time[1], and the logged value is their difference. E.g. time {0, 100} with a current tick of
	 * 250 becomes {100, 250} and logs the message followed by 150. The array needs at least two
	 * elements.
	 */
	public static void measure(long[] time, String message) {
		time[0] = time[1];
		time[1] = Time.getTick();
		log.measure(message + (time[1] - time[0]));
	}

	/************************************************************* Parser ***************************************************************/

	public static boolean hasDebugParser() {
		return MAPPING_CONFIG_PARSER.hasDebug();
	}

	public static void debugParser(String message) {
		log.logDebug(MAPPING_CONFIG_PARSER, message, null);
	}

	public static void infoParser(String message) {
		log.logInfo(MAPPING_CONFIG_PARSER, message);
	}

	public static void warningParser(String message) {
		log.logWarning(MAPPING_CONFIG_PARSER, message, null);
	}

	public static void errorParser(String message, Throwable t) {
		log.logError(MAPPING_CONFIG_PARSER, message, t);
	}

	/********************************************************* Mapping configuration ******************************************************/

	public static boolean hasDebugMappingConfig() {
		return MAPPING_CONFIG.hasDebug();
	}

	public static void debugMappingConfig(String message, Throwable t) {
		log.logDebug(MAPPING_CONFIG, message, t);
	}

	public static void infoMappingConfig(String message) {
		log.logInfo(MAPPING_CONFIG, message);
	}

	public static void warningMappingConfig(String message) {
		log.logWarning(MAPPING_CONFIG, message, null);
	}

	public static void warningMappingConfig(String message, Throwable t) {
		log.logWarning(MAPPING_CONFIG, message, t);
	}

	public static void errorMappingConfig(String message, Throwable t) {
		log.logError(MAPPING_CONFIG, message, t);
	}

	/************************************************************ Other **************************************************************/

	@Override
	protected ManagedLogObject getLogObject(String id) {
		// Ids are compared with equals on the constant, so an unknown or null id falls through to
		// the superclass lookup.
		if (MAPPING_CONFIG_ID.equals(id)) {
			return MAPPING_CONFIG;
		} else if (MAPPING_CONFIG_PARSER_ID.equals(id)) {
			return MAPPING_CONFIG_PARSER;
		}

		return super.getLogObject(id);
	}

	protected String getLogHeader() {
		return HEADER;
	}

	protected void clearPropertiesDebugState() {
		MAPPING_CONFIG.setDebug(false);
	}

	/** @return Returns the log. */
	public static Logger getLogger() {
		return log;
	}

	/**
	 * @param printLevel
	 *            The printLevel to set.
	 */
	public static void setPrintLevelStatic(int printLevel) {
		// Delegates to the shared instance, so open must have run first.
		Log.log.setPrintLevel(printLevel);
	}

}
