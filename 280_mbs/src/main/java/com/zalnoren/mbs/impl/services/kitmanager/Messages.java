/*
 * Holds the kit manager's fixed user-facing and log text as public string constants in a final
 * class that cannot be instantiated. Callers read the fields directly. Texts containing {0} or {1}
 * are templates whose arguments come from the code that formats them, and texts containing <br>
 * embed HTML-style line breaks. The class extends NLS and names a resource path and a locale in
 * two fields, though no member here reads them. Every field is a compile-time constant, so other
 * classes copy the values when they compile, and an edit here takes effect only after they are
 * recompiled.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
/**
 * Dotted resource path inside this package, held as a plain constant; nothing in this class loads
 * it.
 */
public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.kitmanager.messages";
public static final String LOCALE ="";
  /**
   * Private, so no instances can be made from outside and the class is used only through its
   * static fields.
   */
  private Messages() {
  }

  /**
   * The INFO_ texts describe the single-letter options of the kit info listing (N, P, I, E, B, D),
   * along with the kit ID, kit name and filter parameters that appear further down.
   */
  public static final String INFO_N = "Lists all not installed kits.";
public static final String ERROR_INSTALL_BUNDLE = "[Kitman] An error occurred while installing bundle {0}";
/**
 * Has the same text as GROUP_HELP, but the two are separate constants, so editing one leaves the
 * other unchanged.
 */
public static final String COMMANDS_DESCRIPTION = "Holds the Kit Manager commands";
public static final String INFO_P = "Lists not present kits.";
public static final String INFO_I = "Lists all installed kits.";
public static final String INFO_E = "Lists installed with errors kits.";
/**
 * This text and ILLEGAL_BASE_PROP_VALYE both spell out the system property name mbs.script.base
 * literally, so renaming that property means editing both strings.
 */
public static final String BASE_PROP_NOT_SET = "Property mbs.script.base not set";
/**
 * Ends with a colon and has no placeholder, so the message names the offending option only if the
 * caller appends it.
 */
public static final String UNSUPPORTED_OPTION = "Unsupported option:";
public static final String INFO_B = "Lists bad script kits.";
public static final String INFO_D = "Lists detailed info for the state of the kits' bundles.";
public static final String INSTALL_KITNAME = "Specifies the kits which will be installed. The names must be quoted.";
public static final String NOT_INSTALLED = "not installed";
/**
 * Contains a trailing <br>, unlike most single-line texts here, so a line break follows the
 * location when it is rendered as HTML.
 */
public static final String READING_SCRIPT_FROM = "Reading the install script from the location {0} <br>";
public static final String NOT_PRESENT = "not present";
public static final String INSTALL_KITID = "Specifies the IDs of the kits that will be installed.";
public static final String CANNOT_CREATE_DB = "[Kitman] Cannot created custom DB";
public static final String UNINSTALL_A = "Uninstall all bundles of the kit.";
public static final String ILLEGAL_BASE_PROP_VALYE = "Illegal value of the mbs.script.base system property : not enough levels available to go back while parsing the location";
public static final String UNINSTALL_I = "Uninstall only the independent bundles (no outside bundles depend on them)";
public static final String IGNORING_ILLEGAL_PARAM = "Illegal parameter: {0}. Ignoring it.";
public static final String DEP_KITID = "Specifies the IDs of the kits whose dependencies will be listed.";
public static final String KIT_INSTALLED = "Kit {0} installed.";
public static final String LIST_NO_PARAM_DESCR = "Lists all available kits.";
public static final String GROUP_HELP = "Holds the Kit Manager commands";
/**
 * Multi-line header: the embedded \n splits it into a title row and a dashed rule, and the spaces
 * set the column positions of ID, Kit Name and State.
 */
public static final String INFO_HEADER = "ID  Kit Name                                State\n---------------------------------------------------------";
public static final String UNINSTALL_NO_PARAM = "missing";
public static final String NO_KITS = "No kits.";
public static final String ONLY_INDEPENDENT_TO_UNINSTALL = "Only the independent bundles will be uninstalled.";
public static final String INFO_KITID = "Specifies the IDs of the kits whose information will be listed.";
public static final String NO_DEPS_FOUND = "No dependencies found.";
public static final String KIT_UNINSTALLED = "Kit {0} uninstalled.";
public static final String INSTALLING_WAIT = "Installing, please wait...";
public static final String UNINSTALLING_WAIT = "Uninstalling, please wait...";
/**
 * Same text as LIST_NO_PARAM_DESCR. Each constant is independent, so changing the listing
 * description in one place does not change the other.
 */
