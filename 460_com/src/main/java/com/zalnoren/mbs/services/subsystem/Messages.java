/*
 * Holds the message templates that SubsystemScopedServiceFactory formats with NLS.fmt for its
 * debug and error log lines, where {0} and {1} are filled from the arguments in order.
 */
package com.zalnoren.mbs.services.subsystem;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

    public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.subsystem.messages"; //$NON-NLS-1$
    
    public static final String LOCALE = "";

    /**
     * {0} receives the name;version list built by SubsystemScopedServiceFactory.toString, which
     * stays null when debug logging was off at the first check, and {1} receives the chosen scope
     * subsystem.
     */
    public static final String THE_CHOSEN_SUBSYSTEM = "The chosen subsystem from the list {0} is {1}";
    public static final String THE_REMOVED_SERVICE_INSTANCE = "The removed service instance for subsystem {0} is {1}";
    public static final String THE_FOUND_SUBSYSTEMS = "The found subsystems are {0} ";
    public static final String THE_CREATED_SERVICE_INSTANCE = "The created service instance for subsystem {0} is {1}";
    public static final String ERROR_CREATING_SCOPED_SERVICE_INSTANCE = "Error creating scoped service instance for {0}";
    public static final String THE_FOUND_SERVICE_INSTANCE = "The found service instance for subsystem {0} is {1}";
    public static final String ERROR_GETTING_SCOPED_SUBSYSTEM = "Error getting scoped subsystem from {0}";
    public static final String THE_BUNDLE_FOR_SUBSYSTEM_SCOPED_FACTORY = "The bundle for the SubsystemScopedServiceFactory is {0}";

	/**
	 * The private constructor keeps the class from being instantiated, because it only holds
	 * constants.
	 */
	private Messages() {}
}
