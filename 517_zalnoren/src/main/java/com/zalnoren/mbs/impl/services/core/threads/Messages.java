package com.zalnoren.mbs.impl.services.core.threads;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * UI messages
 */
public final class Messages extends NLS {

    /**
     * Both parts are literals, so the joined value is still a compile-time constant. Callers
     * compile this value into their own classes, so changing it means recompiling every class that
     * reads it.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.core.threads."
            + "messages";//$NON-NLS-1$

    /**
     * Like every public static final String here, this value is copied into calling classes at
     * compile time. Editing it affects callers only after they are recompiled.
     */
    public static final String LOCALE = "";//$NON-NLS-1$

    /**
     * The constructor is private and the class is final, so nothing outside this class can create
     * or subclass it. The class only holds its constant fields. The texts that contain {0}, {1}
     * and so on expect that many arguments from the code that formats them. Keep those indexes
     * unchanged when editing the wording.
     */
    private Messages() {
        // to ban instantiation of the class
    }

    /**
     * Start Level Service is not available!
     */
    public static final String START_LEVEL_SERVICE_NOT_AVAILABLE = "Start Level Service is not available!";

    /**
     * Resource Requirements of Bundle:
     */
    public static final String RESOURCE_REQUIREMENT = "Resource Requirements of Bundle: ";

    /**
     * Allow bundles resolving for any bundle(s) matching the given filter.It could be bundle ID; an
     * LDAP filter, that is used to match against bundle manifest headers,or a substring match
     * against the bundle symbolic name or location.
     */
    public static final String ALLOW_BUNDLES_RESOLVING = "Allow bundles resolving for any bundle(s) matching the given filter.It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Enters the specified group
     */
    public static final String ENTER_SPECIFIED_GROUP = "Enters the specified group";

    /**
     * Cannot backup data to {0}
     */
    public static final String CANNOT_BACKUP_DATA = "Cannot backup data to {0}";

    /**
     * Services used by bundle with ID {0}
     */
    public static final String SERVICES_USED_BY_BUNDLE_ID = "Services used by bundle with ID {0}";

    /**
     * Prints the manifest by bundle IDs interval
     */
    public static final String PRINT_MANIFEST_BUNDLES_IDS_INTERVAL = "Prints the manifest by bundle IDs interval";

    /**
     * Starts the bundle(s) matching the given filter.It could be an LDAP filter, that is used to
     * match against bundle manifest headers,or a substring match against the bundle symbolic name
     * or location.
     */
    public static final String START_BUNDLE_SPECIFIED_URL = "Starts the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Starts all bundles within the specified interval
     */
    public static final String START_BUNDLES_SPECIFIED_INTERVAL = "Starts all bundles within the specified interval";

    /**
     * [Threadpool] START Running: {0}
     */
    public static final String EX_START = "[Threadpool] START Running: {0}";

    /**
     * Bundle ID
     */
    public static final String BUNDLE_ID = "Bundle ID";

    /**
     * All bundles resolved successfully.
     */
    public static final String RESOLVE_SUCCESS = "All bundles resolved successfully.";

    /**
     * The location of the script for typing
     */
    public static final String LOCATION_SCRIPT_TYPING = "The location of the script for typing";

    /**
     * Service ID
     */
    public static final String SERVICE_ID_1 = "Service ID";

    /**
     * Start level of framework was set to {0}
     */
    public static final String FW_START_LEVEL_SET = "Start level of framework was set to {0}";

    /**
     * Framework Vendor
     */
    public static final String FW_VENDOR = "Framework Vendor";

    /**
     * The value must be between 2 and 10.
     */
    public static final String VALUE_BETWEEN_2_AND_10 = "The value must be between 2 and 10.";

    /**
     * Time period must be positive!
     */
    public static final String TIME_PERIOD_MUST_BE_POSITIVE = "Time period must be positive!";

    /**
     * Shows all objects living in a MemorySpace and the objects, which hold references to them
     */
    public static final String SHOW_OBJECTS_LIVING_MEMORYSPACE_HOLD_REF = "Shows all objects living in a MemorySpace and the objects, which hold references to them";

    /**
     * Sorts the bundles in reverse order according to the sorting parameters
     */
    public static final String SORT_BUNDLES_REVERSE = "Sorts the bundles in reverse order according to the sorting parameters";

    /**
     * Symbolic name parameter missing or too many parameters entered
     */
    public static final String MISSING_OR_TOO_MANY_PARAMS = "Symbolic name parameter missing or too many parameters entered";

    /**
     * There are no handlers
     */
    public static final String DRIVER_NO_HANDLERS = "There are no handlers";

    /**
     * Shows all objects living in a MemorySpace and the objects, which hold references to them
     */
    public static final String SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE_AND_OBJECTS_HOLDING_THEM = "Shows all objects living in a MemorySpace and the objects, which hold references to them";

    /**
     * <<Use \"help group_name\" to get real help message.>>
     */
    public static final String LAZY_DESCR = "<<Use \"help group_name\" to get real help message.>>";

    /**
     * This is a zombie!
     */
    public static final String ZOMBIE = "This is a zombie!";

    /**
     * Prints all registered group names
     */
    public static final String PRINT_ALL_REGISTERED_GROUP_NAMES = "Prints all registered group names";

    /**
     * Refreshes packages of all bundles in the framework.
     */
    public static final String REFRESH_ALL_FW_PACKAGES = "Refreshes packages of all bundles in the framework.";

    /**
     * Updates the bundle with the specified ID from the specified location
     */
    public static final String UPDATE_BUNDLE_SPECIFIED_ID_FROM_LOCATION = "Updates the bundle with the specified ID from the specified location";

    /**
     * Location
     */
    public static final String LOCATION = "Location";

    /**
     * Unknown command!
     */
    public static final String UNKNOWN_COMMAND = "Unknown command!";

    /**
     * Missing BID parameter, or too many parameters entered!
     */
    public static final String MISSING_OR_TOO_MANY_PARAMS_2 = "Missing BID parameter, or too many parameters entered!";

    /**
     * [ThreadPool Manager]\r\nException while executing: \r\nNAME: {0} \r\nJOB: {1} \r\n {2}
     */
    public static final String EXEPTION_EXECUTING_JOB = "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0} \r\nJOB: {1} \r\n {2}";

    /**
     * Removing Service Listener ...
     */
    public static final String REMOVING_SERVICE_LISTENER = "Removing Service Listener ...";

    /**
     * Retrieves start level of the framework
     */
    public static final String RETRIEVE_START_LEVEL_FW = "Retrieves start level of the framework";

    /**
     * Expiration Time
     */
    public static final String EXPIRATION_TIME = "Expiration Time";

    /**
     * UPDATED
     */
    public static final String UPDATED = "UPDATED";

    /**
     * Prints the manifest headers
     */
    public static final String PRINT_MANIFEST_HEADERS = "Prints the manifest headers";

    /**
     * Restarts the bundles with the specified IDs
     */
    public static final String RESTART_BUNDLE_SPECIFIED_ID = "Restarts the bundles with the specified IDs";

    /**
     * Enter the SYSTEM group.
     */
    public static final String ENTER_SYSTEM_GROUP = "Enter the SYSTEM group.";

    /**
     * Imported Packages
     */
    public static final String IMPORTED_PACKAGES = "Imported Packages";

    /**
     * Host Bundles
     */
    public static final String HOST_BUNDLES = "Host Bundles";

    /**
     * Debug for Packages
     */
    public static final String DEBUG_PACKAGES = "Debug for Packages";

    /**
     * Debug for Comms Module
     */
    public static final String DEBUG_COMMS_MODULE = "Debug for Comms Module";

    /**
     * Resolves the specified bundle or bundles
     */
    public static final String RESOLVE_SPECIFIED_BUNDLE = "Resolves the specified bundle or bundles";

    /**
     * Start Level of bundle {0} is {1}
     */
    public static final String BUNDLE_START_LEVEL = "Start Level of bundle {0} is {1}";

    /**
     * Service Event has occurred.
     */
    public static final String SERVICE_EVENT_OCCURED = "Service Event has occurred.";

    /**
     * Holds the Framework information commands
     */
    public static final String HOLD_FW_INFO_COMMANDS = "Holds the Framework information commands";

    /**
     * To threadpool queue: {0}, queue size: {1}
     */
    public static final String QUEUE = "To threadpool queue: {0}, queue size: {1}";

    /**
     * Maximum Priority
     */
    public static final String MAX_PRIORITY = "Maximum Priority";

    /**
     * Product Version
     */
    public static final String PRODUCT_VERSION = "Product Version";

    /**
     * Prints info for all packages in the framework.
     */
    public static final String PRINT_INFO_ALL_PACKAGES = "Prints info for all packages in the framework.";

    /**
     * OS Version
     */
    public static final String OS_VERSION = "OS Version";

    /**
     * Keeps the data files of the bundles
     */
    public static final String KEEP_BUNDLE_DATA_FILES = "Keeps the data files of the bundles";

    /**
     * Prints the server's JVM classpath
     */
    public static final String SERVER_JVM_CLASSPATH = "Prints the server's JVM classpath";

    /**
     * Holds the base Framework administration commands
     */
    public static final String HOLD_BASE_FW_ADMINISTRATION_COMMANDS = "Holds the base Framework administration commands";

    /**
     * Changes start level of the framework to the specified level
     */
    public static final String CHANGE_START_LEVEL_FW_SPECIFIED_LEVEL = "Changes start level of the framework to the specified level";

    /**
     * Prints the description messages
     */
    public static final String PRINT_DESCRIPTION_MESSAGE = "Prints the description messages";

    /**
     * Missing URL parameter for bundle install!
     */
    public static final String NO_BUNDLE_URL_INSTALLING = "Missing URL parameter for bundle install!";

    /**
     * new Job !!!
     */
    public static final String NEW_JOB = "new Job !!!";

    /**
     * Changes all debug states
     */
    public static final String CHANGE_ALL_DEBUG_STATES = "Changes all debug states";

    /**
     * Event Type:
     */
    public static final String EVENT_TYPE = "Event Type:  ";

    /**
     * Illegal argument passed : {0}
     */
    public static final String ILLEGAL_ARGUMENT_PASSED = "Illegal argument passed : {0}";

    /**
     * Holds the commands for dealing with backup admin
     */
    public static final String BACKUP_GROUP_HELP = "Holds the commands for dealing with backup admin";

    /**
     * INSTALLED
     */
    public static final String INSTALLED = "INSTALLED";

    /**
     * Priority {0}
     */
    public static final String PRIORITY = "Priority {0}";

