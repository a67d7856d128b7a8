/*
 * Holds the fixed English text for a command console: help lines, column headers, bundle and
 * service state words, and error and diagnostic messages for bundles, services, aliases, thread
 * pools and timers. Every field is a public static final String set from a literal, so each is a
 * compile-time constant that the Java compiler copies into any class reading it; after editing a
 * value, recompile the classes that use it or they keep printing the old text. Some values are
 * whole sentences, some are fragments whose leading or trailing spaces separate them from
 * neighbouring text, and some carry indexed slots such as {0} and {1} that appear literally until
 * a caller substitutes arguments. Several headers and labels are padded with spaces to shared
 * column widths, so they line up only while that padding stays intact.
 */
package com.zalnoren.util.impl;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Final with a private constructor, so no instance or subclass of this class can exist; the fields
 * are reached statically as Messages.NAME, and their values are the literals written here.
 */
public final class Messages extends NLS {
	/**
	 * Dotted base name under the same package prefix as this class; like the fields below, it is a
	 * literal compile-time constant.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.util.impl.messages"; //$NON-NLS-1$
	public static final String LOCALE = "";

	public static final String ACIVATION_POLICY = "activation policy";
	/**
	 * Starts with a space so that, placed right after a bundle name or number, it reads as one
	 * sentence, for example "Bundle 7" followed by this gives "Bundle 7 could not be started. Its
	 * start level may be higher than the one of the framework!".
	 */
	public static final String COULD_NOT_BE_STARTED = " could not be started. Its start level may be higher than the one of the framework!";

	/**
	 * Padded with trailing spaces to 15 characters, the same width as ACTIVE_LAZY (six letters,
	 * three spaces and the six characters of "[lazy]"), so a state column keeps its width
	 * whichever of the two is printed; trimming the spaces would shift every column after it.
	 */
	public static final String ACTIVE = "ACTIVE         ";
	public static final String ACTIVE_LAZY = "ACTIVE   [lazy]";
	/**
	 * Bracketed marker that pairs with NOT_ATTACHED further down; neither has leading spacing, so
	 * any separator must come from the surrounding text.
	 */
	public static final String ATTACHED = "[attached]";
	public static final String ATTACHED_FRAGMENTS = "Attached Fragments";
	public static final String AUTOSTART_SETTING = "Autostart setting";
	public static final String BUILD = "Build";
	/**
	 * Indented by two spaces with two slots, the number after "#" and the other in parentheses;
	 * with arguments 12 and "demo" the filled text is "  Bundle #12 (demo)".
	 */
	public static final String BUNDLE = "  Bundle #{0} ({1})";
	public static final String BUNDLE_ID = "Bundle ID";
	public static final String BUNDLE_LOCATION = "Bundle Location";
	public static final String BUNDLE_STATE = "Bundle State";
	public static final String SHORTCUTS = "Shortcuts";
	/**
	 * "Command" is followed by eight spaces to make a 15-character column, the same cell width
	 * used by COMMAND_PARAMETERS_DESCRIPTION, COMMAND_DESCRIPTION and PARAMETERS, so these headers
	 * share one left column.
	 */
	public static final String COMMAND_SHORTCUT = "Command        Shortcut";
	/**
	 * "system" is padded with fourteen spaces to 20 characters, matching "Group Name" plus ten
	 * spaces in GROUP_NAME_DESCRIPTION, so this row's description starts under that header's
	 * Description column.
	 */
	public static final String SYSTEM_HOLD_SYSTEM_COMMANDS = "system              Holds the system commands";
	public static final String BUNDLE_SYMBOLIC = "Bundle Symbolic Name";
	/**
	 * Two lines joined by a single line feed, not CR LF as in EX_JOB_ERROR; "Bundle ID" is padded
	 * with six spaces to the 15-character width of "Bundle Location" so both colons align, e.g.
	 * {0}="file:a.jar" and {1}=3 give "Bundle Location: file:a.jar" over "Bundle ID      : 3".
	 */
	public static final String BUNDLE_INFO = "Bundle Location: {0}\nBundle ID      : {1}";
	public static final String BUNDLE_SIGNERS = "Bundle Signers";
	/**
	 * This constant and COULD_NOT_GET_JVM_CLASS_PATH hold identical text but are separate
	 * literals; editing one leaves the other unchanged, so keep both in step if the wording must
	 * match.
	 */
	public static final String COULD_NOT_GET_JVM_CLASSPATH = "Could not get the JVM's classpath!";
	public static final String COULD_NOT_GET_JVM_CLASS_PATH = "Could not get the JVM's classpath!";
	public static final String CHARACTERISTIC = "Characteristic";
	/**
	 * Two 15-character cells, "Command" plus eight spaces and "Parameters" plus five spaces, then
	 * "Description"; PARAMETERS below repeats the middle cell on its own at the same width.
	 */
	public static final String COMMAND_PARAMETERS_DESCRIPTION = "Command        Parameters     Description";
	public static final String COMMAND_NOT_APPLICABLE = "Command not applicable for the System Bundle.";
	public static final String VERSION = "Version";
	/**
	 * Starts with a space so it can follow a bundle name directly, unlike FRAGMENT, which has no
	 * leading space.
	 */
	public static final String EXTENSION = " [extension]";
	/**
	 * Header line whose second line is THREAD_NAME_PRIORITY, which is indented with leading spaces
	 * to sit under the format text.
	 */
	public static final String FORMAT_THREAD_GROUP_NAME = "Format : <thread group name>";
	public static final String FRAGMENT = "[fragment]";
	public static final String FREE = "Free";
	public static final String GROUP_NAME_DESCRIPTION = "Group Name          Description";
	/**
	 * Ends with a colon and a space so a bundle identifier appended to it is separated from the
	 * label.
	 */
	public static final String HOST_BUNDLE_2 = "Host bundle: ";
	/**
	 * Trailing space keeps the ID label apart from whatever value or column follows it.
	 */
	public static final String ID = "ID ";
	public static final String IMPORTED_PACKAGES = "Imported Packages";
	public static final String EXPORTED_PACKAGES = "Exported Packages";
	/**
	 * Same text as JVM_CLASSPATH on the next line; the two literals are independent, so a wording
	 * change has to be made in both.
	 */
	public static final String JVM_CLASS_PATH = "JVM's classpath :";
	public static final String JVM_CLASSPATH = "JVM's classpath :";
	public static final String JVM_SYSTEM_PROPERTIES = "JVM System Properties:";
	public static final String JVM_VENDOR = "JVM Vendor";
	public static final String JVM_VENDOR_URL = "JVM Vendor URL";
	public static final String JVM_VERSION = "JVM Version";
	public static final String KEY = "Key";
	public static final String LAZY_ACTIVATION = "LAZY ACTIVATION";
	/**
	 * The escaped quotes print as literal double quotes around help group_name, so the message
	 * shows the exact command to type.
	 */
	public static final String LAZY_DESCR = "<<Use \"help group_name\" to get real help message.>>";
	public static final String LOCATION = "Location";
	/**
	 * One slot for the location; the closing colon introduces header lines printed after it.
	 */
	public static final String MANIFEST_HEADERS_BUNDLE_LOCATION = "Manifest headers for bundle with location {0}:";
	public static final String MBS_PRODUCT_VERSION = "Product Version";
	public static final String MEMORY_TYPE_VALUE = "Memory Type  Value";
	/**
	 * Two differently worded variants exist for missing or excess parameters: this one speaks of
	 * the symbolic name, MISSING_OR_TOO_MANY_PARAMS_2 of the BID.
	 */
	public static final String MISSING_OR_TOO_MANY_PARAMS = "Symbolic name parameter missing or too many parameters entered";
	public static final String MISSING_OR_TOO_MANY_PARAMS_2 = "Missing BID parameter, or too many parameters entered!";
	public static final String NONE = "None";
	/**
	 * The slot comes first, so an input of "abc" gives "abc is not a proper bundle id.".
	 */
	public static final String NOT_PROPER_BUNDLE_ID = "{0} is not a proper bundle id.";
	/**
	 * Reports the value; INITIAL_BUNDLE_START_LEVEL_SET further down is the counterpart worded for
	 * after a change, each with one slot for the level.
	 */
	public static final String INITIAL_BUNDLE_START_LEVEL = "Initial bundle start level is {0}";
	public static final String JAR_NAME = "Jar Name";
	public static final String DYNAMIC_IMPORT = "Dynamic Import";
	public static final String FW_BUILD_VERSION = "Framework Build Version";
	public static final String FW_EVENT_OCCURED = "Framework Event has occurred.";
	public static final String FW_SPECIFICATION_VERSION = "Framework Specification Version";
	/**
	 * Reports the framework level; FW_START_LEVEL_SET below reports a new one, so the same slot
	 * value reads "is 3" here and "was set to 3" there.
	 */
	public static final String FW_START_LEVEL = "Start level of framework is {0}";
	public static final String FW_VENDOR = "Framework Vendor";
	public static final String NO_REQUIRED_BUNDLE_EXIST_FOR_SPECIFIED_SYMBOLIC_NAME = "No required bundles exist for the specified symbolic name.";
	/**
	 * Two leading spaces indent this "none" under a heading, unlike NONE, which has no indent and
	 * a capital letter.
	 */
	public static final String NONE_2 = "  none";
	public static final String NOT_RETURNED = "not returned!";
	public static final String OS_NAME = "OS Name";
	public static final String OS_PROCESSOR = "OS Processor";
	public static final String OS_SYSTEM_PROPERTIES = "OS System Properties:";
	public static final String OS_VERSION = "OS Version";
	public static final String OTHER_SERVICE_PROPERTIES = "Other Service Properties:";
	public static final String PROPERTY_VALUE = "Property Value";
	public static final String REQUIRED_BUNDLES = "Required Bundles";
	public static final String REQUIRED_BUNDLES_2 = "Required bundles:";
	/**
	 * Two-space indent and a trailing space, so the requiring bundles written after it are
	 * separated from the label.
	 */
	public static final String REQUIRED_BY = "  Required By: ";
	public static final String INVALID_TIMER_TYPE = "Invalid Timer Type";
	public static final String REG_TIMERS = "Registered TimerListeners:";
	public static final String SERIAL_NUMBER = "Serial Number";
	public static final String START_LEVEL_SERVICE_NOT_AVAILABLE = "Start Level Service is not available!";
	public static final String FW_START_LEVEL_SET = "Start level of framework was set to {0}";
	/**
	 * Trailing space so an ID appended directly reads "Service with ID 42"; SERVICE_ID_1 further
	 * down is the bare column header.
	 */
	public static final String SERVICE_ID = "Service with ID ";
	public static final String SERVICES_REGISTERED_BY_BUNDLE_ID = "Services registered by bundle with ID {0}";
	public static final String SERVICES_USED_BY_BUNDLE_ID = "Services used by bundle with ID {0}";
	public static final String SERVICE_PROPERTY = "Service Property";
	/**
	 * State words from here on are uppercase single tokens with no padding, unlike ACTIVE and
	 * ACTIVE_LAZY, which are padded to 15 characters.
	 */
	public static final String STARTING = "STARTING";
	public static final String STARTLEVEL_CHANGED = "STARTLEVEL_CHANGED";
	public static final String STATE = "State";
	public static final String STOPPING = "STOPPING";
	public static final String SYSTEM_PROPERTIES = "System Properties:";
	public static final String TOTAL = "Total";
	public static final String OBJECT_CLASS = "Object Class";
	public static final String UNINSTALLED = "UNINSTALLED";
	public static final String UNRESOLVED = "UNRESOLVED";
	public static final String RESOLVED = "RESOLVED";
	public static final String USED = "Used";
	public static final String USED_BY = "Used by:";
	/**
	 * The text is UNREGISTERING, not the spelling in the field name, so any comparison against the
	 * word UNREGISTERED will not match this value.
	 */
	public static final String UNREGISTERED = "UNREGISTERING";
	public static final String NOT_ATTACHED = "[not attached]";
	public static final String VALUE = "Value";

