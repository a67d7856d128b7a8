package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleRegistry;
import org.eclipse.smarthome.automation.RuleStatusInfo;
import org.eclipse.smarthome.automation.parser.Parser;
import org.eclipse.smarthome.automation.parser.ParsingException;
import org.eclipse.smarthome.automation.template.Template;
import org.eclipse.smarthome.automation.template.TemplateRegistry;
import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.ConditionType;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.eclipse.smarthome.automation.type.TriggerType;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.config.core.ConfigurationSerializer;
import org.eclipse.smarthome.core.common.registry.Identifiable;
import org.eclipse.smarthome.core.common.registry.Registry;
import org.osgi.framework.BundleContext;

/**
 * Holds commands for automation.
 */
public class AutomationCommands extends AnnotatedCommands {

  /** Holds Gson object for serialization of items in Json format. */
  protected static Gson gson =
      new GsonBuilder()
          .disableHtmlEscaping()
          .setPrettyPrinting()
          .registerTypeAdapter(Configuration.class, new ConfigurationSerializer())
          .registerTypeHierarchyAdapter(
              Collection.class,
              (JsonSerializer<Collection>)
                  (src, typeOfSrc, context) -> {
                    // Null or empty collections serialize to null. Gson then omits the field from
                    // the exported JSON instead of writing [].
                    if (src == null || src.isEmpty()) { // exclusion is made here
                      return null;
                    }
                    JsonArray array = new JsonArray();
                    for (Object child : src) {
                      JsonElement element = context.serialize(child);
                      // Children that serialize to an empty array are dropped, so nested empty
                      // collections leave no [] entries.
                      if (!(element.isJsonArray() && ((JsonArray) element).size() == 0)) {
                        array.add(element);
                      }
                    }

                    return array;
                  })
          .registerTypeHierarchyAdapter(
              Map.class,
              (JsonSerializer<Map>)
                  (src, typeOfSrc, context) -> {
                    // Empty maps are omitted the same way as empty collections.
                    if (src == null || src.isEmpty()) return null;
                    JsonObject obj = new JsonObject();
                    for (Map.Entry<?, ?> entry : ((Set<Map.Entry<?, ?>>) src.entrySet())) {
                      // Keys are written with toString(), so non-String keys become their string
                      // form. A null key would throw here.
                      obj.add(entry.getKey().toString(), context.serialize(entry.getValue()));
                    }

                    return obj;
                  })
          .create();

  /** Group name for the commands. Used as a prefix for a command. */
  private static final String GROUP_NAME = "atm";

  /** Description of the group. */
  private static final String GROUP_DESCRIPTION = "Holds Automation commands.";

  /** List that holds created {@link AutomationEventHandlerImpl}. */
  private List<AutomationEventHandlerImpl> subscriptions = null;

  /** Default Locale. */
  private static final Locale defaultLocale = Locale.getDefault();

  /** String Holds the same name as the name of the directory from where the files for loading are.
   */
  private static final String RULES = "rules";

  /** String Holds the same name as the name of the directory from where the files for loading are.
   */
  private static final String TEMPLATES = "templates";

  /** String Holds the same name as the name of the directory from where the files for loading are.
   */
  private static final String MODULETYPES = "moduletypes";

  /**
   * Holds subscription id. Every subscription have unique id used for unregistering {@link
   * AutomationEventHandlerImpl}.
   */
  private final AtomicLong subscriptionsCounter;

  /**
   * Constructs AutomationCommands with {@link #GROUP_NAME} and {@link #GROUP_DESCRIPTION}.
   *
   * @param ctx context for the command
   */
  public AutomationCommands(BundleContext ctx) {
    // Registers the command group "atm" with the base class before the subscription state exists.
    super(ctx, GROUP_NAME, GROUP_DESCRIPTION);
    this.subscriptions = new LinkedList<AutomationEventHandlerImpl>();
    this.subscriptionsCounter = new AtomicLong(0);
  }

  @Override
  public void close() {
    // Unregisters every event handler before the base class closes, so none outlives the command
    // group.
    clearSubscriptions();
    super.close();
  }

  /**
   * Unregisters all {@link AutomationEventHandlerImpl} objects that exist.Calls {@link
   * AutomationEventHandlerImpl#unregister()} for every {@link AutomationEventHandlerImpl} object in
   * subscriptions and clears the list.
   */
  private void clearSubscriptions() {
    // Indexed loop over a LinkedList, so it is O(n²) in the number of subscriptions. The list is
    // cleared only after every handler is unregistered.
    for (int i = 0; i < subscriptions.size(); i++) {
      AutomationEventHandlerImpl handler = subscriptions.get(i);
      handler.unregister();
    }
    subscriptions.clear();
  }

  /**
   * Loads rules, templates and module types and adds them to the corresponding registries.
   *
   * <p>Usage: load {-r|-t|-m} <path>...
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for module types related operation.
   * @param path paths to directory or file.
   */
  @Command(description = "Loads rules, templates and module types.")
  public void load(
      @Option(name = "r", def = "false", description = "Loads rules.") boolean rules,
      @Option(name = "t", def = "false", description = "Loads templates.") boolean templates,
      @Option(name = "m", def = "false", description = "Loads module types.") boolean moduleTypes,
      @Argument(description = "Paths to directory or file.", required = true) String[] path)
      throws InterruptedException {
    boolean loadOptionSelected = rules || templates || moduleTypes;

    if (!loadOptionSelected) {
      println(
          "Please select -r, -t or -m options to specify as what you want to load the file.",
          new Object[0]);
      return;
    }

    for (String location : path) {
      File file = new File(location);
      if (file.exists()) {
        if (file.isDirectory()) {
          loadFromDirectory(rules, templates, moduleTypes, location);
        } else {
          loadFromFile(rules, templates, moduleTypes, file);
        }
      } else {
        println("File %s doesn't exist.", new Object[] {location});
      }
    }
  }

  /**
   * Loads items from a specific directory, depending on which of -rtm flag options are enabled. The
   * loaded items will be from rules, templates or moduletypes subdirectory of the directory,
   * depending on the flag.
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for module types related operation.
   * @param path path to directory, which contains 1 or more subdirectories, where the files for
   *     loading are located.
   */
  private void loadFromDirectory(
      boolean rules, boolean templates, boolean moduleTypes, String path) {
    File[] files;
    if (rules) {
      // In directory mode each flag reads only its own subdirectory: rules, templates or
      // moduletypes.
      files = getFilesForLoading(path + File.separator + RULES);
      loadFiles(rules, templates, moduleTypes, files);
    }

    if (templates) {
      files = getFilesForLoading(path + File.separator + TEMPLATES);
      loadFiles(rules, templates, moduleTypes, files);
    }
    if (moduleTypes) {
      files = getFilesForLoading(path + File.separator + MODULETYPES);
      loadFiles(rules, templates, moduleTypes, files);
    }
  }