    /**
     * There are no command descriptions for the group with name
     */
    public static final String NO_COMMAND_DESCRIPTIONS_FOR_GROUP_NAME = "There are no command descriptions for the group with name ";

    /**
     * Packages Information:
     */
    public static final String PACKAGES_INFO = "Packages Information:";

    /**
     * INFO
     */
    public static final String INFO = "INFO";

    /**
     * Type &lt;help system&gt; if you want to see the system commands help.
     */
    public static final String TYPE_SYSTEM_HELP = "Type <help system> if you want to see the system commands help.";

    /**
     * Framework exception: Cannot install {0} bundle!
     */
    public static final String FWEXCEPTION_CANNOT_INSTALL_BUNDLE = "Framework exception: Cannot install {0} bundle!";

    /**
     * {0} was installed. Bundle ID is {1}
     */
    public static final String BUNDLE_INSTALLED = "{0} was installed. Bundle ID is {1}";

    /**
     * Changes the framework listener state
     */
    public static final String CHANGE_FW_LISTENER_STATE = "Changes the framework listener state";

    /**
     * Jar Name
     */
    public static final String JAR_NAME = "Jar Name";

    /**
     * STOPPING
     */
    public static final String STOPPING = "STOPPING";

    /**
     * Changes start level of the specified bundle to the specified level
     */
    public static final String CHANGE_START_LEVEL_SPECIFIED_BUNDLE_SPECIFIED_LEVEL = "Changes start level of the specified bundle to the specified level";

    /**
     * Displays all available bundle info
     */
    public static final String DISPLAY_AVAILABLE_BUNDLE_INFO = "Displays all available bundle info";

    /**
     * Sorts the bundles by ID
     */
    public static final String SORT_BY_ID = "Sorts the bundles by ID";

    /**
     * Framework Console
     */
    public static final String FW_CONSOLE = "Framework Console";

    /**
     * Changes the bundle listener state
     */
    public static final String CHANGE_BUNDLE_LISTENER_STATE = "Changes the bundle listener state";

    /**
     * Attribute
     */
    public static final String ATTRIBUTE = "Attribute";

    /**
     * Package Admin Service is not available!
     */
    public static final String PACKAGE_ADMIN_NOT_AVAILABLE = "Package Admin Service is not available!";

    /**
     * Prints the service registration properties
     */
    public static final String PRINT_SERVICE_REGISTRATION_PROPERTIES = "Prints the service registration properties";

    /**
     * Prints the resources for the specified bundles' IDs
     */
    public static final String PRINT_RESOURCES_SPECIFIED_BUNDLE_ID = "Prints the resources for the specified bundles' IDs";

    /**
     * [Timer] - Error while notifying:\r\n{0}
     */
    public static final String ERROR_NOTIFYING = "[Timer] - Error while notifying:\r\n{0}";

    /**
     * Prints the help message for the current command group or the help message of the optional
     * parameter group name. Type help? for more details.
     */
    public static final String PRINT_HELP_MESSAGE = "Prints the help message for the current command group or the help message of the optional parameter group name. Type help? for more details.";

    /**
     * Sorts the bundles by location
     */
    public static final String SORT_BY_LOCATION = "Sorts the bundles by location";

    /**
     * Clears storage garbage
     */
    public static final String CLEAR_STORAGE_GARBAGE = "Clears storage garbage";

    /**
     * Reads and executes scripts
     */
    public static final String READ_EXECUTE_SCRIPTS = "Reads and executes scripts";

    /**
     * Prints the help message for the current group.
     */
    public static final String PRINT_HELP_MESSAGE_CURRENT_GROUP = "Prints the help message for the current group.";

    /**
     * Error. At least one parameter is required
     */
    public static final String ERROR_PARAMS_REQUIRED = "Error. At least one parameter is required";

    /**
     * Gets the last restore operation status from backup admin
     */
    public static final String LAST_RESTORE_STATUS = "Gets the last restore operation status from backup admin";

    /**
     * Required Bundles
     */
    public static final String REQUIRED_BUNDLES = "Required Bundles";

    /**
     * There are no system properties which match the specified filter.
     */
    public static final String NO_SYSTEM_PROPERTY_MATCH_SPECIFIED_FILTER = "There are no system properties which match the specified filter.";

    /**
     * Debug for Security Intermediate
     */
    public static final String DEBUG_SECURITY_INTERMEDIATE = "Debug for Security Intermediate";

    /**
     * Bundles:
     */
    public static final String BUNDLES = "Bundles:";

    /**
     * UNREGISTERING
     */
    public static final String UNREGISTERED = "UNREGISTERING";

    /**
     * Starts the bundles after the installation
     */
    public static final String START_BUNDLES_AFTER_INSTALLATION = "Starts the bundles after the installation";

    /**
     * Prints all commands in the current group
     */
    public static final String PRINT_ALL_COMMANDS_CURRENT_GROUP = "Prints all commands in the current group";

    /**
     * Prints JVM system properties
     */
    public static final String PRINT_JVM_SYSTEM_PROPERTIES = "Prints JVM system properties";

    /**
     * No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!
     */
    public static final String NO_BUNDLE_PATTERN = "No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!";

    /**
     * State
     */
    public static final String STATE = "State";

    /**
     * Displays available info for the bundles with the specified IDs
     */
    public static final String DISPLAY_INFO_BUNDLE_SPECIFIED_ID = "Displays available info for the bundles with the specified IDs";

    /**
     * Starts a transaction
     */
    public static final String START_TRANSACTION = "Starts a transaction";

    /**
     * activation policy
     */
    public static final String ACIVATION_POLICY = "activation policy";

    /**
     * Resolves any bundle(s) matching the given filter.It could be an LDAP filter, that is used to
     * match against bundle manifest headers,or a substring match against the bundle symbolic name
     * or location.
     */
    public static final String LIST_BUNDLE_IDS_TO_RESOLVE_URL = "Resolves any bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Incorrect parameter value : {0}!
     */
    public static final String INCORRECT_PARAMETER_VALUE = "Incorrect parameter value : {0}!";

    /**
     * Enables or disables operations on system bundles
     */
    public static final String ENABLE_DISABLE_OPERATIONS_SYSTEM_BUNDLES = "Enables or disables operations on system bundles";

    /**
     * Shows info for the Remnants memory space
     */
    public static final String SHOW_REMNANTS_MEMORY_SPACE_INFO = "Shows info for the Remnants memory space";

    /**
     * Prints the service with the specified id
     */
    public static final String PRINT_SERVICE_WITH_SPECIFIED_ID = "Prints the service with the specified id";

    /**
     * Normal Priority
     */
    public static final String NORMAL_PRIORITY = "Normal Priority";

    /**
     * Refreshes packages of bundle(s) matching the given filter.It could be an LDAP filter, that is
     * used to match against bundle manifest headers,or a substring match against the bundle
     * symbolic name or location.
     */
    public static final String REFRESH_PACKAGES_SPECIFIED_BUNDLE_URL = "Refreshes packages of bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location. ";

    /**
     * Unsupported commands format!
     */
    public static final String UNSUPPORTED_COMMAND_FORMAT = "  Unsupported commands format!";

    /**
     * Exits the JVM process
     */
    public static final String EXIT_JVM_PROCESS = "Exits the JVM process";

    /**
     * The operation is complete.
     */
    public static final String OPERATION_COMPLETE = "The operation is complete.";

    /**
     * [group.]cmd [params]& Executes the command in background mode
     */
    public static final String GROUP_CMD_EXECUTE_COMMAND_BACKGROUND_MODE = "[group.]cmd [params]&      Executes the command in background mode";

    /**
     * The specified group could not be found: {0}
     */
    public static final String SPECIFIED_GROUP_COULD_NOT_BE_FOUND = "The specified group could not be found: {0}";

    /**
     * Bundle {0} updated.
     */
    public static final String BUNDLE_UPDATE = "Bundle {0} updated.";

    /**
     * Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided,
     * general memory info will is displayed
     */
    public static final String LIST_MEMORY_SEGMENTS_BUNDLE_MEMORYSPACE = "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed";

    /**
     * Lists all properties which end with the specified NAME
     */
    public static final String LIST_ALL_PROPERTIES_ENDING_SPECIFIED_NAME = "Lists all properties which end with the specified NAME";

    /**
     * Prints the manifest by bundles' IDs
     */
    public static final String PRINT_MANIFEST_BUNDLE_ID = "Prints the manifest by bundles' IDs";

    /**
     * Prints the command shortcuts
     */
    public static final String PRINT_COMMAND_SHORTCUT = "Prints the command shortcuts";

    /**
     * Unrecognized option :
     */
    public static final String UNRECOGNIZED_OPTION = "Unrecognized option : ";

    /**
     * Disable bundles resolving
     */
    public static final String DISABLE_BUNDLE_RESOLVING = "Disable bundles resolving";

    /**
     * Prints the information in the specified location
     */
    public static final String PRINT_INFO_SPECIFIED_LOCATION = "Prints the information in the specified location";

    /**
     * Loads properties from the specified file
     */
    public static final String LOAD_PROPERTIES_SPECIFIED_FILE = "Loads properties from the specified file";

    /**
     * Disables the operations on system bundles
     */
    public static final String DISABLE_OPERATIONS = "Disables the operations on system bundles";

    /**
     * Debug for Start Level Service
     */
    public static final String DEBUG_START_LEVEL_SERVICE = "Debug for Start Level Service";

    /**
     * Fake service object
     */
    public static final String FAKE_SERVICE_OBJECT = "Fake service object";

    /**
     * Subscribed!
     */
    public static final String DRIVER_ACTION_SUBSCRIBED = "Subscribed!";

    /**
     * Package Name
     */
    public static final String PACKAGE_NAME = "Package Name";

    /**
     * Job {0} is taking too much time: executing for {1} seconds.
     */
    public static final String JOB_TAKING_TOO_MUCH_TIME = "Job {0} is taking too much time: executing for {1} seconds.";

    /**
     * Specifies capability namespace
     */
    public static final String SPECIFY_NAMESPACE = "Specifies capability namespace";

    /**
     * Prints information about the current transaction
     */
    public static final String PRINT_INFO_CURRENT_TRANSACTION = "Prints information about the current transaction";

    /**
     * A handler with same topic and filter already exists!
     */
    public static final String DRIVER_HANDLER_EXISTS = "A handler with same topic and filter already exists!";

    /**
     * Framework Security State
     */
    public static final String FW_SECURITY_STATE = "Framework Security State";

    /**
     * Used memory is: {0}
     */
    public static final String USED_MEMORY = "Used memory is: {0}";

