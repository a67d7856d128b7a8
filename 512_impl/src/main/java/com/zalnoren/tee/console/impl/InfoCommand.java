package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TaskOptions;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.spi.TeeManagerSpi;

import java.io.PrintStream;

/**
 * The <code>InfoCommand</code> class is used to print information about the
 * current test project or, more general, about the state and environment of the
 * management agent.
 */
final class InfoCommand extends AbstractCommand {

    private static final String COMMAND = "info";
    private static final String OPTION_FEATURES = "-f";
    private static final String OPTION_STATE = "-s";
    private static final String OPTION_TASK = "-t";
    
    // the management service
    private final TeeManager managementService;

    /**
     * Constructs a new <code>InfoCommand</code> PCommand extension.
     * 
     * @param managementService
     *            the management service which will be used to interact with the
     *            management agent.
     */
    public InfoCommand(TeeManager managementService) {
        super(
                new String[] { COMMAND, "i" },
                "Prints all the information for the TestExecutor, i.e. for the target.",
                new String[] {
                        "[" + OPTION_FEATURES.toLowerCase() + "], ["
                                + OPTION_FEATURES.toUpperCase() + "]",
                        "Features. Prints a list of all TestExecutor's features.",
                        "[" + OPTION_STATE.toLowerCase() + "], [" + OPTION_STATE.toUpperCase() + "]",
                        "State. Prints the TestExecutor state.",
                        "[" + OPTION_TASK.toLowerCase() + "], [" + OPTION_TASK.toUpperCase() + "]",
                        "Task. Prints the currently executed by the TestExecutor Task (TC/Project), if any."
                });
        
        // store the management service
        this.managementService = managementService;
    }

    /**
     * @see AbstractCommand#execute(java.lang.String[], java.io.PrintStream)
     */
    public void execute(final String[] args, final PrintStream result) {
        boolean features = false;
        boolean state = false;
        boolean task = false;
        
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(OPTION_FEATURES)) {
                features = true;
            } else if (args[i].equalsIgnoreCase(OPTION_STATE)) {
                state = true;
            } else if (args[i].equalsIgnoreCase(OPTION_TASK)) {
                task = true;
            } 
        }
        
        // With no recognised option the current task is shown; unknown arguments are ignored
        // silently.
        if (!features && !state && !task) {
            task = true;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("tee").append('.').append(COMMAND);
        sb.append(features ? (" " + OPTION_FEATURES) : "");
        sb.append(state ? (" " + OPTION_STATE) : "");
        sb.append(task ? (" " + OPTION_TASK) : "");
        
        sb.append("\n=>");
        println(result, sb.toString());
        
        // print the feature list
        if (features) {
            printFeatures(result);
        }
        
        // print the state
        if (state) {
            printState(result);
        }
        
        // print the current task
        if (task) {
            printTask(result);
        }
    }

    // ****************************************************************
    // Printing functions
    // ****************************************************************
    
    /**
     * Retrieves the test executor features and prints them to the specified <b>result</b>
     * stream.
     * 
     * @param result the {@link java.io.PrintStream PrintStream} into which to print the features
     * list.
     */
    private void printFeatures(final PrintStream result) {
        StringBuffer sb = new StringBuffer();
        
        // retrieve the test executor
        TestExecutor te = ((TeeManagerSpi) managementService).getTestExecutor();
        
        sb.append("TE Features: \n");
        FeatureMap fm = te.getFeatures();
        Feature[] featureList = fm.getList();
        for (int i = 0; i < featureList.length; i++) {
            sb.append("\t\"").append(featureList[i].getName());
            sb.append("\" = \"").append(featureList[i].getValue()).append("\"\n");
        }
        
        println(result, sb.toString());
    }
    
    /**
     * Prints the TestExecutor state to the specified <b>result</b> stream.
     * 
     * @param result the {@link java.io.PrintStream PrintStream} into which to print the 
     * test executor state.
     */
    private void printState(final PrintStream result) {
        StringBuffer sb = new StringBuffer();
        
        Job job = managementService.getCurrentJob();
        // The state is derived only from whether a current job exists.
        sb.append("TE State: ").append(job != null ? "Running" : "Ready").append('\n');
        println(result, sb.toString());
    }
    
    /**
     * Retrieves the current executing Task and prints it to the specified
     * <b>result</b> stream. In case no project is executed at the time of
     * invocation of this method the text "No running test project." is
     * displayed as a result.
     * 
     * @param result
     *            the {@link java.io.PrintStream PrintStream} into which to
     *            print the job.
     */
    private void printTask(final PrintStream result) {
        
        // retrieve the test executor
        TestExecutor te = ((TeeManagerSpi) managementService).getTestExecutor();
        
        StringBuffer sb = new StringBuffer();
        Task t = te.getTask();
        
        if (t == null) {
            sb.append("No running test project.");
        } else {
            sb.append("Executing test project: ").append(t.getName()).append('\n');

            // the pass counter is shown only for pass-based runs
            TaskOptions options = t.getOptions();
            // For pass-based runs the duration is the total number of passes;
            // RestartUtil.currentPass is 0-based, so it is shown plus one, e.g. "Project pass:
            // 1/5".
            if (!options.getProgressUnit().isTimeUnit()) {
                long totalPasses = options.getDuration();
                long currentPass = RestartUtil.currentPass;
                sb.append("Project pass: ").append(currentPass + 1);
                sb.append('/').append(totalPasses).append('\n');
            }

            TestCaseInfo[] testCases = t.getTestCases();
            sb.append("Test cases in project: ").append(testCases.length).append('\n');

            TestCaseInfo tc = te.getCurrentTestCase();
            if (tc != null) {
                int index = 0;
                for (int i = 0; i < testCases.length; i++) {
                    // The lookup uses identity, not equals(); if the current test case is not
                    // found, the index stays 0 and it is shown as 1.
                    if (tc == testCases[i]) {
                        index = i;
                        break;
                    }
                }
                sb.append("Current test case [").append((index + 1)).append('/');
                sb.append(testCases.length).append("]: ").append(tc.getId()).append('\n');

                TestInfo testInfo = null;
                // A failure to read the current test only leaves out the method line; the rest of
                // the report is still printed.
                try {
                    testInfo = te.getCurrentTest();
                } catch (Exception e) {
                    // no test method is printed
                }
                if (testInfo != null) {
                    String className = testInfo.getClassName();
                    String methodName = testInfo.getMethodName();
                    if (className != null && methodName != null) {
                        sb.append("Current test method: ").append(className);
                        sb.append('#').append(methodName);
                        sb.append('\n');
                    }
                }
                
            }
        }
        sb.append('\n');
        
        println(result, sb.toString());
    }
}
