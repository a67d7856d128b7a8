package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import com.zalnoren.mbs.impl.services.automation.commands.util.ComparatorsUtil;
import com.zalnoren.mbs.impl.services.automation.commands.util.Printer;
import com.zalnoren.mbs.impl.services.automation.commands.util.Utils;
import com.zalnoren.mbs.impl.services.automation.core.parser.AutomationParser;
import com.zalnoren.mbs.services.automation.AutomationAdmin;
import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.RuleStatus;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.automation.TemplateInfo;
import com.zalnoren.util.ldap.LDAPFilterUtil;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>AutomationCommands</code> represents commands for requesting automation
 * resources.
 */
@Component(immediate = true, property = { "group=" + AutomationCommands.GROUP_NAME,
		"description=" + AutomationCommands.GROUP_DESCRIPTION }, service = PluggableCommands.class)
public class AutomationCommands extends AnnotatedCommands {

	/** The <code>Automation Admin</code> service, which to call methods from. */
	private AutomationAdmin admin;

	// Each content type carries the name of the subdirectory scanned when loading and written to
	// when saving.
	private enum ContentType {
		RULE(RULES), TEMPLATE(TEMPLATES);

		String dirName;

		ContentType(String dirName) {
			this.dirName = dirName;
		}
	}

	/** The name of the commands group. */
	protected static final String GROUP_NAME = "atm";

	/** The description of the commands group. */
	protected static final String GROUP_DESCRIPTION = "Holds Automation commands.";

	// Holds the live event subscriptions in sorted order. Entries are added by subscribe and
	// removed by unsubscribe and deactivate.
	private final Set<AutomationEventHandlerImpl> subscriptions = new TreeSet<>();

	private static final String RULES = "rules";
	private static final String TEMPLATES = "templates";

	/**
	 * Creates a new {@link AutomationCommands} object.
	 */
	public AutomationCommands() {
		// The bundle context comes from the bundle that loaded this class, which must already be
		// active when the component is constructed.
		super(FrameworkUtil.getBundle(AutomationCommands.class).getBundleContext(), GROUP_NAME, GROUP_DESCRIPTION);
	}

	/**
	 * The deactivate method, to release all subscriptions.
	 */
	@Deactivate
	protected void deactivate() {
		// Every registered event handler is unregistered before the set is emptied, so no
		// subscription outlives the component.
		for (AutomationEventHandlerImpl handler : subscriptions) {
			handler.unregister();
		}
		subscriptions.clear();
	}

	/**
	 * Sets the <code>Automation Admin</code> service to this commands.
	 * 
	 * @param admin the <code>Automation Admin</code> service, which to set.
	 */
	@Reference
	protected void setAutomationAdmin(AutomationAdmin admin) {
		this.admin = admin;
	}

	/**
	 * Outputs and performs the command for loading rules and templates from
	 * file or directory. "-r" and "-t" options are implicit in case of a directory.
	 * 
	 * @param rules indicates whether rules are selected
	 * @param templates indicates whether templates are selected
	 * @param path the location for the file or directory
	 */
	@Command(description = "Loads rules and templates. When loading from file at least one of the options should be "
			+ "specified. In case of directory, skipping the options is equivalent to selecting both of them.")
	public void load(
			@Option(name = "r", def = "false", description = "Loads rules.") boolean rules,
			@Option(name = "t", def = "false", description = "Loads templates.") boolean templates,
			@Argument(description = "Path to directory or file.", required = true) String path) {
		boolean loadOptionSelected = rules || templates;
		File file = new File(path);

		if (file.exists()) {
			// if it's a directory - load all files
			if (file.isDirectory()) {
				if (!loadOptionSelected) {
					rules = true;
					templates = true;
				}
				loadEntities(file, rules, templates);
			} else if (!file.getName().toLowerCase().endsWith(".json")) {
				println("Please specify a path to JSON file.");
			} else if (!loadOptionSelected) {
				println("Please select -r or -t options to specify how you want to load the file.");
			} else {
				if (templates) {
					loadFromFile(file, ContentType.TEMPLATE);
				}
				if (rules) {
					loadFromFile(file, ContentType.RULE);
				}
			}
		} else {
			println("File %s doesn't exist.", path);
		}
	}