    /**
     * ServiceFactory is currently off!
     */
    public static final String SERVICE_FACTORY_OFF = "ServiceFactory is currently off!";

    /**
     * There are no commands supported by the group with name {0}
     */
    public static final String NO_COMMANDS_SUPPORTED_BY_GROUP_NAME = "There are no commands supported by the group with name {0} ";

    /**
     * Lists all registered services
     */
    public static final String LIST_REGISTERED_SERVICES = "Lists all registered services";

    /**
     * Required By:
     */
    public static final String REQUIRED_BY = "  Required By: ";

    /**
     * Debug for Framework
     */
    public static final String DEBUG_FW = "Debug for Framework";

    /**
     * Adding Bundle Listener ...
     */
    public static final String ADDING_BUNDLE_LISTENER = "Adding Bundle Listener ...";

    /**
     * Prints the resources for the specified bundles' URLs
     */
    public static final String PRINT_RESOURCES_SPECIFIED_BUNDLE_URL = "Prints the resources for the specified bundles' URLs";

    /**
     * Changes all service, bundle and framework listener states
     */
    public static final String CHANGE_ALL_STATES = "Changes all service, bundle and framework listener states";

    /**
     * Provides basic commands for dealing with transactions
     */
    public static final String PROVIDES_BASIC_COMMAND_TRANSACTIONS = "Provides basic commands for dealing with transactions";

    /**
     * [ThreadPool Manager] - Idle Thread
     */
    public static final String EX_IDLE_THREAD = "[ThreadPool Manager] - Idle Thread";

    /**
     * Incorrect option {0}!
     */
    public static final String INCORRECT_OPTION = "Incorrect option {0}!";

    /**
     * You must specify a service name
     */
    public static final String SPECIFY_SERVICE_NAME = "You must specify a service name";

    /**
     * Gets the last backup operation status from backup admin
     */
    public static final String LAST_BACKUP_STATUS = "Gets the last backup operation status from backup admin";

    /**
     * Resource management is disabled.
     */
    public static final String ERSOURCE_MANAGEMENT_DISABLED = "Resource management is disabled.";

    /**
     * Service with ID
     */
    public static final String SERVICE_ID = "Service with ID ";

    /**
     * Manifest headers for bundle with location {0}:
     */
    public static final String MANIFEST_HEADERS_BUNDLE_LOCATION = "Manifest headers for bundle with location {0}:";

    /**
     * [Real Service Object]
     */
    public static final String REAL_SERVICE_OBJECT_BRACKETS = "[Real Service Object]";

    /**
     * No such command: {0}!
     */
    public static final String NO_SUCH_COMMAND = "No such command: {0}!";

    /**
     * ID
     */
    public static final String ID = "ID ";

    /**
     * Lists the available aliases
     */
    public static final String LIST_AVAILABLE_ALIASES = "Lists the available aliases";

    /**
     * In Bundle Queue: {0}, bundle queue size: {1}
     */
    public static final String BUNDLE_QUEUE = "In Bundle Queue: {0}, bundle queue size: {1}";

    /**
     * The symbolic name of the bundle
     */
    public static final String BUNDLE_SYMBOLIC_NAME = "The symbolic name of the bundle";

    /**
     * Used Services
     */
    public static final String USED_SERVICES = "Used Services";

    /**
     * Language
     */
    public static final String LANGUAGE = "Language";

    /**
     * Unsubscribe for driver events
     */
    public static final String DRIVER_UNSUBSCRIBE = "Unsubscribe for driver events";

    /**
     * Debug for Resource Manager
     */
    public static final String DEBUG_RESOURCE_MANAGER = "Debug for Resource Manager";

    /**
     * Error while waiting!
     */
    public static final String ERROR_WAITING = "Error while waiting!";

    /**
     * -l option cannot be used on more than one bundle but the pattern {0} matches {1} bundles
     */
    public static final String UPDATE_INVALID_LOPTION = "-l option cannot be used on more than one bundle but the pattern {0} matches {1} bundles";

    /**
     * Lists all installed bundles
     */
    public static final String LIST_INSTALLED_BUNDLES = "Lists all installed bundles";

    /**
     * Aliases List is empty.
     */
    public static final String ALIASES_LIST_EMPTY = "Aliases List is empty.";

    /**
     * Sets the current output to the System.out and System.err.
     */
    public static final String SET_CURRENT_OUTPUT_SYSTEM_OUT_SYSTEM_ERR = "Sets the current output to the System.out and System.err.";

    /**
     * Prints framework system properties
     */
    public static final String PRINT_FW_SYSTEM_PROPERTIES = "Prints framework system properties";

    /**
     * Setting alias: {0} = {1}
     */
    public static final String SETTING_ALIAS = "Setting alias: {0} = {1}";

    /**
     * ThreadPool Factory for bundle {0} will work with {1} threads
     */
    public static final String TPFACTORY_BUNDLE_WORK_WITH_THREADS = "ThreadPool Factory for bundle {0} will work with {1} threads";

    /**
     * Debug for Backup Admin
     */
    public static final String DEBUG_BACKUP_ADMIN = "Debug for Backup Admin";

    /**
     * Prints the current state of the system mode
     */
    public static final String PRINT_CURRENT_STATE_SYSTEM_MODE = "Prints the current state of the system mode";

    /**
     * Prints the registered TimerListeners
     */
    public static final String TIMERS_DUMP = "Prints the registered TimerListeners";

    /**
     * &lt;thread name&gt;, &lt;priority&gt;
     */
    public static final String THREAD_NAME_PRIORITY = "           <thread name>, <priority>";

    /**
     * Bundle Location: {0}\nBundle ID : {1}
     */
    public static final String BUNDLE_INFO = "Bundle Location: {0}\nBundle ID      : {1}";

    /**
     * Uninstalls the bundle(s) matching the given filter.It could be an LDAP filter, that is used
     * to match against bundle manifest headers,or a substring match against the bundle symbolic
     * name or location.
     */
    public static final String UNINSTALL_BUNDLE_SPECIFIED_URL = "Uninstalls the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Exit.
     */
    public static final String EXIT = "Exit.";

    /**
     * Prints or changes the update/uninstall mode
     */
    public static final String PRINT_CHANGE_UPDATE_UNINSTALLED_MODE = "Prints or changes the update/uninstall mode";

    /**
     * [group.]cmd ? Prints help message of the specified command
     */
    public static final String GROUP_CMD_PRINT_HELP_MESSAGE_SPECIFIED_COMMAND = "[group.]cmd ?               Prints help message of the specified command";

    /**
     * Debug for Framework Access Service
     */
    public static final String DEBUG_FW_ACCESS_SERVICE = "Debug for Framework Access Service";

    /**
     * The keep option &apos;-k&apos; must be followed by bundle ID or location
     */
    public static final String KEEP_OPTION_MUST_BE_FOLLOWED_BUNDLE_ID_LOCATION = "The keep option '-k' must be followed by bundle ID or location";

    /**
     * Unsupported option: -b!
     */
    public static final String UNSUPPORTED_OPTION_B = "Unsupported option: -b!";

    /**
     * System bundles operations mode is set to {0}.
     */
    public static final String SYSTEM_BUNDLES_OPERATIONS_MODE_SET = "System bundles operations mode is set to {0}.";

    /**
     * Lists/changes system properties
     */
    public static final String LIST_CHANGE_SYSTEM_PROPERTIES = "Lists/changes system properties";

    /**
     * Bundle Symbolic Name
     */
    public static final String BUNDLE_SYMBOLIC = "Bundle Symbolic Name";

    /**
     * not returned!
     */
    public static final String NOT_RETURNED = "not returned!";

    /**
     * Prints info about the installed packages
     */
    public static final String INSTALLED_PACKAGES_INFO = "Prints info about the installed packages";

    /**
     * JVM Version
     */
    public static final String JVM_VERSION = "JVM Version";

    /**
     * Starts/stops the memory info thread
     */
    public static final String START_STOP_MEMORY_INFO_THREAD = "Starts/stops the memory info thread";

    /**
     * Registered Services:
     */
    public static final String REGISTERED_SERVICES = "Registered Services:";

    /**
     * Debug for Events
     */
    public static final String DEBUG_EVENTS = "Debug for Events";

    /**
     * STARTING
     */
    public static final String STARTING = "STARTING";

    /**
     * Removing alias {0}.
     */
    public static final String REMOVING_ALIAS = "Removing alias {0}.";

    /**
     * Incorrect bundle id - {0}!
     */
    public static final String INCORRECT_BUNDLE_ID = "Incorrect bundle id - {0}!";

    /**
     * Service {0} not registered
     */
    public static final String SERVICE_NOT_REGISTERED = "Service {0} not registered";

    /**
     * Memory thread has already been stopped.
     */
    public static final String MEMORY_THREAD_ALREADY_STOPPED = "Memory thread has already been stopped.";

    /**
     * Autostart setting
     */
    public static final String AUTOSTART_SETTING = "Autostart setting";

    /**
     * Unsubscribed!
     */
    public static final String DRIVER_ACTION_UNSUBSCRIBED = "Unsubscribed!";

    /**
     * Bundle Event has occurred.
     */
    public static final String BUNDLE_EVENT_OCCURED = "Bundle Event has occurred.";

    /**
     * Start level of framework is {0}
     */
    public static final String FW_START_LEVEL = "Start level of framework is {0}";

    /**
     * Lists the services provided by bundle(s) matching the given filter.It could be an LDAP
     * filter, that is used to match against bundle manifest headers,or a substring match against the
     * bundle symbolic name or location.
     */
    public static final String LIST_SERVICES_BUNDLES_URL = "Lists the services provided by bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * none
     */
    public static final String NONE_2 = "  none";

    /**
     * Restarts all bundles within the specified interval
     */
    public static final String RESTART_BUNDLE_SPECIFIED_INTERVAL = "Restarts all bundles within the specified interval";

    /**
     * The property with name {0} was removed.
     */
    public static final String PROPERTY_NAME_REMOVED = "The property with name {0} was removed.";

    /**
     * Build
     */
    public static final String BUILD = "Build";

    /**
     * Alias: {0} = {1}
     */
    public static final String ALIAS = "Alias: {0} = {1}";

    /**
     * Sets the value to the specified property
     */
    public static final String SET_VALUE_SPECIFIED_PROPERTY = "Sets the value to the specified property";

    /**
     * Stops the bundles with the specified int mask as specified in Bundle.stop(int options)
     */
    public static final String STOP_BUNDLES_SPECIFIED_INT_MASK = "Stops the bundles with the specified int mask as specified in Bundle.stop(int options)";