	public static final String DRIVER_ACTION_SUBSCRIBED = "Subscribed!";
	public static final String DRIVER_ACTION_UNSUBSCRIBED = "Unsubscribed!";

	public static final String INSTALLED = "INSTALLED";
	public static final String MODIFIED = "MODIFIED";
	public static final String REGISTERED = "REGISTERED";
	public static final String UPDATED = "UPDATED";
	public static final String PACKAGES_REFRESHED = "PACKAGES_REFRESHED";
	public static final String LANGUAGE = "Language";

	public static final String ADDING_SERVICE_LISTENER = "Adding Service Listener ...";

	public static final String REMOVING_SERVICE_LISTENER = "Removing Service Listener ...";
	public static final String REMOVING_FW_LISTENER = "Removing Framework Listener ...";
	public static final String REMOVING_BUNDLE_LISTENER = "Removing Bundle Listener ...";
	public static final String FLUSH_DUMP_FILE = "Flush dumps to file";

	public static final String CALL_GARBAGE_COLLECTOR = "Calls garbage collector";

	public static final String EXIT_JVM_PROCESS = "Exits the JVM process";

	/**
	 * The label is padded with four spaces before the slot, so a path of "/data" gives "Data Root
	 * Directory    /data".
	 */
	public static final String DATA_ROOT_DIRECTORY = "Data Root Directory    {0}";

	public static final String FW_STORAGE_DIRECTORY_NAME = "Framework Storage Directory Name";

	/**
	 * Six leading spaces and the gap after "Alias" indent both headings of the alias listing;
	 * alias rows must use the same widths to line up under them.
	 */
	public static final String ALIAS_COMMAND = "      Alias            Command";
	public static final String ALIAS_CANNOT_BE_FOUND = "This alias cannot be found. Please, check the name.";
	public static final String ALIASES_LIST_EMPTY = "Aliases List is empty.";
	public static final String ALIASES_LIST_DELETED = "The aliases list is deleted.";
	public static final String CURRENT_BACKGROUND_COMMANDS = "Current background commands:";
	public static final String NO_BACKGROUND_COMMANDS = "There are no background commands.";
	public static final String NO_SELECTED_GROUP = "There is no selected group!";
	/**
	 * A trailing space follows the slot, so any text appended after the group name stays separated
	 * from it.
	 */
	public static final String NO_COMMANDS_SUPPORTED_BY_GROUP_NAME = "There are no commands supported by the group with name {0} ";
	/**
	 * Ends in ": " so a group name can be appended; INCORRECT_GROUP_NAME_1 on the next line
	 * carries the name through a {0} slot instead.
	 */
	public static final String INCORRECT_GROUP_NAME = "Incorrect group name: ";
	public static final String INCORRECT_GROUP_NAME_1 = "Incorrect group name: {0}";
	/**
	 * Ends with a trailing space because the group name is meant to be appended directly after
	 * "name".
	 */
	public static final String NO_COMMAND_DESCRIPTIONS_FOR_GROUP_NAME = "There are no command descriptions for the group with name ";
	public static final String MISSING_BUNDLE_ID_LOCATION_PARAMETER = "Missing bundle id or location parameter!";
	public static final String INCORRECT_PARAMETER_FORMAT = "Incorrect parameters format";
	public static final String TYPE_SYSTEM_HELP = "Type <help system> if you want to see the system commands help.";
	public static final String INCORRECT_PARAMETERS_COUNT = "Incorrect parameters count!";
	public static final String INCORRECT_PARAMETERS_COUNT_HELP_DETAILS = "Incorrect parameters count! See the help for details.";
	/**
	 * Only the wording is fixed here; the rule that a period must be greater than zero is not
	 * enforced by this text.
	 */
	public static final String TIME_PERIOD_MUST_BE_POSITIVE = "Time period must be positive!";

	/**
	 * Space before the colon and "!" after the slot, so "-x" gives "Incorrect parameter value :
	 * -x!".
	 */
	public static final String INCORRECT_PARAMETER_VALUE = "Incorrect parameter value : {0}!";