	/** Loads the content of the .json files in the subdirectories of the given directory. */
	private void loadEntities(File dir, boolean rules, boolean templates) {
		// Templates are queued before rules so that rules referring to templates in the same
		// directory find them already added. The single-file branch of load keeps the same order.
		List<ContentType> entities = new ArrayList<>();
		if (templates) {
			entities.add(ContentType.TEMPLATE);
		}
		if (rules) {
			entities.add(ContentType.RULE);
		}
		List<File> result = new ArrayList<>();
		// The result list is reused, so it must be cleared for each content type, or the template
		// files would be loaded again as rules.
		for (ContentType entity : entities) {
			result.clear();
			getFilesForLoading(new File(dir, entity.dirName), result);
			int count = 0;
			for (File file : result) {
				count += loadFromFile(file, entity);
			}
			println("Loaded %s: %s.", entity.dirName, count);
		}
	}

	/** Checks all directories for .json files. */
	private void getFilesForLoading(File path, List<File> result) {
		// A missing subdirectory is only reported. Loading still continues, and the count for it
		// ends up 0.
		if (!path.exists()) {
			println("Missing %s subdirectory.", path.getName());
		}

		// The listFiles filter is used only to visit the entries and always returns false. Matches
		// are collected into result, so the returned array is never needed. Subdirectories are
		// walked recursively. On a missing directory the call produces nothing after the message
		// is printed.
		path.listFiles(file -> {
			if (file.isDirectory()) {
				getFilesForLoading(file, result);
			} else if (file.getName().endsWith(".json")) {
				result.add(file);
			}
			return false;
		});
	}

	/**
	 * Loads resources from a file.
	 * 
	 * @param file the file to load the resources from
	 * @param contentType the type of content that must be loaded
	 * @return number of resources loaded after calling loadFromFile
	 */
	private int loadFromFile(File file, ContentType contentType) {
		int result = 0;
		// The service reference is read into a local once, so the whole operation uses a single
		// instance even if the field is replaced meanwhile.
		AutomationAdmin admin = this.admin;
		try {
			URL url = file.toURI().toURL();
			if (contentType == ContentType.RULE) {
				// Each item is added on its own. An item rejected with IllegalArgumentException is
				// reported and skipped, and the remaining items are still loaded.
				for (RuleInfo item : AutomationParser.deserializeRuleInfos(admin, url)) {
					try {
						admin.addRule(item);
						println("Rule %s has been loaded.", item.getUID());
						result++;
					} catch (IllegalArgumentException e) {
						logger.debug("Rule {} has not been loaded.", item.getUID(), e);
						println("Rule %s has not been loaded: %s", item.getUID(), e.getLocalizedMessage());
					}
				}
			} else {
				for (TemplateInfo item : AutomationParser.deserializeTemplates(url)) {
					try {
						admin.addTemplate(item);
						println("Template %s has been loaded.", item.getUID());
						result++;
					} catch (IllegalArgumentException e) {
						println("Template %s has not been loaded: %s", item.getUID(), e.getLocalizedMessage());
					}
				}
			}
		} catch (IOException e) {
			logger.debug("Can't import file {}.", file.getPath(), e);
			println("Can't import %s: %s", file.getPath(), e.getLocalizedMessage());
		} catch (Exception e) {
			logger.debug("Parsing file {} has failed.", file.getPath(), e);
			println("Parsing of: %s has failed.%s%s", file.getPath(), System.lineSeparator(), e.getMessage());
		}
		return result;
	}

	/**
	 * Outputs and performs the command for saving rules and/or templates into files.
	 * One file contains only one rule or template.
	 *
	 * @param rules indicates whether rules are selected
	 * @param templates indicates whether templates are selected
	 * @param filter the filter for the substring matching in UID, name and tags
	 * @param path the path, where the files will be stored
	 * @throws IOException indicates that an I/O exception has occurred
	 */
	@Command(description = "Saves rules and templates depending on the options provided. If options are skipped, the "
			+ "command behaves as if both of them are selected.")
	public void save(
			@Option(name = "r", def = "false", description = "Saves rules.") boolean rules,
			@Option(name = "t", def = "false", description = "Saves templates.") boolean templates,
			@Option(name = "f", def = "<nil>", description = "Filter for substring matching in UID, name and tags.") String filter,
			@Argument(description = "Path to directory, where the resources will be saved.", required = true) String path)
					throws IOException {

		boolean saveOptionSelected = rules || templates;

		// Unlike load and remove, save treats selecting neither option as selecting both.
		if (!saveOptionSelected) {
			rules = true;
			templates = true;
		}

		if (rules) {
			String pathName = createSubfolder(path, RULES);
			int size = 0;
			if (pathName != null) {
				for (Rule item : collectRules(filter)) {
					try {
						AutomationParser.serializeRules(Collections.singletonList(item),
								getPath(pathName, item.getUID()));
					} catch (IOException e) {
						println(e.getLocalizedMessage());
					}
					// The count includes items whose file failed to write, so the message reports
					// attempted saves rather than successful ones.
					size++;
				}
			}
			printSaveOutput(size, filter, RULES);
		}

		if (templates) {
			String pathName = createSubfolder(path, TEMPLATES);
			int size = 0;
			if (pathName != null) {
				for (Template item : collectRuleTemplates(filter)) {
					try {
						AutomationParser.serializeTemplates(Collections.singletonList(item),
								getPath(pathName, item.getUID()));
					} catch (IOException e) {
						println(e.getLocalizedMessage());
					}
					size++;
				}
			}
			printSaveOutput(size, filter, TEMPLATES);
		}
	}