    /**
     * [extension]
     */
    public static final String EXTENSION = " [extension]";

    /**
     * Debug for Boot
     */
    public static final String DEBUG_BOOT = "Debug for Boot";

    /**
     * Lists all properties which start with the specified NAME
     */
    public static final String LIST_ALL_PROPERTIES_STARTING_SPECIFIED_NAME = "Lists all properties which start with the specified NAME";

    /**
     * Value
     */
    public static final String VALUE = "Value";

    /**
     * Update/uninstall mode {0} not supported!
     */
    public static final String NOT_SUPPORTED_UPDATE_UNINSTALL_MODE = "Update/uninstall mode {0} not supported!";

    /**
     * Start Level of bundle {0} was set to {1}
     */
    public static final String BUNDLE_START_LEVEL_SET = "Start Level of bundle {0} was set to {1}";

    /**
     * Changes the service listener state
     */
    public static final String CHANGE_SERVICE_LISTENER_STATE = "Changes the service listener state";

    /**
     * Error committing transaction:
     */
    public static final String ERROR_COMMIT_TRANSACTION = "Error committing transaction:";

    /**
     * No debug
     */
    public static final String NO_DEBUG = "No debug";

    /**
     * JVM Vendor URL
     */
    public static final String JVM_VENDOR_URL = "JVM Vendor URL";

    /**
     * Service Property
     */
    public static final String SERVICE_PROPERTY = "Service Property";

    /**
     * Incorrect parameters count!
     */
    public static final String INCORRECT_PARAMETERS_COUNT = "Incorrect parameters count!";

    /**
     * Adding Service Listener ...
     */
    public static final String ADDING_SERVICE_LISTENER = "Adding Service Listener ...";

    /**
     * Registered TimerListeners:
     */
    public static final String REG_TIMERS = "Registered TimerListeners:";

    /**
     * Incorrect parameter: {0}!
     */
    public static final String INCORRECT_PARAM = "Incorrect parameter: {0}!";

    /**
     * Shrinking to {0}. After this, there should be {1} threads in the pool.
     */
    public static final String SHRINKING_THREADS = "Shrinking to {0}. After this, there should be {1} threads in the pool.";

    /**
     * Service already specified!
     */
    public static final String SERVICE_ALREADY_SPECIFIED = "Service already specified!";

    /**
     * Host bundle:
     */
    public static final String HOST_BUNDLE_2 = "Host bundle: ";

    /**
     * ServiceFactory is currently off!
     */
    public static final String NO_FACTORY = "ServiceFactory is currently off!";

    /**
     * Parameters
     */
    public static final String PARAMETERS = "Parameters     ";

    /**
     * Sets the cmd as alias with the specified name
     */
    public static final String SET_CMD_ALIAS_SPECIFIED_NAME = "Sets the cmd as alias with the specified name";

    /**
     * none (or bundle is not resolved)
     */
    public static final String NONE_BUNDLE_NOT_RESOLVED = " none (or bundle is not resolved)";

    /**
     * Real service object
     */
    public static final String REAL_SERVICE_OBJECT = "Real service object";

    /**
     * Refreshes packages of all bundles with the specified IDs
     */
    public static final String REFRESH_PACKAGES_SPECIFIED_BUNDLE_ID = "Refreshes packages of all bundles with the specified IDs";

    /**
     * Bundle with ID {0} was started.
     */
    public static final String BUNDLE_STARTED = "Bundle with ID {0} was started.";

    /**
     * Debug for Security Simple
     */
    public static final String DEBUG_SECURITY_SIMPLE = "Debug for Security Simple";

    /**
     * The property {0} could not be found!
     */
    public static final String PROPERTY_NOT_FOUND = "The property {0} could not be found!";

    /**
     * RESOLVED
     */
    public static final String RESOLVED = "RESOLVED";

    /**
     * Runtime Threads Info
     */
    public static final String RUNTIME_THREADS_INFO = "Runtime Threads Info";

    /**
     * Adds/removes service/bundle/framework listener
     */
    public static final String ADD_REMOVE_SERVICE_BUNDLE_LISTENER = "Adds/removes service/bundle/framework listener";

    /**
     * Framework Event has occurred.
     */
    public static final String FW_EVENT_OCCURED = "Framework Event has occurred.";

    /**
     * Installs bundles
     */
    public static final String INSTALL_BUNDLE = "Installs bundles";

    /**
     * has no resource allocations.
     */
    public static final String NO_RESOURCE_ALLOCATIONS = " has no resource allocations.";

    /**
     * Could not execute the script.
     */
    public static final String COULD_NOT_EXECUTE_SCRIPT = "Could not execute the script.";

    /**
     * Calls backup admin to force a backup on specified bundles(s)
     */
    public static final String FORCE_BACKUP = "Calls backup admin to force a backup on specified bundles(s)";

    /**
     * Unsupported command.
     */
    public static final String UNSUPPORTED_COMMAND = "Unsupported command.";

    /**
     * Prints info about system resources
     */
    public static final String PRINT_INFO_SYSTEM_RESOURCES = "Prints info about system resources";

    /**
     * Uninstalls bundles
     */
    public static final String UNINSTALL_BUNDLES = "Uninstalls bundles";

    /**
     * No
     */
    public static final String NO = "No";

    /**
     * System bundles operations mode is {0}.
     */
    public static final String SYSTEM_BUNDLE_OPERATIONS_MODE = "System bundles operations mode is {0}.";

    /**
     * ACTIVE
     */
    public static final String ACTIVE = "ACTIVE         ";

    /**
     * The property name is not specified!
     */
    public static final String PROPERTY_NAME_NOT_SPECIFIED = "The property name is not specified!";

    /**
     * OS Processor
     */
    public static final String OS_PROCESSOR = "OS Processor";

    /**
     * Fragment/Extension
     */
    public static final String FRAGMENT_EXTENSION = "Fragment/Extension";

    /**
     * Updates bundles
     */
    public static final String UPDATE_BUNDLE = "Updates bundles";

    /**
     * Prints info for the specified packages.
     */
    public static final String PRINT_INFO_SPECIFIED_PACKAGE = "Prints info for the specified packages.";

    /**
     * Lists the services by bundles' IDs
     */
    public static final String LIST_SERVICES_BUNDLES_ID = "Lists the services by bundles' IDs";

    /**
     * Initial bundle start level is {0}
     */
    public static final String INITIAL_BUNDLE_START_LEVEL = "Initial bundle start level is {0}";

    /**
     * Debug for Connector Service
     */
    public static final String DEBUG_CONNECTOR_SERVICE = "Debug for Connector Service";

    /**
     * Debug for Restart Manager
     */
    public static final String DEBUG_RESTART_MANAGER = "Debug for Restart Manager";

    /**
     * JVM Vendor
     */
    public static final String JVM_VENDOR = "JVM Vendor";

    /**
     * Prints the services with specified class name
     */
    public static final String PRINT_SERVICES_WITH_SPECIFIED_CLASS_NAME = "Prints the services with specified class name";

    /**
     * the job or the name parameter is/are null
     */
    public static final String MISSING_JOB_NAME = "the job or the name parameter is/are null";

    /**
     * STARTED
     */
    public static final String STARTED = "STARTED";

    /**
     * Updates the bundle(s) matching the given filter.It could be an LDAP filter, that is used to
     * match against bundle manifest headers,or a substring match against the bundle symbolic name
     * or location.
     */
    public static final String UPDATE_BUNDLE_SPECIFIED_URL = "Updates the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Framework Specification Version
     */
    public static final String FW_SPECIFICATION_VERSION = "Framework Specification Version";

    /**
     * Shows the filtered bundles by TYPE and FILTER
     */
    public static final String SHOW_FILTERED_BUNDLES_BY_TYPE = "Shows the filtered bundles by TYPE and FILTER";

    /**
     * Attached Fragments
     */
    public static final String ATTACHED_FRAGMENTS = "Attached Fragments";

    /**
     * Unsupported parameter: {0}.
     */
    public static final String UNSUPPORTED_PARAM = "Unsupported parameter: {0}.";

    /**
     * Information for bundle with ID {0}
     */
    public static final String INFO_BUNDLE_ID = "Information for bundle with ID {0}";

    /**
     * Unable to create more threads!\r\nActive Thread Pool tasks: {0}
     */
    public static final String FAIL_CREATE_THREAD = "Unable to create more threads!\r\nActive Thread Pool tasks: {0}";

    /**
     * Updates all bundles within the specified interval
     */
    public static final String UPDATE_BUNDLES_SPECIFIED_INTERVAL = "Updates all bundles within the specified interval";

    /**
     * File {0} could not be found!
     */
    public static final String FILE_COULD_NOT_BE_FOUND = "File {0} could not be found!";

    /**
     * JVM&apos;s classpath :
     */
    public static final String JVM_CLASS_PATH = "JVM's classpath :";

    /**
     * Other Service Properties:
     */
    public static final String OTHER_SERVICE_PROPERTIES = "Other Service Properties:";

    /**
     * Starts bundles
     */
    public static final String START_BUNDLE = "Starts bundles";

    /**
     * The location of the script for execution
     */
    public static final String LOCATION_SCRIPT_EXECUTION = "The location of the script for execution";

    /**
     * There is no registered service with ID {0}
     */
    public static final String NO_REGISTERED_SERVICE = "There is no registered service with ID {0}";

    /**
     * Manifest information for bundle with ID {0}
     */
    public static final String MANIFEST_INFO_BUNDLE_ID = "Manifest information for bundle with ID {0}";

    /**
     * Do not allow resolving of any bundle(s) matching the given filter.It could be bundle ID; an
     * LDAP filter, that is used to match against bundle manifest headers,or a substring match
     * against the bundle symbolic name or location.
     */
    public static final String NOT_ALLOW_BUNDLE_RESOLVING = "Do not allow resolving of any bundle(s) matching the given filter.It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Prints the services used by the specified bundle
     */
    public static final String PRINT_SERVICES_USED_SPECIFIED_BUNDLE = "Prints the services used by the specified bundle";

    /**
     * Setting system property {0} with value {1}.
     */
    public static final String SET_SYSTEM_PROPERTY = "Setting system property {0} with value {1}.";

    /**
     * Shortcuts
     */
    public static final String SHORTCUTS = "Shortcuts";

    /**
     * Bundle #{0} ({1})
     */
    public static final String BUNDLE = "  Bundle #{0} ({1})";

    /**
     * Incorrect parameters format
     */
    public static final String INCORRECT_PARAMETER_FORMAT = "Incorrect parameters format";

    /**
     * JVM System Properties:
     */
    public static final String JVM_SYSTEM_PROPERTIES = "JVM System Properties:";

