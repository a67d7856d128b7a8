package com.zalnoren.mbs.impl.services.history.commands;

/**
 * Interface for History Admin Service commands constants.
 *
 */
public interface HistoryCommandsConstants
{
  /** Command group. */
  public static final String GROUP_NAME = "history";

  /** Command group help. */
  public static final String GROUP_HELP = "Holds the History Admin Service commands.";

  /** Count command description. */
  public static final String COMMAND_COUNT = "Counts the history entries selected by the query. If no parameters are "
      + "provided all entries will be counted.";

  /** List command description. */
  public static final String COMMAND_LIST = "Lists the history entries selected by the query. If no parameters are "
      + "provided all entries will be listed. By default, the result is not sorted.";

  /** List details command description. */
  public static final String COMMAND_DETAILS = "Lists details about the history entries selected by the query. "
      + "If no parameters are provided all entries details will be listed. By default, the result is not sorted.";

  /** Add command description. */
  public static final String COMMAND_ADD = "Adds a new entry with the given parameters.";

  /** Remove command description. */
  public static final String COMMAND_REMOVE = "Removes all history entries which match the specified query.";

  /** Subscribe command description. */
  public static final String COMMAND_SUBSCRIBE = "Subscribes for History Admin operation events. If no parameters are "
      + "provided all current subscriptions will be listed.";

  /** Unsubscribe command description. */
  public static final String COMMAND_UNSUBSCRIBE = "Unsubscribes from History Admin operation events.";

  /** Add configuration command description. */
  public static final String COMMAND_ADD_CONFIGURATION = "Adds a new configuration with the given group and parameters.";

  /** Remove configuration command description. */
  public static final String COMMAND_REMOVE_CONFIGURATION = "Removes the configuration, which is specified by the given unique identifier.";

  /** List configurations command description. */
  public static final String COMMAND_LIST_CONFIGURATIONS = "Lists all configurations, which are matched by the given LDAP filter. "
      + "If filter is missing all configurations will be returned. The filter keys can be any of:"
      + "configuration.id and configuration.group.";

  /** Details configuration command description. */
  public static final String COMMAND_DETAILS_CONFIGURATION = "Lists details for existing configuration if the unique identifier is specified or for an existing configurations, which are matched by the given LDAP filter. "
      + "If filter is missing the details for all configurations will be printed.";

  /** Update configuration command description. */
  public static final String COMMAND_UPDATE_CONFIGURATION = "Updates the existing configuration with given parameters values. Null will be set for each missing parameter.";

  /** Short name of the count command. */
  public static final String ALIAS_COUNT = "c";

  /** Short name of the details command. */
  public static final String ALIAS_DETAILS = "d";

  /** Short name of the list command. */
  public static final String ALIAS_LIST = "ls";

  /** Short name of the remove command. */
  public static final String ALIAS_REMOVE = "rm";

  /** Short name of the subscribe command. */
  public static final String ALIAS_SUBSCRIBE= "sub";

  /** Short name of the unsubscribe command. */
  public static final String ALIAS_UNSUBSCRIBE = "unsub";
  
  /** Short name of the add configuration command. */
  public static final String ALIAS_ADD_CONFIGURATION = "addc";
  
  /** Short name of the remove configuration command. */
  public static final String ALIAS_REMOVE_CONFIGURATION = "rmc"; 

  /** Short name of the list configurations command. */
  public static final String ALIAS_LIST_CONFIGURATIONS = "lsc";
  
  /** Short name of the details configuration command. */
  public static final String ALIAS_DETAILS_CONFIG = "dc";

  /** Short name of the update configuration command. */
  public static final String ALIAS_UPDATE_CONFIGURATION = "upc";

  /** Option for specifying the history query start id. */
  public static final String OPTION_START_ID = "sid";

  /** Option for specifying the history query end id. */
  public static final String OPTION_END_ID = "eid";

  /** Option for specifying the history query start time. */
  public static final String OPTION_START_TIME = "st";

  /** Option for specifying the history query end time. */
  public static final String OPTION_END_TIME = "et";

  /** Option for specifying the maximum number of entries. */
  public static final String OPTION_LIMIT = "l";

  /** Option for specifying the history query tokens LDAP filter. */
  public static final String OPTION_TOKENS_FILTER = "tf";

  /** Option for hiding metadata from the listed entries. */
  public static final String OPTION_HIDE_METADATA = "hm";

  /** Option for specifying the serialization classes. */
  public static final String OPTION_CLASS = "cl";
  
  /** Option for specifying the namespace of an entry */
  public static final String OPTION_NAMESPACE = "n";

  /** Option for specifying the tokens of an entry */
  public static final String OPTION_TOKENS = "t";

