/*
 * Parses the console arguments of the execute command, turns them into test case or project items
 * through the TeeManager and runs each resulting project. execute first calls parseArgs, which
 * also saves the raw arguments in RestartUtil.taskArgs so the Activator can split them on spaces
 * and replay them after a restart. It then echoes the normalised command through printOptions
 * before selecting items. Numeric arguments are 1-based ids into the manager's current listings,
 * and any other argument is a location. In test case mode, all selected cases go into one project;
 * in project mode, each project runs on its own, and a pass count becomes a per-project
 * configuration map.
 */
package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestProjectItem;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This <code>PCommand</code> extension is used to execute test cases
 * and projects.
 */
public final class ExecuteCommand extends AbstractCommand {

    private static final String COMMAND = "execute";
    private static final String OPTION_TESTCASE = "-tc";
    private static final String OPTION_PROJECT = "-p";
    private static final String OPTION_ALL = "-a";
    private static final String OPTION_PASSES = "-n";
    private static final String OPTION_CONFIG = "-c";
    /**
     * Every other flag is matched with equalsIgnoreCase, but this prefix is matched with
     * startsWith, so only the lowercase form "-c:" is recognised, and the config path follows the
     * colon directly.
     */
    private static final String OPTION_CONFIG_EXPLICIT = OPTION_CONFIG + ":";
    private static final String EXT_CFG_PREFIX = "config_";
    
    // the management service
    private final TeeManager manager;

    /**
     * Constructs a new <code>ExecuteCommand</code> PCommand extension.
     * 
     * @param managementService
     *            the management service which will be used to interact with
     *            the management agent.
     */
    public ExecuteCommand(TeeManager managementService) {
        
        // The help array alternates an option spec with its description, and the names "execute"
        // and "ex" are the aliases that hasName compares exactly.
        super(
                new String[] { COMMAND, "ex" },
                "Executes the specified Task (TC/Project).",
                new String[] {
                        "[" + OPTION_TESTCASE.toLowerCase() + "], [" + OPTION_TESTCASE.toUpperCase() + "]",
                        "TC. The specified location(s) or id(s) will be interpreted as TC(s). A System Project is used.",
                        "[" + OPTION_PROJECT.toLowerCase() + "], [" + OPTION_PROJECT.toUpperCase() + "]",
                        "Project. The specified location(s) or id(s) will be interpreted as Project(s).",
                        "[" + OPTION_ALL.toLowerCase() + "], [" + OPTION_ALL.toUpperCase() + "]",
                        "All. Execute all TCs/Projects.",
                        "[" + OPTION_CONFIG.toLowerCase() + "], [" + OPTION_CONFIG.toUpperCase() + "]",
                        "Config. This option works only with [" + OPTION_TESTCASE.toLowerCase()
                                + "], [" + OPTION_TESTCASE.toUpperCase() + "]. " +
                                "The TEE attemps to load an external configuration from " +
                                "a file named \"config_<TC-file-name>.xml\"" +
                                " located in the configs base dir (tee.sa.osgi.base.configs)."
                                + " The <TC-file-name> is the name of the TC's jar file without"
                                + " the \".jar\" extention (e.g. abc_test.jar => config_abc_test.xml).",
                        "[" + OPTION_CONFIG_EXPLICIT + "<config>" + "]",
                        "This option should be preceded by id or location of test case. " +
                        "TEE attemps to load an external configuration from a " +
                        "file specified by <config> for the given test case.",
                        "[" + OPTION_PASSES.toLowerCase() + " <number>" + "]",
                        "Takes a single number parameter. Repeats the specified TC/Project(s) "
                        + "for the specified number of times.",
                        "location {*}", "Specifies the location of the Project or " +
                        "the location(s) of the TC(s) to be executed.",
                        "id {*}", "Each test or project is shown with an unique ID when the \"list\" command is invoked. "
                                + "These IDs may be used instead of project/testcase name in the \"execute\" command. " +
                                "Every id will be \"transformed\" to a location."
                });
    
        // store the management service
        manager = managementService;
    }