    /**
     * UNKNOWN
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * Timer to check shrinking.
     */
    public static final String TIMER_CHECK_SHRINKING = "Timer to check shrinking.";

    /**
     * Using bundles IDs
     */
    public static final String USING_BUNDLES_IDS = "Using bundles IDs";

    /**
     * Packages information not available!
     */
    public static final String PACKAGES_INFO_NOT_AVAILABLE = "Packages information not available!";

    /**
     * Cannot create file output stream.
     */
    public static final String CANNOT_CREATE_FILE_OUTPUT_STREAM = "Cannot create file output stream.";

    /**
     * Framework System Properties:
     */
    public static final String FW_SYSTEM_PROPERTIES = "Framework System Properties:";

    /**
     * Displays available info for all bundles within the specified interval
     */
    public static final String DISPLAY_INFO_BUNDLES_SPECIFIED_INTERVAL = "Displays available info for all bundles within the specified interval";

    /**
     * OS Name
     */
    public static final String OS_NAME = "OS Name";

    /**
     * Shows the bundle&apos;s autostart setting
     */
    public static final String SHOW_BUNDLE_AUTOSTART_SETTING = "Shows the bundle's autostart setting";

    /**
     * Bundle Signers
     */
    public static final String BUNDLE_SIGNERS = "Bundle Signers";

    /**
     * Memory Info Thread
     */
    public static final String MEMORY_INFO_THREAD = "Memory Info Thread";

    /**
     * Deletes the specified alias
     */
    public static final String DELETE_SPECIFIED_ALIAS = "Deletes the specified alias";

    /**
     * Shows the current state of the debug mode
     */
    public static final String SHOW_CURRENT_STATE_DEBUG_MODE = "Shows the current state of the debug mode";

    /**
     * Alias Command
     */
    public static final String ALIAS_COMMAND = "      Alias            Command";

    /**
     * Error! Operation on bundle {0} failed:
     */
    public static final String BUNDLE_OP_FAILED_EXC = "Error! Operation on bundle {0} failed:";

    /**
     * JVM&apos;s classpath :
     */
    public static final String JVM_CLASSPATH = "JVM's classpath :";

    /**
     * [fragment]
     */
    public static final String FRAGMENT = "[fragment]";

    /**
     * Could not get the JVM&apos;s classpath!
     */
    public static final String COULD_NOT_GET_JVM_CLASS_PATH = "Could not get the JVM's classpath!";

    /**
     * Used by:
     */
    public static final String USED_BY = "Used by:";

    /**
     * ERROR
     */
    public static final String ERROR = "ERROR";

    /**
     * UNRESOLVED
     */
    public static final String UNRESOLVED = "UNRESOLVED";

    /**
     * Invalid topic - {0}
     */
    public static final String INVALID_TOPIC = "Invalid topic - {0}";

    /**
     * File is empty.
     */
    public static final String FILE_EMPTY = "File is empty.";

    /**
     * File must be specified!
     */
    public static final String FILE_MUST_BE_SPECIFIED = "File must be specified!";

    /**
     * Bundle with ID {0} was stopped.
     */
    public static final String BUNDLE_STOPPED = "Bundle with ID {0} was stopped.";

    /**
     * Initial bundle start level was set to {0}
     */
    public static final String INITIAL_BUNDLE_START_LEVEL_SET = "Initial bundle start level was set to {0}";

    /**
     * Ignores the case of the sorting parameters
     */
    public static final String IGNORE_CASE_SORTING_PARAMS = "Ignores the case of the sorting parameters";

    /**
     * Lists all registered backup services
     */
    public static final String LIST_BACKUP = "Lists all registered backup services";

    /**
     * There are no background commands.
     */
    public static final String NO_BACKGROUND_COMMANDS = "There are no background commands.";

    /**
     * Shows the property value
     */
    public static final String SHOW_PROPERTY_VALUE = "Shows the property value";

    /**
     * [Threadpool] END Running: {0}
     */
    public static final String EX_END_RUNNING = "[Threadpool] END Running: {0}";

    /**
     * Prints all information for the platform
     */
    public static final String PRINT_ALL_PLATFORM_INFO = "Prints all information for the platform";

    /**
     * Lazy Manifest Filter
     */
    public static final String LAZY_MANAGER_FILTER = "Lazy Manifest Filter";

    /**
     * Source : {0}
     */
    public static final String SOURCE = "Source         : {0}";

    /**
     * There are no registered services by bundle with ID {0}
     */
    public static final String NO_REGISTERED_SERVICES_BUNDLE_ID = "There are no registered services by bundle with ID {0}";

    /**
     * Stops the bundles ignoring STARTING/STOPPING state.
     */
    public static final String STOP_BUNDLES_IGNORE_STATE = "Stops the bundles ignoring STARTING/STOPPING state.";

    /**
     * Missing BID or location parameter for bundle uninstall!
     */
    public static final String NO_ID_LOCATION_BUNDLE_UNINSTALL = "Missing BID or location parameter for bundle uninstall!";

    /**
     * Key
     */
    public static final String KEY = "Key";

    /**
     * Manages the aliases
     */
    public static final String MANAGE_PARSER_SERVICE_ALIASES = "Manages the aliases";

    /**
     * Shows the cmd with the specified alias name (if exists)
     */
    public static final String SHOW_CMD_SPECIFIED_ALIAS_NAME = "Shows the cmd with the specified alias name (if exists)";

    /**
     * Shows info for the Base framework&apos;s memory space
     */
    public static final String SHOW_BASE_FW_MEMORY_SPACE_INFO = "Shows info for the Base framework's memory space";

    /**
     * Stops the bundles transiently
     */
    public static final String STOP_BUNDLES_TRANSIENTLY = "Stops the bundles transiently";

    /**
     * Characteristic
     */
    public static final String CHARACTERISTIC = "Characteristic";

    /**
     * The aliases list is deleted.
     */
    public static final String ALIASES_LIST_DELETED = "The aliases list is deleted.";

    /**
     * PACKAGES_REFRESHED
     */
    public static final String PACKAGES_REFRESHED = "PACKAGES_REFRESHED";

    /**
     * Shows bundle&apos;s resource requirements
     */
    public static final String SHOW_BUNDLE_RESOURCE_REQUIREMENTS = "Shows bundle's resource requirements";

    /**
     * Exception : {0}.
     */
    public static final String EXCEPTION = "Exception : {0}.";

    /**
     * [Aliases Manager] Cannot save the aliases.
     */
    public static final String CANNOT_SAVE_ALIASES = "[Aliases Manager] Cannot save the aliases.";

    /**
     * Free
     */
    public static final String FREE = "Free";

    /**
     * Lazy Filter
     */
    public static final String LAZY_FILTER = "Lazy Filter";

    /**
     * Bundle with ID {0} was uninstalled.
     */
    public static final String BUNDLE_UNINSTALLED = "Bundle with ID {0} was uninstalled.";

    /**
     * Starts the bundles both transiently and with activation policy
     */
    public static final String START_BUNDLES_TRANSIENTLY_ACTIVATION_POLICY = "Starts the bundles both transiently and with activation policy";

    /**
     * [ThreadPool Manager]\r\nException while executing: \r\nNAME: {0}\r\nJOB: {1}\r\n
     */
    public static final String EX_JOB_ERROR = "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0}\r\nJOB: {1}\r\n";

    /**
     * Description
     */
    public static final String DESCRIPTION = "Description";

    /**
     * No required bundles exist for the specified symbolic name.
     */
    public static final String NO_REQUIRED_BUNDLE_EXIST_FOR_SPECIFIED_SYMBOLIC_NAME = "No required bundles exist for the specified symbolic name.";

    /**
     * Command not applicable for the System Bundle.
     */
    public static final String COMMAND_NOT_APPLICABLE = "Command not applicable for the System Bundle.";

    /**
     * Required bundles:
     */
    public static final String REQUIRED_BUNDLES_2 = "Required bundles:";

    /**
     * Displays available info for bundle(s) matching the given filter.It could be an LDAP filter,
     * that is used to match against bundle manifest headers,or a substring match against the bundle
     * symbolic name or location.
     */
    public static final String DISPLAY_INFO_BUNDLE_SPECIFIED_URL = "Displays available info for bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Option -k will be ignored! The ResourceManager has to be enabled for this command to have
     * effect.
     */
    public static final String STOP_IGNORE_STATE_UNAVAILABLE = "Option -k will be ignored! The ResourceManager has to be enabled for this command to have effect.";

    /**
     * ACTIVE [lazy]
     */
    public static final String ACTIVE_LAZY = "ACTIVE   [lazy]";

    /**
     * Prints info for the specified capabilities.
     */
    public static final String PRINT_INFO_SPECIFIED_CAPABILITY = "Prints info for the specified capabilities.";

    /**
     * Prints bundles which use the service
     */
    public static final String PRINT_BUNDLES_USE_SERVICE = "Prints bundles which use the service";

    /**
     * Framework Storage Implementation
     */
    public static final String FW_STORAGE_IMPL = "Framework Storage Implementation";

    /**
     * Error in job release
     */
    public static final String FAIL_RELEASE_JOB = "Error in job release";

    /**
     * Switches on debug options
     */
    public static final String SWITCH_DEBUG_OPTIONS = "Switches on debug options";

    /**
     * Forces refreshing of packages in the Framework
     */
    public static final String FORCE_FW_PACKAGE_REFRESH = "Forces refreshing of packages in the Framework";

    /**
     * Bundle Symbolic Name, Bundle Version
     */
    public static final String BUNDLE_SYMBOLIC_NAME_VERSION = "Bundle Symbolic Name, Bundle Version";

    /**
     * Bundle State
     */
    public static final String BUNDLE_STATE = "Bundle State";

    /**
     * Unsupported parameter : {0}!
     */
    public static final String UNSUPPORTED_PARAMETER = "Unsupported parameter : {0}!";

    /**
     * LAZY ACTIVATION
     */
    public static final String LAZY_ACTIVATION = "LAZY ACTIVATION";

    /**
     * Debug for Class Provider
     */
    public static final String DEBUG_CLASS_PROVIDER = "Debug for Class Provider";

    /**
     * Exported Packages
     */
    public static final String EXPORTED_PACKAGES = "Exported Packages";

    /**
     * Debug for Services
     */
    public static final String DEBUG_SERVICES = "Debug for Services";

    /**
     * Changes or retrieves start levels of bundles or Framework
     */
    public static final String CHANGE_RETRIEVE_START_LEVEL_BUNDLES = "Changes or retrieves start levels of bundles or Framework";