  /** Option for specifying the sort order. */
  public static final String OPTION_ORDER_BY = "o";

  /** Option for specifying the namespace filter */
  public static final String OPTION_NAMESPACE_FILTER = "nf";

  /** Subscribe option for specifying the history event LDAP filter. */
  public static final String OPTION_FILTER = "f";

  /** Unsubscribe option for specifying the subscription identifier. */
  public static final String OPTION_FILTER_EVENT_ID = "i";

  /** Option for specifying the namespace pattern. */
  public static final String OPTION_NAMESPACE_PATTERN = "np";

  /** Option for specifying the additional properties. */
  public static final String OPTION_PROPERTIES = "p";

  /** Subscribe option for specifying that all possible events will be subscribed. */
  public static final String OPTION_ALL = "a";

  /** Subscribe option for specifying that only ADD events will be subscribed. */
  public static final String OPTION_ADD = "oa";

  /** Subscribe option for specifying that only REMOVE events will be subscribed. */
  public static final String OPTION_REMOVE = "or";

  /** Value for specifying a null value. */
  public static final String NULL_VALUE = "\\null";

  /** Description of the -sid option. */
  public static final String DESCR_OPTION_START_ID = "Specifies the history query start id.";

  /** Description of the -eid option. */
  public static final String DESCR_OPTION_END_ID = "Specifies the history query end id.";

  /** Description of the -st option. */
  public static final String DESCR_OPTION_START_TIME = "Specifies the history query start time using format " +
      "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.";

  /** Description of the -et option. */
  public static final String DESCR_OPTION_END_TIME = "Specifies the history query end time using format " +
      "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.";

  /** Description of the -l option. */
  public static final String DESCR_OPTION_LIMIT = "Specifies the maximum number of entries.";

  /** Description of the -tf option. */
  public static final String DESCR_OPTION_TOKENS_FILTER = "Specifies the history query tokens LDAP filter.";

  /** Description of the -hm option. */
  public static final String DESCR_OPTION_HIDE_METADATA = "If true, hides the history entry metadata " +
      "(namespace and tokens).";

  /** Description of the JSON value option. */
  public static final String DESCR_OPTION_VALUE = "Specifies the mandatory JSON string representation of the value to be added. "
      + "For NULL value use " + NULL_VALUE + ".";

  /** Description of the java class name option. */
  public static final String DESCR_OPTION_CLASS = "Specifies the optional class names like boolean, int, etc. "
      + "If skipped, the classes will be matched to the provided JSON string syntax. "
      + "Supported containers are Array, List and Map.\nExamples: int[] - for int array; "
      + "Map - for map; Map,List,float - for Map<String, List<Float>>.";

  /** Description of the namespace option. */
  public static final String DESCR_OPTION_NAMESPACE = "Specifies the mandatory namespace.";

  /** Description of the tokens option. */
  public static final String DESCR_OPTION_TOKENS = "Specifies the optional tokens.";
  
  /** Description of the -o option. */
  public static final String DESCR_OPTION_ORDER_BY = "Specifies the sorting schema as primary, " +
      "secondary etc. sort key. Any space-separated permutation of: ID_ASC, ID_DESC, TIMESTAMP_ASC, " +
      "TIMESTAMP_DESC, NAMESPACE_ASC, NAMESPACE_DESC.";
  
  /** Description of the -nf argument. */
  public static final String DESCR_ARGUMENT_NAMESPACE_FILTER = "The history query namespace filter. " +
      "Can start with a prefix and end with *.";

  /** Additional description for the -nf argument of the remove command. */
  public static final String DESCR_ARGUMENT_NAMESPACE_FILTER_REM = " All entries will be removed, " +
      "if '*' is specified.";

  /** Description of the -f option. */
  public static final String DESCR_OPTION_EVENT_FILTER = "Optional filter for limits the events " +
      "to those matching the specified filter. Will be skipped if the options -" + OPTION_NAMESPACE_FILTER + " is used.";

  /** Description of the unsubscribe -i command. */
  public static final String DESCR_OPTION_ID = "Specifies the subscription ID.";

  /** Description of the subscribe -n command. */
  public static final String DESCR_OPTION_EVENT_NAMESPACE = "Specifies the namespace filter.";

  /** Description of the arguments of the unsubscribe command. */
  public static final String DESCR_OPTION_EVENT_IDS = "IDs of the subscriptions, " +
      "generated by subscribe command." ;
  
  /** Description of the group parameter. */
  public static final String DESCR_OPTION_GROUP = "Specifies the mandatory group value.";
  