	public static final String SPECIFIED_COMMAND_CANNOT_BE_FOUND = "The specified command group cannot be found!";
	/**
	 * One slot for the command text, closed by "!", so "foo" gives "No such command: foo!".
	 */
	public static final String NO_SUCH_COMMAND = "No such command: {0}!";
	public static final String COMMAND_CANNOT_BE_FOUND = "The command cannot be found!";
	public static final String NO_SCRIPT_LOCATIONS_SPECIFIED = "No script locations are specified!";
	public static final String COULD_NOT_TYPE_SCRIPT = "Could not type the script.";
	public static final String COULD_NOT_EXECUTE_SCRIPT = "Could not execute the script.";
	/**
	 * The expected count goes in the slot inside the parentheses, so 2 gives "Invalid numbers of
	 * arguments passed(should be 2)".
	 */
	public static final String INVALID_NUMBER_OF_ARGUMENTS = "Invalid numbers of arguments passed(should be {0})";
	/**
	 * Close to UNSUPPORTED_PARAMETER below but punctuated differently (a period here, " : {0}!"
	 * there), so switching between them changes the printed form.
	 */
	public static final String UNSUPPORTED_PARAM = "Unsupported parameter: {0}.";
	public static final String ZOMBIE = "This is a zombie!";
	/**
	 * Two slots separated by a single space after the fixed text, so "A" and "B" give "This
	 * Instance is a ZOMBIE!!! A B".
	 */
	public static final String ZOMBIE_INSTANCE = "This Instance is a ZOMBIE!!! {0} {1}";
	/**
	 * Names the -k option literally; if that option letter changes, this text and
	 * KEEP_OPTION_MUST_BE_FOLLOWED_BUNDLE_ID_LOCATION both have to be edited by hand.
	 */
	public static final String STOP_IGNORE_STATE_UNAVAILABLE = "Option -k will be ignored! The ResourceManager has to be enabled for this command to have effect.";
	public static final String UNSUPPORTED_PARAMETER = "Unsupported parameter : {0}!";
	public static final String REFRESH_ALL_FW_PACKAGES = "Refreshes packages of all bundles in the framework.";
	public static final String CHANGE_FW_LISTENER_STATE = "Changes the framework listener state";
	public static final String CHANGE_BUNDLE_LISTENER_STATE = "Changes the bundle listener state";
	public static final String CHANGE_SERVICE_LISTENER_STATE = "Changes the service listener state";
	public static final String CHANGE_ALL_STATES = "Changes all service, bundle and framework listener states";
	public static final String DISPLAY_AVAILABLE_BUNDLE_INFO = "Displays all available bundle info";
	public static final String FORCE_BACKUP = "Calls backup admin to force a backup on specified bundles(s)";
	public static final String FORCE_RESTORE = "Calls backup admin to force a restore on specified bundles(s)";
	public static final String LIST_SYSTEM_PROPERTIES = "Lists all system properties.";
	public static final String PROPERTY_NOT_FOUND = "The property {0} could not be found!";
	public static final String UNINSTALL_BUNDLES = "Uninstalls bundles";
	public static final String START_BUNDLE = "Starts bundles";
	/**
	 * Location first, ID second: "file:a.jar" and 14 give "file:a.jar was installed. Bundle ID is
	 * 14".
	 */
	public static final String BUNDLE_INSTALLED = "{0} was installed. Bundle ID is {1}";
	public static final String UNINSTALL_BUNDLES_SPECIFIED_INTERVAL = "Uninstalls all bundles within the specified interval";
	public static final String RESOLVE_SPECIFIED_BUNDLE = "Resolves the specified bundle or bundles";
	public static final String SERVICE_ID_NOT_AVAILABLE = "Service ID is not available";
	public static final String NO_DEBUG = "No debug";
	public static final String NO_BUNDLES_USING_SERVICE = "No bundles are using this service";

	/**
	 * Three slots, the service number, bundle number and parenthesised text, so 3, 7 and "demo"
	 * give "Service #3, registered by bundle #7 (demo)".
	 */
	public static final String SERVICE_REGISTERED_BY_BUNDLE = "Service #{0}, registered by bundle #{1} ({2})";

	/**
	 * The "Debug for ..." entries share one prefix and differ only in the subsystem name, so a
	 * listing of them reads as a uniform column.
	 */
	public static final String DEBUG_FW_ACCESS_SERVICE = "Debug for Framework Access Service";
	public static final String DEBUG_FW_PLUGGABLE = "Debug for Framework Pluggable";
	public static final String DEBUG_FW_PLUGGABLE_SERVICE = "Debug for Framework Pluggable Service";
	public static final String DEBUG_STORAGE = "Debug for Storage";
	public static final String DEBUG_RESTART_MANAGER = "Debug for Restart Manager";
	public static final String DEBUG_BACKUP_ADMIN = "Debug for Backup Admin";
	public static final String DEBUG_CONNECTOR_SERVICE = "Debug for Connector Service";
	public static final String DEBUG_CERTIFICATE_MANAGER = "Debug for Certificate Manager";
	public static final String DEBUG_COMMS_MODULE = "Debug for Comms Module";
	public static final String DEBUG_EVENTS = "Debug for Events";

	public static final String DEBUG_FW = "Debug for Framework";
	public static final String DEBUG_HANDLERS = "Debug for Handlers";
	public static final String DEBUG_RESOURCE_MANAGER = "Debug for Resource Manager";
	public static final String DEBUG_BUNDLES = "Debug for Bundles";
	public static final String DEBUG_SECURITY_SIMPLE = "Debug for Security Simple";
	public static final String DEBUG_SECURITY_INTERMEDIATE = "Debug for Security Intermediate";
	public static final String DEBUG_SECURITY_FULL = "Debug for Security Full";
	public static final String DEBUG_SERVICES = "Debug for Services";
	public static final String DEBUG_START_LEVEL_SERVICE = "Debug for Start Level Service";
	public static final String RESMAN_REM = "Removes a resource policy";
	public static final String DEBUG_CLASS_PROVIDER = "Debug for Class Provider";

	public static final String DEBUG_FAULT_MANAGER_SERVICE = "Debug for Fault Manager Service";

	public static final String DEBUG_BOOT = "Debug for Boot";

	public static final String DEBUG_PACKAGES = "Debug for Packages";

	/**
	 * Help text; like the other help lines it carries no slots and is printed as written.
	 */
	public static final String RESET_IDLE_THREADS = "Resets idle threads in the Thread Pool Manager";
	public static final String FRAGMENT_BUNDLES = "Fragment bundles:";
	public static final String INCORRECT_PARAM = "Incorrect parameter: {0}!";
	/**
	 * Past-tense partner of INITIAL_BUNDLE_START_LEVEL, with the new level in the single slot.
	 */
	public static final String INITIAL_BUNDLE_START_LEVEL_SET = "Initial bundle start level was set to {0}";
	public static final String FW_SYSTEM_PROPERTIES = "Framework System Properties:";
	/**
	 * Leading spaces indent the second format line under FORMAT_THREAD_GROUP_NAME; the
	 * comma-separated placeholders are literal text, not substitution slots.
	 */
	public static final String THREAD_NAME_PRIORITY = "           <thread name>, <priority>";

	public static final String STOP_MEMORY_INFO_THREAD = "Stops the memory info thread";
	public static final String START_STOP_MEMORY_INFO_THREAD = "Starts/stops the memory info thread";

	public static final String MEMORY_THREAD_ALREADY_STOPPED = "Memory thread has already been stopped.";

	public static final String START_TRANSACTION = "Starts a transaction";
	public static final String ROLL_BACK_TRANSACTION = "Rolls-back a transaction";
	public static final String COMMIT_TRANSACTION = "Commits a transaction";
	public static final String LAZY_SERVICES = "Lazy Services";
	public static final String LAZY_FILTER = "Lazy Filter";
	public static final String PRINT_INFO_SYSTEM_RESOURCES = "Prints info about system resources";
	/**
	 * Same text as SHOW_ALL_MEMORYSPACES below; the two are separate literals.
	 */
	public static final String SHOW_ALL_MEMORY_SPACES = "Shows all MemorySpaces";

	/**
	 * Same text as SHOW_REMNANTS_MEMORY_SPACE_INFO, just as SHOW_INFO_BASE_FW_MEMORY_SPACE matches
	 * SHOW_BASE_FW_MEMORY_SPACE_INFO; each pair must be edited together to stay identical.
	 */
	public static final String SHOW_INFO_REMNANTS_MEMORY_SPACE = "Shows info for the Remnants memory space";

	public static final String SHOW_INFO_BASE_FW_MEMORY_SPACE = "Shows info for the Base framework's memory space";

	public static final String SHOW_REMNANTS_MEMORY_SPACE_INFO = "Shows info for the Remnants memory space";

	public static final String SHOW_BASE_FW_MEMORY_SPACE_INFO = "Shows info for the Base framework's memory space";
	public static final String SHOW_INFO_MEMORY_FOR_MEMORY_SPACES = "Shows information about the state of the memory for all memory spaces";

	/**
	 * Same wording as SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE_AND_OBJECTS_HOLDING_THEM further down,
	 * and SHOW_OBJECTS_LIVING_MEMORYSPACE matches SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE.
	 */
	public static final String SHOW_OBJECTS_LIVING_MEMORYSPACE_HOLD_REF = "Shows all objects living in a MemorySpace and the objects, which hold references to them";

	public static final String SHOW_OBJECTS_LIVING_MEMORYSPACE = "Shows all objects living in a MemorySpace";

	public static final String SHOW_ALL_MEMORYSPACES = "Shows all MemorySpaces";

	/**
	 * One slot for the amount, so 1024 gives "Used memory is: 1024"; the unit, if any, has to come
	 * with the argument.
	 */
	public static final String USED_MEMORY = "Used memory is: {0}";