    /**
     * The ID of the bundle, which extension info is requested
     */
    public static final String REQUESTED_EXTENSION_INFO_BUNDLE_ID = "The ID of the bundle, which extension info is requested";

    /**
     * A &quot;refreshPackages&quot; command is sent to the Package Admin Service!
     */
    public static final String REFRESH_PACKAGES_COMMAND_SENT = "A \"refreshPackages\" command is sent to the Package Admin Service!";

    /**
     * No script locations are specified!
     */
    public static final String NO_SCRIPT_LOCATIONS_SPECIFIED = "No script locations are specified!";

    /**
     * {0} is not a proper bundle id.
     */
    public static final String NOT_PROPER_BUNDLE_ID = "{0} is not a proper bundle id.";

    /**
     * [Fake Service Object]
     */
    public static final String FAKE_SERVICE_OBJECT_BRACKETS = "[Fake Service Object]";

    /**
     * Parser Service: {0}
     */
    public static final String PARSER_SERVICE = "Parser Service: {0}";

    /**
     * There is no selected group!
     */
    public static final String NO_SELECTED_GROUP = "There is no selected group!";

    /**
     * Enables bundles resolving
     */
    public static final String ENABLE_BUNDLES_RESOLVING = "Enables bundles resolving";

    /**
     * Bundle {0}{1}
     */
    public static final String BUNDLE_NOT_STARTED_RESOLVED = "Bundle {0}{1}";

    /**
     * Debug for Handlers
     */
    public static final String DEBUG_HANDLERS = "Debug for Handlers";

    /**
     * Some bundles could not be resolved!
     */
    public static final String RESOLVE_FAILED = "Some bundles could not be resolved!";

    /**
     * [group]/ Enters the specified group. If the name is missing enters the system group
     */
    public static final String GROUP_ENTER_SPECIFIED_GROUP = "[group]/                   Enters the specified group. If the name is missing enters the system group";

    /**
     * The update/uninstall mode is set to {0}.
     */
    public static final String UPDATE_UNINSTALL_MODE_SET = "The update/uninstall mode is set to {0}.";

    /**
     * Problem loading properties from file {0}!
     */
    public static final String PROBLEM_LOAD_PROEPRTIES_FILE = "Problem loading properties from file {0}!";

    /**
     * Debug for Framework Pluggable Service
     */
    public static final String DEBUG_FW_PLUGGABLE_SERVICE = "Debug for Framework Pluggable Service";

    /**
     * Specifies the bundles&apos; URLs
     */
    public static final String SPECIFY_BUNDLES_URLS = "Specifies the bundles' URLs";

    /**
     * Prints the help message for the specified group
     */
    public static final String PRINT_HELP_MESSAGE_SPECIFIED_GROUP = "Prints the help message for the specified group";

    /**
     * Lists all subscriptions for driver events
     */
    public static final String DRIVER_LIST = "Lists all subscriptions for driver events";

    /**
     * Holds the commands for dealing with driver events
     */
    public static final String DRIVER_INFO = "Holds the commands for dealing with driver events";

    /**
     * Debug for Fault Manager Service
     */
    public static final String DEBUG_FAULT_MANAGER_SERVICE = "Debug for Fault Manager Service";

    /**
     * [Threadpool] Going to run: {0}
     */
    public static final String RUNNING = "[Threadpool] Going to run: {0}";

    /**
     * Subscribe for driver events
     */
    public static final String DRIVER_SUBSCRIBE = "Subscribe for driver events";

    /**
     * Could not type the script.
     */
    public static final String COULD_NOT_TYPE_SCRIPT = "Could not type the script.";

    /**
     * In case, when no explicit filter is specified, a pattern matching algorithm is used.An empty
     * pattern would list all bundles. Otherwise the pattern will match against bundle ID or
     * asubstring match against the bundle symbolic name or location. It could also be an LDAP
     * filter,that is used to match against bundle manifest headers.
     */
    public static final String LIST_PARAM_PATTERN = "In case, when no explicit filter is specified, a pattern matching algorithm is used.An empty pattern would list all bundles. Otherwise the pattern will match against bundle ID or asubstring match against the bundle symbolic name or location. It could also be an LDAP filter,that is used to match against bundle manifest headers.";

    /**
     * Data Root Directory {0}
     */
    public static final String DATA_ROOT_DIRECTORY = "Data Root Directory    {0}";

    /**
     * WARNING
     */
    public static final String WARNING = "WARNING";

    /**
     * Memory Type Value
     */
    public static final String MEMORY_TYPE_VALUE = "Memory Type  Value";

    /**
     * Failed to resolve bundles {0}
     */
    public static final String RESOLVE_FAILED_LIST = "Failed to resolve bundles {0}";

    /**
     * Prints the used memory
     */
    public static final String PRINT_USED_MEMORY = "Prints the used memory";

    /**
     * Reads and types scripts
     */
    public static final String READ_TYPE_SCRIPTS = "Reads and types scripts";

    /**
     * No bundles are using this service
     */
    public static final String NO_BUNDLES_USING_SERVICE = "No bundles are using this service";

    /**
     * the bundle does not have any attached fragment bundles or the bundle is not resolved
     */
    public static final String BUNDLE_NOT_HAVE_ANY_ATTACHED_FRAGMENT_BUNDLES = "  the bundle does not have any attached fragment bundles or the bundle is not resolved";

    /**
     * Shows information about the state of the memory for all memory spaces
     */
    public static final String SHOW_INFO_MEMORY_FOR_MEMORY_SPACES = "Shows information about the state of the memory for all memory spaces";

    /**
     * Lists all running transactions
     */
    public static final String LIST_RUNNING_TRANSACTIONS = "Lists all running transactions";

    /**
     * Ingores the case when filtering properties
     */
    public static final String IGNORE_CASE_FILTERING_PROPERTIES = "Ingores the case when filtering properties";

    /**
     * Bundle Name
     */
    public static final String BUNDLE_NAME1 = "Bundle Name";

    /**
     * Can not start Timer thread!
     */
    public static final String CANNOT_START_TIMER_THREAD = "Can not start Timer thread!";

    /**
     * UNINSTALLED
     */
    public static final String UNINSTALLED = "UNINSTALLED";

    /**
     * Yes
     */
    public static final String YES = "Yes ";

    /**
     * No matching services found. Cannot perform the requested operation!
     */
    public static final String NO_SERVICE_MATCH = "No matching services found. Cannot perform the requested operation!";

    /**
     * system Holds the system commands
     */
    public static final String SYSTEM_HOLD_SYSTEM_COMMANDS = "system              Holds the system commands";

    /**
     * Bundle {0}
     */
    public static final String BUNDLE_3 = "Bundle {0}";

    /**
     * Cannot create file with name {0}
     */
    public static final String CANNOT_CREATE_FILE_NAME = "Cannot create file with name {0} ";

    /**
     * Bundle {0},
     */
    public static final String BUNDLE_2 = "Bundle {0}, ";

    /**
     * Serial Number
     */
    public static final String SERIAL_NUMBER = "Serial Number";

    /**
     * The update/uninstall mode is {0}.
     */
    public static final String UPDATE_UNINSTALL_MODE = "The update/uninstall mode is {0}.";

    /**
     * Resource Allocations of Bundle:
     */
    public static final String RESOURCE_ALLOCATIONS = "Resource Allocations of Bundle: ";

    /**
     * Framework Storage Native Type
     */
    public static final String FW_STORAGE_NATIVE_TYPE = "Framework Storage Native Type";

    /**
     * Framework Storage Directory Name
     */
    public static final String FW_STORAGE_DIRECTORY_NAME = "Framework Storage Directory Name";

    /**
     * Framework Build Version
     */
    public static final String FW_BUILD_VERSION = "Framework Build Version";

    /**
     * Command Description
     */
    public static final String COMMAND_DESCRIPTION = "Command        Description";

    /**
     * Current background commands:
     */
    public static final String CURRENT_BACKGROUND_COMMANDS = "Current background commands:";

    /**
     * Prints info about non-package capabilities in the Framework
     */
    public static final String PRINT_CAP_INFO = "Prints info about non-package capabilities in the Framework";

    /**
     * Shows bundle&apos;s resource allocations
     */
    public static final String SHOW_BUNDLE_RESOURCE_ALLOCATIONS = "Shows bundle's resource allocations";

    /**
     * OS System Properties:
     */
    public static final String OS_SYSTEM_PROPERTIES = "OS System Properties:";

    /**
     * Uninstalls all bundles within the specified interval
     */
    public static final String UNINSTALL_BUNDLES_SPECIFIED_INTERVAL = "Uninstalls all bundles within the specified interval";

    /**
     * Prints OS system properties
     */
    public static final String PRINT_OS_SYSTEM_PROPERTIES = "Prints OS system properties";

    /**
     * No bundles are currently using that service
     */
    public static final String NO_BUNDLES_CURRENTLY_USING_SERVICE = "No bundles are currently using that service";

    /**
     * Sorts the bundles according to the sorting parameters
     */
    public static final String SORT_BUNDLES = "Sorts the bundles according to the sorting parameters";

    /**
     * Prints info about packages in the Framework
     */
    public static final String PRINT_PACKAGES_INFO = "Prints info about packages in the Framework";

    /**
     * Saves storage data files for each bundle in the new folder. Its name is data. The new folder
     * will be created where the folder of installing bundle is located. This parameter include the
     * parameter -f.
     */
    public static final String SAVE_STORAGE_DATA_NEW_FOLDER = "Saves storage data files for each bundle in the new folder. Its name is data. The new folder will be created where the folder of installing bundle is located. This parameter include the parameter -f.";

    /**
     * Usage: cd groupname.
     */
    public static final String USAGE_CD_GROUPNAME = "Usage: cd groupname.";

    /**
     * could not be started. Its start level may be higher than the one of the framework!
     */
    public static final String COULD_NOT_BE_STARTED = " could not be started. Its start level may be higher than the one of the framework!";

    /**
     * Debug for Transaction Manager
     */
    public static final String DEBUG_TRANSACTION_MANAGER = "Debug for Transaction Manager";

    /**
     * Unsupported option: {0}
     */
    public static final String UNSUPPORTED_OPTION = "Unsupported option: {0} ";

    /**
     * Restarts the bundles in the specified order
     */
    public static final String RESTART_BUNDLE_SPECIFIED_ORDER = "Restarts the bundles in the specified order";

    /**
     * Updates the bundles with the specified IDs
     */
    public static final String UPDATE_BUNDLE_SPECIFIED_ID = "Updates the bundles with the specified IDs";