    /**
     * @see AbstractCommand#execute(java.lang.String[], java.io.PrintStream)
     */
    public void execute(final String[] args, final PrintStream result) {
        // Parse arguments
        Options options = parseArgs(args, result);
        // A null result means parseArgs has already printed a warning, so nothing is echoed or
        // executed.
        if (options == null) {
            // Error is already printed
            return;
        }
        // The echo is printed before any item is resolved, so it still appears when a later id
        // turns out to be invalid.
        printOptions(result, options);
        
        try {
            // Locations may be ids or locations.
            List projects = new ArrayList();
            
            if (options.isTestCase) {
                TestCaseItem[] testCases = manager.listTestCases();
                TestCaseItem[] selectedItems;

                // The -a flag, or an argument list with no locations (parseArgs then sets all),
                // selects every listed test case.
                if (options.all) {
                    // selectedItems and testCases are the same array here, so the loop below
                    // overwrites the listed items in place.
                    selectedItems = testCases;
                    // replace each item with one using its default external config
                    if (options.externalConfigs) {
                        for (int i = 0; i < testCases.length; i++) {
                            String location = testCases[i].getLocation();
                            selectedItems[i] = manager.createTestCase(location,
                                    getDefaultConfigName(location));
                        }
                    }
                } else {
                    selectedItems = new TestCaseItem[options.locations.length];
                    for (int i = 0; i < options.locations.length; i++) {
                        String location;
                        
                        try {
                            // A numeric argument is a 1-based id from the list command; for
                            // example "3" becomes index 2, while "0" becomes -1 and is rejected.
                            int current = Integer.parseInt(options.locations[i]);
                            int index = current - 1;
                            
                            if (index < 0 || index >= testCases.length) {
                                printWarning(result, "Invalid index: " + current + "!");
                                // The return abandons the whole command, so no item is executed,
                                // not even those resolved before the bad id.
                                return;
                            }
                            location = testCases[index].getLocation();
                        } catch (NumberFormatException e) {
                            // A non-numeric argument is used unchanged as the test case location.
                            location = options.locations[i];
                        }
                        
                        // The explicit config is looked up by the argument exactly as typed, so
                        // "x.jar -c:my.xml" is keyed under "x.jar" and "3 -c:my.xml" under "3",
                        // never under the resolved location. An explicit config takes precedence
                        // over the default one from -c.
                        String externalConfig = (String) options.externalConfigsLookup
                        .get(options.locations[i]);
                        if (externalConfig == null && options.externalConfigs) {
                            externalConfig = getDefaultConfigName(location);
                        }
                        selectedItems[i] = manager.createTestCase(location, externalConfig);
                    }
                }
                
                // All selected test cases are wrapped into a single project, so they run as one
                // task.
                TestProjectItem projectItem = manager.createProject(selectedItems);
                projects.add(projectItem);
                
            } else {
                TestProjectItem[] testProjects = manager.listProjects();
                TestProjectItem[] selectedProjects;
                
                if (options.all) {
                    selectedProjects = testProjects;
                } else {
                    selectedProjects = new TestProjectItem[options.locations.length];
                    for (int i = 0; i < options.locations.length; i++) {
                        try {
                            int current = Integer.parseInt(options.locations[i]);
                            int index = current - 1;
                            
                            if (index < 0 || index >= testProjects.length) {
                                printWarning(result, "Invalid index: " + current + "!");
                                return;
                            }
                            selectedProjects[i] = testProjects[index];
                        } catch (NumberFormatException e) {
                            // A non-numeric argument in project mode is handed to the manager as a
                            // project location.
                            selectedProjects[i] = manager.createProject(options.locations[i]);
                        } 
                    }
                }
                
                for (int i = 0; i < selectedProjects.length; i++) {
                    projects.add(selectedProjects[i]);         
                }
            }
            
            Iterator it = projects.iterator();
            while (it.hasNext()) {
                TestProjectItem project = (TestProjectItem) it.next();
                // repeat stays 0 unless -n was given with a value of at least 1, so without -n the
                // project keeps its own configuration.
                if (options.repeat > 0) {
                    // Each project gets its own map, telling it to run for repeat passes; for
                    // example -n 3 puts "pass" and 3L.
                    Map configuration = new Hashtable();
                    configuration.put("run.unit", "pass");
                    configuration.put("run.value", new Long(options.repeat));
                    project.setConfiguration(configuration);
                }
                // Projects run in the order they were collected. An exception here stops the loop,
                // and the later projects are not started.
                manager.execute(project);
            }
        } catch (Exception e) {
            // Every failure from listing, creating or executing items ends up here and is reported
            // with the exception's text.
            printError(result, "Unable to execute Task!", e);
        }
    }

