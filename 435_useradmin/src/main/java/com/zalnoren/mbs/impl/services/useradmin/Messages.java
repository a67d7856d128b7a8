/*
 * Holds the log, error and label texts of the user admin code as public constants, with
 * BUNDLE_NAME naming the messages bundle. The arguments passed with a constant to NLS.fmt line up
 * with its {0}, {1} and {2} placeholders.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.useradmin.messages";
	public static final String LOCALE = "";

	
	public static final String BAD_KEY_INSTANCE = "bad key instance";
	public static final String LOAD_ROLES = "[UserAdmin Core] Load roles from DB.";
	public static final String BEGIN_USERADMINIMPL = "[UserAdmin Activator] [BEGIN - UserAdminImpl] Creating UserAdminImpl";
	public static final String USER_EVENT_ADMIN_REDISPATCHED = "[UserAdmin Core] UserAdminEvent redispatched: {0}";
	public static final String NULL_VALUE = "value is null";
	public static final String USER_CREDENTIAL_CHECK = "[UserAdmin Core] User credential check: Name: {0}Cred: {1}->{2}";
	public static final String USER_REQUESTED = "[UserAdmin Core] User requested: {0}->{1}";
	public static final String ROLE_FOUND = "[UserAdmin Core] Role found: {0}";
	public static final String AUTHORIZATION_OBJECT_CREATED = "[UserAdmin Core] Authorization object created: {0}";
	public static final String CREATE_ANONIMOUS_USER = "[UserAdmin Activator] Creating anonymous user took";
	public static final String NULL_KEY = "key is null";
	public static final String NULL_EVENT_ROLE = "Event Role is null";
	public static final String GET_SHA1 = "[UserAdmin Core] Getting password SHA1 hash";
	public static final String SAME_USERADMIN_MUST_BE_USED = "the user must be created from the same UserAdmin";
	public static final String ERROR_CHECK_PERMISSIONS = "Error while checking bundle permissions";
	public static final String NULL_SERVICE_REF = "ServiceReference is null";
	public static final String RETURN_ROLE_LIST = "[UserAdmin Core] Returning roles list: {0}";
	public static final String ERROR_STOP_EVENT_REDISPATCHER = "[UserAdmin Activator] Error while stoping the event redispatcher";
	public static final String ROLE_FOUND_1 = "[UserAdmin Core] Role found.";
	/**
	 * Message of the IllegalArgumentException that GroupImpl throws when a role is not a RoleImpl
	 * of the same UserAdminImpl.
	 */
	public static final String BAD_ROLE = "bad role";
	public static final String REGISTER_USERADMIN_SERVICE = "[UserAdmin Activator] Registering UserAdmin Service took";
	public static final String BAD_PARAMS_INSTANCE = "bad parameters instance";
	/**
	 * {0} is the listener object whose roleChanged threw; the Throwable is handed to the log
	 * separately.
	 */
	public static final String UNEXPECTED_ERROR_NOTIFY_LISTENER = "[UserAdmin ListenersManager] Unexpected error while notifying listener {0}";
	/**
	 * Log label only, picked by GroupImpl when a change involved the basic list; the DB node
	 * itself is named by BASIC.
	 */
	public static final String BASE = "base";
	public static final String UNEXPECTED_ERROR = "[UserAdmin EventDispatcher] Unexpected error: {0}";
	public static final String ERROR_CHECK_TOPIC = "[UserAdmin Activator] Error while checking topics";
	public static final String USER_FOUND = "[UserAdmin Core] User found.";
	public static final String ROLES_LIST_REQUESTED = "[UserAdmin Core] Roles list requested: {0}";
	public static final String CONSTRUCTION_COMPLETE = "[UserAdmin Core] Construction complete.";
	public static final String SHA1_ERR_CREATE = "Can't store password for user {0} : no SH1 algorithm support!";
	public static final String NO_SERVICE_REF_USERADMIN_EVENTS = "[UserAdmin Core] No ServiceReference for UserAdmin events! event: {0}";
	public static final String NULL_NAME = "name is null";
	public static final String DBSERVICE_NOT_AVAILABLE = "[UserAdmin Core] DB Service is not available!";
	public static final String LOAD_REFERENT_CLASS = "[UserAdmin Activator] Loading referent classes took";
	public static final String PROPS_CREDS_SAVE = "[UserAdmin Core] Props/Creds save: {0}{1}";
	/**
	 * {0} is the group name, logged by getMembers before resolving the basic list.
	 */
	public static final String GROUP_MEMBERS_REQUESTED_BASIC = "[UserAdmin Core] Group members requested: Name: {0} Type: basic";
	public static final String REMOVED = "[UserAdmin Core] {0} has been removed";
	public static final String INVALID_TYPE = "invalid type for role";
	public static final String CREDS = " creds";
	public static final String BAD_NAME = "bad name";
	public static final String ROLE_REMOVAL_REQUESTED = "[UserAdmin Core] Role removal requested: Not found";
	public static final String COULD_NOT_GET_DB = "[UserAdmin Core] Could not get custom DB!";
	public static final String SHA1_ERR = "Can't load SHA1 algorithm";
	/**
	 * {0} is the event's role and {1} the name from getStringType, such as ROLE_CHANGED.
	 */
	public static final String SEND_EVENT = "[UserAdmin ListenersManager] Sending event ({0}, EVENT_TYPE:{1}) to the listeners ...";
	/**
	 * {0} is the group name, logged by getRequiredMembers before resolving the required list.
	 */
	public static final String GROUP_MEMBERS_REQUESTED_REQUIRED = "[UserAdmin Core] Group members requested: Name: {0} Type: required";
	public static final String PROPS_CREDS_LOAD = "[UserAdmin Core] Props/Creds load: {0}{1}";
	/**
	 * Same text that ListenersManager passes literally when it creates its event dispatcher.
	 */
	public static final String USER_EVENT_DISPATCHER = "User Admin event dispatcher";
	/**
	 * Serves two roles: the DB child node name of the required list, and the log label for
	 * required membership changes.
	 */
	public static final String REQUIRED = "required";
	public static final String LOAD_USERS_DB_SERVICE = "[UserAdmin Activator] Loading users from DB Service took";
	public static final String DB_FILE_OBTAINED = "[UserAdmin Core] DB file is corrupted. PROBABLE REASON: {0}";
	public static final String END_START_METHOD = "[UserAdmin Activator] [END - start method] UserAdminActivator.start() method executed for: {0}";
	/**
	 * {0} is the added role, {1} the group and {2} the BASE or REQUIRED label.
	 */
	public static final String ADDED_GROUP = "[UserAdmin Core] [Group] {0} has been added to {1} as a {2} member";
	public static final String BAD_TYPE = "bad type";
	public static final String EVENT_DISPATCHER_NOT_NOTIFY_LISTENER = "[User Admin] Event Dispatcher could not notify listener from bundle {0} for the preset time. Please consider removing the slow element, to ensure the best system performance.";
	public static final String ROLE_CREARED = "[UserAdmin Core] Role created: {0}[{1}]";
	public static final String BEGIN_START_METHOD = "[UserAdmin Activator] [BEGIN - start method] Creating Log instance took";
	public static final String ROLE_LOADED = "[UserAdmin Core] Loaded role: {0}";
	/**
	 * {0} is the group name, {1} the user name and {2} the literal true or false.
	 */
	public static final String GROUP_MEMBERSHIP_CHECK = "[UserAdmin Core] Group membership check: Name:{0} Role:{1} Result:{2}";
	public static final String ERROR_CLOSE_DB = "Error closing DB";
	public static final String OBJECT_NOT_VALID = "This object is no longer valid! You must get UserAdmin Service again!";
	public static final String END_USERADMINIMPL = "[UserAdmin Activator] [END - UserAdminImpl] Creating UserAdminImpl took";
	public static final String W_EXT_DIR = "Can't create external DB directory {0}";
	/**
	 * {2} is the BASE or REQUIRED label of the list the role was removed from.
	 */
	public static final String GROUP_REMOVED = "[UserAdmin Core] Role {0} has been removed from group {1}! Former membership: {2}";
	public static final String SHA1_ERR_CHECK = "Can't check password for user {0} : no SH1 algorithm support!";
	public static final String PROPS = " props";
	public static final String NULL_KEY_VALUE = "key or value is null";
	/**
	 * Logged with the Throwable when writing or deleting a member-list node fails; the error is
	 * not rethrown.
	 */
	public static final String ERROR_STORE_GROUP = "Error storing group node in db";
	public static final String ROLE_REMOVED2 = "[UserAdmin Core] Role removal requested: {0}";
	public static final String ERROR_START_EVENT_REDISPATCHER = "[UserAdmin Activator] Error while starting the event redispatcher";
	public static final String ROLE_OBTAINED = "[UserAdmin Core] Role properties obtained: {0}";
	public static final String USER_CREDENTIALS_OBTAINED = "[UserAdmin Core] User credentials obtained: Name: {0}";
	/**
	 * {0} is the role name and {1} the raw integer event type, unlike SEND_EVENT, which logs the
	 * type's name.
	 */
	public static final String EVENT_BROADCAST = "[UserAdmin Listeners manager] Event broadcast: Role:{0} Type:{1}";
	/**
	 * DB child node name of the basic member list, used both when saving and when loading a group.
	 */
	public static final String BASIC = "basic";

	/**
	 * Private constructor: the class only carries constants and is never instantiated.
	 */
	private Messages() {}
}