    /**
     * Prints all registered services in the framework
     */
    public static final String PRINT_REGISTERED_SERVICES = "Prints all registered services in the framework";

    /**
     * Lists the services by bundle IDs interval
     */
    public static final String LIST_SERVICES_BUNDLE_IDS_INTERVAL = "Lists the services by bundle IDs interval";

    /**
     * None
     */
    public static final String NONE = "None";

    /**
     * Shows all objects living in a MemorySpace
     */
    public static final String SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE = "Shows all objects living in a MemorySpace";

    /**
     * The specified property cannot be found!
     */
    public static final String SPECIFIED_PROPERTY_CANNOT_BE_FOUND = "The specified property cannot be found!";

    /**
     * Calls garbage collector
     */
    public static final String CALL_GARBAGE_COLLECTOR = "Calls garbage collector";

    /**
     * Commits a transaction
     */
    public static final String COMMIT_TRANSACTION = "Commits a transaction";

    /**
     * Invalid numbers of arguments passed(should be {0})
     */
    public static final String INVALID_NUMBER_OF_ARGUMENTS = "Invalid numbers of arguments passed(should be {0})";

    /**
     * Bundles currently using this service:
     */
    public static final String BUNDLES_CURRENTLY_USING_SERVICE = "Bundles currently using this service:";

    /**
     * Removes the property with the specified NAME
     */
    public static final String REMOVE_PROPERTY_SPECIFIED_NAME = "Removes the property with the specified NAME";

    /**
     * Changes the current command group
     */
    public static final String CHANGE_CURRENT_COMMAND_GROUP = "Changes the current command group";

    /**
     * The timer listener is null
     */
    public static final String TIMER_LISTENER_NULL = "The timer listener is null";

    /**
     * Prints info for all non-package capabilities in the framework
     */
    public static final String PRINT_INFO_ALL_CAPABILITIES = "Prints info for all non-package capabilities in the framework";

    /**
     * Lists all properties which contain the specified NAME
     */
    public static final String LIST_ALL_PROPERTIES_CONTAINIG_NAME = "Lists all properties which contain the specified NAME";

    /**
     * Commands list for {0}
     */
    public static final String COMMAND_LIST_FOR_GROUP = "Commands list for {0}";

    /**
     * Command Shortcut
     */
    public static final String COMMAND_SHORTCUT = "Command        Shortcut";

    /**
     * No capabilities found!
     */
    public static final String NO_CAPABILITIES_FOUND = "No capabilities found!";

    /**
     * Fragment bundles:
     */
    public static final String FRAGMENT_BUNDLES = "Fragment bundles:";

    /**
     * MODIFIED
     */
    public static final String MODIFIED = "MODIFIED";

    /**
     * Bundle:
     */
    public static final String BUNDLE1 = "Bundle: ";

    /**
     * Lists all system properties.
     */
    public static final String LIST_SYSTEM_PROPERTIES = "Lists all system properties.";

    /**
     * Debug for Storage
     */
    public static final String DEBUG_STORAGE = "Debug for Storage";

    /**
     * Runtime Threads Info
     */
    public static final String RUNTIME_THREADS_ERROR = "Runtime Threads Info";

    /**
     * Could not get the JVM&apos;s classpath!
     */
    public static final String COULD_NOT_GET_JVM_CLASSPATH = "Could not get the JVM's classpath!";

    /**
     * Service #{0}, registered by bundle #{1} ({2})
     */
    public static final String SERVICE_REGISTERED_BY_BUNDLE = "Service #{0}, registered by bundle #{1} ({2})";

    /**
     * [no symbolic name]
     */
    public static final String NO_SYMBOLIC_NAME = "[no symbolic name]";

    /**
     * [not attached]
     */
    public static final String NOT_ATTACHED = "[not attached]";

    /**
     * System Properties:
     */
    public static final String SYSTEM_PROPERTIES = "System Properties:";

    /**
     * Property Value
     */
    public static final String PROPERTY_VALUE = "Property Value";

    /**
     * Stops all bundles within the specified interval
     */
    public static final String STOP_BUNDLES_SPECIFIED_INTERVAL = "Stops all bundles within the specified interval";

    /**
     * Operation on bundle {0} failed.
     */
    public static final String BUNDLE_OP_FAILED = "Operation on bundle {0} failed.";

    /**
     * Retrieves initial bundle start level
     */
    public static final String RETRIEVE_INITIAL_BUNDLE_START_LEVEL = "Retrieves initial bundle start level";

    /**
     * Commands supported by {0} group
     */
    public static final String COMMANDS_SUPPORTED_BY_GROUP = "Commands supported by {0} group";

    /**
     * [ThreadPool Manager] - Occupied Thread
     */
    public static final String EX_OCCUPIED_THREAD = "[ThreadPool Manager] - Occupied Thread ";

    /**
     * Dynamic Import
     */
    public static final String DYNAMIC_IMPORT = "Dynamic Import";

    /**
     * Debug for Certificate Manager
     */
    public static final String DEBUG_CERTIFICATE_MANAGER = "Debug for Certificate Manager";

    /**
     * Removing Framework Listener ...
     */
    public static final String REMOVING_FW_LISTENER = "Removing Framework Listener ...";

    /**
     * Debug for Security Full
     */
    public static final String DEBUG_SECURITY_FULL = "Debug for Security Full";

    /**
     * This Instance is a ZOMBIE!!! {0} {1}
     */
    public static final String ZOMBIE_INSTANCE = "This Instance is a ZOMBIE!!! {0} {1}";

    /**
     * Debug for Bundles
     */
    public static final String DEBUG_BUNDLES = "Debug for Bundles";

    /**
     * Starts the bundles using activation policy after the installation
     */
    public static final String START_BUNDLES_ACTIVATION_POLICY = "Starts the bundles using activation policy after the installation";

    /**
     * Switches the debug level
     */
    public static final String SWITCH_DEBUG_LEVEL = "Switches the debug level";

    /**
     * Incorrect group name:
     */
    public static final String INCORRECT_GROUP_NAME = "Incorrect group name: ";

    /**
     * Cannot get the packages information.
     */
    public static final String CANNOT_GET_PACKAGES_INFO = "Cannot get the packages information.";

    /**
     * [attached]
     */
    public static final String ATTACHED = "[attached]";

    /**
     * Will shrink, accessed threads: {0} all threads in object pool {1} minimumFill {2}
     **/
    public static final String SHRINK_ACCESSED_THREADS = "Will shrink, accessed threads: {0} all threads in object pool {1} minimumFill {2}";

    /**
     * Defaults are printed:
     */
    public static final String DEFAULTS_PRINTED = "Defaults are printed: ";

    /**
     * Invalid Timer Type
     */
    public static final String INVALID_TIMER_TYPE = "Invalid Timer Type";

    /**
     * Prints info for extension bundles - the host or the fragment bundles
     */
    public static final String PRINT_EXTENSION_BUNDLE_INFO = "Prints info for extension bundles - the host or the fragment bundles";

    /**
     * Version
     */
    public static final String VERSION = "Version";

    /**
     * Debug for Framework Pluggable
     */
    public static final String DEBUG_FW_PLUGGABLE = "Debug for Framework Pluggable";

    /**
     * Returns the standard system output.
     */
    public static final String RETURN_STANDARD_SYSTEM_OUTPUT = "Returns the standard system output.";

    /**
     * Cannot create {0} stream to file {1}
     */
    public static final String CANNOT_CREATE_STREAM = "Cannot create {0} stream to file {1}";

    /**
     * Prints the current update/uninstall mode
     */
    public static final String PRINT_CURRENT_MODE = "Prints the current update/uninstall mode";

    /**
     * Cannot restore data from {0}
     */
    public static final String CANNOT_RESTORE_DATA = "Cannot restore data from {0}";

    /**
     * Restarts bundles
     */
    public static final String RESTART_OPTION = "Restarts bundles";

    /**
     * Sets the LAZY update/uninstall mode
     */
    public static final String SET_LAZY_MODE = "Sets the LAZY update/uninstall mode";

    /**
     * [Timer] - Main Queue Handler
     */
    public static final String MAIN_QUEUE_HANDLER = "[Timer] - Main Queue Handler";

    /**
     * Installs bundles, without copying their jar files in the framework&apos;s persistent storage
     * area. The URL parameter must be a valid file name.
     */
    public static final String INSTALL_WITHOUT_COPING_JAR_IN_FW_PERSISTENT_STORAGE = "Installs bundles, without copying their jar files in the framework's persistent storage area. The URL parameter must be a valid file name.";

    /**
     * Object Class
     */
    public static final String OBJECT_CLASS = "Object Class";

    /**
     * STARTLEVEL_CHANGED
     */
    public static final String STARTLEVEL_CHANGED = "STARTLEVEL_CHANGED";

    /**
     * Minimum Priority
     */
    public static final String MIN_PRIORITY = "Minimum Priority";

    /**
     * Deletes all aliases
     */
    public static final String DELETE_ALL_ALIASES = "Deletes all aliases";

    /**
     * Incorrect parameters count! See the help for details.
     */
    public static final String INCORRECT_PARAMETERS_COUNT_HELP_DETAILS = "Incorrect parameters count! See the help for details.";

    /**
     * Format : &lt;thread group name&gt;
     */
    public static final String FORMAT_THREAD_GROUP_NAME = "Format : <thread group name>";

    /**
     * Bundle Location
     */
    public static final String BUNDLE_LOCATION = "Bundle Location";

    /**
     * could not be resolved.
     */
    public static final String COULD_NOT_BE_RESOLVED = " could not be resolved.";

    /**
     * [ThreadPool Manager] - Idle Thread {0} used {1} times
     */
    public static final String EX_IDLE_THREAD_1 = "[ThreadPool Manager] - Idle Thread {0} used {1} times";

    /**
     * Rolls-back a transaction
     */
    public static final String ROLL_BACK_TRANSACTION = "Rolls-back a transaction";

    /**
     * Uninstalls the bundles with the specified IDs
     */
    public static final String UNINSTALL_BUNDLE_SPECIFIED_ID = "Uninstalls the bundles with the specified IDs";

    /**
     * Used
     */
    public static final String USED = "Used";

    /**
     * Restarts the bundle(s) matching the given filter.It could be an LDAP filter, that is used to
     * match against bundle manifest headers,or a substring match against the bundle symbolic name
     * or location.
     */
    public static final String RESTART_BUNDLE_SPECIFIED_URL = "Restarts the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Current group is not available!
     */
    public static final String CURRENT_GROUP_NOT_AVAILABLE = "Current group is not available!";

    /**
     * Sorts the bundles by name
     */
    public static final String SORT_BY_NAME = "Sorts the bundles by name";