	private void printSaveOutput(int size, String filter, String typeOfEntity) {
		if (size == 0) {
			printNoEntitiesFound(typeOfEntity, filter);
		} else if (size == 1) {
			// The singular form drops the last letter of the type name, for example "rules"
			// becomes "rule".
			println("1 %s has been saved.", typeOfEntity.substring(0, typeOfEntity.length() - 1));
		} else {
			println(size + " %s have been saved.", typeOfEntity);
		}
	} 

	/**
	 * Returns the path of a directory in a base directory, creating it if missing.
	 * 
	 * @param path the base directory 
	 * @param name the name of the directory 
	 * 
	 * @return the path in the form <code>path</code>{@link File#separator}
	 *         <code>name</code>
	 * @throws IOException  if the directory can't be created
	 */
	private static String createSubfolder(String path, String name) throws IOException {
		File f = new File(path + File.separatorChar + name);
		// An existing path is accepted even when it is a regular file rather than a directory.
		if (!f.exists() && !f.mkdirs()) {
			throw new IOException("Can't create " + name + " directory in path " + path + ".");
		}
		return f.getPath();
	}

	private static String getPath(String path, String uid) {
		// The UID is used directly as the file name, so two UIDs that map to the same name
		// overwrite one another.
		return path + File.separatorChar + uid + ".json";
	}

	/**
	 * Returns handlers from the {@link AutomationAdmin} service.
	 * 
	 * @param filter optional filter
	 * @return collected handlers matching the {@code filter}
	 */
	private List<Handler> collectHandlers(String filter) {
		AutomationAdmin admin = this.admin;
		Collection<Handler> items = admin.getHandlers(null);
		// The same mapper is reused for every element in the stream, so the filter relies on a
		// sequential stream. The entity must be set before each match.
		Matcher.Mapper<Handler> mapper = Matcher.getHandlerMapper();
		return items.stream().filter(item -> {
			mapper.setEntity(item);
			return Matcher.matches(mapper, filter);
		}).collect(Collectors.toList());
	}

	/**
	 * Returns rule templates from the {@link AutomationAdmin} service.
	 * 
	 * @param filter optional filter
	 * @return collected rule templates matching the {@code filter}
	 */
	private List<Template> collectRuleTemplates(String filter) {
		AutomationAdmin admin = this.admin;
		Collection<Template> items = admin.getTemplates(null);
		Matcher.Mapper<Template> mapper = Matcher.getTemplateMapper();
		return items.stream().filter(item -> {
			mapper.setEntity(item);
			return Matcher.matches(mapper, filter);
		}).collect(Collectors.toList());
	}

	/**
	 * Returns rules from the {@link AutomationAdmin} service.
	 * 
	 * @param filter optional filter
	 * @return collected rules matching the {@code filter}
	 */
	private List<Rule> collectRules(String filter) {
		AutomationAdmin admin = this.admin;
		Collection<Rule> items = admin.getRules(null);
		Matcher.Mapper<Rule> mapper = Matcher.getRuleMapper();
		return items.stream().filter(item -> {
			mapper.setEntity(item);
			return Matcher.matches(mapper, filter);
		}).collect(Collectors.toList());
	}