	/**
	 * Backup and restore failures each take one slot for the target or source, so "/tmp/b" gives
	 * "Cannot backup data to /tmp/b".
	 */
	public static final String CANNOT_BACKUP_DATA = "Cannot backup data to {0}";
	public static final String CANNOT_RESTORE_DATA = "Cannot restore data from {0}";
	public static final String NO_BACKUP_SERVICES = "No backup services found!";
	public static final String LAST_BACKUP_STATUS = "Gets the last backup operation status from backup admin";
	public static final String LAST_RESTORE_STATUS = "Gets the last restore operation status from backup admin";
	/**
	 * Begins with CR LF, so when printed it starts on a fresh line after the text before it.
	 */
	public static final String ACTIVE_THREADPOOL_MANAGER_THREAGS_SHOWN = "\r\nActive ThreadPoolManager threads are shown in Bundles' ThreadGroups.";
	public static final String FAKE_SERVICE_OBJECT = "Fake service object";
	public static final String REAL_SERVICE_OBJECT = "Real service object";
	public static final String DEFAULTS_PRINTED = "Defaults are printed: ";
	public static final String PRINT_INFO_ALL_PACKAGES = "Prints info for all packages in the framework.";
	public static final String USING_BUNDLES_IDS = "Using bundles IDs";
	public static final String SAVE_STORAGE_DATA_NEW_FOLDER = "Saves storage data files for each bundle in the new folder. Its name is data. The new folder will be created where the folder of installing bundle is located. This parameter include the parameter -f.";
	public static final String BUNDLE_NAME1 = "Bundle Name";

	public static final String DELETE_ALL_ALIASES = "Deletes all aliases";

	public static final String NO_BUNDLE_URL_INSTALLING = "Missing URL parameter for bundle install!";
	public static final String PROPERTY_NAME_NOT_SPECIFIED = "The property name is not specified!";
	/**
	 * The bounds 2 and 10 are written into the text; nothing here ties them to a range check, so a
	 * change to the accepted range needs this wording changed by hand.
	 */
	public static final String VALUE_BETWEEN_2_AND_10 = "The value must be between 2 and 10.";

	/**
	 * Names the Thread constants rather than numbers; in the Java platform they are 1 and 10, so
	 * the message describes the range 1 to 10 inclusive.
	 */
	public static final String PRIORITY_BETWEEN_MIN_MAX = "Priority must be between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY!";

	/**
	 * The bracketed "[Aliases Manager]" prefix is shared with CANNOT_SAVE_ALIASES, marking both as
	 * coming from the same component in mixed output.
	 */
	public static final String CANNOT_LOAD_ALIASES = "[Aliases Manager] Cannot load the aliases.";

	public static final String CANNOT_SAVE_ALIASES = "[Aliases Manager] Cannot save the aliases.";

	/**
	 * Two slots around " = ", alias name then command, so "ll" and "ls -l" give "Setting alias: ll
	 * = ls -l"; ALIAS further down uses the same " = " layout.
	 */
	public static final String SETTING_ALIAS = "Setting alias: {0} = {1}";

	public static final String NOT_ENOUGH_PARAMS = "Missing BID or location parameter!";

	public static final String INCORRECT_OPTION = "Incorrect option {0}!";

	/**
	 * Refers the user to typing help? for details; that command text is fixed here and must match
	 * whatever the console accepts.
	 */
	public static final String PRINT_HELP_MESSAGE = "Prints the help message for the current command group or the help message of the optional parameter group name. Type help? for more details.";

	public static final String PRINT_COMMAND_SHORTCUT = "Prints the command shortcuts";

	public static final String SORT_BUNDLES = "Sorts the bundles according to the sorting parameters";

	public static final String INFO_BUNDLE_ID = "Information for bundle with ID {0}";

	/**
	 * Started and stopped messages share the form "Bundle with ID {0} was ...", so 5 gives "Bundle
	 * with ID 5 was started.".
	 */
	public static final String BUNDLE_STARTED = "Bundle with ID {0} was started.";
	public static final String BUNDLE_STOPPED = "Bundle with ID {0} was stopped.";

	public static final String STARTED = "STARTED";

	public static final String ERROR_WAITING = "Error while waiting!";

	public static final String TIMER_CHECK_SHRINKING = "Timer to check shrinking.";
	public static final String CANNOT_START_TIMER_THREAD = "Can not start Timer thread!";
	/**
	 * Multi-line text using CR LF breaks regardless of platform, with the name in {0} and the job
	 * in {1}, and ending in a break; EXEPTION_EXECUTING_JOB below has the same layout plus a third
	 * slot.
	 */
	public static final String EX_JOB_ERROR = "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0}\r\nJOB: {1}\r\n";
	/**
	 * The "[Threadpool]" prefix is shared with EX_START and EX_END_RUNNING, each with one slot for
	 * the job, so start and end lines of one job can be matched by that slot value.
	 */
	public static final String RUNNING = "[Threadpool] Going to run: {0}";
	public static final String FAIL_RELEASE_JOB = "Error in job release";
	public static final String NEW_JOB = "new Job !!!";
	public static final String EX_IDLE_THREAD = "[ThreadPool Manager] - Idle Thread";
	/**
	 * Two slots, the thread and its use count, so "T-3" and 12 give "[ThreadPool Manager] - Idle
	 * Thread T-3 used 12 times".
	 */
	public static final String EX_IDLE_THREAD_1 = "[ThreadPool Manager] - Idle Thread {0} used {1} times";
	/**
	 * Ends with a space so a thread identifier can be appended directly.
	 */
	public static final String EX_OCCUPIED_THREAD = "[ThreadPool Manager] - Occupied Thread ";
	public static final String EX_THREADPOOL_MANAGER_THREAD = "ThreadPool Manager Thread";
	public static final String EX_START = "[Threadpool] START Running: {0}";
	public static final String EX_END_RUNNING = "[Threadpool] END Running: {0}";

	public static final String EXPIRATION_TIME = "Expiration Time";

	public static final String JOB_IS = "job is {0}";
	public static final String TIMER_LISTENER_NULL = "The timer listener is null";
	/**
	 * CR LF after the prefix puts the slot's text on its own line, so a multi-line error text
	 * starts cleanly.
	 */
	public static final String ERROR_NOTIFYING = "[Timer] - Error while notifying:\r\n{0}";
	public static final String NULL_TL = "Null Listener";
	/**
	 * Two slots, the item and the queue size, so "job1" and 4 give "To threadpool queue: job1,
	 * queue size: 4"; BUNDLE_QUEUE on the next line uses the same two-slot form.
	 */
	public static final String QUEUE = "To threadpool queue: {0}, queue size: {1}";
	public static final String BUNDLE_QUEUE = "In Bundle Queue: {0}, bundle queue size: {1}";
	public static final String MAIN_QUEUE_HANDLER = "[Timer] - Main Queue Handler";
	public static final String INCORRECT_BUNDLE_ID = "Incorrect bundle id - {0}!";

	/**
	 * Ends with ", " so entries can be chained as list items, while BUNDLE_3 has no separator and
	 * fits the last or only item: 1, 2, 3 would read "Bundle 1, Bundle 2, Bundle 3".
	 */
	public static final String BUNDLE_2 = "Bundle {0}, ";
	public static final String BUNDLE_3 = "Bundle {0}";
	public static final String NO_SYMBOLIC_NAME = "[no symbolic name]";
	public static final String HOST_BUNDLES = "Host Bundles";
	/**
	 * Present-tense report of the mode; UPDATE_UNINSTALL_MODE_SET further down reports a change,
	 * both with one slot and a closing period.
	 */
	public static final String UPDATE_UNINSTALL_MODE = "The update/uninstall mode is {0}.";
	public static final String LAZY_MANAGER_FILTER = "Lazy Manifest Filter";
	public static final String NOT_SUPPORTED_UPDATE_UNINSTALL_MODE = "Update/uninstall mode {0} not supported!";
	public static final String UPDATE_BUNDLE = "Updates bundles";
	/**
	 * Pattern in {0} and match count in {1}, so "foo" and 3 give "-l option cannot be used on more
	 * than one bundle but the pattern foo matches 3 bundles".
	 */
	public static final String UPDATE_INVALID_LOPTION = "-l option cannot be used on more than one bundle but the pattern {0} matches {1} bundles";
	public static final String BUNDLE_UPDATE = "Bundle {0} updated.";
	/**
	 * Two failure forms: this one is a complete sentence, while BUNDLE_OP_FAILED_EXC ends in a
	 * colon so exception details can follow it.
	 */
	public static final String BUNDLE_OP_FAILED = "Operation on bundle {0} failed.";
	public static final String BUNDLE_OP_FAILED_EXC = "Error! Operation on bundle {0} failed:";

