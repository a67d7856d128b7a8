/*
 * Holds the fixed English message texts of the deployment admin as public string constants. Texts
 * with numbered placeholders such as {0} and {1} are meant to be filled through NLS.fmt, with the
 * arguments given in placeholder order, as ResourceBundle does with VALUE_NOT_FOUND and
 * ResourceEntry does with TO_STRING. Texts that end in a colon or a space and have no placeholder
 * are used as prefixes, with a value appended to them. The class has only a private constructor,
 * so its members are reached statically and no instance ever exists.
 */
package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Message texts used by the deployment admin. {@link #BUNDLE_NAME} names the
 * matching message bundle within the same package.
 */
public final class Messages extends NLS {

    /**
     * The value is a dotted package path followed by the base name messages, in the same package
     * as this class.
     */
    public static final String BUNDLE_NAME =
            "com.zalnoren.mbs.deploymentadmin.util.messages";
    public static final String LOCALE = "";
    /**
     * Every text here is a static final String set to a literal, so Java treats it as a
     * compile-time constant and copies it into each class that reads it. A changed text therefore
     * reaches callers only after they are recompiled.
     */
    public static final String MORE_BUNDLES_EXPECTED = "The number of packed bundles is less than the number of declared in manifest!";
    public static final String CANNOT_UNGET_DB = "Cannot unget Deployment Admin database";
    public static final String PREPARE = "Prepare.";
    public static final String NOT_JAR_FILE = "Provided artifact is not a jar file.";
    /**
     * The only argument is the resource processor service whose service.pid is not a String, and
     * it is placed at the end of the sentence.
     */
    public static final String SERVICE_PID_IS_NOT_STRING = "Found resource processor with service.pid which is not String. The resource processor service is: {0} ";
    public static final String STOP_TARGET_BUNDLES = "Stop target deployment package bundles.";
    public static final String INSTALL_ERROR = "Error while installing deployment package {0}";
    /**
     * Like PREPARE_TIMEOUT, PROCESS_TIMEOUT, COMMIT_TIMEOUT, ROLLBACK_RP_TIMEOUT and
     * DROP_ALL_TIMEOUT, this text takes a wait in milliseconds as {0}. With 5000 it reads: Begin
     * of resource processor did not finish for 5000 ms.
     */
    public static final String BEGIN_RP_TIMEOUT = "Begin of resource processor did not finish for {0} ms.";
    /**
     * Both {0} and {1} describe the missing processor, with the second shown in parentheses, so
     * callers must pass two arguments in that order.
     */
    public static final String MISSING_RP = "Missing resources processor {0} ({1})";
    public static final String RESOURCE_BEFORE_BUNDLE = "A resource is coming before a bundle!";
    /**
     * Takes two arguments in order: the bundle entry id, then the bundle's symbolic name.
     * MARK_BUNDLE_ENTRY uses the same pair for the matching success text.
     */
    public static final String MARK_FAIL = "Cannot mark the bundle entry id: {0}; symbolic name: {1}";
    public static final String ERROR_UNINSTALL_BUNDLE = "Error while uninstalling bundle with id: {0}";
    public static final String ERROR_REMOVE_DP = "Error removing DP in the DB";
    public static final String ERROR_UPDATING_BUNDLE = "Error while updating bundle!";
    /**
     * The single argument is the deployment package name that the lookup was made with.
     */
    public static final String CANNOT_RETRIEVE_DP_DB_NAME = "Cannot retrieve deployment packages from the DB with name: {0}";
    public static final String MORE_RESOURCES_EXPECTED = "The number of packed resource entries is lower than mentioned in manifest!";
    public static final String DROP_BUNDLE = "Drop bundle: {0}";
    public static final String ERROR_OCCURED = "Error occurred!";
    /**
     * {0} is a manifest header name, so the result starts with that header and is followed by the
     * fixed wording. ALLOWED_IN_FIXPACK and MISSING_ATTRIBUTE follow the same pattern.
     */
    public static final String MANDATORY_BUNDLES = "{0} header is mandatory for bundles";
    public static final String EMPTY_NAME = "Null or entry resource entry name passed.";
    public static final String DP_ADMIN_THREAD = "DeploymentAdmin Watchdog";
    public static final String ERROR_STARTING_BUNDLE = "Error starting Deployment bundle! DeploymentException is not thrown but a warning is logged!";
    public static final String EMPTY_PARAMETERS = "Null or empty parameters passed.";
    public static final String ROLLBACK_FAILED = "rollback failed";
    public static final String ERROR_NEXT_ENTRY = "Error while retrieving next dp entry!";
    public static final String INSTALLING_BUNDLE = "Installing Bundle: {0}";
    public static final String PRIVILEGE_EXCEPTION = "Exception is thrown in the privilege block!";
    /**
     * {0} is the bundle that appears more than once in the package.
     */
    public static final String DUPLICATED_BUNDLE = "The bundle {0} is duplicated in the deployment package!";
    public static final String ERROR_READING = "Error reading lacalization";
    public static final String INSTALLED_DP = "Installed Package: {0} ";
    public static final String RP_IN_ANOTHER_DP = "Resource processor belongs to another deployment package.";
    public static final String NEW_EXC = "Other/unknown error";
    public static final String DROP_RESOURCES = "Drop resources.";
    public static final String SECURITY_EXC_READING = "Security exception while reading occured!";
    public static final String RP_FAILED = "resource processor failed";
    public static final String RESOURCE_NOT_IN_MF = "The resource with name \"{0}\" is packed, but not mentioned in the manifest.";
    /**
     * ResourceEntry.toString fills this with the name, the missing flag as the string true or
     * false, and the processor pid. An entry named a.txt that is not missing and has pid p1
     * yields: Resource entry: Name: a.txt; Missing: false; PID: p1.
     */
    public static final String TO_STRING = "Resource entry: Name: {0}; Missing: {1}; PID: {2}";
    public static final String ROLLBACK_RP_TIMEOUT = "Rollback of resource processor did not finish for {0} ms.";
    public static final String BEGIN = "Begin.";
    public static final String CANNOT_READ_DP_DATA = "Cannot read from the stored DP data {0}";
    public static final String ERROR_GETTING_DPA = "Error occured while getting Deployment Admin Service.";
    /**
     * This text ends in a space and has no placeholder, so the package name is appended to it
     * rather than formatted in.
     */
    public static final String RETRIEVE_DP_BY_NAME = "Retrieve deployment package by name ";
    public static final String CANCELLING_SESSION = "Cancelling session.";
    /**
     * ResourceBundle.getObject formats this with the key it could not find and uses the result as
     * the message of the MissingResourceException it throws. For a key named title it reads:
     * Unable to find value for title.
     */
    public static final String VALUE_NOT_FOUND = "Unable to find value for {0}";
    public static final String DROPPED = "Dropped.";
    public static final String IO_PROCESSING_RESOURCES = "IO Error processing resources";
    public static final String ERROR_INSTALL_UPDATE = "Error while install update method execution.";
    public static final String PROCESS_RESOURCES = "Process resources.";
    public static final String ERROR_INSTALL_UPD_ROLLBACK = "Error while install update method execution ROLLBACK.";
    public static final String MF_NOT_FIRST = "Manifest is not the first resource in the deployment package jar file.";
    public static final String STALE_DP = "Deployment package is stale";
    public static final String MISSING_DP_NAME = "Missing deployment package name";
    public static final String UNINSTALL_SUCCESS = "Deployment package uninstalled successfully for {0}";
    public static final String START_TIMEOUT = "Start of bundle did not finish for {0} ms.";
    public static final String EXCEPTION = "Exception is thrown!";
    public static final String FIX_PACK_TARGET_MISSING = "Target of the fix-pack is missing";
    public static final String ALLOWED_IN_FIXPACK = "{0} header is only allowed in fix-pack ";
    public static final String MISSING_RESOURCE_PACKED = "The resource with name '{0}' is packed, but is declared as missing.";
    public static final String INSTALLED_BUNDLE_PACKAGE = "Installed BundlePackage: {0}";
    public static final String BAD_VERSION = "Bad version in: {0}";
    public static final String INSTALL_SUCCESS = "Deployment package installed successfully for {0}";
    public static final String ERROR_STOP_CUSTOMIZERS = "Error while stopping customizers during rollback! ";
    public static final String DP_NOT_INSTALLED_IN_DPA = "Deployment package is not installed in DeploymentAdmin!";
    public static final String GET_CUSTOM_DB_FAIL = "Cannot retrieve the custom db: {0}";
    public static final String START_FAILED = "Failed to start bundle: {0}";
    public static final String PROCESS_NEXT_ENTRY = "Process next entry from input stream {0}";
    /**
     * {0} is the topic of the event being sent.
     */
    public static final String SEND_EVENT = "Send event with topic {0}";
    public static final String INSTALL_DP = "Install deployment package with name {0}";
    public static final String EXCEPTION_CLOSING = "Exception closing stream";
    public static final String ERROR_GETTING_FILE = "Error while getting data file.";
    public static final String EMPTY_HEADER = "Null or empty header name passed.";
    public static final String FIND_RP = "Find resource processor for service with pid {0}";
    /**
     * The single argument is shown in parentheses after the sentence. VERSION_DIFFER and
     * SYMBOLIC_NAME_DIFFER are the variants that take no argument.
     */
    public static final String NAME_VERSION_DIFFER = "The symbolic name or version in the deployment package manifest is not the same as the symbolic name and version in the bundle ({0})";
    public static final String ROLLBACK = "Rollback.";
    public static final String ICON_URL_FAIL = "The Deployment Package Icon URL cannot be constructed!";
    public static final String COMMIT_ALL_PID = "Commit all resources of resource processor with pid {0}";
    public static final String CREATE_INSTALL_SESSION = "Creating install session for {0}";
    /**
     * {0} is the manifest header and {1} its rejected value. EMPTY_MF_VALUE keeps the same wording
     * but fixes the value part to (empty), so it takes only the header.
     */
    public static final String WRONG_MF_VALUE = "Wrong {0} manifest value: {1}";
    public static final String ERROR_UNINSTALL_DP = "Error while uninstalling deployment package with id {0}";
    public static final String VERSION_DIFFER = "The version in the deployment package manifest is not the same as the one in the bundle";
    /**
     * The text ends with pid and a space and has no placeholder, so the pid is appended by
     * concatenation.
     */
    public static final String DROP_RP_NOT_FOUND = "Drop all resources of resource processor with pid ";
    public static final String CANCEL_CALLED = "Cancel called";
    /**
     * {0} is the bundle id and {1} its state, passed in that order.
     */
    public static final String UNEXPECTED_BUNDLE_START = "ExtendedInstallCustomizer must not start the installed bundle! Bundle id: {0}, state: {1}";
    public static final String HEADER_MISSING = "Mandatory bundle header is missing in the deployment package!";
    public static final String ERROR_PROCESSING_RESOURCES = "Error processing resources";
    public static final String ERROR_CLOSING = "Error closing stream";
    public static final String ERROR_DROPPING_RESOURCE = "Error while dropping resource with name {0}";
    public static final String ERROR_SAVING_MF = "Error Saving manifest for DP with name: {0}";
    public static final String LOAD_DB_ERROR = "An error while loading DB {0}";
    public static final String ERROR_DROP_NEW_BUNDLES = "Error while dropping new bundles during rollback! ";
    public static final String EXCEPTION_CLOSE_ZIP = "exception clozing zip stream";
    public static final String NOT_DESIGNED_FOR_DEVICE = "This package was not designed for this device";
    public static final String ERROR_READING_DESCRIPTOR = "Error reading descriptor file!";
    /**
     * This is only a prefix ending in a colon and a space; the permission that is lacking is
     * appended to it.
     */
    public static final String NO_PERMISSION = "no permission: ";
    public static final String EMPTY_MF_VALUE = "Wrong {0} manifest value: (empty)";
    /**
     * {0} is the name of the system property and {1} the path it holds, which is not a directory.
     */
    public static final String PATH_NOT_DIRECTORY = "The path in system property {0} does not point to a directory. The path is {1}!";
    public static final String EXCEPTION_UNINSTALL_BUNDLE = "Exception while processing bundle uninstallation";
    public static final String ERROR_STOPPPING_BUNDLE = "error stopping bundle with id {0}";
    /**
     * The trailing space marks this as a prefix to which the session is appended.
     */
    public static final String CLEAR_SESSION = "Clear session ";
    public static final String ERROR_DROP_UNINSTALL = "Error while dropping bundles during uninstall of a deployment package!";
    public static final String DROP_TARGET_BUNDLES = "Drop target bundles.";
    public static final String DP_MF_NOT_FOUND = "Deployment Package does not have Manifest or the Manifest is not the first file in the archive!";
    public static final String COMMIT_TIMEOUT = "Commit of resource processor did not finish for {0} ms.";
    public static final String DROP_ALL_FAILED = "drop all resources failed";
    public static final String SEC_EXCEPTION_READING = "Security exception while reading occured!";
    public static final String INSTALL_UPDATE_START = "Start installUpdate method execution.";
    public static final String BUNDLE_EVENT = "Bundle event is received! Event: {0}";
    public static final String INSTALLING_PACKAGE = "Installing Package: {0}";
    public static final String UNINSTALL_ERROR = "Error uninstalling deployment package with name: {0}";
    public static final String CANNOT_RECOGNIZE_DESCRIPTOR = "Cannot recognize descriptor";
    /**
     * {0} is the bundle entry id, the same identifier that MARK_FAIL and MARK_BUNDLE_ENTRY take
     * first.
     */
    public static final String BUNDLE_NOT_FOUND = "Bundle was not found and cannot be started. Bundle entry ID is {0}";
    public static final String INPUT_STREAM_NULL = "InputStream parameter cannot be null.";
    public static final String CREATING_UNINASTALL_SESSION = "Creating uninstall session for {0}";
    public static final String EMPTY_STREAM = "Empty stream!";
    public static final String MISSING_VERSION = "Missing deployment package version in: {0}";
    public static final String ERROR_PROCESSING_SINGLE_BUNDLES = "Error happend while processing single bundles";
    public static final String ERROR_ADD_BUNDLE_DP = "Error adding BUNDLE DP in the DB";
    public static final String ERROR_PROCESSING_RPS = "Error while processing resource processors of a deployment package.";
    public static final String ERR_INSTALL_UPDATE = "Error in installUpdate: {0}";
    public static final String MARK_BUNDLE_ENTRY = "Mark bundle entry id: {0}; symbolic name: {1}";
    public static final String DA_CONSISTENCY_FAIL = "Cannot check or restore the Deployment Admin consistency!";
    public static final String BAD_JAR = "Bad jar file.";
    /**
     * {0} is the location the bundle was being installed from.
     */
    public static final String ERROR_INSTALLING_BUNDLE_LOC = "Error while installing bundle with location : {0}";
    public static final String EMPTY_DP_NAME = "Null or empty deployment package name.";
    /**
     * {0} is the pid of the resource processor whose commit() threw.
     */
    public static final String EXCEPTION_COMMIT = "Exception is thrown during execution of commit() method of resource processor with pid {0}";
    public static final String CANCELLING_ERROR = "Error while cancelling!";
    public static final String ERROR_UNINSTALL_BNDL = "Error while uninstalling bundle!";
    /**
     * {0} names the bundle of the target deployment package. MISSING_RESOURCE is the same sentence
     * for a resource.
     */
    public static final String MISSING_BUNDLE = "Bundle {0} in the Target Deployment Package is missing!";
    public static final String ERROR_GETTING_DP = "Error getting deployment package";
    /**
     * This is a prefix ending in a colon and a space; the bundle is appended rather than formatted
     * in.
     */
    public static final String ERROR_REMOVE_BUNDLE = "Error removing bundle: ";
    public static final String ROLLBACK_TIMEOUT = "Rollback processor did not finish for {0} ms.";
    public static final String BUNDLES_NOT_FIRST = "Bundles that are packed are not at the beginning of the deployment package!";
    public static final String DIRECTORY_EMPTY = "No files in directory {0}";
    public static final String CLEAR_MARKED = "Clear marked entries for the crash protection!";
    public static final String FIX_PACK_VERSION_FORMAT = "Fix pack versions are not specified correctly.";
    public static final String UNINSTALL_ERR = "Uninstall error";
    public static final String ERROR_REMOVE_BUNDLE_DP = "Error removing BUNDLE DP in the DB";
    /**
     * {0} is the fix-pack version range and {1} the version of the target package. Swapping the
     * arguments would print the range where the version belongs.
     */
    public static final String FIXPACK_RANGE = "Fix pack version range {0} doesn't fit to the version {1} of the target deployment package";
    public static final String DBMANAGER_NOT_FOUND = "DBManager service is not available!";
    /**
     * {0} names the deployment package and {1} the certificates it carries.
     */
    public static final String CERTIFICATE_NOT_FOUND = "No trusted certificate was found in the keystore for the deployment package {0}. The DP certificates are: {1}";
    public static final String PROCESS_RESOURCES_RP = "Process resources of resource processor with pid {0}";
    public static final String ERROR_SET_STALE = "Error setting bundle package as Stale";
    public static final String EVENT_ADMIN_NOT_FOUND = "EventAdmin service not found!";
    public static final String INSTALL_BUNDLE = "Install single bundle with location {0}";
    public static final String CLEAR_MARKED_FAIL = "Cannot clear the marked bundle entries for the crash protection!";
    public static final String CHAR_NOT_ALLOWED = "Character '{0}' is not allowed in resource names";
    public static final String PROBLEMS_ROLLBACK = "problems in ROLLBACK while uninstalling";
    public static final String DELIVERED_COMP_DEL_FAIL = "Cannot delete delivered component: {0}";
    public static final String SYMBOLIC_NAME_DIFFER = "The symbolic name in the deployment package manifest is not the same as the one in the bundle";
    public static final String ROLLBACK_PID = "Rollback resource with pid {0}";
    public static final String ERROR_ADD_DP = "Error adding DP in the DB";
    public static final String STOP_TIMEOUT = "Stop of bundle did not finish for {0} ms.";
    public static final String ERROR_STARTING = "Error while starting bundle {0} at start of deployment package ";
    public static final String ERROR_INSTALLING_BUNDLE = "Error while installing bundle";
    public static final String ERROR_ROLLBACK_RESOURCES = "Error occured while rolling back resources.";
    public static final String LOCALIZATION_FIRST = "The localization file must precede the other files!";
    public static final String PACKAGES_REFRESHED_MISSING = "Refresh packges framework event is not received for: {0}";
    public static final String DROP_ALL_TIMEOUT = "Drop all resources of resource processor did not finish for {0} ms.";
    public static final String INTERNAL_ERROR = "Internal error";
    public static final String COMMIT_RESOURCES = "Commit resources.";
    public static final String PACKAGE_ADMIN_NOT_FOUND = "Package Admin service not found!";
    public static final String COMMIT = "Commit.";
    public static final String UNINSTALL_DP = "Uninstall deployment package with name {0}";
    public static final String MISSING_ATTRIBUTE = "{0} attribute is missing";
    public static final String ID_MUST_NOT_BE_NULL = "Delivered Component id must not be null!";
    public static final String PREPARE_TIMEOUT = "Prepare of resource processor did not finish for {0} ms.";
    public static final String FAILED_READ_DB = "Failed to retrieve deployment packages from the database!";
    public static final String MISSING_RESOURCE = "Resource {0} in the Target Deployment Package is missing!";
    /**
     * This also takes a wait in milliseconds, but for creating the session rather than for a
     * processor or bundle step.
     */
    public static final String SESSION_CREATION_TIMEOUT = "The session was not created for {0} ms.";
    public static final String ERROR_STOPPING_BUNDLE = "error stopping bundle with id {0}";
    /**
     * {0} is the processor PID and {1} the name of the resource that needs that processor.
     */
    public static final String RP_NOT_FOUND = "Resource processor (PID={0}) for '{1}' is not found.";
    /**
     * {0} is the bundle and {1} the place where it is already installed.
     */
    public static final String BUNDLE_ALREADY_INSTALLED = "Bundle {0} is already installed in {1}";
    public static final String PROCESS_TIMEOUT = "Process of resource processor did not finish for {0} ms.";
    /**
     * {0} is the bundle and {1} the deployment package it does not belong to.
     */
    public static final String BUNDLE_NOT_IN_DP = "Bundle: {0} is not part of the deployment package: {1}";
    public static final String ERROR_COMMIT_RPS = "Error while committing resource processors";
    public static final String PROCESS_BUNDLES = "Process bundles.";
    public static final String PROCESS = "Process.";
    public static final String START_BUNDLE_TIMEOUT = "Start of bundle did not finish for {0} ms.";
    public static final String UNABLE_INSTALL = "Unable to install bundle - framework access service unavailable!";

	private Messages() {
	}
}