	/**
	 * Outputs and performs the command for removing rules or templates filtered by
	 * the {@code filter}.
	 * 
	 * @param rules indicates whether rules are selected
	 * @param templates indicates whether templates are selected
	 * @param filter optional filter
	 */
	@Command(description = "Removes rules and templates.", aliases = "rm")
	public void remove(
			@Option(name = "r", def = "false", description = "Removes rules.") boolean rules,
			@Option(name = "t", def = "false", description = "Removes templates.") boolean templates,
			@Argument(description = "Filter for substring matching in UID, name and tags. '*' to remove all.", required = true) String filter) {

		boolean removeOptionSelected = rules || templates;

		if (!removeOptionSelected) {
			println("Please select -r or -t options to specify what you want to remove.");
		} else {
			// "*" is turned into a null filter, which collectRules treats as matching everything.
			// Messages for empty results then read "No rules found." without showing a filter.
			if (filter.equals("*")) {
				filter = null;
			}

			AutomationAdmin admin = this.admin;

			if (rules) {
				Collection<Rule> items = collectRules(filter);
				if (!items.isEmpty()) {
					for (Rule item : items) {
						try {
							admin.removeRule(item.getUID());
							println("Rule %s has been removed.", item.getUID());
						} catch (IllegalArgumentException e) {
							logger.debug("Can't remove rule {}.", item.getUID(), e);
							println(e.getLocalizedMessage());
						}
					}
				} else {
					printNoEntitiesFound("rules", filter);
				}
			}

			if (templates) {
				Collection<Template> items = collectRuleTemplates(filter);
				if (!items.isEmpty()) {
					for (Template item : items) {
						try {
							admin.removeTemplate(item.getUID());
							println("Template %s has been removed.", item.getUID());
						} catch (IllegalArgumentException e) {
							logger.debug("Can't remove template {}.", item.getUID(), e);
							println(e.getLocalizedMessage());
						}
					}
				} else {
					printNoEntitiesFound("templates", filter);
				}
			}
		}
	}

	/** Outputs rules, templates and handlers; everything if no option is selected. */
	@Command(description = "Lists rules, templates and handlers.", aliases = "ls")
	public void list(
			@Option(name = "r", def = "", description = "Lists rules.") boolean rules,
			@Option(name = "t", def = "false", description = "Lists templates.") boolean templates,
			@Option(name = "h", def = "false", description = "Lists all handlers and handler factories.") boolean handlers,
			@Option(name = "ht", def = "false", description = "Lists trigger handler factories.") boolean triggerHandlers,
			@Option(name = "hc", def = "false", description = "Lists condition handlers.") boolean conditionHandlers,
			@Option(name = "ha", def = "false", description = "Lists action handlers.") boolean actionHandlers,
			@Option(name = "s", def = "uid", description = "Sort by: UID or name. Default is UID.") String sortField,
			@Argument(description = "Filter for substring matching in UID, name and tags.", required = false) String filter) {

		boolean listAll = true;

		if (rules) {
			listRules(filter, sortField);
			listAll = false;
		}

		if (templates) {
			listTemplates(filter, sortField);
			listAll = false;
		}

		// if -h option is selected other handler types won't be
		// called
		if (handlers) {
			listHandlers(filter, sortField, null);
			triggerHandlers = false;
			conditionHandlers = false;
			actionHandlers = false;
			listAll = false;
		}

		if (triggerHandlers) {
			listHandlers(filter, sortField, Handler.Type.TRIGGER);
			listAll = false;
		}

		if (conditionHandlers) {
			listHandlers(filter, sortField, Handler.Type.CONDITION);
			listAll = false;
		}

		if (actionHandlers) {
			listHandlers(filter, sortField, Handler.Type.ACTION);
			listAll = false;
		}

		if (listAll) {
			listRules(filter, sortField);
			listTemplates(filter, sortField);
			listHandlers(filter, sortField, null);
		}
	}
	
	private void printNoEntitiesFound(String typeOfEntity, String filter) {
		if (filter == null) {
			println("No %s found.", typeOfEntity);
		} else {
			println("No %s found matching the filter '%s'.", typeOfEntity, filter);
		}
	}

	/**
	 * Outputs rules using the filter provided.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 */
	private void listRules(String filter, String sortField) {
		List<Rule> rules = collectRules(filter);
		if (rules.isEmpty()) {
			printNoEntitiesFound("rules", filter);
			return;
		}
		Collections.sort(rules, ComparatorsUtil.getRuleComparator(sortField));
		println("%s", Printer.printRules(rules, admin)); 
	}