	public static final String SPECIFIED_PROPERTY_CANNOT_BE_FOUND = "The specified property cannot be found!";
	public static final String NO_BUNDLES_CURRENTLY_USING_SERVICE = "No bundles are currently using that service";
	/**
	 * Ends with a space so a bundle name or ID appended directly stays separated;
	 * RESOURCE_REQUIREMENT on the next line does the same.
	 */
	public static final String RESOURCE_ALLOCATIONS = "Resource Allocations of Bundle: ";
	public static final String RESOURCE_REQUIREMENT = "Resource Requirements of Bundle: ";
	/**
	 * Starts with a space because a bundle name is meant to come first, as in "Bundle 4 has no
	 * resource allocations.".
	 */
	public static final String NO_RESOURCE_ALLOCATIONS = " has no resource allocations.";
	public static final String CANNOT_GET_INFO = "Cannot get resource info for context {0}";
	public static final String READ_EXECUTE_SCRIPTS = "Reads and executes scripts";
	public static final String USAGE_CD_GROUPNAME = "Usage: cd groupname.";

	public static final String SPECIFY_BUNDLES_URLS = "Specifies the bundles' URLs";
	public static final String SERVER_JVM_CLASSPATH = "Prints the server's JVM classpath";
	/**
	 * Leading space lets this follow a bundle reference directly; with
	 * BUNDLE_NOT_STARTED_RESOLVED's "Bundle {0}{1}", 4 and this text give "Bundle 4 could not be
	 * resolved.".
	 */
	public static final String COULD_NOT_BE_RESOLVED = " could not be resolved.";
	/**
	 * Also starts with a space so it reads as the end of a sentence begun by a bundle name.
	 */
	public static final String NO_SPECIFIC_REQUIREMENTS = " has no specific requirements.";
	public static final String KEEP_BUNDLE_DATA_FILES = "Keeps the data files of the bundles";
	public static final String START_THREAD_SPECIFIED_INTERVAL = "Starts the thread with the specified interval (in seconds)";
	public static final String STOP_BUNDLES_SPECIFIED_INTERVAL = "Stops all bundles within the specified interval";
	public static final String RESTART_BUNDLE_SPECIFIED_INTERVAL = "Restarts all bundles within the specified interval";
	public static final String START_BUNDLES_SPECIFIED_INTERVAL = "Starts all bundles within the specified interval";
	public static final String USED_SERVICES = "Used Services";
	public static final String RESMAN_LISTC = "Lists current resource allocations by context(or for specified context)";
	/**
	 * One slot for the change, so "added" gives "Resman policy added".
	 */
	public static final String RESMAN_POLICY_CHANGED = "Resman policy {0}";
	public static final String RESMAN_SET = "Adds a resource policy";
	public static final String RESMAN_LISTP = "Retrieves the current resource policy";
	public static final String RESMAN_LISTTH = "Lists all threads and info for them";
	public static final String IGNORE_CASE_FILTERING_PROPERTIES = "Ingores the case when filtering properties";
	public static final String RETURN_STANDARD_SYSTEM_OUTPUT = "Returns the standard system output.";
	public static final String SHOW_PROPERTY_VALUE = "Shows the property value";
	public static final String PROPERTY_NAME_REMOVED = "The property with name {0} was removed.";
	public static final String SET_VALUE_SPECIFIED_PROPERTY = "Sets the value to the specified property";
	public static final String REMOVE_PROPERTY_SPECIFIED_NAME = "Removes the property with the specified NAME";
	public static final String CHANGE_START_LEVEL_FW_SPECIFIED_LEVEL = "Changes start level of the framework to the specified level";
	public static final String SPECIFY_NAMESPACE = "Specifies capability namespace";
	public static final String RETRIEVE_START_LEVEL_FW = "Retrieves start level of the framework";
	public static final String RETRIEVE_INITIAL_BUNDLE_START_LEVEL = "Retrieves initial bundle start level";
	public static final String RETRIEVE_START_LEVEL_SPECIFIED_BUNDLE = "Retrieves start level of the specified bundle";
	public static final String CHANGE_START_LEVEL_SPECIFIED_BUNDLE_SPECIFIED_LEVEL = "Changes start level of the specified bundle to the specified level";
	public static final String CHANGE_RETRIEVE_START_LEVEL_BUNDLES = "Changes or retrieves start levels of bundles or Framework";
	public static final String CHANGE_INITIAL_BUNDLE_START_LEVEL_SPECIFIED_LEVEL = "Changes initial bundle start level to the specified level";
	public static final String START_BUNDLES_AFTER_INSTALLATION = "Starts the bundles after the installation";
	public static final String RESTART_BUNDLE_SPECIFIED_ORDER = "Restarts the bundles in the specified order";
	public static final String UPDATE_BUNDLE_SPECIFIED_ID = "Updates the bundles with the specified IDs";
	/**
	 * The parenthetical ties the option to resman being enabled; STOP_IGNORE_STATE_UNAVAILABLE
	 * gives the matching warning when it is not.
	 */
	public static final String STOP_BUNDLES_IGNORE_STATE = "Stops the bundles ignoring STARTING/STOPPING state (only if resman is enabled)";
	public static final String STOP_BUNDLES_SPECIFIED_INT_MASK = "Stops the bundles with the specified int mask as specified in Bundle.stop(int options)";
	public static final String UNINSTALL_BUNDLE_SPECIFIED_ID = "Uninstalls the bundles with the specified IDs";
	public static final String STOP_BUNDLE_SPECIFIED_ID = "Stops the bundles with the specified IDs";
	public static final String RESTART_BUNDLE_SPECIFIED_ID = "Restarts the bundles with the specified IDs";
	public static final String START_BUNDLE_SPECIFIED_ID = "Starts the bundles with the specified IDs";
	public static final String REFRESH_PACKAGES_SPECIFIED_BUNDLE_ID = "Refreshes packages of all bundles with the specified IDs";
	public static final String RESOLVE_SUCCESS = "All bundles resolved successfully.";
	public static final String RESOLVE_FAILED = "Some bundles could not be resolved!";
	public static final String BUNDLES_CURRENTLY_USING_SERVICE = "Bundles currently using this service:";
	public static final String PRINT_RESOURCES_SPECIFIED_BUNDLE_ID = "Prints the resources for the specified bundles' IDs";
	public static final String PRINT_INFO_SPECIFIED_LOCATION = "Prints the information in the specified location";
	public static final String PRINT_MANIFEST_HEADERS = "Prints the manifest headers";
	public static final String PRINT_MANIFEST_BUNDLE_ID = "Prints the manifest by bundles' IDs";
	public static final String PRINT_SERVICE_REGISTRATION_PROPERTIES = "Prints the service registration properties";
	public static final String PRINT_SERVICE_WITH_SPECIFIED_ID = "Prints the service with the specified id";
	public static final String PRINT_BUNDLES_USE_SERVICE = "Prints bundles which use the service";
	public static final String MANIFEST_INFO_BUNDLE_ID = "Manifest information for bundle with ID {0}";
	public static final String LIST_ALL_PROPERTIES_CONTAINIG_NAME = "Lists all properties which contain the specified NAME";
	public static final String LIST_ALL_PROPERTIES_STARTING_SPECIFIED_NAME = "Lists all properties which start with the specified NAME";
	public static final String LIST_ALL_PROPERTIES_ENDING_SPECIFIED_NAME = "Lists all properties which end with the specified NAME";
	public static final String PRINT_REQUIRED_BUNDLE_INFO = "Prints the required bundles information";
	public static final String PRINT_INFO_SPECIFIED_PACKAGE = "Prints info for the specified packages.";
	public static final String PRINT_INFO_ALL_CAPABILITIES = "Prints info for all non-package capabilities in the framework";
	public static final String PRINT_SERVICES_USED_SPECIFIED_BUNDLE = "Prints the services used by the specified bundle";
	public static final String LIST_SERVICES_BUNDLE_IDS_INTERVAL = "Lists the services by bundle IDs interval";
	public static final String LIST_SERVICES_BUNDLES_ID = "Lists the services by bundles' IDs";
	public static final String LIST_SERVICES_BUNDLES_URL = "Lists the services provided by bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String PRINT_SERVICES_WITH_SPECIFIED_CLASS_NAME = "Prints the services with specified class name";
	public static final String SET_CMD_ALIAS_SPECIFIED_NAME = "Sets the cmd as alias with the specified name";
	/**
	 * Syntax and description sit in one string, separated by padding spaces that line up the
	 * descriptions of these help rows; changing the syntax part without adjusting the spaces moves
	 * its description out of line.
	 */
	public static final String GROUP_CMD_EXECUTE_COMMAND_BACKGROUND_MODE = "[group.]cmd [params]&      Executes the command in background mode";
	public static final String GROUP_CMD_PRINT_HELP_MESSAGE_SPECIFIED_COMMAND = "[group.]cmd ?               Prints help message of the specified command";
	public static final String PRINT_ALL_COMMANDS_CURRENT_GROUP = "Prints all commands in the current group";
	public static final String PRINT_HELP_MESSAGE_SPECIFIED_GROUP = "Prints the help message for the specified group";
	/**
	 * Same padded layout as the two help rows above it, so the descriptions line up in one column.
	 */
	public static final String GROUP_ENTER_SPECIFIED_GROUP = "[group]/                   Enters the specified group. If the name is missing enters the system group";
	public static final String BUNDLE_SYMBOLIC_NAME_VERSION = "Bundle Symbolic Name, Bundle Version";
	public static final String PACKAGE_NAME = "Package Name";
	public static final String FW_STORAGE_NATIVE_TYPE = "Framework Storage Native Type";
	public static final String FW_STORAGE_IMPL = "Framework Storage Implementation";
	public static final String EXCEPTION = "Exception : {0}.";
	/**
	 * One slot for the bundle, so "demo" gives "The bundle demo was already in the required state.
	 * No operation performed.".
	 */
	public static final String BUNDLE_ALREADY_IN_REQ_STATE = "The bundle {0} was already in the required state. No operation performed.";
	public static final String INFO = "INFO";
	public static final String UNKNOWN_COMMAND = "Unknown command!";
	public static final String UNEXPECTED_ERROR_OCCURED = "Unexpected error has occurred :";
	/**
	 * One slot between "install" and "bundle", so "a.jar" gives "Framework exception: Cannot
	 * install a.jar bundle!".
	 */
	public static final String FWEXCEPTION_CANNOT_INSTALL_BUNDLE = "Framework exception: Cannot install {0} bundle!";
	public static final String INSTALLED_PACKAGES_INFO = "Prints info about the installed packages";
	public static final String CANNOT_GET_PACKAGES_INFO = "Cannot get the packages information.";
	/**
	 * One slot for the priority, so 5 gives "Priority 5"; MIN_PRIORITY, MAX_PRIORITY and
	 * NORMAL_PRIORITY are plain labels without slots.
	 */
	public static final String PRIORITY = "Priority {0}";
	public static final String MIN_PRIORITY = "Minimum Priority";
	public static final String MAX_PRIORITY = "Maximum Priority";
	public static final String NORMAL_PRIORITY = "Normal Priority";
	public static final String EXCEPTION_DURING_OPERATION = "Exception occurred during the operation:";
	/**
	 * Same " = " layout as SETTING_ALIAS, without the "Setting" wording, for listing an existing
	 * alias.
	 */
	public static final String ALIAS = "Alias: {0} = {1}";
	/**
	 * There is no space between the slots, so the second argument must bring its own separator, as
	 * COULD_NOT_BE_STARTED and COULD_NOT_BE_RESOLVED do with their leading space.
	 */
	public static final String BUNDLE_NOT_STARTED_RESOLVED = "Bundle {0}{1}";
	public static final String SET_LAZY_MODE = "Sets the LAZY update/uninstall mode";
	public static final String SET_EAGER_MODE = "Sets the EAGER update/uninstall mode";
	public static final String PRINT_CURRENT_MODE = "Prints the current update/uninstall mode";
	public static final String CHANGE_CURRENT_COMMAND_GROUP = "Changes the current command group";
	public static final String EXIT = "Exit.";
	public static final String CHANGE_ALL_DEBUG_STATES = "Changes all debug states";
	public static final String DESCRIPTION = "Description";
	public static final String NO_BUNDLE_MATCH = "No matching bundles found. Cannot perform the requested operation!";
	public static final String NO_SERVICE_MATCH = "No matching services found. Cannot perform the requested operation!";
	public static final String BUNDLES = "Bundles:";
	public static final String FRAGMENT_EXTENSION = "Fragment/Extension";
	public static final String NO_TRANSACTION = "No transaction! Start a transaction using the 'begin' command.";
	/**
	 * Same text as SERVICE_FACTORY_OFF further down; they are separate literals.
	 */
	public static final String NO_FACTORY = "ServiceFactory is currently off!";
	public static final String KEEP_OPTION_MUST_BE_FOLLOWED_BUNDLE_ID_LOCATION = "The keep option '-k' must be followed by bundle ID or location";
	public static final String REDIRECT_SYSTEM_OUT_CURRENT_OUTPUT = "Redirects the System.out to the current output";
	public static final String SET_CURRENT_OUTPUT_SYSTEM_OUT_SYSTEM_ERR = "Sets the current output to the System.out and System.err.";