  /**
   * Returns an array of the JSON files that exist in {@code path}.
   *
   * @param path path to a directory.
   * @return An array of JSON files that exist in {@code path}.
   */
  private File[] getFilesForLoading(String path) {
    File f = new File(path);
    // Only reported; listFiles then returns null, which loadFiles tolerates.
    if (!f.exists()) {
      println("There is not a %s subdirectory.", new Object[] {path});
    }
    return f.listFiles(
        new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            // Only files ending in ".json" are loaded, compared case-sensitively.
            return name.endsWith(".json");
          }
        });
  }

  /**
   * Loads items from every file in files, depending on which of -rtm flag options are enabled.
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for module types related operation.
   * @param files array of files from where to load the items.
   */
  private void loadFiles(boolean rules, boolean templates, boolean moduleTypes, File[] files) {
    if (files != null) {
      for (File file : files) {
        loadFromFile(rules, templates, moduleTypes, file);
      }
    }
  }

  private void loadFromFile(boolean rules, boolean templates, boolean moduleTypes, File file) {
    // Matched case-sensitively, so "X.JSON" is rejected.
    if (!file.getName().endsWith(".json")) {
      println("Please specify a path to JSON file.", new Object[0]);
      return;
    }

    if (rules) {
      // The same file may be parsed once per selected flag, each time with a different parser.
      Set<Rule> r = loadItems(AutomationCommandsComponent.ruleParser, file);
      loadIdentifiables(r, AutomationCommandsComponent.ruleRegistry);
    }
    if (templates) {
      Set<Template> t =
          loadItems(
              AutomationCommandsComponent.templateParser,
              file);
      loadIdentifiables(t, AutomationCommandsComponent.ruleTemplateRegistry);
    }
    if (moduleTypes) {
      Set<ModuleType> m = loadItems(AutomationCommandsComponent.moduleTypeParser, file);
      loadIdentifiables(m, AutomationCommandsComponent.moduleTypeRegistry);
    }
  }

  /**
   * Adds elements to registry, if registry doesn't have an Identifiables with such name.
   *
   * @param identifiables Set of Identifiables to be included, if not already present.
   * @param registry RuleRegistry, TemplateRegistry or ModuleTypeRegistry.
   * @param <T> Rule, Template or ModuleType.
   */
  private <T extends Identifiable<String>> void loadIdentifiables(
      Set<T> identifiables, Registry<T, String> registry) {
    if (registry == null) {
      println("Registry is not available. Can't load the items.", new Object[0]);
    } else {
      try {
        Iterator<T> i = identifiables.iterator();
        while (i.hasNext()) {
          T identifiable = i.next();
          // Existing UIDs are skipped, never overwritten. Use update for changes. A null result
          // from add counts as not loaded.
          if (registry.get(identifiable.getUID()) != null) {
            println("%s already exists.", new Object[] {identifiable.getUID()});
          } else if (registry.add(identifiable) != null) {
            println("%s was loaded.", new Object[] {identifiable.getUID()});
          } else {
            println("%s was not loaded.", new Object[] {identifiable.getUID()});
          }
        }
      } catch (IllegalStateException e) {
        println(
            "ManagedProvider is not available in %s.",
            new Object[] {registry.getClass().getName()});
      }
    }
  }

  /**
   * Updates registered rule, template or module type if such exists in the corresponding registry.
   *
   * <p>Usage: update {-r|-t|-m} <path>
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for module types related operation.
   * @param path path to file.
   */
  @Command(description = "Updates rules, templates and module types.")
  public void update(
      @Option(name = "r", def = "false", description = "Updates rules.") boolean rules,
      @Option(name = "t", def = "false", description = "Updates templates.") boolean templates,
      @Option(name = "m", def = "false", description = "Updates module types.") boolean moduleTypes,
      @Argument(description = "Paths to file.", required = true) String[] path) {
    boolean updateOptionSelected = rules || templates || moduleTypes;

    if (!updateOptionSelected) {
      println(
          "Please select -r, -t or -m options to specify what you want to update.", new Object[0]);
      return;
    }

    for (String location : path) {
      File file = new File(location);
      if (!file.exists()) {
        println("File %s doesn't exist.", new Object[] {location});
      } else if (file.isDirectory()) {
        println("Update from directory is not supported.", new Object[0]);
      } else {
        if (!file.getName().endsWith(".json")) {
          println("Please specify a path to JSON file.", new Object[0]);
          // Returns instead of continuing, so the remaining paths after a non-JSON file are not
          // processed.
          return;
        }

        if (rules) {
          Set<Rule> r = loadItems(AutomationCommandsComponent.ruleParser, file);
          updateIdentifiables(r, AutomationCommandsComponent.ruleRegistry);
        }
        if (templates) {
          Set<Template> t =
              loadItems(
                  AutomationCommandsComponent.templateParser,
                  file);
          updateIdentifiables(t, AutomationCommandsComponent.ruleTemplateRegistry);
        }
        if (moduleTypes) {
          Set<ModuleType> m = loadItems(AutomationCommandsComponent.moduleTypeParser, file);
          updateIdentifiables(m, AutomationCommandsComponent.moduleTypeRegistry);
        }
      }
    }
  }

  /**
   * Uses {@code parser} to parse the {@code file} and converts the content to a set of items.
   *
   * @param parser a parser for parsing Json to objects.
   * @param file the file that will be parsed.
   * @return a set of generated objects by the parser.
   */
  private <T> Set<T> loadItems(Parser<T> parser, File file) {
    if (parser == null) {
      println("Parser is null. Can't load the items.", new Object[0]);
      return Collections.emptySet();
    } else {
      // Parse and IO failures are reported and turn into an empty set, so callers never receive
      // null.
      Set<T> result = null;
      try {
        try (InputStreamReader reader =
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
          // The reader is closed by try-with-resources. ParsingException passes through the inner
          // catch to the outer one.
          result = parser.parse(reader);
        } catch (IOException e) {
          println("Can't import %s. IO operation failed.", new Object[] {file.getPath()});
        }
      } catch (ParsingException e) {
        println(
            "Parsing of: %s has failed.%s%s",
            new Object[] {file.getPath(), System.lineSeparator(), e.getMessage()});
      }

      return result == null ? Collections.<T>emptySet() : result;
    }
  }

  /**
   * Updates registered element in registry, if such element exists in the registry.
   *
   * @param identifiables Set of Identifiables to be updated.
   * @param registry RuleRegistry, TemplateRegistry or ModuleTypeRegistry.
   * @param <T> Rule, Template or ModuleType.
   */
  private <T extends Identifiable<String>> void updateIdentifiables(
      Set<T> identifiables, Registry<T, String> registry) {
    if (registry == null) {
      println("Registry is not available. Can't load the items.", new Object[0]);
    } else {
      try {
        Iterator<T> i = identifiables.iterator();
        while (i.hasNext()) {
          T identifiable = i.next();
          // A null result from update means no element with this UID was registered.
          if (registry.update(identifiable) != null) {
            println("%s was updated.", new Object[] {identifiable.getUID()});
          } else {
            println("%s was not updated.", new Object[] {identifiable.getUID()});
          }
        }
      } catch (IllegalStateException e) {
        println(
            "ManagedProvider is not available in %s.",
            new Object[] {registry.getClass().getName()});
      }
    }
  }

  /**
   * Exports rules and / or templates and module types which match the uid, tags and name or label
   * against the filter. The result is presented in json format, for every rule, template or module
   * type different file is created.
   *
   * <p>Usage: export {-r|-t|-m} -f <path> [<filter>]
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for module types related operation.
   * @param path path to directory, where the resources will be exported.
   * @param filter filter to match uid, tags and name or label against. '*' can be used as wildcard.
   */
  @Command(description = "Exports rules, templates and module types.")
  public void export(
      @Option(name = "r", def = "false", description = "Exports rules.") boolean rules,
      @Option(name = "t", def = "false", description = "Exports templates.") boolean templates,
      @Option(name = "m", def = "false", description = "Exports module types.") boolean moduleTypes,
      @Option(
              name = "f",
              def = "",
              description = "Path to directory, where the resources will be exported.")
          String path,
      @Argument(
              description = "Filter for substring matching in uid, tags and (label or name).",
              required = false)
          String filter) {
    boolean exportOptionSelected = rules || templates || moduleTypes;
    if (!exportOptionSelected) {
      println(
          "Please select -r, -t or -m options to specify what you want to export.", new Object[0]);
      return;
    }
    // Export always needs -f; the default value "" is rejected.
    if (path == null || path.length() == 0) {
      println(
          "Please pass a parameter to the -f option to specify where you want to export.",
          new Object[0]);
      return;
    }

    if (rules) {
      Collection<Rule> items =
          exportItems(
              path,
              RULES,
              filter,
              AutomationCommandsComponent.ruleParser,
              AutomationCommandsComponent.ruleRegistry,
              Matcher.getRuleMapper());
      int size = items.size();
      println(
          "%s",
          new Object[] {
            size == 0
                ? "No matching rules found."
                : size == 1 ? "1 rule has been exported." : size + " rules have been exported."
          });
    }
    if (templates) {
      Collection<Template> items =
          exportItems(
              path,
              TEMPLATES,
              filter,
              AutomationCommandsComponent.templateParser,
              AutomationCommandsComponent.ruleTemplateRegistry,
              Matcher.<Template>getTemplateMapper());
      int size = items.size();
      println(
          "%s",
          new Object[] {
            size == 0
                ? "No matching templates found."
                : size == 1 ? "1 template has been exported." : size + " templates have been exported."
          });
    }
    if (moduleTypes) {
      Collection<ModuleType> items =
          exportItems(
              path,
              MODULETYPES,
              filter,
              AutomationCommandsComponent.moduleTypeParser,
              AutomationCommandsComponent.moduleTypeRegistry,
              Matcher.getMtMapper());
      int size = items.size();
      println(
          "%s",
          new Object[] {
            size == 0
                ? "No matching module types found."
                : size == 1
                    ? "1 module type has been exported."
                    : size + " module types have been exported."
          });
    }
  }

  /**
   * Creates the subdirectory {@code name} in {@code path} if it doesn't exist.
   *
   * @param path Directory where the subdirectory will be created.
   * @param name directory where to store the JSON files
   * @return {@code null} if the subdirectory doesn't exist and can't be created. Otherwise the path
   *     to the directory where the files will be exported.
   */
  private String createSubfolders(String path, String name) {
    File f = new File(path + File.separatorChar + name); // checking if subfolders directories exist
    // An existing path is accepted even if it is a plain file. Writes into it then fail per item
    // in exportItem.
    if (!f.exists() && !f.mkdirs()) {
      println(
          "Can't create %s directory in: %s, %s can't be exported.", new Object[] {name, path, name});
      return null;
    } else {
      return f.getPath();
    }
  }

  /**
   * Creates path for a JSON file. The name of the file is the uid of the element.
   *
   * @param path Directory where the file will be located.
   * @param uid uid of the element. The uid parameter can't be null.
   * @return path for a JSON file.
   */
  private static String getPath(String path, String uid) {
    // The uid goes into the file name unchanged. Example: "dir" and "r1" give "dir/r1.json" on
    // Unix.
    return new StringBuilder()
        .append(path)
        .append(File.separatorChar)
        .append(uid)
        .append('.')
        .append("json")
        .toString();
  }

  /**
   * Exports elements, which uid, tags and name or label contain the filter.
   *
   * @param path path to a directory, where a new directory will be created. This is the directory
   *     where the items will be exported.
   * @param name name for the directory to be created. It is importnt this directory to have a
   *     specific name, because the parser will use it.
   * @param filter filter to match uid, tags and (label or name) against.
   * @param parser parser for the items; nothing is written if it is {@code null}.
   * @param registry registry where elements are stored.
   * @param mapper mapper, which specifies what should be checked against the filter.
   * @param <T> type of elements.
   * @return Collection of elements that are exported.
   */
  private <T extends Identifiable<String>> Collection<T> exportItems(
      String path,
      String name,
      String filter,
      Parser<T> parser,
      Registry<T, String> registry,
      Matcher.Mapper<T> mapper) {
    Collection<T> items = collectItems(registry, mapper, filter);
    if (!items.isEmpty()) {
      String pathName = createSubfolders(path, name);
      if (pathName != null) {
        Iterator i = items.iterator();
        while (i.hasNext()) {
          T item = (T) i.next();
          exportItem(parser, getPath(pathName, item.getUID()), item);
        }
        // The returned count is of matched items, including any whose write failed.
        return items;
      }
    }
    // An empty result here means no match, or that the subfolder could not be created.
    return Collections.emptyList();
  }

  /**
   * Writes the Json representation of the {@code item} to the file at {@code path}.
   *
   * @param parser a parser for Json strings; nothing is written if it is {@code null}.
   * @param path path to the file.
   * @param item item that should be written.
   * @param <T> type of the item.
   */
  private <T> void exportItem(Parser<T> parser, String path, T item) {
    if (parser == null) {
      println("Parser is null. Can't export the items.", new Object[0]);
    } else {
      try (OutputStreamWriter writer =
          new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8)) {
        writer.write(getJSON(item));
      } catch (Exception e) {
        println("Can't export %s. IO operation failed.", new Object[] {path});
      }
    }
  }

  /**
   * Get Json string representation of the object. If the object is a module type it is possible
   * that it will be ActionType, TriggerType or ConditionType. The module type is then serialized in
   * a map that contains the kind of the type as key and a list with the module type as value.
   *
   * @param item item to be parsed as Json string.
   * @return {@code String} Json string.
   */
  private static <T> String getJSON(T item) {
    // Module types are wrapped as {"actions"|"conditions"|"triggers": [item]}, the shape the
    // module type parser reads back. A ModuleType of none of the three kinds is written as an
    // empty map, which the map adapter turns into null.
    if (item instanceof ModuleType) {
      Map map = new HashMap();
      List mtList = new ArrayList();
      mtList.add(item);
      if (item instanceof ActionType) {
        map.put("actions", mtList);
      } else if (item instanceof ConditionType) {
        map.put("conditions", mtList);
      } else if (item instanceof TriggerType) {
        map.put("triggers", mtList);
      }
      return gson.toJson(map);
    }
    return gson.toJson(item);
  }

  /**
   * Removes rules and /or templates and module types which uid, tags or name or label contain the
   * filter. <br>
   * Usage: rm -rt <filter>
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for module types related operation.
   * @param filter filter to match uid, tags and (label or name) against. '*' can be used as
   *     wildcard.
   */
  @Command(description = "Removes rules, templates and module types.", aliases = "rm")
  public void remove(
      @Option(name = "r", def = "false", description = "Removes rules.") boolean rules,
      @Option(name = "t", def = "false", description = "Removes templates.") boolean templates,
      @Option(name = "m", def = "false", description = "Removes module types.") boolean moduleTypes,
      @Argument(
              description =
                  "Filter for substring matching in uid, tags and(label or name). '*' to remove"
                      + " all.",
              required = true)
          String filter) {
    boolean removeOptionSelected = rules || templates || moduleTypes;

    if (!removeOptionSelected) {
      println(
          "Please select -r, -t or -m options to specify what you want to remove.", new Object[0]);
      return;
    }

    // "*" becomes a null filter, which the matcher treats as match-all. Other wildcard use is left
    // to Matcher.
    if (filter.equals("*")) {
      filter = null;
    }

    if (rules) {
      Collection<Rule> items =
          collectItems(AutomationCommandsComponent.ruleRegistry, Matcher.getRuleMapper(), filter);
      if (!items.isEmpty()) {
        removeItems(items, AutomationCommandsComponent.ruleRegistry);
      } else {
        println("The are not rules that math the filter.", new Object[0]);
      }
    }
    if (templates) {
      Collection<Template> items =
          collectItems(
              AutomationCommandsComponent.ruleTemplateRegistry, Matcher.<Template>getTemplateMapper(), filter);
      if (!items.isEmpty()) {
        removeItems(items, AutomationCommandsComponent.ruleTemplateRegistry);
      } else {
        println("The are not templates that math the filter.", new Object[0]);
      }
    }
    if (moduleTypes) {
      Collection<ModuleType> items =
          collectItems(
              AutomationCommandsComponent.moduleTypeRegistry, Matcher.getMtMapper(), filter);
      if (!items.isEmpty()) {
        removeItems(items, AutomationCommandsComponent.moduleTypeRegistry);
      } else {
        println("The are not module types that math the filter.", new Object[0]);
      }
    }
  }

  /**
   * Removes items from registry.
   *
   * @param items items to be removed from registry.
   * @param registry registry which has the items that match tags and name or label.
   * @param <T> type of items.
   */
  private <T extends Identifiable<String>> void removeItems(
      Collection<T> items, Registry<T, String> registry) {
    if (registry == null) {
      println("Registry is not available. Can't remove the items.", new Object[0]);
    } else {
      try {
        Iterator<T> i = items.iterator();
        while (i.hasNext()) {
          T identifiable = i.next();
          if (registry.remove(identifiable.getUID()) != null) {
            println("%s was removed.", new Object[] {identifiable.getUID()});
          } else {
            println("%s was not removed.", new Object[] {identifiable.getUID()});
          }
        }
      } catch (IllegalStateException e) {
        println(
            "ManagedProvider is not available in %s.",
            new Object[] {registry.getClass().getName()});
      }
    }
  }

  /**
   * Lists rules and /or templates and module types which uid, tags or name or label contain the
   * filter.
   *
   * <p>Usage: ls -<rtm><s><l><f> [<filter>]
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for all module types related operation.
   * @param triggerTypes {@code true} for trigger module types related operation.
   * @param conditionTypes {@code true} for condition module types related operation.
   * @param actionTypes {@code true} for action module types related operation.
   * @param sortField parameter for sorting. Default is uid.
   * @param language parameter for localization. Default is empty.
   * @param filter filter to match uid, tags and (label or name) against. '*' can be used as
   *     wildcard.
   */
  @Command(description = "Lists rules, templates and module types.", aliases = "ls")
  public void list(
      @Option(name = "r", def = "", description = "Lists rules.") boolean rules,
      @Option(name = "t", def = "false", description = "Lists templates.") boolean templates,
      @Option(name = "m", def = "false", description = "Lists module types.") boolean moduleTypes,
      @Option(name = "mt", def = "false", description = "Lists trigger module types.")
          boolean triggerTypes,
      @Option(name = "mc", def = "false", description = "Lists condition module types.")
          boolean conditionTypes,
      @Option(name = "ma", def = "false", description = "Lists action module types.")
          boolean actionTypes,
      @Option(name = "s", def = "uid", description = "Sort by: uid, name or label. Default is uid.")
          String sortField,
      @Option(
              name = "l",
              def = "",
              description =
                  "Localizes the output for module types and templates, if localization is not"
                      + " available, default localization is used.")
          String language,
      @Argument(
              description = "Filter for substring matching in uid, tags and (label or name).",
              required = false)
          String filter) {
    // With no type flag set, all three kinds are listed.
    boolean listAll = true;

    if (rules) {
      // A language is ignored for rules. The rules are still listed after the warning.
      if (language != null && language.length() != 0) {
        println("-l option is not supported for rules.", new Object[0]);
      }

      listRules(filter, sortField);
      listAll = false;
    }

    if (templates) {
      listTemplates(filter, sortField, language);
      listAll = false;
    }
    if (moduleTypes) {
      listModuleTypes(filter, sortField, language, ModuleType.class);
      listAll = false;
    }
    if (triggerTypes) {
      listModuleTypes(filter, sortField, language, TriggerType.class);
      listAll = false;
    }
    if (conditionTypes) {
      listModuleTypes(filter, sortField, language, ConditionType.class);
      listAll = false;
    }
    if (actionTypes) {
      listModuleTypes(filter, sortField, language, ActionType.class);
      listAll = false;
    }
    if (listAll) {
      listRules(filter, sortField);
      listTemplates(filter, sortField, language);
      listModuleTypes(filter, sortField, language, ModuleType.class);
    }
  }

  /** Lists registered rules in the rules registry that match the filter. */
  private void listRules(String filter, String sortField) {
    List<Rule> filteredRules =
        collectItems(AutomationCommandsComponent.ruleRegistry, Matcher.getRuleMapper(), filter);
    Collections.sort(filteredRules, ComparatorsUtil.getRuleComparator(sortField));
    println(
        "%s",
        new Object[] {Printer.printRules(filteredRules, AutomationCommandsComponent.ruleRegistry)});
  }

  /**
   * Lists registered templates in the registry that match the filter, using specific language.
   *
   * @param filter a filter to match tags and (name or label) against. '*' can be used as wildcard.
   * @param sortField parameter for sorting.
   * @param language the language which will be used for localization. Example of language is "en".
   */
  private void listTemplates(String filter, String sortField, String language) {
    List<Template> filteredTemplates =
        collectItems(
            AutomationCommandsComponent.ruleTemplateRegistry,
            Matcher.<Template>getTemplateMapper(),
            filter,
            language);
    Collections.sort(filteredTemplates, ComparatorsUtil.getTemplateComparator(sortField));
    printTemplatesWithLocale(filteredTemplates, language);
  }

  /** Prints information about the templates using the provided language. */
  private void printTemplatesWithLocale(List<Template> templates, String language) {

    AccessController.doPrivileged(
        (PrivilegedAction<Void>)
            () -> {
              // Changes the JVM-wide default locale while printing, so output elsewhere in the JVM
              // during this window also uses the chosen language. It is restored to the locale
              // captured at class load, not to the one in effect before the call.
              Locale.setDefault(LocateUtil.buildLocale(language));
              println("%s", new Object[] {Printer.printTemplates(templates)});
              // Not in a finally block, so an exception from printing leaves the default locale
              // changed.
              Locale.setDefault(defaultLocale);
              return null;
            });
  }

  /**
   * Lists registered module types and their modules in the registry that match the filter, using
   * specific language.
   *
   * @param moduleTypeClass types of {@link TriggerType}, {@link ConditionType} and {@link
   *     ActionType}.
   * @param filter a filter to match tags and (name or label) against. '*' can be used as wildcard.
   * @param language the language which will be used for localization. Example of language is "en".
   */
  private void listModuleTypes(
      String filter, String sortField, String language, Class<?> moduleTypeClass) {
    List<ModuleType> filteredModuleTypes =
        collectItems(
            AutomationCommandsComponent.moduleTypeRegistry, Matcher.getMtMapper(), filter, language);
    // Filtering by type happens after the text filter. ModuleType.class keeps every module type.
    filterModuleTypesByType(filteredModuleTypes, moduleTypeClass);
    Collections.sort(filteredModuleTypes, ComparatorsUtil.getModuleTypeComparator(sortField));
    printModuleTypesWithLocale(filteredModuleTypes, language);
  }

  /** Prints information about the module types using the provided language. */
  private void printModuleTypesWithLocale(List<ModuleType> moduleTypes, String language) {
    AccessController.doPrivileged(
        (PrivilegedAction<Void>)
            () -> {
              Locale.setDefault(LocateUtil.buildLocale(language));
              println("%s", new Object[] {Printer.printModuleTypes(moduleTypes)});
              Locale.setDefault(defaultLocale);
              return null;
            });
  }

  /** Leaves only the type that is searched in the collection. */
  private static void filterModuleTypesByType(List<ModuleType> moduleTypes, Class<?> moduleTypeClass) {
    Iterator<ModuleType> iterator = moduleTypes.iterator();
    ModuleType item;
    while (iterator.hasNext()) {
      item = iterator.next();
      if (!moduleTypeClass.isAssignableFrom(item.getClass())) {
        iterator.remove();
      }
    }
  }

  /**
   * Displays details about the rules and templates and module types which uid, tags or name or
   * label contain the filter.
   *
   * <p>Usage: d -<rtm><s>< l><f> [<filter>]
   *
   * @param rules {@code true} for rules related operation.
   * @param templates {@code true} for rule templates related operation.
   * @param moduleTypes {@code true} for all module types related operation.
   * @param triggerTypes {@code true} for trigger module types related operation.
   * @param conditionTypes {@code true} for condition module types related operation.
   * @param actionTypes {@code true} for action module types related operation.
   * @param sortField parameter for sorting. Default is uid.
   * @param language parameter for localization. Default is empty.
   * @param filter filter to match uid, tags and (label or name) against. '*' can be used as
   *     wildcard.
   */
  @Command(description = "Displays details about rules, templates and module types.", aliases = "d")
  public void details(
      @Option(name = "r", def = "", description = "Displays details for rules.") boolean rules,
      @Option(name = "t", def = "false", description = "Displays details for templates.")
          boolean templates,
      @Option(name = "m", def = "false", description = "Displays details for module types.")
          boolean moduleTypes,
      @Option(
              name = "mt",
              def = "false",
              description = "Displays details for trigger module types.")
          boolean triggerTypes,
      @Option(
              name = "mc",
              def = "false",
              description = "Displays details for condition module types.")
          boolean conditionTypes,
      @Option(
              name = "ma",
              def = "false",
              description = "Displays details for action module types.")
          boolean actionTypes,
      @Option(name = "s", def = "uid", description = "Sort by: uid, name or label. Default is uid.")
          String sortField,
      @Option(
              name = "l",
              def = "",
              description =
                  "Localizes the output for module types and templates, if localization is not"
                      + " available, default localization is used.")
          String language,
      @Argument(
              description = "Filter for substring matching in uid, tags and (label or name).",
              required = false)
          String filter) {
    // With no type flag set, details are shown for all three kinds.
    boolean detailsAll = true;

    if (rules) {
      if (language != null && language.length() != 0) {
        println("-l option is not supported for rules.", new Object[0]);
      }

      detailsRules(filter, sortField);
      detailsAll = false;
    }
    if (templates) {
      detailsTemplates(filter, sortField, language);
      detailsAll = false;
    }
    if (moduleTypes) {
      detailsModuleTypes(filter, sortField, language, ModuleType.class);
      detailsAll = false;
    }
    if (triggerTypes) {
      detailsModuleTypes(filter, sortField, language, TriggerType.class);
      detailsAll = false;
    }
    if (conditionTypes) {
      detailsModuleTypes(filter, sortField, language, ConditionType.class);
      detailsAll = false;
    }
    if (actionTypes) {
      detailsModuleTypes(filter, sortField, language, ActionType.class);
      detailsAll = false;
    }
    if (detailsAll) {
      detailsRules(filter, sortField);
      detailsTemplates(filter, sortField, language);
      detailsModuleTypes(filter, sortField, language, ModuleType.class);
    }
  }

  private void detailsRules(String filter, String sortField) {
    List<Rule> filteredRules =
        collectItems(AutomationCommandsComponent.ruleRegistry, Matcher.getRuleMapper(), filter);
    Collections.sort(filteredRules, ComparatorsUtil.getRuleComparator(sortField));
    for (Rule rule : filteredRules) {
      // Assumes the registry is present and has status info for every listed rule. A null value
      // here throws.
      RuleStatusInfo rsi = AutomationCommandsComponent.ruleRegistry.getStatusInfo(rule.getUID());
      println("%s", new Object[] {Printer.printRule(rule, rsi.toString())});
    }
  }

  private void detailsTemplates(String filter, String sortField, String language) {
    List<Template> filteredTemplates =
        collectItems(
            AutomationCommandsComponent.ruleTemplateRegistry,
            Matcher.<Template>getTemplateMapper(),
            filter,
            language);
    Collections.sort(filteredTemplates, ComparatorsUtil.<Template>getTemplateComparator(sortField));
    printTemplateDetailsWithLocale(filteredTemplates, language);
  }

  /** Prints details about the templates using the provided language. */
  private void printTemplateDetailsWithLocale(List<Template> templates, String language) {
    AccessController.doPrivileged(
        (PrivilegedAction<Void>)
            () -> {
              Locale.setDefault(LocateUtil.buildLocale(language));
              for (Template template : templates) {
                println("%s", new Object[] {Printer.printTemplate(template)});
              }
              Locale.setDefault(defaultLocale);
              return null;
            });
  }

  private void detailsModuleTypes(
      String filter, String sortField, String language, Class<?> moduleTypeClass) {
    List<ModuleType> filteredModuleTypes =
        collectItems(
            AutomationCommandsComponent.moduleTypeRegistry, Matcher.getMtMapper(), filter, language);
    filterModuleTypesByType(filteredModuleTypes, moduleTypeClass);
    Collections.sort(filteredModuleTypes, ComparatorsUtil.getModuleTypeComparator(sortField));
    printModuleTypeDetailsWithLocale(filteredModuleTypes, language);
  }

  /** Prints details about the module types using the provided language. */
  private void printModuleTypeDetailsWithLocale(List<ModuleType> moduleTypes, String language) {
    AccessController.doPrivileged(
        (PrivilegedAction<Void>)
            () -> {
              Locale.setDefault(LocateUtil.buildLocale(language));
              for (ModuleType moduleType : moduleTypes) {
                println("%s", new Object[] {Printer.printModuleType(moduleType)});
              }
              Locale.setDefault(defaultLocale);
              return null;
            });
  }

  /**
   * Enables rules which uid, tags or label contain the filter.
   *
   * <p>Usage: en <filter>
   *
   * @param filter filter to match uid, tags and label against. '*' can be used as wildcard.
   */
  @Command(description = "Enables rules.", aliases = "en")
  public void enable(
      @Argument(
              description = "Filter for substring matching in uid, tags and label. '*' to enable all.",
              required = true)
          String filter) {
    // "*" becomes null, meaning match all rules.
    if (filter.equals("*")) {
      filter = null;
    }

    Collection<Rule> rules =
        collectItems(AutomationCommandsComponent.ruleRegistry, Matcher.getRuleMapper(), filter);
    if (!rules.isEmpty()) {
      RuleRegistry registry = AutomationCommandsComponent.ruleRegistry;
      if (registry != null) {
        Iterator i = rules.iterator();
        while (i.hasNext()) {
          Rule r = (Rule) i.next();
          registry.setEnabled(r.getUID(), true);
          println("Rule with UID: %s was enabled.", new Object[] {r.getUID()});
        }
      } else {
        println("Registry is not available. Can't enable the rules.", new Object[0]);
      }
    }
  }

  /**
   * Disables rules which uid, tags or label contain the filter.
   *
   * <p>Usage: dis <filter>
   *
   * @param filter filter to match uid, tags and label against. '*' can be used as wildcard.
   */
  @Command(description = "Disables rules.", aliases = "dis")
  public void disable(
      @Argument(
              description = "Filter for substring matching in uid, tags and label. '*' to disable all.",
              required = true)
          String filter) {
    // "*" becomes null, meaning match all rules.
    if (filter.equals("*")) {
      filter = null;
    }

    Collection<Rule> rules =
        collectItems(AutomationCommandsComponent.ruleRegistry, Matcher.getRuleMapper(), filter);
    if (!rules.isEmpty()) {
      RuleRegistry registry = AutomationCommandsComponent.ruleRegistry;
      if (registry != null) {
        Iterator i = rules.iterator();
        while (i.hasNext()) {
          Rule r = (Rule) i.next();
          registry.setEnabled(r.getUID(), false);
          println("Rule with UID: %s was disabled.", new Object[] {r.getUID()});
        }
      } else {
        println("Registry is not available. Can't enable the rules.", new Object[0]);
      }
    }
  }

  /**
   * Directly executes the actions of the rule.
   *
   * <p>Usage: rn <uid>
   *
   * @param uid the UID of the rule that must be executed.
   */
  @Command(description = "Directly executes the actions of the rule.", aliases = "rn")
  public void run(
      @Argument(description = "The UID of the rule that must be executed.", required = true)
          String uid) {
    RuleRegistry registry = AutomationCommandsComponent.ruleRegistry;
    if (registry == null) {
      println("Rule registry is not available. Can't run the rule.", new Object[0]);
    } else if (registry.get(uid) != null) {
      // Runs the rule's actions immediately, bypassing its triggers and conditions.
      registry.runNow(uid);
    } else {
      println("Rule with such UID doesn't exist.", new Object[0]);
    }
  }

  /**
   * Creates a subscription for automation events, which match the filtering criteria set by the
   * user. Lists the existing subscriptions, if no new subscriptions will be created. <br>
   * Usage: sub [-a] [-d] [-u] [-rs] [-r] [-t] [-m] [<filter>]
   *
   * @param writer stream where the events will be printed.
   * @param added {@code true} to receive ADD events.
   * @param deleted {@code true} to receive REMOVE events.
   * @param updated {@code true} to receive UPDATE events.
   * @param status {@code true} to receive rule status changed events.
   * @param rules {@code true} to receive rule events.
   * @param templates {@code true} to receive template events.
   * @param moduletpes {@code true} to receive module type events.
   * @param filter filter to match uid against. '*' can be used as wildcard.
   */
  @Command(description = "Lists and creates subscriptions for automation events.", aliases = "sub")
  public void subscribe(
      PrintStream writer,
      @Option(name = "a", def = "false", description = "Filter for added events.") boolean added,
      @Option(name = "d", def = "false", description = "Filter for deleted events.") boolean deleted,
      @Option(name = "u", def = "false", description = "Filter for updated events.") boolean updated,
      @Option(name = "rs", def = "false", description = "Filter for changes in rule status.")
          boolean status,
      @Option(name = "r", def = "false", description = "Filter for rule events.") boolean rules,
      @Option(name = "t", def = "false", description = "Filter for template events.")
          boolean templates,
      @Option(name = "m", def = "false", description = "Filter for module type events.")
          boolean moduletpes,
      @Argument(
              description =
                  "Filter for substring matching in uid, or '*' to subscribe for all automation"
                      + " events.",
              required = false)
          String filter) {
    List<String> options = new ArrayList<String>();

    // "*" short-circuits all other options: it subscribes to every operation of the three admins,
    // ignoring -a, -d, -u, -rs, -r, -t and -m.
    if (filter != null && filter.equals("*")) {
      String subscriptionFlter =
          "(|(name=Automation Rule Admin)(name=Automation Template"
              + " Admin)(name=Automation Module Type Admin))";
      options.add("-r");
      options.add("-t");
      options.add("-m");
      subscriptions.add(
          new AutomationEventHandlerImpl(
              bundleContext,
              "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED",
              subscriptionsCounter.incrementAndGet(),
              subscriptionFlter.toString(),
              options,
              writer));
      // Reads the counter after incrementAndGet. A concurrent subscribe between the two calls
      // could print a different id than the one registered.
      println("The ID of this subscription is: %d.", new Object[] {subscriptionsCounter.get()});
      return;
    }

    StringBuilder subscriptionFlter = new StringBuilder();
    boolean operationSelected = added || deleted || updated || status;
    // True only when two or more operations are selected. A lone operation term needs no OR
    // wrapper, and LDAP rejects "(|" with a single operand in some parsers.
    boolean operationsSelected =
        (added && deleted)
            || (added && updated)
            || (added && status)
            || (deleted && updated)
            || (deleted && status)
            || (updated && status);
    boolean adminSelected = rules || templates || moduletpes;
    // True only when two or more admins are selected, for the same single-operand reason as the
    // operations above.
    boolean adminsSelected =
        (rules && templates) || (rules && moduletpes) || (templates && moduletpes);
    boolean applyFilter = (filter != null);
    // if filter and (operations or rules) or operation and rules,
    boolean appendAndToFilter =
        (operationSelected && adminSelected) || (operationSelected && applyFilter) || (adminSelected && applyFilter);

    // "(|(rule.uid=*<filter>*)(template.uid=*<filter>*)(moduletype.uid=*<filter>*))"
    if (applyFilter) {
      boolean flag = false;
      // With a uid filter but no admin flag, the uid is matched against rule, template and module
      // type uids, joined in one OR group.
      if (!adminSelected) {
        flag = true;
        appendAndToFilter = true;
        adminsSelected = true;
        operationsSelected = true;
        moduletpes = true;
        templates = true;
        rules = true;
      }
      if (operationsSelected) {
        subscriptionFlter.append("(|");
      }

      if (rules) {
        subscriptionFlter.append(createFilter("rule.uid", filter));
      }

      if (templates) {
        subscriptionFlter.append(createFilter("template.uid", filter));
      }

      if (moduletpes) {
        subscriptionFlter.append(createFilter("moduletype.uid", filter));
      }
      if (operationsSelected) {
        subscriptionFlter.append(")");
        // When the OR group above was opened only because no admin was selected, the flag is reset
        // so the operation part below does not get its own OR group for that reason.
        operationsSelected = !(flag);
      }
    }

    if (operationsSelected) {
      subscriptionFlter.append("(|");
    }
    if (added) {
      subscriptionFlter
          .append('(')
          .append("operation.name")
          .append('=')
          .append("add")
          .append(')');
      options.add("-a");
    }
    if (deleted) {
      subscriptionFlter
          .append('(')
          .append("operation.name")
          .append('=')
          .append("remove")
          .append(')');
      options.add("-d");
    }
    if (updated) {
      subscriptionFlter
          .append('(')
          .append("operation.name")
          .append('=')
          .append("update")
          .append(')');
      options.add("-u");
    }
    if (status) {
      subscriptionFlter
          .append('(')
          .append("operation.name")
          .append('=')
          .append("statusChanged")
          .append(')');
      options.add("-rs");
    }
    if (operationsSelected) {
      subscriptionFlter.append(')');
    }

    // any selected operation subscribes for the events of all admins
    if (operationSelected) {
      // Any selected operation forces all three admin names into the filter, so -r, -t or -m do
      // not narrow the admins once an operation is chosen.
      appendAndToFilter = true;
      adminsSelected = true;
      moduletpes = true;
      templates = true;
      rules = true;
    }
    // filter = "(|(name=<Admin Name>)(name=<Admin Name>)(name=<Admin Name>))"
    if (adminsSelected) {
      subscriptionFlter.append("(|");
    }

    if (rules) {
      subscriptionFlter.append("(name=Automation Rule Admin)");
      options.add("-r");
    }
    if (templates) {
      subscriptionFlter.append("(name=Automation Template Admin)");
      options.add("-t");
    }
    if (moduletpes) {
      subscriptionFlter.append("(name=Automation Module Type Admin)");
      options.add("-m");
    }
    if (adminsSelected) {
      subscriptionFlter.append(')');
    }

    if (appendAndToFilter) {
      // Wraps the whole filter in an LDAP AND, so the uid part, the operation part and the admin
      // part must all match. Example: "-a -r foo" gives
      // (&(rule.uid=*foo*)(operation.name=add)(|(name=Automation Rule Admin)(name=Automation
      // Template Admin)(name=Automation Module Type Admin))).
      subscriptionFlter.insert(0, "(&");
      subscriptionFlter.append(')');
    }
    // An empty filter means no option and no argument were given. In that case the existing
    // subscriptions are listed instead of creating a new one.
    if (subscriptionFlter.length() > 0) {
      subscriptions.add(
          new AutomationEventHandlerImpl(
              bundleContext,
              "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED",
              subscriptionsCounter.incrementAndGet(),
              subscriptionFlter.toString(),
              options,
              writer));
      println("The ID of this subscription is: %d.", new Object[] {subscriptionsCounter.get()});
    } else {
      println(Printer.printSubscriptions(subscriptions), new Object[0]);
    }
  }

  /**
   * Builds one LDAP equality term with wildcards for the given property. The filter must not be
   * null.
   */
  private static String createFilter(String admin, String filter) {
    StringBuilder eventFilter = new StringBuilder("(");
    eventFilter.append(admin).append('=');
    // Pads the value with '*' on each side unless it already has one, turning it into a substring
    // match. Example: "foo" gives (rule.uid=*foo*), and "foo*" gives (rule.uid=*foo*).
    if (!filter.startsWith("*")) {
      eventFilter.append('*');
    }
    eventFilter.append(filter);
    if (!filter.endsWith("*")) {
      eventFilter.append('*');
    }
    eventFilter.append(')');
    return eventFilter.toString();
  }

  /**
   * Unregisters all subscriptions, based on the user's selection.
   *
   * <p>Usage: unsub <param>
   *
   * @param arg '*' to delete all subscriptions or ID of a subscription to remove it.
   */
  @Command(
      description = "Lists and deletes subscriptions for automation events.",
      aliases = "unsub")
  public void unsubscribe(
      @Argument(
              description = "'*' to delete all subscriptions or ID of a subscription to remove it.",
              required = false)
          String arg) {
    if (arg == null) {
      println("%s", new Object[] {Printer.printSubscriptions(subscriptions)});
    } else if (arg.equals("*")) {
      clearSubscriptions();
      println("All subscriptions were removed.", new Object[0]);
    } else {
      try {
        // Parses a decimal id. Text that is not a number lands in the NumberFormatException
        // handler below.
        long id = Long.valueOf(arg).longValue();
        boolean flag = false;
        for (AutomationEventHandlerImpl entity : subscriptions) {
          if (entity.getId() == id) {
            entity.unregister();
            // Removing inside the for-each is allowed only because of the break right after it.
            // Continuing the loop would throw ConcurrentModificationException.
            subscriptions.remove(entity);
            flag = true;
            break;
          }
        }
        if (flag) {
          println("Subscription with id: %d was removed.", new Object[] {id});
        } else {
          println("Subscription with id: %d was not found.", new Object[] {id});
        }
      } catch (NumberFormatException e) {
        println("Invalid value for subscription id.", new Object[0]);
      }
    }
  }

  /**
   * Collects elements from a specified registry if the elements which have uid, tags or label that
   * contain the {@code filter}.
   *
   * @param registry registry where elements can be found.
   * @param mapper mapper, which specifies what should be matched.
   * @param filter filter to match uid, tags and (label or name) against.
   * @param <T> type of elements.
   * @return {@link List} list that contain elements from registry that uid, tags or name or label
   *     contain the filter.
   */
  private <T extends Identifiable<String>> List<T> collectItems(
      Registry<T, String> registry, Matcher.Mapper<T> mapper, String filter) {
    return collectItems(registry, mapper, filter, null);
  }

  /**
   * Returns a mutable list from Collectors.toList(), except for the empty list when the registry
   * is null. Callers that sort or remove from the result rely on that.
   */
  private <T extends Identifiable<String>> List<T> collectItems(
      Registry<T, String> registry, Matcher.Mapper<T> mapper, String filter, String language) {
    if (registry == null) {
      println("Registry is not available. Can't collect items.", new Object[0]);
      return Collections.emptyList();
    }
    Collection<T> items;
    // A language triggers the localized getByTag(null, locale) lookup. This is available only for
    // module type and template registries; other registries use getAll().
    if (language != null && registry instanceof ModuleTypeRegistry) {
      items =
          ((ModuleTypeRegistry) (Object) registry).getByTag(null, LocateUtil.buildLocale(language));
    } else if (language != null && registry instanceof TemplateRegistry) {
      items = ((TemplateRegistry) (Object) registry).getByTag(null, LocateUtil.buildLocale(language));
    } else {
      items = registry.getAll();
    }
    return items
        .stream()
        .filter(
            item -> {
              // The mapper is shared and mutable. Each item is set into it before matching, so the
              // stream must stay sequential.
              mapper.setEntity(item);
              return Matcher.matches(mapper, filter);
            })
        .collect(Collectors.<T>toList());
  }
}