  /** Description of the namespace pattern parameter. */
  public static final String DESCR_OPTION_NAMESPACE_PATTERN = "Specifies the optional configuration namespace pattern.";
  
  /** Description of the tokens patterns parameter. */
  public static final String DESCR_OPTION_TOKEN_PATTERNS = "Specifies the optional token patterns.";
  
  /** Description of the properties parameter. */
  public static final String DESCR_OPTION_PROPERTIES = "Specifies the optional additional configuration properties.";
  
  /** Description of the filter parameter. */
  public static final String DESCR_OPTION_FILTER = "configurations LDAP filter defined by configuration.id and "
      + "configuration.group keys. If skipped, all configurations are listed.";
  
  /** Description of the configuration id parameter. */
  public static final String DESCR_OPTION_CONFIG_ID = "Specifies the configuration unique identifier";
  
  /** Description of the configuration uid parameter. */
  public static final String DESCR_OPTION_CONFIG_UID = "Specifies the configuration unique identifier or configurations LDAP filter "
      + "defined by configuration.id and configuration.group keys. If skipped, all configurations are listed.";
  
  /** Description of the use filter parameter. */
  public static final String DESCR_OPTION_USE_FILTER = "Uses the command parameter as LDAP filter.";
  
  /** Description of the optional namespace pattern parameter. */
  public static final String DESCR_OPTION_NAMESPACE_PATTERN_MISSED = "Specifies the optional configuration namespace "
      + "pattern, null if skipped.";
  
  /** Description of the optional tokens patterns parameter. */
  public static final String DESCR_OPTION_TOKEN_PATTERNS_MISSED = "Specifies the optional token patterns, null "
      + "if skipped.";
  
  /** Description of the optional properties parameter. */
  public static final String DESCR_OPTION_PROPERTIES_MISSED = "Specifies the optional additional configuration "
      + "properties, null if skipped.";

  /** Description of the subscribe -a option. */
  public static final String DESCR_OPTION_SUBSCRIBE_ALL = "Subscribes for all history events.";

  /** Description of the unsubscribe -a option. */
  public static final String DESCR_OPTION_UNSUBSCRIBE_ALL = "Removes all history event subscriptions.";

  /** Description of the subscribe -oa option. */
  public static final String DESCR_OPTION_ADD = "Subscribes for added entry operation events.";

  /** Description of the subscribe -or option. */
  public static final String DESCR_OPTION_REMOVE = "Subscribes for removed entry operation events.";

  /** Default start id value. */
  public static final String DEFAULT_START_ID = "-9223372036854775808";

  /** Default end id value. */
  public static final String DEFAULT_END_ID = "9223372036854775807";

  /** Default limit value. */
  public static final String DEFAULT_LIMIT = "2147483647";

  /** Default Boolean FALSE value. */
  public static final String DEFAULT_FALSE = "false";

  /** Header of the ID column. */
  public static final String HEADER_ID = "ID";

  /** Header of the value column. */
  public static final String HEADER_VALUE = "Value (JSON)";

  /** Header of the Timestamp column. */
  public static final String HEADER_TIMESTAMP = "Timestamp (ISO 8601)";

  /** Header of the namespace column. */
  public static final String HEADER_NAMESPACE = "Namespace";

  /** Header of the tokens column. */
  public static final String HEADER_TOKENS = "Tokens";

  /** Header of the options column. */
  public static final String HEADER_OPTIONS = "Options";

  /** Header of history event filter. */
  public static final String HEADER_FILTER = "Filter";

  /** Header of the group column. */
  public static final String HEADER_GROUP = "Group";

  /** Header of the namespace pattern column. */
  public static final String HEADER_NAMESPACE_PATTERN = "Namespace Pattern";

  /** Pattern for the ID. */
  public static final String DETAILS_PATTERN_ID = "ID: %d";
  
  /**
   * Pattern for the JSON value.
   * Parameters: 1) string representation of the value.
   */
  public static final String DETAILS_PATTERN_VALUE = "Value (JSON): %s";
  
  /**
   * Pattern for the Timestamp.
   * Parameters: 1) timestamp
   */
  public static final String DETAILS_PATTERN_TIMESTAMP = "Timestamp (ISO 8601): %1$tFT%1$tT.%1$tL%1$tz";

  /**
   * Pattern for the namespace.
   * Parameters: 1) namespace
   */
  public static final String DETAILS_PATTERN_NAMESPACE = "Namespace: %s";

  /**
   * Pattern for the value type.
   * Parameters: 1) value type
   */
  public static final String DETAILS_PATTERN_VALUE_TYPE = "Value Type: %s";

  /**
   * Pattern for the value classes.
   * Parameters: 1) value classes
   */
  public static final String DETAILS_PATTERN_VALUE_CLASSES = "Value Classes: %s";