    /**
     * Service ID is not available
     */
    public static final String SERVICE_ID_NOT_AVAILABLE = "Service ID is not available";

    /**
     * Debug for the Platform State Service
     */
    public static final String DEBUG_PLATFORM_STATE = "Debug for the Platform State Service";

    /**
     * Services registered by bundle with ID {0}
     */
    public static final String SERVICES_REGISTERED_BY_BUNDLE_ID = "Services registered by bundle with ID {0}";

    /**
     * No transaction! Start a transaction using the &apos;begin&apos; command.
     */
    public static final String NO_TRANSACTION = "No transaction! Start a transaction using the 'begin' command.";

    /**
     * Stops the bundle(s) matching the given filter.It could be an LDAP filter, that is used to
     * match against bundle manifest headers,or a substring match against the bundle symbolic name
     * or location.
     */
    public static final String STOP_BUNDLE_SPECIFIED_URL = "Stops the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";

    /**
     * Unsupported command.
     */
    public static final String UNSUPPORTED_COMMAND_1 = "Unsupported command.";

    /**
     * The specified command group cannot be found!
     */
    public static final String SPECIFIED_COMMAND_CANNOT_BE_FOUND = "The specified command group cannot be found!";

    /**
     * Command Parameters Description
     */
    public static final String COMMAND_PARAMETERS_DESCRIPTION = "Command        Parameters     Description";

    /**
     * Prints the manifest by bundles&apos; URLs
     */
    public static final String PRINT_MANIFEST_BUNDLE_URL = "Prints the manifest by bundles' URLs";

    /**
     * Incorrect group name: {0}
     */
    public static final String INCORRECT_GROUP_NAME_1 = "Incorrect group name: {0}";

    /**
     * Calls backup admin to force a restore on specified bundles(s)
     */
    public static final String FORCE_RESTORE = "Calls backup admin to force a restore on specified bundles(s)";

    /**
     * [Aliases Manager] Cannot load the aliases.
     */
    public static final String CANNOT_LOAD_ALIASES = "[Aliases Manager] Cannot load the aliases.";

    /**
     * Prints detailed information for the received event
     */
    public static final String PRINT_DETAILED_INFO_RECEIVED_EVENT = "Prints detailed information for the received event";

    /**
     * Shows active ThreadPoolManager threads in Bundles&apos; ThreadGroups
     */
    public static final String SHOW_ACTIVE_THREADPOOL_MANAGER_THREADS = "Shows active ThreadPoolManager threads in Bundles' ThreadGroups";

    /**
     * has no specific requirements.
     */
    public static final String NO_SPECIFIC_REQUIREMENTS = " has no specific requirements.";

    /**
     * Shows all objects living in a MemorySpace
     */
    public static final String SHOW_OBJECTS_LIVING_MEMORYSPACE = "Shows all objects living in a MemorySpace";

    /**
     * job is {0}
     */
    public static final String JOB_IS = "job is {0}";

    /**
     * Shows info for the Remnants memory space
     */
    public static final String SHOW_INFO_REMNANTS_MEMORY_SPACE = "Shows info for the Remnants memory space";

    /**
     * Stops the memory info thread
     */
    public static final String STOP_MEMORY_INFO_THREAD = "Stops the memory info thread";

    /**
     * Null Listener
     */
    public static final String NULL_TL = "Null Listener";

    /**
     * Resets idle threads in the Thread Pool Manager
     */
    public static final String RESET_IDLE_THREADS = "Resets idle threads in the Thread Pool Manager";

    /**
     * Stops the bundles with the specified IDs
     */
    public static final String STOP_BUNDLE_SPECIFIED_ID = "Stops the bundles with the specified IDs";

    /**
     * Service Object Class: {0}
     */
    public static final String SERVICE_OBJECT_CLASS = "Service Object Class: {0}";

    /**
     * The list of bundle IDs to resolve
     */
    public static final String LIST_BUNDLE_IDS_TO_RESOLVE = "The list of bundle IDs to resolve";

    /**
     * Starts the bundles with the specified int mask as specified in Bundle.start(int options)
     */
    public static final String START_BUNDLE_SPECIFIED_INT_MASK = "Starts the bundles with the specified int mask as specified in Bundle.start(int options)";

    /**
     * \r\nActive ThreadPoolManager threads are shown in Bundles&apos; ThreadGroups.
     */
    public static final String ACTIVE_THREADPOOL_MANAGER_THREAGS_SHOWN = "\r\nActive ThreadPoolManager threads are shown in Bundles' ThreadGroups.";

    /**
     * Shows the bundle&apos;s symbolic name and the bundle&apos;s version
     */
    public static final String SHOW_BUNDLE_SYMBOLIC_NAME_VERSION = "Shows the bundle's symbolic name and the bundle's version";

    /**
     * Starts the bundles transiently
     */
    public static final String START_BUNDLE_TRANSIENTLY = "Starts the bundles transiently";

    /**
     * Starts the thread with the specified interval (in seconds)
     */
    public static final String START_THREAD_SPECIFIED_INTERVAL = "Starts the thread with the specified interval (in seconds)";

    /**
     * Cannot get resource info for context {0}
     */
    public static final String CANNOT_GET_INFO = "Cannot get resource info for context {0}";

    /**
     * Stops bundles
     */
    public static final String STOP_BUNDLES = "Stops bundles";

    /**
     * Enables the operations on system bundles
     */
    public static final String ENABLE_OPERATIONS = "Enables the operations on system bundles";

    /**
     * The bundle {0} was already in the required state. No operation performed.
     */
    public static final String BUNDLE_ALREADY_IN_REQ_STATE = "The bundle {0} was already in the required state. No operation performed.";

    /**
     * Priority must be between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY!
     */
    public static final String PRIORITY_BETWEEN_MIN_MAX = "Priority must be between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY!";

    /**
     * Unexpected error has occurred :
     */
    public static final String UNEXPECTED_ERROR_OCCURED = "Unexpected error has occurred :";

    /**
     * Adding Framework Listener ...
     */
    public static final String ADDING_FW_LISTENER = "Adding Framework Listener ...";

    /**
     * Starts each bundle right after the installation
     */
    public static final String START_BUNDLE_AFTER_INSTALLATION = "Starts each bundle right after the installation";

    /**
     * Group Name Description
     */
    public static final String GROUP_NAME_DESCRIPTION = "Group Name          Description";

    /**
     * STOPPED
     */
    public static final String STOPPED = "STOPPED";

    /**
     * Framework Boot File
     */
    public static final String FW_BOOT_FILE = "Framework Boot File";

    /**
     * Flush dumps to file
     */
    public static final String FLUSH_DUMP_FILE = "Flush dumps to file";

    /**
     * This alias cannot be found. Please, check the name.
     */
    public static final String ALIAS_CANNOT_BE_FOUND = "This alias cannot be found. Please, check the name.";

    /**
     * Missing BID or location parameter!
     */
    public static final String NOT_ENOUGH_PARAMS = "Missing BID or location parameter!";

    /**
     * Sets the EAGER update/uninstall mode
     */
    public static final String SET_EAGER_MODE = "Sets the EAGER update/uninstall mode";

    /**
     * Prints the required bundles information
     */
    public static final String PRINT_REQUIRED_BUNDLE_INFO = "Prints the required bundles information";

    /**
     * Total
     */
    public static final String TOTAL = "Total";

    /**
     * Shows info for the Base framework&apos;s memory space
     */
    public static final String SHOW_INFO_BASE_FW_MEMORY_SPACE = "Shows info for the Base framework's memory space";

    /**
     * Prints active threads
     */
    public static final String PRINT_ACTIVE_THREADS = "Prints active threads";

    /**
     * Shows all MemorySpaces
     */
    public static final String SHOW_ALL_MEMORYSPACES = "Shows all MemorySpaces";

    /**
     * Redirects the System.out to the current output
     */
    public static final String REDIRECT_SYSTEM_OUT_CURRENT_OUTPUT = "Redirects the System.out to the current output";

    /**
     * Starts the bundles with the specified IDs
     */
    public static final String START_BUNDLE_SPECIFIED_ID = "Starts the bundles with the specified IDs";

    /**
     * Bundle Version
     */
    public static final String BUNDLE_VERSION = "Bundle Version";

    /**
     * ThreadPool Manager Thread
     */
    public static final String EX_THREADPOOL_MANAGER_THREAD = "ThreadPool Manager Thread";

    /**
     * No backup services found!
     */
    public static final String NO_BACKUP_SERVICES = "No backup services found!";

    /**
     * No memory thread is running at the moment.
     */
    public static final String NO_MEMORY_THREADS_RUNNING = "No memory thread is running at the moment.";

    /**
     * Changes initial bundle start level to the specified level
     */
    public static final String CHANGE_INITIAL_BUNDLE_START_LEVEL_SPECIFIED_LEVEL = "Changes initial bundle start level to the specified level";

    /**
     * Removing Bundle Listener ...
     */
    public static final String REMOVING_BUNDLE_LISTENER = "Removing Bundle Listener ...";

    /**
     * Lists the memory segments of bundles&apos; MemorySpace, if no bundle id parameter is
     * provided, general memory info will is displayed
     */
    public static final String LIST_MEMORY_SEGMENTS = "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed";

    /**
     * Shows all MemorySpaces
     */
    public static final String SHOW_ALL_MEMORY_SPACES = "Shows all MemorySpaces";

    /**
     * Exception occurred during the operation:
     */
    public static final String EXCEPTION_DURING_OPERATION = "Exception occurred during the operation:";

    /**
     * No matching bundles found. Cannot perform the requested operation!
     */
    public static final String NO_BUNDLE_MATCH = "No matching bundles found. Cannot perform the requested operation!";

    /**
     * REGISTERED
     */
    public static final String REGISTERED = "REGISTERED";

    /**
     * Starts the bundles with activation policy
     */
    public static final String START_BUNDLE_ACTIVATION_POLICY = "Starts the bundles with activation policy";

    /**
     * Missing bundle id or location parameter!
     */
    public static final String MISSING_BUNDLE_ID_LOCATION_PARAMETER = "Missing bundle id or location parameter!";

    /**
     * Lazy Services
     */
    public static final String LAZY_SERVICES = "Lazy Services";

    /**
     * The command cannot be found!
     */
    public static final String COMMAND_CANNOT_BE_FOUND = "The command cannot be found!";

    /**
     * Retrieves start level of the specified bundle
     */
    public static final String RETRIEVE_START_LEVEL_SPECIFIED_BUNDLE = "Retrieves start level of the specified bundle";

}
