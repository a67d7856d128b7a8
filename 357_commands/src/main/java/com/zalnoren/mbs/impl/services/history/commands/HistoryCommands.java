/*
 * Exposes the history entry store and its configuration store as shell commands, each parsing its
 * options, calling HistoryAdmin or HistoryConfigurationAdmin, and printing results or errors
 * through the inherited println. The entry commands share one flow: parse optional start and end
 * times with parse, build a HistoryQuery through HistoryCommandsUtil, time the service call with
 * Time.getTick, then print rows and a summary through printlnEntriesMeasurement. Subscription
 * commands keep HistoryEventHandlerImpl objects in historyAdminSubscriptions keyed by id; each is
 * registered with the bundle context on subscribe and unregistered on unsubscribe or close.
 * resolveArray plugs into the base class so the -o option arrives as an Order array.
 */
package com.zalnoren.mbs.impl.services.history.commands;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.HistoryEntry;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.HistoryQuery;
import com.zalnoren.mbs.services.history.HistoryQuery.Order;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationAdmin;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.time.Time;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the History Admin Service API methods to commands.
 */
public final class HistoryCommands extends AnnotatedCommands {
	/**
	 * Width of the value column in list output; printList cuts longer JSON values to this many
	 * characters, counting the CONTINUE marker.
	 */
	private static final int VALUE_LENGTH = 49;
	/**
	 * Marks a cut value; its three characters count toward VALUE_LENGTH, so a 60-character value
	 * prints as its first 46 characters followed by this marker, 49 in all.
	 */
	private static final String CONTINUE = "...";

	private static final String CANNOT_PARSE_START_TIME = "Cannot parse start time: ";
	private static final String CANNOT_PARSE_END_TIME = "Cannot parse end time: ";

	/** The logger to use. */
	private static final Logger LOGGER = LoggerFactory.getLogger(HistoryCommands.class);
	/**
	 * Counter for generated subscription ids; being static, numbering continues across all
	 * instances of this class in the JVM instead of restarting per instance.
	 */
	private static int subscriptionId = 0;
	private final HistoryAdmin historyAdmin;
	private final HistoryConfigurationAdmin historyConfigurationAdmin;
	private final FunctionalItemHelper fiHelper;
	
	/**
	 * Tried first by parse: full timestamp with milliseconds after a comma and an ISO offset such
	 * as +01:00.
	 */
	private final SimpleDateFormat dateTimeFormatFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSSXXX");
	/**
	 * Second pattern tried by parse; it has no zone field, so the text is read in the JVM default
	 * time zone.
	 */
	private final SimpleDateFormat dateTimeFormatShort = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Last pattern tried; a date alone is read as midnight in the default time zone.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Live subscriptions by id; listSubscription and clearSubscription synchronize on this map
	 * while walking it.
	 */
	private final Map<String, HistoryEventHandlerImpl> historyAdminSubscriptions;

