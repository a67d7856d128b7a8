/*
 * Holds the log, trace and error text for the application container as public string constants,
 * along with a bundle name and a locale value, on a subclass of NLS. Every field is static final
 * and set from a string literal, so each is a compile-time constant that the Java compiler copies
 * into any class that reads it. Editing a value here therefore reaches other classes only once
 * they are recompiled too. Messages that take arguments mark them with numbered slots such as {0}
 * and {1}, which are filled by position, and the class keeps no mutable state.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Final class with only a private constructor, so it can be neither instantiated nor subclassed,
 * and every member is reached statically.
 */
public final class Messages extends NLS {
    
    /**
     * The dotted name points into this class's own package and is a plain literal, so moving or
     * renaming the package does not update it and both must be changed together.
     */
    public static final String BUNDLE_NAME =
        "com.zalnoren.mbs.impl.services.application.container.messages";//$NON-NLS-1$
    public static final String LOCALE = "";
    
    /**
     * Private and empty, so no code outside this class can create an instance.
     */
    private Messages() {}
    
    /**
     * One slot, the schedule id that was already taken when the new schedule was added.
     */
    public static final String DUPLICATE_SCHEDULE_ID = "The specified schedule id is already in use! The duplicated id is {0}";
    /**
     * Two slots separated by two spaces; the text before the dash is fixed, so every line built
     * from this constant carries the same prefix.
     */
    public static final String CLEAR_BUNDLE = "676:OAT::clearBundle - {0}  {1}";
    public static final String SCHEDULE_REFERENCE_REMOVED = "ScheduledApplication service reference removed: {0} ";
    /**
     * Each argument is printed on its own line, using carriage-return/line-feed pairs, and a final
     * line break ends the message.
     */
    public static final String ATTEMPT_REGISTER_SAME_LISTENER = "Atempt to register the same listener \r\n{0}\r\n{1}\r\n";
    public static final String UNEXPECTED_SCHEMA = "Unexpected schema for the {0}: {1}";
    public static final String NEW_APP_CTXT_IMPL = "newApplicationContextImpl";
    /**
     * One slot, placed at the end after the fixed prefix.
     */
    public static final String UNABLE_START_OAT = "Activator::getService - uable to startOAT {0}";
    public static final String LOAD_SCHEDULE = "Load from DB ScheduledApplication with ID {0}";
    /**
     * The single slot comes straight after the fixed prefix, so the argument is read as the
     * subject of the sentence.
     */
    public static final String BUNDLE_MISSING_APPS_XML = "OAT::readBundleMetadatas - {0} does not contain app.xml or read error";
    public static final String APP_HAS_BEEN_STOPPED = "This the application has been stopped";
    public static final String CANT_REMOVE_SCHEDULE_NO_BC = "[SCHEDULEAPP] Can not remove ScheduledAppInfo from DB. No BundleContext.";
    /**
     * The escaped double quotes put a quoted asterisk into the text, and the message has no slots.
     */
    public static final String INVALID_TOPIC = "Schedule topic is \"*\"! All topics scheduling is not allowed";
    public static final String FR_ACCESS_NOT_AVAILABLE = "FrameworkAccess service is not available unable to continue operations";
    /**
     * This and the other camel-case values such as GET_FRAMEWORK and REGISTER are single
     * identifiers with no spaces or slots, so they can be used as they are without any formatting.
     */
    public static final String CLEAR_CACHE = "clearCache";
    public static final String GET_FRAMEWORK = "getFramework";
    public static final String SAVING_SCHEDULE = "Saving ScheduledApplication with ID {0}";
    public static final String ERROR_SAVING_SCHEDULE = "[SCHEDULEAPP] Can not save ScheduledAppInfo to DB";
    /**
     * Two slots: the reference name first, then the owner it is missing from. SREF_NOT_IN_APPS_XML
     * holds the same text, but the two are separate constants, so editing one leaves the other as
     * it is.
     */
    public static final String REFERENCE_NOT_IN_APPS_XML = "Service referance with name: {0} is not declared in the apps.xml for {1}";
    public static final String PROCESSING_CONTAINER_SPECIFIC_META = "processing ContainerSpecificMetadata {0}";
    public static final String OAT_JOB2 = "OAT - job";
    /**
     * One slot, the PID of the schedule, at the end of a message that carries the [SCHEDULEAPP]
     * tag like the other schedule-storage messages.
     */
    public static final String RETRY_COUNT_LIMIT_REACHED = "[SCHEDULEAPP] Launch retry count limit reached! Removing schedule with PID: {0}";
    public static final String HAVE_CAHCED_METAS = "OAT::readBundleMetadatas - have cached metas";
    public static final String EXPORT = "export";
    public static final String INVALID_SERVICE_OBJECT = "This is not a valid Service object!";
    public static final String INVALID_DATA = "Invalid Data";
    public static final String UNABLE_ACCESS_FIELD = "Unable to access the Framework.appFramework field - possible permissions problem";
    public static final String REGISTER = "register";
    public static final String READ_UNEXPECTED_VALUE = "Read unexpected value";
    public static final String CLASSES_ARG_NULL = "The classes ARGUMENT is null";
    public static final String INACCESSIBLE_FIELD = "The Framework.appFramework field is inaccessible";
    public static final String PARSE_APPS_XML= "Parse apps.xml";
    public static final String LAUNCH_FAIL = "Launch fail - PID {0}";
    public static final String REMOVE_CONTAINER = "removeContainer";
    /**
     * Six slots in a fixed order. For example, the arguments s1, p1, t, f, true, false give
     * "ScheduledApplication: ID: s1 ; PID: p1 ; TOPIC: t ; FILTER: f ; RECURRING: true ;
     * REGISTERED: false ", with a trailing space.
     */
    public static final String TO_STRING_DETAILS = "ScheduledApplication: ID: {0} ; PID: {1} ; TOPIC: {2} ; FILTER: {3} ; RECURRING: {4} ; REGISTERED: {5} ";
    public static final String PROCESSING_SCHEDULE = "Processing schedule {0}";
    public static final String HAS_MORE_CONTAINERS= "hasMoreContainers";
    public static final String FOUND_REF = "found referance : {0}";
    public static final String ILLEGAL_KEY = "Key ({0}) is not allowed";
    public static final String OAT_JOB = "OatJob";
    public static final String D_OAT_SERVICE_IMPL = "D_OATServiceImpl";
    public static final String REG_APP = "regApp";
    /**
     * The value is the same upper-case word as the constant's own name.
     */
    public static final String TIME_STAMP = "TIME_STAMP";
    public static final String NULL_SERVICE_OBJECT = "Null is not a valid Service object!";
    public static final String UNABLE_SET_FIELD = "Unable to set the Framework.appFramework field";
    public static final String APP_HAS_TO_BE_REGISTERED_OAT = "OAT::getContext - Application has not been registered with OAT";
    public static final String GET_CONTEXT = "getContext";
    public static final String REF_NAME_NULL = "Reference name is null!";
    public static final String CANT_REMOVE_SCHEDULE_NO_DB = "[SCHEDULEAPP] Can not remove ScheduledAppInfo. No DB Service.";
    public static final String SCHEDULE_ALREADY_REMOVED = "Schedule with ID '{0}' was removed before being fully initialized! ";
    /**
     * The two slots sit side by side with no separator, so the two arguments run together; for
     * example, "took " and 42 give "took 42 miliseconds: ".
     */
    public static final String MILLISECONDS = "{0}{1} miliseconds: ";
    public static final String a = "a";
    /**
     * No slot; the trailing colon leaves whatever follows to be added after the text.
     */
    public static final String GET_RESOURCE_FW_ACC = "Get resource thought the FrameworkAccess service:";
    public static final String METADATA_EXPORT_FOUND = "[meg]Metadata::export() - FOUND!!!! {0}";
    public static final String GET_HASH_CODE = "getHashCode";
    public static final String POSTING_EVENT = "Posting event through EventAdmin: {0}";
    public static final String D_APP_CTXT_IMPL = "D_ApplicationContextImpl";
    public static final String REF_NAME_AT_INDEX_NULL = "Reference name at index {0} is null";
    public static final String STARTABLE = "startable";
    public static final String CAN_BE_STARTED = "canBeStarted";
    public static final String CHECKING_SCHEDULE = "Checking schedule {0}";
    /**
     * The first argument goes on its own tab-indented line between line breaks, and the second
     * follows the literal "ref.haveCandidate = " on the last line.
     */
    public static final String REF_HAVE_CANDIDATE = "REF\r\n\t{0}\r\nref.haveCandidate = {1}";
    public static final String ERROR_WHILE_RUNNING = "Error while running {0}";
    public static final String D_METADATA_SERVICE_LISTENER = "D_MetadataServiceListener";
    public static final String FILL_DUMPS = "FULL dumps";
    /**
     * The text states the rule itself: an asterisk may stand alone, and every other signer part
     * must be written as a key=value pair.
     */
    public static final String INVALID_SIGNER_FORM= "only * can be a part of the signer alone. Other sould be in the form 'a=b'";
    /**
     * The escaped single quotes produce a plain quoted dash, and there are no slots.
     */
    public static final String ILLEGAL_CHAR_FOUND = "\'-\' is not allowed in the middle of the chain";
    public static final String LOCATE_SERVICES = "locateServices";
    public static final String APP_BC = "Application BundleContext = {0}";
    public static final String GET_APP_BC = "getApplicationBC";
    /**
     * No slots; the whole value, prefix included, is fixed text.
     */
    public static final String UNINITIALIZED_JOB = "131:OAT$OatJob::doRun - UNINITIALIZED JOB!";
    /**
     * Five slots, printed comma-separated inside parentheses in argument order.
     */
    public static final String APP_SERV_REF_IMPL = "[meg]AppServiceReferenceImpl::AppServiceReferenceImpl({0}, {1}, {2}, {3}, {4})";
    public static final String BUNDLE_STOPPED = "The bundle of this metadata is stopping, has been stopped or has been uninstalled";
    public static final String DEL_INSTANCE_DATA = "delInstance({0}, {1})";
    public static final String UNEXPECED_POLICY_VALUE = "Unexpected \'policy\' value: {0}";
    public static final String EXCEPTION_HANDLE_EVENT = "Exception while handling event.";
    public static final String APP_STOPPED = "This the application has been stopped";
    public static final String SERVICE_EVENT = "serviceEvent";
    public static final String DUMP = "[DUMP]";
    public static final String ROOT_NODE_DEL_FAILED = "OAT::checkDB - root node delete failed, starting alternative delete";
    public static final String NULL_APP_META = "null fot ApplicationMetadata is unacceptable";
    public static final String GET_SERVICE_REF = "getServiceReferance";
    public static final String DELETE_INSTANCE= "deleteInstance";
    public static final String D_METADATA = "D_Metadata";
	/**
	 * One slot, the rejected value, shown after the sentence.
	 */
	public static final String OBJECT_ARRAYS_NOT_SUPPORTED = "Object[] arrays are not supported as arguments values. Value: {0}";
    public static final String GET_INSTANCE = "delInstance";
    public static final String UNREG_APP_DATA = "unregApp({0}";
    /**
     * Holds only the bracketed tag, so this constant carries no further description of its own.
     */
    public static final String UNEXPECTED_EXCEPTION = "[CalendarScheduler]";
    public static final String REG_APP_XML_ALREADY_PARSED = "regApp() - apps.xml of {0} have allready been parsed";
    public static final String EXC_ONLY_DUMPS = "dumping only on exceptions";
    public static final String NO_REGISTERED_APP = "No registered ApplicationDescriptor for PID {0}";
    public static final String NEW_METADATA_SERVICE_LISTENER = "newMetadataServiceListener";
    public static final String INSTANCE_ALREADY_REGISTERED = "This instance have been registered allready {0}";
    /**
     * A fixed trace line whose escaped double quotes reproduce a quoted resource path as text. The
     * string only describes the path; this class does not use it to look anything up.
     */
    public static final String XML_URL = "xml_url = bundle.getResource(\"OSGI-INF/app/apps.xml\")";
    public static final String UNEXPECTED_CARDINALITY_VALUE = "Unexpected \'cardinality\' value: {0}";
    public static final String UNABLE_CLEAR_FRAMEWORK = "Unable to clear the Framework.appFramework field";
    public static final String PIN_ENABLED = "PIN is enabled";
    /**
     * One slot after the calendar tag, for the schedule being reported.
     */
    public static final String PRINT_SCHEDULE = "[CalendarScheduler] The schedule is {0}";
    public static final String PROCESSING_METADATA = "PROCESSING Metadata {0}";
    /**
     * The single slot is wrapped in single quotes, so the offending character shows up quoted, and
     * the value ends with a trailing space.
     */
    public static final String ILLEGAL_CHAR = "\'{0}\' character is not allowed at this position ";
    public static final String DESTROY2 = "destroy";
    public static final String SERVICE_OBJ_NULL = "The service object is null";
    public static final String INCORRECT_TYPE = "Arguments contain incorrect type!";
    public static final String METADATA = "metadata";
    public static final String SERVICE_CHANGED = "serviceChanged";
    public static final String NOTIFY_INSTANCE = "norifyInstancese";
    public static final String EVENTADMIN_UNAVAILABLE = "[CalendarScheduler]EventAdmin service is unaccessable!Can't process schedules";
    /**
     * Two slots in a fixed order: the application PID first and the schedule ID second. Swapping
     * the arguments would swap the two labels, and the value ends with two spaces.
     */
    public static final String LAUNCH_APP = "Launch scheduled application PID {0} from app schedule with ID {1}  ";
    public static final String PLAMEN_WAS_HERE = "teodor was here";
    public static final String UNREGISTER = "unregister";
    public static final String GET_SELF = "getSelf";
    public static final String EQUALS = "equals";
    /**
     * No slot, and the text ends with a colon, so the subject has to be added after it.
     */
    public static final String READ_METADATA_FROM_DB_CACHE = "Readed metadata form DB cache for:";
    /**
     * Three slots, printed comma-separated inside parentheses.
     */
    public static final String NEW_INSTANCE_DATA = "newInstance({0}, {1}, {2})";
    public static final String NO_SUCH_APP_INSTANCE = "No such application instance!";
    /**
     * Two slots: {0} is the missing attribute's name, and {1} is the thing that needs it.
     */
    public static final String REQUIRED_ATTR_MISSING = "Attribute '{0}' is required for {1}";
    public static final String HAS = "has";
    /**
     * Two slots, the schedule ID first and its arguments second, with two trailing spaces.
     */
    public static final String LOADING_SCHEDULE_ARGS= "Load arguments for schedule ID {0} args: {1}  ";
    public static final String UNREG_APP = "unregApp";
    public static final String AT_LEAST_1_TAG_EXPECTED = "At least 1 {0} tag expected!";
    public static final String TRY_GET_SERVICE_REFS = "will try to get services referances: ObjectClass = {0} filter = {1}";
    public static final String REGISTER_APPLICATION = "registerApplication";
    public static final String HASH_CODE = "hashCode";
    public static final String CHECKING_TYPE = "checking type \r\n\t{0}";
    public static final String FAIL_GETTING_APPLICATION = "Fail to get ApplicationDescriptor service reference for PID: {0} ";
    public static final String ERROR_RESTERING_SERVICE_LISTENER = "Error registering calendar as service listener! ";
    /**
     * Two slots: {0} is the position, and {1} is the text, printed inside single quotes, in which
     * that position was found.
     */
    public static final String ERROR_AT_POSSITION = "Error at position {0} in \'{1}\'  ";
    public static final String CLASS_OR_BUNDLE_NULL = "class name and bundle must not be null";
    public static final String ERROR_PROCESSING_SCHEDULES = "[CalendarScheduler] Error while processing time schedules!";
    /**
     * Starts with a tab, so the line is indented; {0} comes before the fixed "::destroy" and {1}
     * after the dash.
     */
    public static final String DESTROY = "\t{0}::destroy - {1}";
    public static final String CREATE_METADATA = "createMetadata";
    public static final String CREATE_EMPTY_METAS = "create empty Metadata for class {0}";
    public static final String NEW_CONTAINER_SPEC_METADATA = "newContainerSpecificMetadata";
    /**
     * Two slots: the tag that was found first, then the tag that was expected.
     */
    public static final String INCORRECT_TAG_FOUND = "Found tag {0}, but {1} expected";
    public static final String HAVE_CANDIDATE = "{0} haveCandidate {1} ";
    public static final String APP_REF = "appref {0}";
    public static final String BUNDLE = "bundle {0}";
    public static final String DO_RUN_CS_META = "OAT$OatJob::doRun - csmeta {0}";
    public static final String NO_DB_SERVICE = "[SCHEDULEAPP] Can not load all ScheduledApplications - no DB Service.";
    public static final String REGISTER_SERVICE = "registerService";
    public static final String APP_ALREADY_REGISTERED = "This container have already registered that application";
    public static final String APP_SERV_LIS_OR_REF_NAME_NULL = "The ApplicationServiceListener or the reference name is null";
    public static final String APP_NOT_RGISTERED_SERVICE_NAME = "This application has not registed referance with name: {0}";
    public static final String LAUNCHING_FAILED = "[SCHEDULEAPP] The application schedule was not able to launch: {0}";
    public static final String LOCATE_SERVICE = "locateService";
    public static final String CREATE_INSTANCE = "createInstance";
    /**
     * Three slots, each on its own line, with the literal "generated filter:" line placed before
     * the third.
     */
    public static final String GENERATED_FILTER = "{0}\r\n{1}\r\ngenerated filter:\r\n{2}";
    public static final String ERROR_SAVING_SCHEDULE_INFO = "[SCHEDULEAPP] Can not save ScheduledAppInfo to DB";
    public static final String UNREGISTER_APPLICATION = "unregisterApplication";
    public static final String REF_NAMES_CANNOT_NULL_EMPTY = "referenceNames must not be null and must contain at least one element";
    public static final String GET_JOB = "getJob";
    public static final String NEW_INSTANCE = "newInstance";
    public static final String PROBLEM_WITH_CONTAINER = "Possible problem with a container ";
    public static final String ERROR_REMOVING_SCHEDULE = "[SCHEDULEAPP] Can not remove ScheduledAppInfo from DB";
    public static final String XML_URL_OPNE_STREAM = "xml_url.openStream()";
    public static final String OAT_ACTION_QUEUE = "OAT - ActionQueue thread";
    public static final String DEBUG_CLASSES = "DebugClasses";
    public static final String INSTANCE_ZOMBIE = "This instace is a zombie!";
    public static final String NO_BUNDLE_CONTEXT = "No main BundleContext. Bundle osgimobile is not started!";
    public static final String SREF_NOT_IN_APPS_XML = "Service referance with name: {0} is not declared in the apps.xml for {1}";
    public static final String READ_BUNDLE_METAS = "readBundleMetadatas";
    public static final String CREATE_FILTER = "createFilter";
    public static final String CANT_SAVE_SCHEDULE_INFO = "[SCHEDULEAPP] Can not save ScheduledAppInfo to DB";
    public static final String PROCESSING_SCHEDULE_PROPS = "Processing schedules time properties: {0}";
    public static final String PROBLEM_CONTAINER = "Possible problem with a container ";
    public static final String GET_STARTUP_ARGS = "getStartupArguments";
    public static final String CACHE_METAS = "cacheMetas";
    public static final String PARAMETER_NULL = "Neither of the parameters can be null";
    public static final String FAIL_GETTING_REGISTERED_APP = "Fail to get registered ApplicationDescriptor service for PID: {0} ";
    public static final String ERROR_GETTING_APPLICATION = "[SCHEDULEAPP] Error while getting ApplicationDescriptor's service reference";
    public static final String NO_SUCH_FIELD = "No such field Framework.appFramework!";
    public static final String FOUND_REFERENCE = "found referance : {0}";
    public static final String SHEDULE_UNREGISTERING = "Unregister ScheduledApplication ID {0}";
    public static final String DESTROY_UNREGISTER = "\t(0)::destroy - unregister {1} ";
    public static final String NULL_NOT_ACCEPTABLE = "Null is not an acceptable argument!";
    public static final String D_META_CONTAINER_SPECIFIC = "D_Metadata$D_ContainerSpecificMetadata";
    public static final String UNABLE_REG_SERVICE_LISTENER = "Unable to register the service listener";
    public static final String D_OAT = "D_OAT";
    public static final String DISALLOWED_MANIFEST_HEADERS = "The application bundle is not valid! It has manifest headers which are not allowed.";
    public static final String GET_CACHED_METAS = "getCachedMetas";
    public static final String APP_INSTANCE_OR_MET_CANNOT_NULL = "the application instance or ApplicationMetadata cannot be null!";
    public static final String EMPTY_DP_NAME = "Deployment package name must not be empty";
    /**
     * Three slots inside parentheses, in argument order.
     */
    public static final String REG_APP_DATA = "regApp({0}, {1}, {2})";
    public static final String ERROR_GETTING_DB = "Error while getting DB";
    public static final String DO_RUN_CONTEXT = "OAT$OatJob::doRun - context {0} {1}";
    public static final String CANT_SAVE_SCHEDULE_NO_DB = "[SCHEDULEAPP] Can not save ScheduledAppInfo: no DB Service.";
    public static final String LAUNCH_SUCCESSFUL = "Launch successful appHandle instanceID {0}";
    public static final String EXC_EXECUTING_APP_SERV_LISTENER = "An exception while executing a ApplicationServiceListener";
    public static final String BC_NOT_AVAILABLE = "Unable to aquire the BundleContext of the Application bundle! This means that the bundle is in STOPPED or UNINSTALLED state";
    public static final String CLASS_ARG_NULL = "The class argument is null";
    public static final String NO_PIN = "NO PIN - {0}";
    public static final String DEL_INSTANCE = "delInstance";
    public static final String OBJ_NOT_CONTAIN_VALID_DATA = "This object does not contain valid data";
    public static final String NO_DEFINED_REFS_IN_APP = "this application have no defined referances";
    public static final String NOTIFY_CONTAINERS = "notifyContainers";
    public static final String REF_NAME = "referenceName = {0}";
    public static final String GET_APP_METADATA= "getApplicationMetadata";
    public static final String STOP_NOT_SUPPORTED = "stop is not supported";
    /**
     * Two slots: {0} comes before "::registerService" and {1} is the registration that is being
     * added.
     */
    public static final String REG_SERVICE_ADDING = "{0}::registerService - adding registration {1}";
    public static final String SCHEDULE_ADDED = "ScheduledApplication service reference added: {0}";
	public static final String REMOVE_INSTANCE = "removeInstance";
	/**
	 * The single slot is printed on a new line after the fixed prefix and dash.
	 */
	public static final String APP_SERV_REF_IMPL2 = "[meg]AppServiceReferenceImpl::AppServiceReferenceImpl() - \r\n{0}";
	public static final String ADD_INSTANCE = "addInstance";
	public static final String GET_SERVICE_RETURNED_NULL = "ServiceFactory.getService() returns null due to error.";
	public static final String KILL_ALL = "killall";
	public static final String GET_BUNDLE = "getBundle";
	/**
	 * Two slots: the schedule ID and the event, in that order.
	 */
	public static final String HANDLING_EVENT = "Schedule_ID {0} handleEvent: {1}";
	public static final String SAVING_SCHEDULE_ARGS = "Save arguments for schedule ID {0} args: {1} ";
	public static final String TRY_GET_SERV_REFS = "will try to get services referances: ObjectClass = {0} filter = {1}";
	public static final String READ_APPS = "readed applications \r\n{0}";
	/**
	 * Five slots, with pid first and ID second, the reverse of the ID-then-PID order in
	 * TO_STRING_DETAILS, so the argument order must match each message separately.
	 */
	public static final String NEW_SCHEDULE_REGISTERED= "Register new ScheduledApplication: pid {0} ; ID: {1} ; props: {2} ; arguments: {3} ; recurring: {4}";
	public static final String ARGUMENT_NULL = "One or more arguments were null!";
	public static final String HASHCODE = "hashcode {0}";
	public static final String NAME_INTERFACE_REQUIRED = "\'name\' and \'interface\' are required attributes of ApplicationServiceReference!";
	public static final String ZOMBIE_SERVICE = "This service is a zombbie!";
	public static final String NO_META_CREATE = "regApp() - {0} has no metadata create empty one";
	public static final String SCHEDULE_UNREGISTERED = "ScheduledApplication was unregistered";
	public static final String EVENT = "EVENT {0}";
	public static final String ERROR_PROCESSING_SCHEDULE = "[CalendarScheduler] Error while processing time schedule!";
	public static final String ILLEGAL_ACTION = "Illegal action";
	public static final String NEW_APP_METADATA_IMPL = "newApplicationMetadataImpl";
	public static final String ERROR_REGISTERING_SCHEDULES = "Error registering all scheduls";
	public static final String DIGEST = "digset {0}";
	public static final String CREATE_OAT = "createOAT";
	/**
	 * Fixed prefix ending in a dash and a space, with no slot, so the detail has to come after it.
	 */
	public static final String DO_RUN = "OAT$OatJob::doRun - ";
	public static final String REMOVING_SCHEDULE = "Remove ScheduledApplication with ID {0}";
	public static final String ERROR_UNREGISTERING_SCHEDULES = "Error unregistering all scheduls!";
	public static final String SERV_REF_IS = "service referance is {0}";
	public static final String CANT_SAVE_SCHEDULE_NO_BC = "[SCHEDULEAPP] Can not save ScheduledAppInfo to DB: no BundleContext.";
	public static final String SCHEDULE_REMOVED = "Remove ScheduledApplication ID {0}";
	public static final String UNKNOUN_TYPE = "Unknown type value: {0}";
	public static final String D_CONTAINER_SPECIFIC_METADATA = "D_ContainerSpecificMetadata";
	/**
	 * Six slots, each on its own line after a label, in the order name, interface, cardinality,
	 * policy, target and internal type.
	 */
	public static final String TS_NAME = "NAME = {0}\r\nINTERFACE = {1}\r\nCARDINALITY = {2}\r\nPOLOCY = {3}\r\nTARGET = {4}\r\nINTERNAL_TYPE = {5}";
	public static final String GET_SERVICE = "getService";
	/**
	 * No slot and no trailing space, unlike PROBLEM_WITH_CONTAINER and PROBLEM_CONTAINER, which
	 * end with a space; pick whichever matches how the text will be joined.
	 */
	public static final String POSSIBLE_PROBLEM_WITH_CONTAINER = "Possible problem with a container";
}