public static final String LS_DESCR = "Lists all available kits.";
/**
 * This and the other <br> texts break lines with markup instead of \n. Where output is shown as
 * plain text, the tags appear literally.
 */
public static final String BUNDLE_UNINSTALLED = "<br>Bundle {0} uninstalled.";
public static final String INFO_KITNAME = "Specifies the kits which will be listed. The names must be quoted.";
public static final String INVALID_DATA = "INVALID data in file";
public static final String INSTALL_DESCR = "Installs the specified kit/kits.";
public static final String NO_PARSER = "[Kitman] ParserService not available";
public static final String INSTALL_R = "Repair script - synchronize Bundle-Name, Bundle-Version and Bundle-Vendor info with the manifests of the installed bundles.";
public static final String DEP_DESCR = "Lists bundles that are dependent on the specified kit/kits.";
public static final String ERROR_UNINSTALL = "An error occurred during uninstall of the kit 0, Details: 1.";
public static final String SUCCESSFUL_REFRESH = "Successfully refreshed kitman script list!";
public static final String ERROR_UNINSTALLING_BUNDLE_MSG = "<br>An error occurred while uninstalling the bundle with ID {0}. <br>Details: {1}";
public static final String ERROR_START_BUNDLE_DETAILS = "<br>An error occurred while starting bundle {0}. Details: {1}";
public static final String NOTHING_INSTALLED = "Nothing installed.";
public static final String BAD_SCRIPT = "bad script";
/**
 * Unlike INFO_HEADER, this header has only ID and Kit Name columns and a shorter dashed rule below
 * the \n.
 */
public static final String LIST_HEADER = " ID    Kit Name \n------------------";
public static final String BUNDLES_IS_ALREADY_INSTALLED = "<br>Bundle {0}  matches a bundle already installed in the Framework. <br>Bundle installation skipped.";
public static final String ERROR_INSTALLING = "[Kitman] An error occurred while installing a kit.";
public static final String INFO_DESCR = "Lists the kit state(installed/not installed/bad script).";
public static final String ERROR_ANALISIS_1 = "An error occurred during analysis of the kit 0, Details: 1.";
/**
 * Ends in "=", so the value must be appended after it. The [Kitman] prefix tags output with the
 * component name.
 */
public static final String SCRIPTS = "[Kitman] Scripts=";
public static final String ERROR_OCCURED_LOG = "[Kitman][Commands] An error occurred.";
public static final String LOCATION_NOT_ACCESSIBLE = "The location of the install script is invalid. Details:The location is not accessible or doesn't exist.";
public static final String UNINSTALL_NO_PARAM_DESCR = "Default is -a(uninstall all).";
/**
 * Same text as UNKNOWN, kept as a distinct constant.
 */
public static final String UNKNOWN_BUNDLE = "unknown";
public static final String ERROR_ANALYSING_KIT_LOG = "[Kitman][Commands] An error occurred while analysing the kit {0}";
public static final String NO_MATCH = "No match for {0}";
public static final String KitsDirsList_NO_LOCAL_FS = "[Kitman] This error appears normally on systems without local file system";
public static final String UNINSTALL_KITID = "Specifies the IDs of the kits that will be uninstalled";
/**
 * The kit state labels installed, not installed, bad script, not present and installed with errors
 * match the filters described by INFO_I, INFO_N, INFO_B, INFO_P and INFO_E.
 */
public static final String INSTALLED = "installed";
public static final String UP_DESCR = "Updates the cache with the kitman scripts from the corresponding source.";
/**
 * Same text as UNINSTALL_NO_PARAM, kept as a separate constant.
 */
public static final String LIST_NO_PARAM = "missing";
public static final String UNINSTALL_KITNAME = "Specifies the kits which will be uninstalled. The names must be quoted.";
public static final String BUNDLE_INSTALLED = "<br>Bundle {0} installed";
public static final String ERROR_ANALYSING_DEPENDENCIES = "[Kitman] An error occurred while analysing the dependencies between the bundles of the kit and other bundles in the Framework.";
/**
 * Ends at "Details:" without a {1}, unlike ERROR_ANALYSING_KIT, so any details must be appended
 * after formatting the kit name into {0}.
 */
