/*
 * Message patterns for the loader package. The {} placeholders are filled by the SLF4J logger in
 * ConfigLoader, in the order the arguments are passed.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Externalized strings used in the <code>com.zalnoren.mbs.impl.services.cm.loader</code> package.
 */
public final class Messages extends NLS {

    /**
     * Name of the localization properties file.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.cm.loader.messages"; //$NON-NLS-1$

    /**
     * Locale ID of the properties.
     */
    public static final String LOCALE = "";

    /**
     * Arguments are the factory PID, the file name and the mapped PID.
     */
    public static final String FOUND_MAPPING = "Found mapping for {}/{} to PID {}";
    public static final String PROCESSING_FOLDERS = "Processing configuration folders: {} ";
    public static final String ERR_PROCESSING_FOLDER = "Error processing configuration folders";
    public static final String ERR_CACHE_LOAD = "Error loading cache";
    /**
     * Filled with the PID first, then the factory PID, which may be null.
     */
    public static final String PID_FOR_DELETION = "Configuration with PID {}, Factory PID {} set for deletion";
    public static final String ERR_PROCESSING_FILE = "Error processing file {}";
    public static final String ERR_CACHE_SAVE = "Error saving cache";
    /**
     * ConfigLoader appends the exception after PID and data; SLF4J logs a trailing Throwable as
     * the stack trace.
     */
    public static final String ERR_APPLY_PID = "Error applying configuration for PID {}, data {}";
    public static final String ERR_LOADING_FILE = "Error loading file {}";

    /**
     * Private so that only the constants are used.
     */
    private Messages() {
        super();
    }

}