	/**
	 * Registers the command group "history" through the base constructor; the bundleContext used
	 * later by subscribe is inherited from the base class.
	 */
	public HistoryCommands(BundleContext bc, HistoryAdmin historyAdmin, HistoryConfigurationAdmin configAdmin, FunctionalItemHelper fiHelper) {
		super(bc, "history", "Holds the History Admin Service commands.");
		this.historyAdmin = historyAdmin;
		this.historyConfigurationAdmin = configAdmin;
		this.fiHelper = fiHelper;
		this.historyAdminSubscriptions = new HashMap<String, HistoryEventHandlerImpl>();
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.util.pcommands.AnnotatedCommands#close()
	 */
	@Override
	public void close() {
		// Unregisters and drops every subscription before the base class closes; the null writer
		// keeps this silent, with unregister failures going only to the debug log.
		clearSubscription(null);
		super.close();
	}

	@Command(
			description = "Counts the history entries selected by the query. "
					+ "If no parameters are provided all entries will be counted.",
			aliases = "c"
	)
	public void count(@Option(
			name = "sid",
			description = "Specifies the history query start id.",
			def = "-9223372036854775808"
		) long startId,
		@Option(
			name = "eid",
			description = "Specifies the history query end id.",
			def = "9223372036854775807"
		) long endId,
		@Option(
				name = "st",
				description = "Specifies the history query start time using format "
				+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
				def = "<nil>"
			) String startTime,
		@Option(
				name = "et",
				description = "Specifies the history query end time using format "
				+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
				def = "<nil>"
			) String endTime,
		@Option(
				name = "tf",
				description = "Specifies the history query tokens LDAP filter.",
				def = "<nil>"
			) String tokensFilter,
		@Argument(
				description = "The history query namespace filter. Can start with a prefix and end with *.",
				required = false
			) String namespaceFilter) {

		// An absent start time falls back to Long.MIN_VALUE, leaving the time range open at the
		// bottom; text matching none of the three patterns prints the parse message and ends the
		// command.
		long startLong;
		try {
			startLong = parse(startTime, Long.MIN_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_START_TIME + e.getMessage());
			return;
		}
		long endLong;
		try {
			// An absent end time becomes Long.MAX_VALUE, leaving the range open at the top.
			endLong = parse(endTime, Long.MAX_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_END_TIME + e.getMessage());
			return;
		}

		try {

			// Query building may reject options with IllegalArgumentException, which the first
			// catch prints as a plain message instead of logging it.
			HistoryQuery query = HistoryCommandsUtil.createQuery(startId, endId,
					startLong, endLong, namespaceFilter, tokensFilter);
			// Only the countEntries call is timed; the tick difference is printed as milliseconds.
			long measureStartTime = Time.getTick();
			int entriesCount = historyAdmin.countEntries(query);
			printlnEntriesMeasurement(entriesCount, "counted", Time.getTick() - measureStartTime);
		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command count", e);
		}
	}
	
	@Command(
			description = "Lists the history entries selected by the query. "
					+ "If no parameters are provided all entries will be listed. "
					+ "By default, the result is not sorted.",
			aliases = "ls"
	)
	public void list(
			@Option(
					name = "sid",
					description = "Specifies the history query start id.",
					def = "-9223372036854775808"
				) long startId,
			@Option(
					name = "eid",
					description = "Specifies the history query end id.",
					def = "9223372036854775807"
				) long endId,
			@Option(
					name = "st",
					description = "Specifies the history query start time using format "
					+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
					def = "<nil>"
				) String startTime,
			@Option(
					name = "et",
					description = "Specifies the history query end time using format "
					+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
					def = "<nil>"
				) String endTime,
			@Option(
					name = "l",
					description = "Specifies the maximum number of entries.",
					def = "2147483647"
				) int limit,
			@Option(
					name = "tf",
					description = "Specifies the history query tokens LDAP filter.",
					def = "<nil>"
				) String tokensFilter,
			@Option(
					name = "hm",
					description = "If true, hides the history entry metadata (namespace and tokens).",
					def = "false"
				) boolean hideMetadata,
			@Option(
				name = "o",
				description = "Specifies the sorting schema as primary, secondary etc. sort key. "
					+ "Any space-separated permutation of: "
					+ "ID_ASC, ID_DESC, TIMESTAMP_ASC, TIMESTAMP_DESC, NAMESPACE_ASC, NAMESPACE_DESC.",
				def = "<nil>"
			) Order[] orderBy,
			@Argument(
					description = "The history query namespace filter. Can start with a prefix and end with *.",
					required = false
				) String namespaceFilter) {

		// Same open-ended time defaults and parse error handling as in count.
		long startLong;
		try {
			startLong = parse(startTime, Long.MIN_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_START_TIME + e.getMessage());
			return;
		}
		long endLong;
		try {
			endLong = parse(endTime, Long.MAX_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_END_TIME + e.getMessage());
			return;
		}
		
		try {
			// Unlike the count query, this one also carries the limit, the hideMetadata flag and
			// the sort keys.
			HistoryQuery query = HistoryCommandsUtil.createQuery(startId, endId, startLong, endLong, limit,
				namespaceFilter, tokensFilter, hideMetadata, orderBy);
			long measureStartTime = Time.getTick();
			List<HistoryEntry<Object>> historyEntries = historyAdmin.getEntries(query);
			// Elapsed time is taken before anything is printed, so the summary reflects only the
			// getEntries call, not console output.
			Long elapsedTime = new Long(Time.getTick() - measureStartTime);
	
			// An empty result prints no table header, only the "No entries are selected" summary.
			if (!historyEntries.isEmpty()) {
				// With -hm the namespace and tokens columns are left out of the table.
				if (hideMetadata) {
					printShortList(historyEntries);
				} else {
					printList(historyEntries);
				}
			}
			printlnEntriesMeasurement(historyEntries.size(), "selected", elapsedTime);
		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command list", e);
		}

	}

	@Command(
			description = "Lists details about the history entries selected by the query. "
					+ "If no parameters are provided all entries details will be listed. "
					+ "By default, the result is not sorted.",
			aliases = "d"
	)
	public void details(
			@Option(
					name = "sid",
					description = "Specifies the history query start id.",
					def = "-9223372036854775808"
				) long startId,
			@Option(
					name = "eid",
					description = "Specifies the history query end id.",
					def = "9223372036854775807"
				) long endId,
			@Option(
					name = "st",
					description = "Specifies the history query start time using format "
					+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
					def = "<nil>"
			) String startTime,
			@Option(
					name = "et",
					description = "Specifies the history query end time using format "
					+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
					def = "<nil>"
			) String endTime,
			@Option(
					name = "l",
					description = "Specifies the maximum number of entries.",
					def = "2147483647"
				) int limit,
			@Option(
					name = "tf",
					description = "Specifies the history query tokens LDAP filter.",
					def = "<nil>"
				) String tokensFilter,
			@Option(
				name = "o",
				description = "Specifies the sorting schema as primary, secondary etc. sort key. "
					+ "Any space-separated permutation of: "
					+ "ID_ASC, ID_DESC, TIMESTAMP_ASC, TIMESTAMP_DESC, NAMESPACE_ASC, NAMESPACE_DESC.",
				def = "<nil>"
			) Order[] orderBy,
			@Argument(
					description = "The history query namespace filter. Can start with a prefix and end with *.",
					required = false
				) String namespaceFilter) {
		
		long startLong;
		try {
			startLong = parse(startTime, Long.MIN_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_START_TIME + e.getMessage());
			return;
		}
		long endLong;
		try {
			endLong = parse(endTime, Long.MAX_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_END_TIME + e.getMessage());
			return;
		}
		
		try {
			// No hideMetadata here, because printDetails always shows namespace and tokens.
			HistoryQuery query = HistoryCommandsUtil.createQuery(startId, endId, startLong, endLong,
					limit, namespaceFilter, tokensFilter, orderBy);
			long measureStartTime = Time.getTick();
			List<HistoryEntry<Object>> historyEntries = historyAdmin.getEntries(query);
			Long elapsedTime = new Long(Time.getTick() - measureStartTime);
	
			if (!historyEntries.isEmpty()) {
				// Details print one block per entry instead of a table row.
				printDetails(historyEntries);
			}
			printlnEntriesMeasurement(historyEntries.size(), "selected", elapsedTime);
		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command details", e);
		}
	}
	
	@Command(
			description = "Adds a new entry with the given parameters."
	)
	public void add(@Argument(
			description = "Specifies the mandatory JSON string representation of the value to be added. For NULL value use \\null."
		) String jsonValue,
		@Option(
			name = "cl",
			description = "Specifies the optional class names like boolean, int, etc. "
				+ "If skipped, the classes will be matched to the provided JSON string syntax. "
				+ "Supported containers are Array, List and Map.\n"
				+ "Examples: int[] - for int array; Map - for map; Map,List,float - for Map<String, List<Float>>.",
			def = "<nil>"
		) String className,
		@Option(
			name = "n",
			description = "Specifies the mandatory namespace.",
			def = "<nil>"
		) String namespace,
		@Option(
			name = "t",
			description = "Specifies the optional tokens.",
			def = "<nil>"
		) Map<String, String> tokens
	) {
	
		FunctionalItemObject<?> value;
		try {
			// Converts the JSON text and optional class list into the object to store; any
			// failure, checked or not, is shown as its message and nothing is added.
			value = HistoryCommandsUtil.createFunctionalItemObject(jsonValue, className, fiHelper);
		} catch (Exception ex) {
			println(ex.getMessage());
			return;
		}

		long measureStartTime = Time.getTick();
		try {
			// The entry is stamped one second before the current wall-clock time, while the
			// reported duration comes from Time.getTick.
			long id = historyAdmin.addEntry(value, System.currentTimeMillis() - 1000, namespace, tokens);
			// The id is concatenated into the text directly, while the elapsed time fills the %1$d
			// placeholder.
			String messageStr = "Entry with id " +  id + " is added in %1$d ms.";
			println(messageStr, new Long(Time.getTick() - measureStartTime));
		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command add", e);
		}
	}
	
	@Command(
			description = "Removes all history entries which match the specified query.",
			aliases = "rm"
	)
	public void remove(@Option(
			name = "sid",
			description = "Specifies the history query start id.",
			def = "-9223372036854775808"
		) long startId,
		@Option(
			name = "eid",
			description = "Specifies the history query end id.",
			def = "9223372036854775807"
		) long endId,
		@Option(
			name = "st",
			description = "Specifies the history query start time using format "
			+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
			def = "<nil>"
		) String startTime,
		@Option(
			name = "et",
			description = "Specifies the history query end time using format "
			+ "'yyyy-MM-dd[THH:mm:ss[,SSS+hh:mm]]'.",
			def = "<nil>"
		) String endTime,
		@Option(
			name = "l",
			description = "Specifies the maximum number of entries.",
			def = "2147483647"
		) int limit,
		@Option(
			name = "tf",
			description = "Specifies the history query tokens LDAP filter.",
			def = "<nil>"
		) String tokensFilter,
		@Option(
			name = "o",
			description = "Specifies the sorting schema as primary, secondary etc. sort key. "
				+ "Any space-separated permutation of: "
				+ "ID_ASC, ID_DESC, TIMESTAMP_ASC, TIMESTAMP_DESC, NAMESPACE_ASC, NAMESPACE_DESC.",
			def = "<nil>"
		) Order[] orderBy,
		@Argument(
				description = "The history query namespace filter. Can start with a prefix and end with *. "
					+ "All entries will be removed, if '*' is specified."
			) String namespaceFilter) {
		// A namespace filter argument is required here, unlike the listing commands; the times
		// follow the same open-ended defaults.
		long startLong;
		try {
			startLong = parse(startTime, Long.MIN_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_START_TIME + e.getMessage());
			return;
		}
		long endLong;
		try {
			endLong = parse(endTime, Long.MAX_VALUE);
		} catch (ParseException e) {
			println(CANNOT_PARSE_END_TIME + e.getMessage());
			return;
		}
		
		try {
			// Built like the details query, so the limit and sort keys travel with it to
			// removeEntries.
			HistoryQuery query = HistoryCommandsUtil.createQuery(startId, endId, startLong, endLong,
					limit, namespaceFilter, tokensFilter, orderBy);
			long measureStartTime = Time.getTick();
			historyAdmin.removeEntries(query);
			// No removed count is reported, only the time removeEntries took.
			println("Remove operation executed in %1$d ms.", new Long(Time.getTick() - measureStartTime));
		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command remove", e);
		}
	}
	
	@Command(
			description = "Adds a new configuration with the given group and parameters.",
			aliases = "addc"
	)
	public void addConfiguration(@Argument(
			description = "Specifies the mandatory group value."
		) String group,
		@Option(
			name = "np",
			description = "Specifies the optional configuration namespace pattern.",
			def = "<nil>"
		) String namespacePattern,
		@Option(
			name = "t",
			description = "Specifies the optional token patterns.",
			def = "<nil>"
		) Map<String, String> tokens,
		@Option(
			name = "p",
			description = "Specifies the optional additional configuration properties.",
			def = "<nil>"
		) Map<String, String> properties) {
		try {
			// The configuration service assigns the id, which is echoed back to the user.
			String id = historyConfigurationAdmin.addConfiguration(group, namespacePattern, tokens, properties);
			println("History configuration with id '" + id + "' added successfully.");
		} catch (IllegalArgumentException iae) {
			// When the IllegalArgumentException wraps a cause, the cause's message is shown as the
			// more specific reason.
			println(iae.getCause() == null ? iae.getMessage() : iae.getCause().getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command add-configuration", e);
		}
	}
	
	@Command(
			description = "Lists all configurations, which are matched by the given LDAP filter. "
					+ "If filter is missing all configurations will be returned. "
					+ "The filter keys can be any of:"
					+ "configuration.id and configuration.group.",
			aliases = "lsc"
	)
	public void listConfigurations(@Argument(
			description = "Specifies the optional configurations LDAP filter defined by "
					+ "configuration.id and configuration.group keys. If skipped, all configurations are listed.",
			required = false
		) String filter) {
		
		try {
			// A null filter is passed through as is; the empty-result message differs depending on
			// whether a filter was given.
			Set<HistoryConfiguration> configurations = historyConfigurationAdmin.getConfigurations(filter);
			if (configurations.isEmpty()) {
				if (filter == null) {
					println("There are no history configurations available.");
				} else {
					println("There are no history configurations for the given filter '%s'.", filter);
				}
			} else {
				printHeaders("%-4s %-30s %-29s %-30s", "ID", "Group", "Namespace Pattern", "Tokens");
				// Copied into a list and sorted by id with string ordering, so rows come out in a
				// stable order whatever the set's iteration order.
				List<HistoryConfiguration> sortConfigurations = new ArrayList<HistoryConfiguration>(configurations);
				Collections.sort(sortConfigurations, new HistoryConfigurationComparator());
				for (HistoryConfiguration historyConfiguration : sortConfigurations) {
					// Token patterns are re-ordered by key so each row shows them alphabetically.
					Map<String, String> sortedTokens = sortStringMap(historyConfiguration
							.getTokenPatterns());
					println("%-4s %-30s %-29s %-30s", historyConfiguration.getId(),
							historyConfiguration.getGroup(),
							historyConfiguration.getNamespacePattern(), sortedTokens);
				}
			}
		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command get-configurations", e);
		}
	}

	@Command(
			description = "Lists details for existing configuration if the unique identifier is specified "
					+ "or for an existing configurations, which are matched by the given LDAP filter. "
					+ "If filter is missing the details for all configurations will be printed.",
			aliases = "dc"
	)
	public void detailsConfiguration(@Argument(
			description = "Specifies the configuration unique identifier or configurations LDAP filter defined by "
					+ "configuration.id and configuration.group keys. If skipped, all configurations are listed.",
			required = false
		) String id,
		@Option(
			name = "f",
			description = "Uses the command parameter as LDAP filter.",
			def = "false"
		) boolean filter) {
		try {
			// With no id and no -f, the command switches to the filter path and passes a null
			// filter.
			if (id == null && !filter) {
				filter = true;
			}

			if (!filter) {
				// Direct lookup by id; the single result is wrapped in a list to reuse the shared
				// details printer.
				HistoryConfiguration configuration = historyConfigurationAdmin.getConfiguration(id);
				printDetailsConfiguration(
						Collections.singletonList(configuration));
			} else {
				// Here the argument is read as an LDAP filter over configuration.id and
				// configuration.group.
				Set<HistoryConfiguration> configurations = historyConfigurationAdmin.getConfigurations(id);
				if (configurations.isEmpty()) {
					println("There are no history configurations for the given filter '%s'.", id);
				} else {
					List<HistoryConfiguration> sortConfigurations = new ArrayList<HistoryConfiguration>(
							configurations);
					// Sorted by id string, as in listConfigurations.
					Collections.sort(sortConfigurations, new HistoryConfigurationComparator());
					printDetailsConfiguration(sortConfigurations);
				}
			}

		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command details-configurations", e);
		}
	}
	
	@Command(
			description = "Updates the existing configuration with given parameters values. "
					+ "Null will be set for each missing parameter.",
			aliases = "upc"
	)
	public void updateConfiguration(
			@Argument(
					description = "Specifies the configuration unique identifier."
					) String id,
			@Option(
					name = "np",
					description = "Specifies the optional configuration namespace pattern, null if skipped.",
					def = "<nil>"
					) String namespacePattern,
			@Option(
					name = "t",
					description = "Specifies the optional token patterns, null if skipped.",
					def = "<nil>"
		         ) Map<String, String> tokens,
			@Option(
					name = "p",
					description = "Specifies the optional additional configuration properties, null "
							+ "if skipped.",
					def = "<nil>"
					) Map<String, String> properties) {
		try {
			// A missing id is reported before the service is called; the other parameters go
			// through as given, so any omitted one is sent as null.
			if (id == null) {
				println("The unique identifier of the configuration can not be null.");
				return;
			}
			historyConfigurationAdmin.updateConfiguration(id, namespacePattern, tokens, properties);
			println("Configuration updated successfully.");

		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command update-configuration", e);
		}
	}

	@Command(
			description = "Removes the configuration, which is specified by the given unique identifier.",
			aliases = "rmc"
	)
	public void removeConfiguration(@Argument(
			description = "Specifies the configuration unique identifier."
		) String id) {
		try {
			// A missing id is reported here instead of reaching the service.
			if (id == null) {
				println("The unique identifier of the configuration can not be null.");
				return;
			}
			historyConfigurationAdmin.removeConfiguration(id);
			println("Configuration removed successfully.");

		} catch (IllegalArgumentException iae) {
			println(iae.getMessage());
		} catch (HistoryException e) {
			printAndLog("Error while executing command remove-configuration", e);
		}
	}

	@Command(
			description = "Subscribes for History Admin operation events. "
					+ "If no parameters are provided all current subscriptions will be listed.",
			aliases = "sub"
	)
	public void subscribe(PrintStream writer, 
		@Option(name = "a", def = "false",
			description = "Subscribes for all history events.") boolean all,
		@Option(name = "oa", def = "false",
			description = "Subscribes for added entry operation events.") boolean add,
		@Option(name = "or", def = "false",
			description = "Subscribes for removed entry operation events.") boolean remove,
		@Option(name = "f", def = "<nil>",
			description = "Optional filter for limits the events to those matching the specified filter. "
					+ "Will be skipped if the options -nf is used.") String filter,
		@Option(name = "i", def = "<nil>",
			description = "Specifies the subscription ID.") String id,
		@Option(name = "nf",
			description = "Specifies the namespace filter.",
			def = "<nil>"
			) String nsFilter) {

		// A user-given id already in use is rejected before any other option is checked.
		if (id != null && this.historyAdminSubscriptions.containsKey(id)) {
			println("Subscription with ID '%s' already exists!", id);
			return;
		}
		
		// With no topic flag, the command lists subscriptions only when no filter, id or namespace
		// filter was given; otherwise those options have no topic to apply to.
		if (noEventTopicsSelected(all, add, remove)) {
			if (null == filter && null == id && null == nsFilter) {
				this.listSubscription();
			} else {
				println("Please select at least one of the options for event topics.");
			}
			return;
		}
		
		// -a cannot be combined with -oa or -or.
		if (areIncompatible(all, add, remove)) {
			println("Incompatible options.");
			return;
		}
		
		// Reaching here guarantees at least one topic, so prepareOptions returns a non-null array
		// and createFilter can read topics[0].
		String[] options = prepareOptions(all, add, remove);
		try {
			// An invalid filter throws InvalidSyntaxException before any id is generated or
			// handler registered, so nothing is left half-created.
			final String realFilter = createFilter(filter, nsFilter,
					options);
			// Generated ids come from the shared counter and skip any value already taken by a
			// named subscription; with the counter at 0 and an existing subscription "0", the loop
			// yields "1" and leaves the counter at 2.
			if (id == null) {
				do {
					id = String.valueOf(subscriptionId++);
				} while (this.historyAdminSubscriptions.containsKey(id));
			}
			HistoryEventHandlerImpl eventHandler = new HistoryEventHandlerImpl(options, realFilter, id, writer);
			// Registration happens before the map insert, so a handler whose register call throws
			// never shows up in listings.
			eventHandler.register(this.bundleContext);
			this.historyAdminSubscriptions.put(eventHandler.id, eventHandler);
			println("Added subscription with id '%s'.", eventHandler.id);
		} catch (InvalidSyntaxException e) {
			println(e.getMessage());
			LOGGER.debug(e.getMessage(), e);
		}
	}

	private static boolean areIncompatible(boolean all, boolean add,
			boolean remove) {
		// True only when -a is combined with an operation-specific topic.
		return all && (add || remove);
	}

	private static boolean noEventTopicsSelected(boolean all, boolean add,
			boolean remove) {
		// True when none of the three topic flags is set.
		return !all && !add && !remove;
	}

	/**
	 * Builds the LDAP filter for a subscription. A namespace filter takes precedence and a plain
	 * filter is ignored when one is given. The property matched depends on the topics: two topics
	 * check either namespace property, otherwise only one of them is checked. A single "-a" topic
	 * covers both kinds of events, so it checks either namespace property like two topics do.
	 */
	private static String createFilter(String filter, String nsFilter,
			String[] topics) throws InvalidSyntaxException {
		String realFilter = null;
		if (nsFilter != null) {
			// Two topics can only be -oa and -or together; with namespace filter x this builds
			// (|(entry.namespace=x)(query.namespaceFilter=x)).
			if (topics.length == 2 || appendDash("a").equals(topics[0])) {
				realFilter = new StringBuilder()
				.append("(|(")
				.append("entry.namespace").append('=').append(nsFilter).append(')')
				.append('(')
				.append("query.namespaceFilter").append('=').append(nsFilter).append(')')
				.append(')')
				.toString();
			}
			else if (appendDash("oa").equals(topics[0])) {
				// -oa alone matches on the added entry's namespace.
				realFilter = "(entry.namespace=" + nsFilter + ')';
			} 
			else {
				// The remaining case is -or alone, matched on the removal query's namespace
				// filter.
				realFilter = "(query.namespaceFilter=" + nsFilter + ')';
			}
		} else if (filter != null) {
			// A plain filter is used exactly as typed.
			realFilter = filter;
		} 
		if (realFilter != null) {
			// validate the filter to throw InvalidSyntaxException
			FrameworkUtil.createFilter(realFilter);
		}
		// Null when neither a namespace filter nor a plain filter was given.
		return realFilter;
	}
	
	/**
	 * Prints one row per subscription with its id, topic options and filter, or a notice when
	 * there are none.
	 */
	private void listSubscription() {
		if (this.historyAdminSubscriptions.isEmpty()) {
			println("No subscriptions.");
		} else {
			
			this.printHeaders("%-25s %-50s %s", "ID", "Options", "Filter");
			final List<HistoryEventHandlerImpl> handlers;
			// Copy and sort under the lock, then print outside it; ids sort as strings, so "10"
			// comes before "2".
			synchronized (this.historyAdminSubscriptions) {
				handlers = new ArrayList<HistoryEventHandlerImpl>(
						this.historyAdminSubscriptions.values());
				Collections.sort(handlers, new SubscriptionsComparator());
			}
			for (HistoryEventHandlerImpl eventHandler : handlers) {
				// Options print like [-oa, -or]; a null filter prints as an empty column.
				println("%-25s %-50s %s", eventHandler.id,
						Arrays.toString(eventHandler.options),
						(eventHandler.filter != null ? eventHandler.filter : ""));
			}
		}
	}

	@Command(
			description = "Unsubscribes from History Admin operation events.",
			aliases = "unsub"
	)
	public void unsubscribe(PrintStream writer,
		@Option(name = "a", def = "false", 
			description = "Removes all history event subscriptions.") boolean all,
		@Argument(
				required = false,
				description = "IDs of the subscriptions, generated by subscribe command.") 
		String[] ids) {
		
		// Nothing is removed without either -a or at least one id.
		if (!all && ids.length == 0) {
			writer.println("Please type in the IDs of the subscriptions you want to remove "
							+ "or select '-a' option");
			return;
		}

		if (all) {
			clearSubscription(writer);
		} else {
			for (String id : ids) {
				// The id leaves the map before unregistering, so it is dropped even if unregister
				// then fails; that failure goes only to the debug log.
				HistoryEventHandlerImpl eventHandler = this.historyAdminSubscriptions.remove(id);
				if (eventHandler != null) {
					try{
						eventHandler.unregister();
					}catch(Throwable ex){
						LOGGER.debug(ex.getMessage(), ex);
					}
					writer.println(String.format("Subscription with id '%s' removed successfully. ", id));
				} else {
					// Ids not in the map are reported one by one; the loop carries on with the
					// rest.
					writer.println(String.format("Unknown subscription with id '%s'.", id));
				}
			}
		}
	}
	
	/**
	 * Walks every handler under the map's lock, unregisters each, and clears the map afterwards
	 * instead of removing entries during iteration; a null writer, as passed by close, suppresses
	 * all per-id messages.
	 */
	private void clearSubscription(PrintStream writer) {
		synchronized (this.historyAdminSubscriptions) {
			Collection<HistoryEventHandlerImpl> values = this.historyAdminSubscriptions.values();
			for (HistoryEventHandlerImpl historyEventHandlerImpl : values) {
				String id = historyEventHandlerImpl.id;
				try{
					historyEventHandlerImpl.unregister();
				}catch(Throwable ex){
					LOGGER.debug(ex.getMessage(), ex);
					if (writer != null) {
						String formatted = String.format("Removal of subscription with id '%s' failed.", id);
						writer.println(formatted);
					}
				}
				if (writer != null) {
					String formatted = String.format("Subscription with id '%s' removed successfully. ", id);
					writer.println(formatted);
				}
			}
			// Emptied in one step after the loop so the iteration above never sees a modified map.
			this.historyAdminSubscriptions.clear();
		}
	}
	
	/**
	 * Turns the flags into dash-prefixed topic names in a fixed order: -a takes precedence, and
	 * -oa comes before -or when both are set; null only when no flag is set.
	 */
	private static String[] prepareOptions(boolean all, boolean add, boolean remove) {
		if (all) {
			return new String[] { appendDash("a") };
		} else if (add && remove) {
			return new String[] { appendDash("oa"), appendDash("or") };
		} else if (add) {
			return new String[] { appendDash("oa") };
		} else if (remove) {
			return new String[] { appendDash("or") };
		}
		
		return null;
	}

	/**
	 * Prefixes a dash, turning "oa" into "-oa", the form stored in handler options and compared in
	 * createFilter.
	 */
	private static String appendDash(String option) {
		return '-' + option;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.pcommands.AnnotatedCommands#resolveArray(java.lang.Class, java.lang.String[])
	 */
	@Override
	public <T> T resolveArray(Class<T> clazz, String[] spec) {
		// Only Order[] is handled here; every other type goes to the base resolver.
		if (Order[].class.equals(clazz)) {
			// When HistoryCommandsUtil.isNull reports the spec as empty, null is returned and
			// passed on as the orderBy argument.
			if (HistoryCommandsUtil.isNull(spec)) {
				return null;
			}
			final List<Order> result = new ArrayList<Order>();
			for (int i = 0; i < spec.length; i++) {
				// Each element may hold several names; all are flattened in order, so the first
				// name becomes the primary sort key, and Order.valueOf rejects unknown or
				// differently cased names with IllegalArgumentException.
				final String[] split = HistoryCommandsUtil.split(spec[i]);
				for (String order : split) {
					result.add(Order.valueOf(order));
				}
			}
			// Unchecked cast, valid because clazz was checked to be Order[].
			return (T) result.toArray(new Order[result.size()]);
		}
		return super.resolveArray(clazz, spec);
	}
	
	/**
	 * Prints id, value and timestamp only; values are not shortened here, unlike in printList.
	 */
	private <T> void printShortList(List<HistoryEntry<T>> historyEntries) {
		printHeaders("%-10s %-" + VALUE_LENGTH + "s %-29s", "ID", "Value (JSON)",
				"Timestamp (ISO 8601)");
		for (HistoryEntry<?> historyEntry : historyEntries) {
			// The timestamp Long is formatted as epoch milliseconds: ISO date, time, milliseconds
			// and a numeric zone offset in the default time zone.
			println("%1$-10d %2$-" + VALUE_LENGTH + "s %3$tFT%3$tT.%3$tL%3$-6tz",
					new Long(historyEntry.getId()), historyEntry.getValue().getJsonStringValue(),
					new Long(historyEntry.getTimestamp()));
		}
	}
	
	/**
	 * Full table row per entry, with the value cut to VALUE_LENGTH and tokens sorted by key.
	 */
	private void printList(List<HistoryEntry<Object>> historyEntries) {
		printHeaders("%-10s %-" + VALUE_LENGTH +"s %-29s %-35s %s", "ID", "Value (JSON)",
				"Timestamp (ISO 8601)", "Namespace", "Tokens");
		for (HistoryEntry<?> historyEntry : historyEntries) {
			Map<String, String> sortedTokens = sortStringMap(
					historyEntry.getTokens());
			String jsonStringValue = historyEntry.getValue().getJsonStringValue();
			// A null value is passed through and printed by the formatter; only values longer than
			// the column are cut.
			if (jsonStringValue != null && jsonStringValue.length() > VALUE_LENGTH) {
				jsonStringValue = jsonStringValue.substring(0,
						VALUE_LENGTH - CONTINUE.length()) + CONTINUE;
			}
			println("%1$-10d %2$-" + VALUE_LENGTH + "s %3$tFT%3$tT.%3$tL%3$-6tz %4$-35s %5$s",
					new Long(historyEntry.getId()), jsonStringValue,
					new Long(historyEntry.getTimestamp()), historyEntry.getNamespace(),
					sortedTokens);
		}
	}
	
	/**
	 * Returns a copy of the map with keys in natural order, or null for a null map, so printed
	 * tokens and properties read alphabetically.
	 */
	private static Map<String, String> sortStringMap(Map<String, String> map) {
		if (map == null) {
			return map;
		}
		int size = map.size();
		final String[] keysArr = map.keySet().toArray(new String[size]);
		if (keysArr.length > 1) {
			Arrays.sort(keysArr);
		}
		// LinkedHashMap keeps insertion order, so its toString lists keys sorted; for example
		// {b=2, a=1} prints as {a=1, b=2}.
		Map<String, String> sortedMap = new LinkedHashMap<String, String>(size);
		for (String string : keysArr) {
			sortedMap.put(string, map.get(string));
		}
		return sortedMap;
	}
	
	/**
	 * Prints one labelled block per entry between dash lines, adding the value type and classes
	 * that the list tables leave out.
	 */
	private void printDetails(List<HistoryEntry<Object>> historyEntries) {
		dashLine();
		for (HistoryEntry<?> historyEntry : historyEntries) {
			Map<String, String> sortedTokens = sortStringMap(
					historyEntry.getTokens());
			println("ID: %d", new Long(historyEntry.getId()));
			println("Namespace: %s", historyEntry.getNamespace());
			println("Timestamp (ISO 8601): %1$tFT%1$tT.%1$tL%1$tz", 
					new Long(historyEntry.getTimestamp()));
			println("Value (JSON): %s", historyEntry.getValue().getJsonStringValue());
			println("Value Type: %s", historyEntry.getValue().getType());
			println("Value Classes: %s", historyEntry.getValue().getClasses());
			println("Tokens: %s", sortedTokens);
			dashLine();
		}
	}

	/**
	 * Prints one labelled block per configuration between dash lines, with token patterns and
	 * properties sorted by key.
	 */
	private void printDetailsConfiguration(List<HistoryConfiguration> historyConfigurations) {
		dashLine();
		for (HistoryConfiguration historyConfig : historyConfigurations) {
			Map<String, String> sortedTokens = sortStringMap(
					historyConfig.getTokenPatterns());
			Map<String, String> sortedProps = sortStringMap(
					historyConfig.getProperties());

			println("ID: %s", historyConfig.getId());
			println("Group: %s", historyConfig.getGroup());
			println("Namespace Pattern: %s", historyConfig.getNamespacePattern());
			println("Tokens: %s", sortedTokens);
			println("Properties: %s", sortedProps);
			dashLine();
		}
	}
	
	/**
	 * Prints the header row formatted like the data rows, then a dash separator line.
	 */
	private void printHeaders(String pattern, Object... values) {
		println(pattern, values);
		dashLine();
	}

	/**
	 * Picks singular or plural wording by count and fills it through positional indexes, so the
	 * count argument may go unused: 0 and "counted" give "No entries are counted in 3 ms.", while
	 * 5 and "selected" give "5 entries are selected in 3 ms."
	 */
	private void printlnEntriesMeasurement(int entriesCount, String action, long elapsedTime) {
		StringBuilder message = new StringBuilder();
		switch (entriesCount) {
		case 0:
			message.append("No entries are ");
			break;
		case 1:
			message.append("1 entry is ");
			break;
		default:
			message.append("%1$d entries are ");
			break;
		}
		message.append(action);
		message.append(" in %2$d ms.");
		println(message.toString(), new Integer(entriesCount), new Long(elapsedTime));
	}
	
	/**
	 * A null time returns the given default unchanged; otherwise the three formats are tried from
	 * most to least detailed, and only the date-only parse's ParseException reaches the caller.
	 * The order matters because DateFormat.parse reads only a prefix, so trying the date-only
	 * pattern first would accept a full timestamp and drop its time part.
	 */
	private long parse(String time, long defaultTime) throws ParseException {
		if (time == null) {
			return defaultTime;
		}
		
		try {
			return dateTimeFormatFull.parse(time).getTime();
		} catch (Exception e) {}
		
		try {
			return dateTimeFormatShort.parse(time).getTime();
		} catch (Exception e) {}
	
		return dateFormat.parse(time).getTime();
	}
	
	/**
	 * Shows a one-line message with the exception's message on the console and keeps the stack
	 * trace only in the debug log.
	 */
	private void printAndLog(String msg, Throwable t) {
		String fmtMsg = msg + ": " + t.getMessage();
		println(fmtMsg);
		LOGGER.debug(msg, t);
	}
	
	/**
	 * Orders subscription handlers by id as plain strings, used by listSubscription.
	 */
	private static class SubscriptionsComparator implements Comparator<HistoryEventHandlerImpl> {
		
		@Override
		public int compare(HistoryEventHandlerImpl e1, HistoryEventHandlerImpl e2) {
			return e1.id.compareTo(e2.id);
		}
	}
	
	/**
	 * Orders configurations by id as plain strings for the listing and details commands.
	 */
	private static class HistoryConfigurationComparator implements Comparator<HistoryConfiguration> {
		
		@Override
		public int compare(HistoryConfiguration e1, HistoryConfiguration e2) {
			return e1.getId().compareTo(e2.getId());
		}
	}

}