public static final String ERROR_KIT_INSTALL = "An error occurred while installing the kit {0}. Details:";
public static final String NO_KIT_NO_FOR_ANALISIS = "No kit number selected for analysis.";
public static final String ERROR_READING_IMPORT_EXPORT = "[Kitman] An error occurred while reading the import/export packages of the bundle {0}";
public static final String ERROR_UNINSTALLING_BUNDLE = "[Kitman] An error occurred while uninstalling the bundle with ID {0}.";
public static final String UNINSTALL_DESCR = "Uninstalls the specified kit/kits.";
public static final String NO_DEPS_AFTER_UNINSTALL = "The dependent bundles may not work after the uninstallation of the kit.";
public static final String ERROR_LISTING_KITS = "[Kitman] An error occurred while listing the kits";
public static final String NO_KIT_NO_FOR_UNINSTALL = "No kit number selected for uninstall.";
public static final String ERROR_UNINSTALLING = "[Kitman] An error occurred while uninstalling a kit.";
public static final String KIT_NOT_PRESENT = "Kit not present";
public static final String NOTHING_FOR_ANALISIS = "Nothing selected for analysis.";
public static final String ERROR_KIT_UNINSTALL = "[Kitman][Commands] An error occurred while uninstalling or analysis of the kit {0}";
public static final String BUNDLE_INSTALLED_STARTED = "<br>Bundle {0} installed and started";
public static final String ERROR_DETERMINE_BUNDLE_ID = "An error occurred while trying to determine the Bundle IDs of the bundles in the script";
public static final String ERROR_ANALYSING_KIT = "An error occurred while analysing the kit {0}. Details: {1}";
public static final String ERROR_OCCURED = "An error occurred. Details {0}";
public static final String INVALID_SCRIPT_LOCATION = "The location of the install script is invalid. Details: {0}";
public static final String NO_BUNDLES_TO_UNINSTALL = "No bundles to uninstall.";
public static final String ERROR_KIT_INSTALL_LOG = "[Kitman][Commands] An error occurred while installing the kit {0}";
public static final String ERROR_ANALISIS = "[Kitman] An error occurred while analysing a kit.";
public static final String NO_COMMAND = "No such command: {0}";
public static final String INVALID_KIT_LOCATION = "The location contains no valid kit installation scripts.";
public static final String NO_INSTALL_NOTHING_FOR_ANALISIS = "Kit {0} is not installed. Nothing for analysis.";
public static final String ERROR_START_BUNDLE = "[Kitman] An error occurred while starting bundle {0}";
public static final String STARTUP_SCRIPT_IS = "[Kitman] Starup Script is: {0}";
/**
 * {0} is the bundle and {1} completes the phrase "has already been". For example, with x and
 * installed the text becomes "Bundle x has already been installed".
 */
public static final String BUNDLE_ALREADY_PRESENT = "Bundle {0} has already been {1}";
public static final String NO_INSTALL_NOTHING_FOR_UNINSTALL = "Kit {0} is not installed. Nothing for uninstall.";
public static final String CANNOT_READ_KITS_LIST = "Could not read the list of kits. Details:{0}";
public static final String ERROR_PARSING_LIST = "[Kitman] Error while parsing the";
public static final String NOTHING_FOR_UNINSTALL = "Nothing selected for uninstall.";
public static final String INSTALLED_WIT_ERROR = "installed with errors";
/**
 * Takes four arguments in order: dependent bundle name, its ID, the bundle depended on, and that
 * bundle's identifier. With a, 5, b and 7 it reads "The bundle a(ID5) depends on bundle b(7)." No
 * space separates ID from the number.
 */
public static final String DEPENDS_ON = "The bundle {0}(ID{1}) depends on bundle {2}({3}).";
public static final String ERROR_INSTALL_BUNDLE_DETAILS = "<br>An error occurred while installing bundle {0}. Details: {1}";
/**
 * Meant to be shown after another <br> message, since it begins with its own break.
 */
public static final String NO_ZALNOREN_FW = "<br>This may not be an actual error if you are running kitman on a OSGi framework other than Example Systems'.";
public static final String NO_KIT_TO_INSTALL = "No kit number selected for install.";
public static final String ERROR_STARTING = "[Kitman] Kit Manager Not Started Properly!";
public static final String ERROR_CHECKING_BUNDLE_IDS = "[Kitman] An error occurred while trying to check the Bundle IDs of the bundles in the script";
public static final String UNKNOWN = "unknown";
public static final String NO_KIT_MANAGER = "No KitManager";
/**
 * Two spaces follow {0}, so a formatted URL is separated from "is" by a double space.
 */
public static final String URI_NOT_ACCESSIBLE = "The location of the install script is invalid. Details:The URL {0}  is not accessible or doesn't exist.";
/**
 * Like INFO_KITID and INFO_KITNAME, it describes a named parameter of the info listing rather than
 * a single-letter flag.
 */
public static final String INFO_FILTER = "Filters the list of kits which are displayed.";
}