	/**
	 * Outputs templates using the filter provided.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 */
	private void listTemplates(String filter, String sortField) {
		List<Template> templates = collectRuleTemplates(filter);
		if (templates.isEmpty()) {
			printNoEntitiesFound("templates", filter);
			return;
		}
		Collections.sort(templates, ComparatorsUtil.getTemplateComparator(sortField));
		// The templates are printed inside a privileged block, using this bundle's permissions
		// rather than the caller's.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			println("%s", Printer.printTemplates(templates));
			return null;
		});

	}

	/**
	 * Outputs handlers using the filter provided.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 * @param type if not null, list only handlers with the specified type
	 */
	private void listHandlers(String filter, String sortField, Handler.Type type) {	
		List<Handler> handlers = collectHandlers(filter);
		if (handlers.isEmpty()) {
			printNoEntitiesFound("handlers", filter);
			return;
		}

		// The type filter runs after the emptiness check. A type with no handlers therefore prints
		// an empty listing instead of the "No handlers found" message.
		if (type != null) {
			filterHandlersByType(handlers, type);
		}	
 
		Collections.sort(handlers, ComparatorsUtil.getHandlerComparator(sortField));
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			println("%s", Printer.printHandlers(handlers));
			return null;
		});
	}

	private static void filterHandlersByType(List<Handler> handlers, Handler.Type type) {
		for (Iterator<Handler> iterator = handlers.iterator(); iterator.hasNext();) {
			Handler item = iterator.next();
			if (!item.getType().equals(type)) {
				iterator.remove();
			}
		}
	}

	/** Outputs details about rules, templates and handlers; everything if no option is selected. */
	@Command(description = "Displays details about rules, templates and handlers.", aliases = "d")
	public void details(
			@Option(name = "r", def = "", description = "Displays details for rules.") boolean rules,
			@Option(name = "t", def = "false", description = "Displays details for templates.") boolean templates,
			@Option(name = "h", def = "false", description = "Displays details for handlers.") boolean handlers,
			@Option(name = "ht", def = "false", description = "Displays details for trigger handler factories.") boolean triggerHandlers,
			@Option(name = "hc", def = "false", description = "Displays details for condition handlers.") boolean conditionHandlers,
			@Option(name = "ha", def = "false", description = "Displays details for action handlers.") boolean actionHandlers,
			@Option(name = "s", def = "uid", description = "Sort by: UID or name. Default is UID.") String sortField,
			@Argument(description = "Filter for substring matching in UID, name and tags.", required = false) String filter) {

		boolean detailsAll = true;

		// Null is replaced by "uid" before any comparator is requested. The list command passes
		// the value through unchanged.
		if (sortField == null) {
			sortField = "uid";
		}

		if (rules) {
			detailsRules(filter, sortField);
			detailsAll = false;
		}

		if (templates) {
			detailsTemplates(filter, sortField);
			detailsAll = false;
		}

		// Unlike list, details does not clear the per-type options when "-h" is given, so matching
		// handlers can be printed twice.
		if (handlers) {
			detailsHandlers(filter, sortField, null);
			detailsAll = false;
		}

		if (triggerHandlers) {
			detailsHandlers(filter, sortField, Handler.Type.TRIGGER);
			detailsAll = false;
		}

		if (conditionHandlers) {
			detailsHandlers(filter, sortField, Handler.Type.CONDITION);
			detailsAll = false;
		}

		if (actionHandlers) {
			detailsHandlers(filter, sortField, Handler.Type.ACTION);
			detailsAll = false;
		}

		if (detailsAll) {
			detailsRules(filter, sortField);
			detailsTemplates(filter, sortField);
			detailsHandlers(filter, sortField, null);
		}
	}

	/**
	 * Outputs descriptions about rules.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 */
	private void detailsRules(String filter, String sortField) {
		List<Rule> rules = collectRules(filter);
		if (rules.isEmpty()) {
			printNoEntitiesFound("rules", filter);
			return;
		}

		Collections.sort(rules, ComparatorsUtil.getRuleComparator(sortField));
		for (Rule rule : rules) {
			RuleStatus ruleStatus = rule.getStatus();
			println("%s", Printer.printRule(rule, Utils.statusToString(ruleStatus, false)));
		}
	}

	/**
	 * Outputs descriptions about templates.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 */
	private void detailsTemplates(String filter, String sortField) {
		List<Template> templates = collectRuleTemplates(filter);
		if (templates.isEmpty()) {
			printNoEntitiesFound("templates", filter);
			return;
		}

		Collections.sort(templates, ComparatorsUtil.getTemplateComparator(sortField));
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			for (Template template : templates) {
				println("%s", Printer.printTemplate(template));
			}
			return null;
		});
	}

	/**
	 * Outputs descriptions about handlers.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 * @param type if not null, list only handlers with the specified type
	 */
	private void detailsHandlers(String filter, String sortField, Handler.Type type) {
		List<Handler> handlers = collectHandlers(filter);
		if (handlers.isEmpty()) {
			printNoEntitiesFound("handlers", filter);
			return;
		}
		
		if (type != null) {
			filterHandlersByType(handlers, type);
		}	

		Collections.sort(handlers, ComparatorsUtil.getHandlerComparator(sortField));
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			for (Handler handler : handlers) {
				println("%s", Printer.printHandler(handler));
			}
			return null;
		});
	}

	/**
	 * Outputs and performs the command for enabling rules.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 */
	@Command(description = "Enables rules.", aliases = "en")
	public void enable(@Argument(description = "Filter for substring matching in UID, name and tags. '*' to enable all.", required = true) String filter) {

		if (filter.equals("*")) {
			filter = null;
		}

		AutomationAdmin admin = this.admin;
		List<Rule> filteredRules = collectRules(filter);
		if (filteredRules.isEmpty()) {
			printNoEntitiesFound("rules", filter);
		} else {
			for (Rule rule : filteredRules) {
				admin.enableRule(rule.getUID());
				println("Rule with UID '%s' has been enabled.", rule.getUID());
			}
		}
	}

	/**
	 * Outputs and performs the command for disabling rules.
	 * 
	 * @param filter the filter for the substring matching in UID, name and tags
	 */
	@Command(description = "Disables rules.", aliases = "dis")
	public void disable(@Argument(description = "Filter for substring matching in UID, name and tags. '*' to disable all.", required = true) String filter) {

		if (filter.equals("*")) {
			filter = null;
		}

		AutomationAdmin admin = this.admin;
		List<Rule> filteredRules = collectRules(filter);
		if (filteredRules.isEmpty()) {
			printNoEntitiesFound("rules", filter);
		} else {
			for (Rule rule : filteredRules) {
				admin.disableRule(rule.getUID());
				println("Rule with UID '%s' has been disabled.", rule.getUID());
			}
		}
	}

	/**
	 * Outputs and performs the command for executing rules.
	 * 
	 * @param uid the UID of the rules to be executed
	 */
	@Command(description = "Works as a manual trigger to the rule.", aliases = "rn")
	public void run(@Argument(description = "The UID of the rule that must be executed.", required = true) String uid) {
		AutomationAdmin admin = this.admin;
		try {
			admin.runRule(uid);
			println("Rule with UID '%s' has been run.", uid);
		} catch (IllegalArgumentException | IllegalStateException e) {
			logger.debug("Can't run rule {}.", uid, e);
			// Only exceptions that carry a message are printed; the others are only logged.
			if (e.getMessage() != null) {
				println(e.getMessage());
			}
		}
	}

	// Generated IDs start at 1. The set holds both custom and generated IDs, so they share one
	// namespace.
	private final AtomicLong subscriptionsCounter = new AtomicLong(1);
	private final Set<String> subscriptionIds = new HashSet<>();

	/**
	 * Outputs and performs the command for registering subscriptions for automation
	 * events. If no options are selected subscriptions are returned.
	 * 
	 * @param writer {@link PrintStream} where the output of the event is printed
	 * @param all indicates whether all automation events options are selected
	 * @param rules indicates if options connected to rule UID are selected
	 * @param templates indicates if options connected to template UID are selected
	 * @param handlers indicates if options connected to handler UID are selected
	 * @param added indicates if the automation events related to add events are
	 *          selected
	 * @param updated indicates if the automation events related to update events are
	 *          selected
	 * @param removed indicates if the automation events related to remove events are
	 *          selected
	 * @param status indicates if the automation events related to status events are
	 *          selected
	 * @param id user defined ID for the subscription
	 * @param filter user matching for filtering subscriptions
	 */
	@Command(description = "Lists subscriptions for automation events if no options are selected. Else it creates new ones.", aliases = "sub")
	public void subscribe(PrintStream writer,
			@Option(name = "a", def = "false", description = "Filter for all operation events.") boolean all,
			@Option(name = "r", def = "false", description = "Filter for rule related events.") boolean rules,
			@Option(name = "t", def = "false", description = "Filter for template related events.") boolean templates,
			@Option(name = "h", def = "false", description = "Filter for handler related events.") boolean handlers,
			@Option(name = "oa", def = "false", description = "Filter for added operation events.") boolean added,
			@Option(name = "ou", def = "false", description = "Filter for updated operation events.") boolean updated,
			@Option(name = "or", def = "false", description = "Filter for removed operation events.") boolean removed,
			@Option(name = "os", def = "false", description = "Filter for rule status operation events.") boolean status,
			@Option(name = "i", def = "<nil>", description = "Custom identifier for subscriptions.") String id,
			@Argument(description = "Filter by substring matching in UID, or '*' to match all UID's.", required = false) String filter) {
		if (!(all || rules || templates || handlers || added || removed || updated || status)) {
			// With no options, the command only prints existing subscriptions. A filter or ID
			// given without options is rejected instead of creating a subscription.
			if (filter == null && id == null) {
				if (subscriptions.isEmpty()) {
					println("No subscriptions found.");
				} else {
					print(Printer.printSubscriptions(subscriptions)); 
				}
			} else {
				println("Please select at least one of the options.");
			}
			return;
		}

		if (invalidOptionsChecker(all, rules, templates, handlers, added, updated, removed, status)) {
			println("Incompatible set of options.");
			return;
		}

		// -a option means all entities should be selected
		if (all) {
			rules = true;
			templates = true;
			handlers = true;
		}

		if (id != null) {
			// A custom ID is reserved before the filter is built. A duplicate ID stops the command
			// before any handler is registered.
			if (!subscriptionIds.add(id)) {
				println("Subscription with id '%s' already exists.", id);
				return;
			}
		} else {
			while (!subscriptionIds.add(subscriptionsCounter.toString())) {
				subscriptionsCounter.incrementAndGet();
			}
			id = subscriptionsCounter.toString();
		}

		StringBuilder subscriptionFilter = new StringBuilder();
		subscriptionFilter.append("(uid=automation:admin)");

		// if no operation option is selected, all are being listened
		boolean allOperations = !(added || removed || updated || status);
		boolean allEntities = !(rules || templates || handlers);
		int index = 0;

		int parts = 0;
		StringBuilder operationFilter = new StringBuilder();
		if (added || allOperations) {
			parts += addOperationPart(rules || allEntities, operationFilter, "addRule");
			parts += addOperationPart(templates || allEntities, operationFilter, "addTemplate");
			parts += addOperationPart(handlers || allEntities, operationFilter, "addHandler");
		}
		if (removed || allOperations) {
			parts += addOperationPart(rules || allEntities, operationFilter, "removeRule");
			parts += addOperationPart(templates || allEntities, operationFilter, "removeTemplate");
			parts += addOperationPart(handlers || allEntities, operationFilter, "removeHandler");
		}
		if (updated || allOperations) {
			parts += addOperationPart(rules || allEntities, operationFilter, "updateRule");
			parts += addOperationPart(templates || allEntities, operationFilter, "updateTemplate");
		}
		if (status || allOperations) {
			parts += addOperationPart(rules || allEntities, operationFilter, "changeRuleStatus");
		}

		// A single part stays as a bare term, because the OR wrapper is only added for two or more
		// parts. Example: "-r -os" yields just "(operation.name=changeRuleStatus)".
		if (parts > 1) {
			appendOrToFilter(operationFilter);
		}

		if (parts > 0) {
			// Wraps the base uid clause and the operation clause in an AND. Example: "-r -oa"
			// gives "(&(uid=automation:admin)(operation.name=addRule))". The index of the closing
			// parenthesis is kept so a UID clause can later be inserted inside the same AND.
			subscriptionFilter.insert(0, "(&").append(operationFilter.toString()).append(")");
			// Points at the final ')' of the AND group, so inserting there keeps the UID clause as
			// a third operand instead of nesting a second AND. When no operation part was added,
			// index stays 0, which tells the code below to build its own AND.
			index = subscriptionFilter.length() - 1;
		}

		// A filter of "*" or null adds no UID clause, so the subscription matches every UID.
		if (filter != null && !filter.equals("*")) {
			parts = 0;
			StringBuilder uidFilter = new StringBuilder();
			if (rules || allEntities) {
				uidFilter.append(createFilter("rule.uid", filter));
				parts++;
			}
			if (templates || allEntities) {
				uidFilter.append(createFilter("template.uid", filter));
				parts++;
			}
			if (handlers || allEntities) {
				uidFilter.append(createFilter("handler.uid", filter));
				parts++;
			}

			if (parts > 1) {
				appendOrToFilter(uidFilter);
			}

			if (parts > 0) {
				if (index == 0) {
					subscriptionFilter.insert(0, "(&").append(uidFilter.toString()).append(")");
				} else {
					subscriptionFilter.insert(index, uidFilter.toString());
				}
			}
		}

		List<String> options = new ArrayList<>();
		if (all) {
			options.add("-a");
		} else {
			if (added) {
				options.add("-oa");
			}
			if (removed) {
				options.add("-or");
			}
			if (updated) {
				options.add("-ou");
			}
			if (status) {
				options.add("-os");
			}
			if (rules) {
				options.add("-r");
			}
			if (templates) {
				options.add("-t");
			}
			if (handlers) {
				options.add("-h");
			}
		}
		// The handler receives an empty string rather than null when no filter was given.
		if (filter == null) {
			filter = "";
		}
		// The subscription set is a TreeSet, so the handler type must be Comparable. Two handlers
		// that compare as equal would keep only one entry.
		subscriptions.add(new AutomationEventHandlerImpl(bundleContext,
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", id,
				subscriptionFilter.toString(), options, filter, writer));
		println("The ID of this subscription is: %s.", id);
	}

	private static boolean invalidOptionsChecker(boolean all, boolean rules, boolean templates, boolean handlers,
			boolean added, boolean updated, boolean removed, boolean status) {
		// The "-a" option may not be combined with any other option. Handlers have no update
		// events, and status events exist only for rules, so these pairings would produce a filter
		// with no operation parts.
		return (all && (rules || templates || handlers || added || updated || removed || status))
				|| (updated && handlers) || (status && (templates || handlers));
	}

	private static int addOperationPart(boolean isEntitySelected, StringBuilder operationPart, String operationName) {
		if (isEntitySelected) {
			operationPart.append('(').append("operation.name").append('=').append(operationName).append(')');
			return 1;
		}
		return 0;
	}

	// Wraps the whole builder in an OR, so it must only be called once all the parts have been
	// appended.
	private static void appendOrToFilter(StringBuilder subscriptionFlter) {
		subscriptionFlter.insert(0, "(|").append(')');
	}

	private static String createFilter(String propertyKey, String filter) {
		StringBuilder eventFilter = new StringBuilder("(");
		eventFilter.append(propertyKey).append('=');

		// The value is made a substring match by adding leading and trailing '*'; a '*' the user
		// already supplied at an edge is taken as that wildcard. Example: "lamp" becomes
		// "(rule.uid=*lamp*)". The value itself is escaped, so user '*' characters other than
		// those at the very edges are matched literally.
		int start = filter.startsWith("*") ? 1 : 0;
		int end = filter.endsWith("*") ? filter.length() - 1 : filter.length();
		eventFilter.append('*');
		eventFilter.append(LDAPFilterUtil.escapeValue(filter.substring(start, Math.max(start, end))));
		eventFilter.append('*');
		eventFilter.append(')');
		return eventFilter.toString();
	}

	/**
	 * Outputs and performs the command for removing registered subscriptions for
	 * automation events by their IDs.
	 * 
	 * @param all indicates whether '-a' option is selected
	 * @param args IDs of the subscription to be removed
	 */
	@Command(description = "Removes subscriptions for automation events by ID. Select -a option to remove all subscriptions.", aliases = "unsub")
	public void unsubscribe(
			@Option(name = "a", def = "false", description = "Removes all subscriptions.") boolean all,
			@Argument(description = "The IDs of the subscriptions to be removed.", required = false) String[] args) {
		if (all) {
			// Unregistering every handler reuses the deactivate cleanup. The ID set is cleared
			// separately here, so generated and custom IDs become free for reuse.
			deactivate();
			subscriptionIds.clear();
			println("All subscriptions were removed.");
		} else if (args.length == 0) {
			println("Please type in an ID or select the -a option.");
		} else {
			try {
				for (String id : args) {
					boolean flag = false;
					for (AutomationEventHandlerImpl entity : subscriptions) {
						if (entity.getId().equals(id)) {
							entity.unregister();
							// Removing from the set while it is being iterated is only tolerated
							// because the loop breaks right after the removal.
							subscriptions.remove(entity);
							subscriptionIds.remove(id);
							println("Subscription with id '%s' has been removed.", id);
							flag = true;
							break;
						}
					}
					if (!flag) {
						println("Subscription with id '%s' not found.", id);
					}
				}
			} catch (NumberFormatException e) {
				logger.debug("Invalid value for subscription id {}.", args, e);
				println("Invalid value for subscription id.");
			}
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(AutomationCommands.class.getName());
}