    // ****************************************************************
    // Util
    // ****************************************************************
    
    /**
     * Constructs default configuration name according to test case file name
     *
     * @param tcLocation location of the test case
     * @return default configuration name like config_<tc_name>.xml
     */
    private static String getDefaultConfigName(String tcLocation) {
        int lastLSlash = tcLocation.lastIndexOf('\\');
        int lastRSlash = tcLocation.lastIndexOf('/');
        // The name starts after the last separator of either kind. For "C:\tc\abc_test.jar" the
        // last backslash is at 5, the last slash at -1, so the name is "abc_test.jar"; with no
        // separator, max(-1, -1) + 1 = 0 keeps the whole string.
        String tcName = tcLocation.substring(Math.max(lastLSlash, lastRSlash) + 1,
                tcLocation.length());
        int extIndex = tcName.lastIndexOf('.');
        // Only the last extension is removed, and a name without a dot is kept whole, so
        // "abc_test.jar" becomes "config_abc_test.xml".
        if (extIndex >= 0) {
            tcName = tcName.substring(0, extIndex);
        }
        return EXT_CFG_PREFIX + tcName + ".xml";
    }

    // ****************************************************************
    // Parser
    // ****************************************************************

    /**
     * Parses the arguments and takes the appropriate actions - prints warnings
     * if the options are invalid.
     * 
     * @param args
     *            the arguments passed to the execute command.
     * @param result
     *            the {@link java.io.PrintStream PrintStream} into which the
     *            warnings will be printed.
     * 
     * @return {@link com.zalnoren.tee.console.impl.ExecuteCommand.Options
     *         Options} the parsed options or <b>null</b> if the options are
     *         invalid.
     */
    private Options parseArgs(final String[] args, final PrintStream result) {
        Options options = new Options();
        
        // Store all the arguments so the task can be executed again after a restart.
        StringBuffer taskArgs = new StringBuffer();
        // The arguments are joined with single spaces so the Activator can tokenize them back into
        // the same array after a restart.
        for (int i = 0; i < args.length; i++) {
            if (i != 0) {
                taskArgs.append(' ');
            }

            taskArgs.append(args[i]);
        }
        // This is stored before any validation, so arguments that are rejected below are saved as
        // well.
        RestartUtil.taskArgs = taskArgs.toString();
        
        
        List tempLocations = new ArrayList();
        boolean tempTC = false;
        boolean tempP = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(OPTION_TESTCASE)) {
                tempTC = true;
            } else if (args[i].equalsIgnoreCase(OPTION_PROJECT)) {
                tempP = true;
            } else if (args[i].equalsIgnoreCase(OPTION_ALL)) {
                options.all = true;
            } else if (args[i].equalsIgnoreCase(OPTION_PASSES)) {
                try {
                    // A missing value after -n throws ArrayIndexOutOfBoundsException and a
                    // non-number throws NumberFormatException; both reach the catch below and
                    // produce the same warning.
                    options.repeat = Integer.parseInt(args[i + 1]);
                    if (options.repeat < 1) {
                        printWarning(result, "Option \"" + OPTION_PASSES + "\" must have one integer"
                                + " parameter with value > 0!");
                        
                        return null;
                    }
                    
                    // This skips the consumed count so it is not taken as a location.
                    i++;
                } catch (Exception e) {
                    printWarning(result, "Option \"" + OPTION_PASSES + 
                            "\" must have one integer parameter!");
                    
                    return null;
                }
            } else if (args[i].equalsIgnoreCase(OPTION_CONFIG)) {
                options.externalConfigs = true;
            } else if (args[i].startsWith(OPTION_CONFIG_EXPLICIT)) {
                String extConfig = args[i].substring(OPTION_CONFIG_EXPLICIT.length());
                if (extConfig.length() == 0) {
                    printWarning(result, "Option \"" + OPTION_CONFIG_EXPLICIT 
                            + "\" must specify config location!");
                    return null;
                }
                String testCase = null;
                // An explicit config binds to the argument just before it, which must already have
                // been collected as a location; "-c:x.xml" as the first argument, or after a flag,
                // is rejected.
                if (i > 0) {
                    testCase = args[i - 1];
                }
                if (testCase == null || !tempLocations.contains(testCase)) {
                    printWarning(result, "No matching testcase found for \"" 
                            + OPTION_CONFIG_EXPLICIT + "\"!");
                    return null;
                }
                options.externalConfigsLookup.put(testCase, extConfig);
            } else {
                // Anything that is not a recognised option is collected as an id or location,
                // including unknown flags.
                tempLocations.add(args[i]);
            }
        }
        
        // When -tc and -p are both given, or neither is, the command runs in test case mode; only
        // -p on its own selects projects.
        options.isTestCase = (tempP == tempTC) ? true : tempTC;
        options.locations = (String[]) tempLocations.toArray(new String[tempLocations.size()]);
        
        // An empty location list is treated as an implicit -a.
        if (options.locations.length == 0) {
            options.all = true;
        }
        
        return options;
    }

    // ****************************************************************
    // Printing functions
    // ****************************************************************
    
    /**
     * Prints the options used to execute the command.
     * 
     * @param result
     *            the {@link java.io.PrintStream PrintStream} into which the
     *            warnings will be printed.
     * @param options
     *            The options to print.
     */
    private static void printOptions(final PrintStream result, final Options options) {
        StringBuffer sb = new StringBuffer();
        
        // For the arguments "-n 2 a.jar b.jar -c:x.xml" this builds "tee.execute -tc -n 2 a.jar
        // b.jar -c:x.xml" followed by "=>" on the next line.
        sb.append("tee").append('.').append(COMMAND);
        sb.append(' ').append(options.isTestCase ? OPTION_TESTCASE : OPTION_PROJECT);
        sb.append(options.all ? (" " + OPTION_ALL) : "");
        // -c is echoed only in test case mode, since the project branch never reads
        // externalConfigs.
        if (options.isTestCase && options.externalConfigs) {
            sb.append(" " + OPTION_CONFIG);
        }
        if (options.repeat > 0) {
            sb.append(" " + OPTION_PASSES + " " + options.repeat);
        }
        for (int i = 0; i < options.locations.length; i++) {
            sb.append(' ').append(options.locations[i]);
            String extConfig = (String) options.externalConfigsLookup
                    .get(options.locations[i]);
            if (extConfig != null) {
                sb.append(" " + OPTION_CONFIG_EXPLICIT +  extConfig);
            }
        }
        
        sb.append("\n=>");
        println(result, sb.toString());
    }

    /**
     * Holds the parsed command line: repeat is 0 when no pass count was given, locations is filled
     * only after the whole argument list is scanned, and externalConfigsLookup maps each typed
     * argument to its explicit config path.
     */
    private static final class Options {
        // whether to execute all items
        boolean all;
        // for tc's externalConfig should be used
        boolean externalConfigs;
        // lookup for specific configs for tc's
        Map externalConfigsLookup = new Hashtable();
        // number of passes, 0 if not specified
        int repeat = 0;
        // whether items are tc or project
        boolean isTestCase;
        // the locations of the items
        String[] locations;
    }
}