	public static final String SHOW_CMD_SPECIFIED_ALIAS_NAME = "Shows the cmd with the specified alias name (if exists)";
	public static final String SWITCH_DEBUG_OPTIONS = "Switches on debug options";
	public static final String FAKE_SERVICE_OBJECT_BRACKETS = "[Fake Service Object]";
	public static final String REAL_SERVICE_OBJECT_BRACKETS = "[Real Service Object]";
	public static final String BUNDLE_VERSION = "Bundle Version";
	public static final String UNSUPPORTED_OPTION = "Unsupported option: {0} ";
	public static final String UNSUPPORTED_COMMAND = "Unsupported command.";
	public static final String ADDING_FW_LISTENER = "Adding Framework Listener ...";
	public static final String ADDING_BUNDLE_LISTENER = "Adding Bundle Listener ...";
	/**
	 * Bundle in {0} and level in {1}, so 6 and 3 give "Start Level of bundle 6 is 3";
	 * BUNDLE_START_LEVEL_SET uses the same slots.
	 */
	public static final String BUNDLE_START_LEVEL = "Start Level of bundle {0} is {1}";
	public static final String BUNDLE_START_LEVEL_SET = "Start Level of bundle {0} was set to {1}";
	/**
	 * Identical to UNSUPPORTED_COMMAND above; each is its own literal.
	 */
	public static final String UNSUPPORTED_COMMAND_1 = "Unsupported command.";
	public static final String FILE_COULD_NOT_BE_FOUND = "File {0} could not be found!";
	/**
	 * Stream kind in {0} and file in {1}, so "output" and "log.txt" give "Cannot create output
	 * stream to file log.txt".
	 */
	public static final String CANNOT_CREATE_STREAM = "Cannot create {0} stream to file {1}";
	/**
	 * Despite its name, the text is the same as RUNTIME_THREADS_INFO further down; the two
	 * literals are independent.
	 */
	public static final String RUNTIME_THREADS_ERROR = "Runtime Threads Info";
	public static final String SHOW_CURRENT_STATE_DEBUG_MODE = "Shows the current state of the debug mode";
	public static final String SWITCH_DEBUG_LEVEL = "Switches the debug level";
	public static final String MISSING_JOB_NAME = "the job or the name parameter is/are null";
	public static final String ILLEGAL_ARGUMENT_PASSED = "Illegal argument passed : {0}";
	public static final String DRIVER_INFO = "Holds the commands for dealing with driver events";
	public static final String DRIVER_LIST = "Lists all subscriptions for driver events";
	public static final String DRIVER_SUBSCRIBE = "Subscribe for driver events";
	public static final String DRIVER_UNSUBSCRIBE = "Unsubscribe for driver events";
	/**
	 * Rejects a second handler with the same topic and filter; it is a complete sentence without
	 * slots.
	 */
	public static final String DRIVER_HANDLER_EXISTS = "A handler with same topic and filter already exists!";
	public static final String FW_CONSOLE = "Framework Console";
	public static final String ENABLE_DISABLE_OPERATIONS_SYSTEM_BUNDLES = "Enables or disables operations on system bundles";
	/**
	 * Set and report forms of the system-bundle operations mode, each with one slot for the mode
	 * and a closing period.
	 */
	public static final String SYSTEM_BUNDLES_OPERATIONS_MODE_SET = "System bundles operations mode is set to {0}.";
	public static final String SYSTEM_BUNDLE_OPERATIONS_MODE = "System bundles operations mode is {0}.";
	public static final String PROVIDES_BASIC_COMMAND_TRANSACTIONS = "Provides basic commands for dealing with transactions";
	public static final String DEBUG_PLATFORM_STATE = "Debug for the Platform State Service";

	public static final String DEBUG_TRANSACTION_MANAGER = "Debug for Transaction Manager";

	public static final String DRIVER_NO_HANDLERS = "There are no handlers";

	public static final String SHOW_FILTERED_BUNDLES_BY_TYPE = "Shows the filtered bundles by TYPE and FILTER";

