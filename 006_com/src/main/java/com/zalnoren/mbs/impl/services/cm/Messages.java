/*
 * Declares the component's log and diagnostic texts as public string constants on an NLS subclass.
 * Each value is an English template whose {0}, {1}, {2} markers are filled in the order the
 * arguments are given. BUNDLE_NAME and LOCALE are exposed alongside the texts, and the private
 * constructor means the class is used only through its static fields.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

	/**
	 * Dotted resource name in this class's package, ending in messages.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.cm.messages";
	
	public static final String LOCALE = "";
	
	/**
	 * Takes two arguments: the event PID first, then the slow listener.
	 */
	public static final String SYNC_EVENT_UPDATE_PID = "[CM] Synchronous event PID {0} could not be delivered for the preset time, because listener {1} is very slow. Event delivery chain has been interruped.";
	/**
	 * {0} is the service being updated and {1} the properties passed to it.
	 */
	public static final String UPDATED_CALLBACK = "Calling updated of {0} with props {1}";
	public static final String END_MEASURE = "[CM] End measuring operation {0}.";
	public static final String ERROR_GETTING_PLUGINS = "[CM] Error while getting plugins!";
	/**
	 * Takes the listener as its only argument; the text also records that the listener has been
	 * blacklisted.
	 */
	public static final String COULD_NOT_NOTIFY_SYNC_LISTENER = "[CM] Synchronous listener {0} could not be notified for the preset time. Event delivery chain has been interruped and the listener has been blacklisted.";
	public static final String MEASUREMENTS_SERVICE_NOT_AVAILABLE = "[CM] Measurements service not available!";
	public static final String CONFIG_LISTENER_CALLBACK = "Calling configuration listener {0} for {1}";
	/**
	 * ManagedServiceProcessor.callBack logs this text, with the service reference of the stalled
	 * event as {0}.
	 */
	public static final String EVENT_THREAD_UPDATE_PID = "[CM] CM Event Thread could not update PID {0} for the preset time. Another thread will be run to process events.";
	public static final String COULD_NOT_INSTANTIATE_PERSISTENCE_MANAGER = "[CM] Cannot instantiate persistence manager through standard constructors!";
	public static final String COULD_NOT_GET_CUSTOM_DB = "[CONFIG ERROR] Could not get custom DB!";
	/**
	 * {0} is the shared service PID; MULTIPLESERVICEFACTORY_OBJECTS_REGISTERED follows the same
	 * pattern for factories.
	 */
	public static final String MULTIPLE_MANAGEDSERVICES_REGISTERED = "[CM] Multiple ManagedServices registered with the same service PID: {0}. Will update all of them.";
	public static final String LIST_CONFIGS = "Listing configuration for filter {0}";
	public static final String CREATE_FACTORY_CONFIG = "Creating factory configuration with fpid {0}";
	public static final String START_MEASURE = "[CM] Start measuring operation {0}.";
	public static final String INCORRECT_OPERATION_TYPE = "Incorrect operation type: {0}";
	public static final String MEASUREMENT_ERROR = "[CM] Error while calling measurements for {0}.";
	public static final String CONFIG_PLUGIN_CALLBACK = "Calling configuration plugin {0} with props {1}";
	public static final String MULTIPLESERVICEFACTORY_OBJECTS_REGISTERED = "[CM] Multiple ManagedServiceFactory objects registered with the same service PID: {0}. Will update all of them.";
	public static final String ERROR_UNGET_DB = "[CM] Error ungetting db {0}!";
	public static final String PERSISTENCE_MANAGER_NOT_FOUND = "[CM] No persistence manager is found!";
	public static final String CM_EVENT_THREAD = "CM Event Thread";
	public static final String DELETED_CALLBACK = "Calling deleted of {0} for pid {1}";
	public static final String ERROR_READING_SERVICE_FILE = "[CM] Error reading service file {0}!";
	public static final String IOEXCEPTION_SETTING_BUNDLE_LOCATION = "[CM]IOException while setting bundle location!";
	/**
	 * Three arguments: the service, then the pid, then the properties.
	 */
	public static final String UPDATED_CALLBACK_FACTORY = "Calling updated of {0} with pid {1} & props {2}";
	public static final String ERR_CONFIG_DELETED = "Error deleting configuration {0}!";
	public static final String ERROR_CALL_MANAGEDSERVICE = "[CM]Error while calling back ManagedService[Factory]. Configuration's PID is {0}";
	/**
	 * Same wording as the literal that ManagedServiceProcessor passes to its logger when storing a
	 * configuration fails during a callback.
	 */
	public static final String ERROR_STORING_CONFIGURATION = "[CM] Error while storing configuration with PID: {0}";
	/**
	 * Five arguments in this order: PID, factory PID, bundle location, state and properties. Each
	 * goes on its own CRLF-ended line, and a blank line follows.
	 */
	public static final String TO_STRING_MESSAGE = "\r\nPID: {0}\r\nFactory PID: {1}\r\nBundle Location: {2}\r\nState: {3}\r\nProps: {4}\r\n\r\n";
	public static final String ERROR_CREATING_PERSISTENCE_MANAGER_FROM_CLASS = "Error initializing the custom PersistenceManager!";
	public static final String DB_UNAVAILABLE = "DB unavailable!";
	public static final String ERROR_DELIVER_EVENT = "[CM] Error while delivering synchronous event";
	/**
	 * {0} is the bundle location and {1} the configuration location.
	 */
	public static final String LOCATIONS_DONT_MATCH = "[CM] Bundle and Configuration locations don't match: Bundle location is {0}, configuration location is {1}";
	public static final String CREATE_CONFIG_PID = "Creating configuration with pid {0}";
	public static final String PERSISTENCE_MANAGER_SET = "[CM] Persistent manager is set - {0}!";
	public static final String PROPERTIES_CONTAIN_INCORRECT_TYPE = "Properties contain incorrect type!";
	public static final String ERROR_SAVING_MEASUREMENT_RESULTS = "[CM] Error saving measurement results to file.";
	public static final String TRACKING_CONFIG_LISTENERS = "[CM] Tracking Configuration Listener: sref={0}";
	public static final String TRACKING_SYNC_CONFIG_LISTENERS = "[CM] Tracking Synchronous Configuration Listener: sref={0}";
	public static final String CREATE_CONFIG_PID_LOC = "Creating configuration with pid {0}, location {1}";

    /**
     * Private, so the class is never instantiated.
     */
    private Messages() {
    }

}