  /**
   * Pattern for the tokens.
   * Parameters: 1) tokens
   */
  public static final String DETAILS_PATTERN_TOKENS = "Tokens: %s";
  
  /**
   * Pattern for the namespace pattern.
   * Parameters: 1) namespace pattern
   */
  public static final String DETAILS_PATTERN_NAMESPACE_PATTERN = "Namespace Pattern: %s";
  
  /**
   * Pattern for the group name.
   * Parameters: 1) group name
   */
  public static final String DETAILS_PATTERN_GROUP = "Group: %s";
  
  /**
   * Pattern for the properties.
   * Parameters: 1) properties
   */
  public static final String DETAILS_PATTERN_PROPERTIES = "Properties: %s";
  
  /**
   * Pattern for the string id.
   * Parameters: 1. id
   */
  public static final String DETAILS_PATTERN_STRING_ID = "ID: %s";

  /** List short headers pattern. */
  public static final String LIST_PATTERN_SHORT_HEADERS = "%-10s %-49s %-29s";

  /** Pattern for the short list of the ids, namespaces and timestamps. */
  public static final String LIST_PATTERN_SHORT = "%1$-10d %2$-49s %3$tFT%3$tT.%3$tL%3$-6tz";

  /** List headers pattern. */
  public static final String LIST_PATTERN_HEADERS = "%-10s %-49s %-29s %-35s %s";

  /** Pattern for listing the history entries. */
  public static final String LIST_PATTERN = "%1$-10d %2$-49s %3$tFT%3$tT.%3$tL%3$-6tz %4$-35s %5$s";

  /**
   * Pattern for subscribe event data.
   * Parameters: 1) id
   *             2) filter
   */
  public static final String LIST_PATTERN_EVENT_SUBSCRIBE = "%-40s  %s%n";
  
  /**
   * Pattern for subscribe data.
   * Parameters: 1) id
   *             2) namespace
   *             3) flag
   */
  public static final String LIST_PATTERN_SUBSCRIBE = "%-25s %-50s %s";
  
  /** Pattern for the list with a configurations. */
  public static final String LIST_PATTERN_CONFIGS = "%-4s %-30s %-29s %-30s";
  
  /** Pattern for listing the information for the corresponding configuration. */
  public static final String LIST_PATTERN_CONFIGURATION = "%-20s  %s%n";
  
  /** Complete date format pattern. */
  public static final String DATE_TIME_FORMAT_PATTERN_FULL = "yyyy-MM-dd'T'HH:mm:ss,SSSXXX";

  /** Short date format pattern. */
  public static final String DATE_TIME_FORMAT_PATTERN_SHORT = "yyyy-MM-dd'T'HH:mm:ss";

  /** Date format pattern. */
  public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

  /** Symbolic name of the HistoryEvent.ADDED event topic. */
  public static final String EVENT_TOPIC_ADD = "ADDED";

  /** Symbolic name of the HistoryEvent.REMOVED event topic. */
  public static final String EVENT_TOPIC_REM = "REMOVED";

  /** Long dashline. */
  public static final String LONG_DASHLINE =
      "--------------------------------------------------------------------------------";

  /** Unsubscription failure message. */
  public final static String UNSUBSCRIPTION_FAIL = "Removal of subscription with id '%s' failed.";

  /** Unsubscription success message. */
  public final static String UNSUBSCRIPTION_SUCCESS = "Subscription with id '%s' removed successfully. ";

  /** Message pattern for unknown subscription id. */
  public final static String UNKNOWN_SUBSCRIPTION = "Unknown subscription with id '%s'.";

  /** Message pattern for already existing subscription with the provided id. */
  public final static String SUBSCRIPTION_EXISTS = "Subscription with ID '%s' already exists!";

  /** Message pattern for added subscription. */
  public final static String SUBSCRIPTION_ADDED = "Added subscription with id '%s'.";

  /** Message for absent subscriptions. */
  public final static String NO_SUBSCRIPTIONS = "No subscriptions.";

  /** Message pattern for event subscription data. */
  public final static String EVENT_SUBSCRIPTION = "History Event Subscription: %s";

  /** Message for unsupported event topic provided. */
  public final static String UNSUPPORTED_TOPIC = "Unsupported event topic '%s' provided.";
  
  /** Message for an invalid configurations filter. */
  public static final String FILTER_ERROR = "The filter keys can be any of: "
      + "configuration.id and configuration.group keys.";
  
  /** Message for a missing configuration identifier. */
  public static final String ID_ERROR = "The unique identifier of the configuration can not be null.";
  
}