	public static final String BUNDLE_SYMBOLIC_NAME = "The symbolic name of the bundle";
	public static final String PRINT_ACTIVE_THREADS = "Prints active threads";
	public static final String LIST_PARAM_PATTERN = "In case, when no explicit filter is specified, a pattern matching algorithm is used.An empty pattern would list all bundles. Otherwise the pattern will match against bundle ID or asubstring match against the bundle symbolic name or location. It could also be an LDAP filter,that is used to match against bundle manifest headers.";
	public static final String PRINT_INFO_SPECIFIED_CAPABILITY = "Prints info for the specified capabilities.";
	/**
	 * CR LF splits the message so the count in {0} appears on its own line, e.g. 8 gives "Unable
	 * to create more threads!" then "Active Thread Pool tasks: 8".
	 */
	public static final String FAIL_CREATE_THREAD = "Unable to create more threads!\r\nActive Thread Pool tasks: {0}";
	/**
	 * Starts with a space so it can follow a label directly, as in "Required bundles: none (or
	 * bundle is not resolved)".
	 */
	public static final String NONE_BUNDLE_NOT_RESOLVED = " none (or bundle is not resolved)";
	public static final String UPDATE_BUNDLE_SPECIFIED_URL = "Updates the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String INVALID_TOPIC = "Invalid topic - {0}";
	public static final String DISABLE_OPERATIONS = "Disables the operations on system bundles";
	public static final String ERSOURCE_MANAGEMENT_DISABLED = "Resource management is disabled.";
	public static final String LIST_RUNNING_TRANSACTIONS = "Lists all running transactions";
	public static final String REFRESH_PACKAGES_COMMAND_SENT = "A \"refreshPackages\" command is sent to the Package Admin Service!";
	public static final String PACKAGES_INFO_NOT_AVAILABLE = "Packages information not available!";
	public static final String START_BUNDLE_ACTIVATION_POLICY = "Starts the bundles with activation policy";
	public static final String NOT_ALLOW_BUNDLE_RESOLVING = "Do not allow resolving of any bundle(s) matching the given filter.It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String CURRENT_GROUP_NOT_AVAILABLE = "Current group is not available!";
	public static final String STOP_BUNDLES_TRANSIENTLY = "Stops the bundles transiently";
	public static final String START_BUNDLE_SPECIFIED_INT_MASK = "Starts the bundles with the specified int mask as specified in Bundle.start(int options)";
	public static final String SPECIFY_SERVICE_NAME = "You must specify a service name";
	public static final String FW_BOOT_FILE = "Framework Boot File";
	public static final String ENTER_SYSTEM_GROUP = "Enter the SYSTEM group.";
	public static final String CANNOT_CREATE_FILE_OUTPUT_STREAM = "Cannot create file output stream.";
	/**
	 * Bundle in {0} and thread count in {1}, so "demo" and 4 give "ThreadPool Factory for bundle
	 * demo will work with 4 threads".
	 */
	public static final String TPFACTORY_BUNDLE_WORK_WITH_THREADS = "ThreadPool Factory for bundle {0} will work with {1} threads";
	/**
	 * "Parameters" plus five spaces fills the same 15-character cell it has inside
	 * COMMAND_PARAMETERS_DESCRIPTION.
	 */
	public static final String PARAMETERS = "Parameters     ";
	public static final String LIST_MEMORY_SEGMENTS_BUNDLE_MEMORYSPACE = "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed";
	public static final String PRINT_FW_SYSTEM_PROPERTIES = "Prints framework system properties";
	/**
	 * "Source" padded with nine spaces to 15 characters, the label width BUNDLE_INFO uses, so its
	 * colon lines up with those lines.
	 */
	public static final String SOURCE = "Source         : {0}";
	public static final String FILE_MUST_BE_SPECIFIED = "File must be specified!";
	public static final String PRINT_MANIFEST_BUNDLES_IDS_INTERVAL = "Prints the manifest by bundle IDs interval";
	public static final String LIST_CHANGE_SYSTEM_PROPERTIES = "Lists/changes system properties";
	public static final String LIST_INSTALLED_BUNDLES = "Lists all installed bundles";
	public static final String LIST_BUNDLE_IDS_TO_RESOLVE_URL = "Resolves any bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String DISPLAY_INFO_BUNDLE_SPECIFIED_ID = "Displays available info for the bundles with the specified IDs";
	public static final String PRINT_PACKAGES_INFO = "Prints info about packages in the Framework";
	public static final String SHOW_BUNDLE_RESOURCE_ALLOCATIONS = "Shows bundle's resource allocations";
	public static final String START_BUNDLES_ACTIVATION_POLICY = "Starts the bundles using activation policy after the installation";
	public static final String SERVICE_OBJECT_CLASS = "Service Object Class: {0}";
	public static final String BUNDLE1 = "Bundle: ";
	public static final String PRINT_EXTENSION_BUNDLE_INFO = "Prints info for extension bundles - the host or the fragment bundles";
	public static final String SHOW_BUNDLE_SYMBOLIC_NAME_VERSION = "Shows the bundle's symbolic name and the bundle's version";
	public static final String YES = "Yes ";
	public static final String RESMAN_INFO = "Holds commands for the resource manager";
	public static final String CANNOT_CREATE_FILE_NAME = "Cannot create file with name {0} ";
	public static final String TIMERS_DUMP = "Prints the registered TimerListeners";
	public static final String NO_CAPABILITIES_FOUND = "No capabilities found!";
	public static final String SERVICE_ID_1 = "Service ID";
	public static final String UNINSTALL_BUNDLE_SPECIFIED_URL = "Uninstalls the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE_AND_OBJECTS_HOLDING_THEM = "Shows all objects living in a MemorySpace and the objects, which hold references to them";
	public static final String NO = "No";
	public static final String PRINT_USED_MEMORY = "Prints the used memory";
	public static final String UPDATE_BUNDLES_SPECIFIED_INTERVAL = "Updates all bundles within the specified interval";
	public static final String ERROR = "ERROR";
	public static final String LIST_AVAILABLE_ALIASES = "Lists the available aliases";
	/**
	 * Ends in two spaces to separate the label from the event type written after it.
	 */
	public static final String EVENT_TYPE = "Event Type:  ";
	public static final String RUNTIME_THREADS_INFO = "Runtime Threads Info";
	public static final String START_BUNDLE_AFTER_INSTALLATION = "Starts each bundle right after the installation";
	public static final String STOP_BUNDLES = "Stops bundles";
	public static final String PRINT_CURRENT_STATE_SYSTEM_MODE = "Prints the current state of the system mode";
	public static final String REFRESH_PACKAGES_SPECIFIED_BUNDLE_URL = "Refreshes packages of bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location. ";
	public static final String WARNING = "WARNING";
	public static final String ERROR_COMMIT_TRANSACTION = "Error committing transaction:";
	public static final String PRINT_REGISTERED_SERVICES = "Prints all registered services in the framework";
	public static final String SORT_BY_ID = "Sorts the bundles by ID";
	public static final String PRINT_MANIFEST_BUNDLE_URL = "Prints the manifest by bundles' URLs";
	public static final String PACKAGE_ADMIN_NOT_AVAILABLE = "Package Admin Service is not available!";
	/**
	 * Ends with a space so the option text appended after it stays separated.
	 */
	public static final String UNRECOGNIZED_OPTION = "Unrecognized option : ";
	public static final String SHOW_BUNDLE_AUTOSTART_SETTING = "Shows the bundle's autostart setting";
	/**
	 * Two-space indent matching NONE_2 and similar indented list entries.
	 */
	public static final String BUNDLE_NOT_HAVE_ANY_ATTACHED_FRAGMENT_BUNDLES = "  the bundle does not have any attached fragment bundles or the bundle is not resolved";
	public static final String STOP_BUNDLE_SPECIFIED_URL = "Stops the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String ENABLE_OPERATIONS = "Enables the operations on system bundles";
	public static final String DELETE_SPECIFIED_ALIAS = "Deletes the specified alias";
	public static final String BACKUP_GROUP_HELP = "Holds the commands for dealing with backup admin";
	public static final String PRINT_ALL_PLATFORM_INFO = "Prints all information for the platform";
	public static final String LIST_BACKUP = "Lists all registered backup services";
	public static final String LIST_BUNDLE_IDS_TO_RESOLVE = "The list of bundle IDs to resolve";
	public static final String FILE_EMPTY = "File is empty.";
	public static final String UNSUPPORTED_OPTION_B = "Unsupported option: -b!";
	public static final String PRINT_ALL_REGISTERED_GROUP_NAMES = "Prints all registered group names";
	public static final String PRINT_INFO_CURRENT_TRANSACTION = "Prints information about the current transaction";
	public static final String SHOW_ACTIVE_THREADPOOL_MANAGER_THREADS = "Shows active ThreadPoolManager threads in Bundles' ThreadGroups";
	public static final String BUNDLE_UNINSTALLED = "Bundle with ID {0} was uninstalled.";
	public static final String LIST_REGISTERED_SERVICES = "Lists all registered services";
	/**
	 * Reports a new mode; with "LAZY" it gives "The update/uninstall mode is set to LAZY.".
	 */
	public static final String UPDATE_UNINSTALL_MODE_SET = "The update/uninstall mode is set to {0}.";
	public static final String LOAD_PROPERTIES_SPECIFIED_FILE = "Loads properties from the specified file";
	public static final String INSTALL_WITHOUT_COPING_JAR_IN_FW_PERSISTENT_STORAGE = "Installs bundles, without copying their jar files in the framework's persistent storage area. The URL parameter must be a valid file name.";
	public static final String SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE = "Shows all objects living in a MemorySpace";
	public static final String READ_TYPE_SCRIPTS = "Reads and types scripts";
	/**
	 * Target in {0} and expected pool size in {1}, so 2 and 6 give "Shrinking to 2. After this,
	 * there should be 6 threads in the pool.".
	 */
	public static final String SHRINKING_THREADS = "Shrinking to {0}. After this, there should be {1} threads in the pool.";
	public static final String START_BUNDLE_TRANSIENTLY = "Starts the bundles transiently";
	public static final String RESTART_OPTION = "Restarts bundles";
	public static final String RESTART_BUNDLE_SPECIFIED_URL = "Restarts the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	/**
	 * Same CR LF layout as EX_JOB_ERROR, but with a space before two of the breaks and a third
	 * slot on the last line, indented by one space.
	 */
	public static final String EXEPTION_EXECUTING_JOB = "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0} \r\nJOB: {1} \r\n {2}";
	public static final String UPDATE_BUNDLE_SPECIFIED_ID_FROM_LOCATION = "Updates the bundle with the specified ID from the specified location";
	public static final String SERVICE_FACTORY_OFF = "ServiceFactory is currently off!";
	public static final String PRINT_CAP_INFO = "Prints info about non-package capabilities in the Framework";
	public static final String NO_MEMORY_THREADS_RUNNING = "No memory thread is running at the moment.";
	public static final String SERVICE_ALREADY_SPECIFIED = "Service already specified!";
	public static final String NO_ID_LOCATION_BUNDLE_UNINSTALL = "Missing BID or location parameter for bundle uninstall!";
	public static final String PRINT_CHANGE_UPDATE_UNINSTALLED_MODE = "Prints or changes the update/uninstall mode";
	/**
	 * One slot for the group, so "system" gives "Commands supported by system group".
	 */
	public static final String COMMANDS_SUPPORTED_BY_GROUP = "Commands supported by {0} group";
	public static final String INSTALL_BUNDLE = "Installs bundles";
	public static final String SPECIFIED_GROUP_COULD_NOT_BE_FOUND = "The specified group could not be found: {0}";
	public static final String REQUESTED_EXTENSION_INFO_BUNDLE_ID = "The ID of the bundle, which extension info is requested";
	public static final String COMMAND_DESCRIPTION = "Command        Description";
	public static final String ERROR_PARAMS_REQUIRED = "Error. At least one parameter is required";
	public static final String FORCE_FW_PACKAGE_REFRESH = "Forces refreshing of packages in the Framework";
	public static final String MEMORY_INFO_THREAD = "Memory Info Thread";
	public static final String BUNDLE_EVENT_OCCURED = "Bundle Event has occurred.";
	/**
	 * Three slots in order: accessed threads, all threads in the pool, then the minimum fill.
	 */
	public static final String SHRINK_ACCESSED_THREADS = "Will shrink, accessed threads: {0} all threads in object pool {1} minimumFill {2}";
	/**
	 * One slot for the failed bundles, which must already be formatted as a single value such as
	 * "[3, 5]".
	 */
	public static final String RESOLVE_FAILED_LIST = "Failed to resolve bundles {0}";
	public static final String START_BUNDLE_SPECIFIED_URL = "Starts the bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String DISPLAY_INFO_BUNDLE_SPECIFIED_URL = "Displays available info for bundle(s) matching the given filter.It could be an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String LOCATION_SCRIPT_TYPING = "The location of the script for typing";
	public static final String DISABLE_BUNDLE_RESOLVING = "Disable bundles resolving";
	public static final String SORT_BUNDLES_REVERSE = "Sorts the bundles in reverse order according to the sorting parameters";
	public static final String COMMAND_LIST_FOR_GROUP = "Commands list for {0}";
	/**
	 * Service ID in {0}, so 42 gives "There is no registered service with ID 42".
	 */
	public static final String NO_REGISTERED_SERVICE = "There is no registered service with ID {0}";
	public static final String ALLOW_BUNDLES_RESOLVING = "Allow bundles resolving for any bundle(s) matching the given filter.It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers,or a substring match against the bundle symbolic name or location.";
	public static final String LIST_MEMORY_SEGMENTS = "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed";
	public static final String SERVICE_EVENT_OCCURED = "Service Event has occurred.";
	/**
	 * Name in {0} and value in {1}, so "a.b" and "1" give "Setting system property a.b with value
	 * 1.".
	 */
	public static final String SET_SYSTEM_PROPERTY = "Setting system property {0} with value {1}.";
	public static final String PRINT_JVM_SYSTEM_PROPERTIES = "Prints JVM system properties";
	public static final String NO_REGISTERED_SERVICES_BUNDLE_ID = "There are no registered services by bundle with ID {0}";
	public static final String SORT_BY_NAME = "Sorts the bundles by name";
	public static final String START_BUNDLES_TRANSIENTLY_ACTIVATION_POLICY = "Starts the bundles both transiently and with activation policy";
	public static final String PACKAGES_INFO = "Packages Information:";
	public static final String FW_SECURITY_STATE = "Framework Security State";
	public static final String HOLD_BASE_FW_ADMINISTRATION_COMMANDS = "Holds the base Framework administration commands";
	public static final String LOCATION_SCRIPT_EXECUTION = "The location of the script for execution";
	public static final String OPERATION_COMPLETE = "The operation is complete.";
	public static final String ATTRIBUTE = "Attribute";
	public static final String PRINT_DESCRIPTION_MESSAGE = "Prints the description messages";
	public static final String SERVICE_NOT_REGISTERED = "Service {0} not registered";
	/**
	 * Lists every way a target can be named, so it fits as the message when none of those was
	 * supplied.
	 */
	public static final String NO_BUNDLE_PATTERN = "No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!";
	public static final String MANAGE_PARSER_SERVICE_ALIASES = "Manages the aliases";
	public static final String DISPLAY_INFO_BUNDLES_SPECIFIED_INTERVAL = "Displays available info for all bundles within the specified interval";
	public static final String UNKNOWN = "UNKNOWN";
	/**
	 * Two-space indent like the other indented status lines.
	 */
	public static final String UNSUPPORTED_COMMAND_FORMAT = "  Unsupported commands format!";
	public static final String PRINT_OS_SYSTEM_PROPERTIES = "Prints OS system properties";
	public static final String ENABLE_BUNDLES_RESOLVING = "Enables bundles resolving";
	public static final String CLEAR_STORAGE_GARBAGE = "Clears storage garbage";
	public static final String ADD_REMOVE_SERVICE_BUNDLE_LISTENER = "Adds/removes service/bundle/framework listener";
	public static final String PARSER_SERVICE = "Parser Service: {0}";
	public static final String STOPPED = "STOPPED";
	public static final String PRINT_DETAILED_INFO_RECEIVED_EVENT = "Prints detailed information for the received event";
	public static final String ENTER_SPECIFIED_GROUP = "Enters the specified group";
	/**
	 * One slot for the alias name, ended by a period.
	 */
	public static final String REMOVING_ALIAS = "Removing alias {0}.";
	public static final String HOLD_FW_INFO_COMMANDS = "Holds the Framework information commands";
	/**
	 * One slot for the file, closed by "!".
	 */
	public static final String PROBLEM_LOAD_PROEPRTIES_FILE = "Problem loading properties from file {0}!";
	public static final String SORT_BY_LOCATION = "Sorts the bundles by location";
	public static final String PRINT_HELP_MESSAGE_CURRENT_GROUP = "Prints the help message for the current group.";
	public static final String IGNORE_CASE_SORTING_PARAMS = "Ignores the case of the sorting parameters";
	public static final String SHOW_BUNDLE_RESOURCE_REQUIREMENTS = "Shows bundle's resource requirements";
	public static final String NO_SYSTEM_PROPERTY_MATCH_SPECIFIED_FILTER = "There are no system properties which match the specified filter.";
	public static final String PRINT_RESOURCES_SPECIFIED_BUNDLE_URL = "Prints the resources for the specified bundles' URLs";
	public static final String REGISTERED_SERVICES = "Registered Services:";

	/**
	 * The only constructor is private and never called here, so no Messages object is created;
	 * callers read the constants through the class name.
	 */
	private Messages() {
	}
}
