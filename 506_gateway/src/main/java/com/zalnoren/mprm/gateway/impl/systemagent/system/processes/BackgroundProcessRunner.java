/*
 * Launches a native program in the background through MonitoredRuntimeService, then finds the
 * process it produced by inspecting /proc and returns the ID of a process control unit created for
 * it. runProcess builds the command line, starts the program, waits half a second and calls
 * getNewCreatedProcess. That method lists /proc, asks ProcessCUFactory which PIDs are new, reads
 * their stat files with cat and offers each parsed process to the factory until one yields an ID.
 * Both helper commands are polled at 100 ms intervals until they stop.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.processes;

import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalProcessHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalProcessesPIDHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.system.SystemAgentActivator;
import com.zalnoren.mprm.gateway.systemagent.system.processes.ProcessRunner;
import com.zalnoren.util.process.MonitoredRuntimeService;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Process launcher implementation for OS supporting /proc directory to track they running processes.
 * After the execution of the process its PID is obtained using the flow:
 * <ul>
 * <li> invoke the process in background; </li>
 * <li> get processes PIDs from /proc; </li>
 * <li> calculate the list of the new processes PIDs; </li>
 * <li> read the details of the new processes. </li>
 * </ul>
 *
 */
public class BackgroundProcessRunner implements ProcessRunner {
    /**
     * Serves both as the timeout passed to each helper command and as the polling interval while
     * waiting for it.
     */
    private static final int EXECUTION_TIMEOUT = 100; //milis
    /**
     * Delay in milliseconds after launching, before /proc is listed, so the new process has time
     * to appear there.
     */
    private static final int NEW_CREATED_TIMEOUT = 500;

    private String processPath = null;
    private String processArgs = null;
    private String[] processEnv = null;
    private File fileDir = null;
    private ProcessCUFactory cuFactory = null;

    public BackgroundProcessRunner(String processPath, String processArgs,
                                   String[] processEnv, File fileDir, ProcessCUFactory cuFactory) {
        this.processPath = processPath;
        this.processArgs = processArgs;
        this.processEnv = processEnv;
        this.fileDir = fileDir;
        this.cuFactory = cuFactory;
    }

    /**
     * One shared instance, thrown when MonitoredRuntimeService is missing and the terminal
     * fallback is on, so callers can recognise it by identity.
     */
    public static final IllegalStateException RUN_IN_TERMINAL = new IllegalStateException("RUN_IN_TERMINAL");

    public String runProcess() throws Exception {
        BundleContext bc = cuFactory.getBC();
        // Whenever a reference is found, the finally block releases it, also when an exception
        // leaves this method.
        ServiceReference runtimeRef = bc.getServiceReference(MonitoredRuntimeService.class.getName());
        try {
            MonitoredRuntimeService runtime = (runtimeRef == null) ? null :
                                              (MonitoredRuntimeService) bc.getService(runtimeRef);
            if (runtime == null) {
                // An unset property counts as "true", so by default a missing service throws
                // RUN_IN_TERMINAL instead of reporting an error.
                if ("true".equals(System.getProperty(SystemAgentActivator.PROCESS_IF_NO_MRS_SWITCH_TO_TERMINAL, "true"))) {
                    throw RUN_IN_TERMINAL;
                } else {
                    String message = "Unable to start the process. MonitoredRuntimeService is missing!";
                    cuFactory.error(message);
                    throw new IllegalStateException(message);
                }
            }
            String[] cmdArray = null;
            boolean no_args = true;
            cuFactory.debug("BackgroundProcessRunner: processing input parameters...");
            if (processArgs != null && processArgs.length() > 0) {
                no_args = false;
                Vector argsVec = new Vector(5);
                argsVec.addElement(processPath);
                // Splits on spaces and tabs, so path "/bin/app" with args "-v -n 3" gives
                // {"/bin/app", "-v", "-n", "3"}; quotes get no special treatment.
                StringTokenizer tokenizer = new StringTokenizer(processArgs, " \t");
                // countTokens is 0 only when processArgs holds nothing but spaces and tabs; that
                // string is then passed unchanged as the single argument.
                if (tokenizer.countTokens() > 0) {
                    while (tokenizer.hasMoreElements()) {
                        String token = tokenizer.nextToken();
                        argsVec.addElement(token);
                    }
                } else {
                    // one argument
                    argsVec.addElement(processArgs);
                }
                cmdArray = new String[argsVec.size()];
                argsVec.copyInto(cmdArray);
            }
            cuFactory.debug("BackgroundProcessRunner: done");

            // start the process
            cuFactory.debug("BackgroundProcessRunner: Executing new process in background mode...");
            runtime.bg(no_args ? new String[] {processPath} : cmdArray, processEnv, fileDir);

            // Takes the text after the last '/', so "/usr/bin/top" gives "top"; a path without '/'
            // is used whole, since lastIndexOf returns -1.
            String shortProcessName = processPath.substring(processPath.lastIndexOf("/") + 1);
            Thread.sleep(NEW_CREATED_TIMEOUT);

            // find new process and create CU
            return getNewCreatedProcess(shortProcessName);

        } finally {
            if ((bc != null) && (runtimeRef != null)) {
                bc.ungetService(runtimeRef);
            }
        }
    } //runProcess.


    private String getNewCreatedProcess(String shortProcessName) throws Exception {
        cuFactory.debug("BackgroundProcessRunner: identifying new created process...");

        // the process is started; list the current PIDs in /proc
        TerminalProcessesPIDHandler initTerminal = new TerminalProcessesPIDHandler();
        // Lists /proc after the launch; TerminalProcessesPIDHandler keeps only the entries that
        // parse as integers.
        TerminalMonitoredProcess listMonitor = new TerminalMonitoredProcess(new String[] {"ls", "/proc"}, 
                                                                            EXECUTION_TIMEOUT, true, initTerminal);

        // wait for the execution to complete
        while (listMonitor.isRunning()) {
            Thread.sleep(EXECUTION_TIMEOUT);
        }

        // check for errors while listing the processes
        String errorMsg = initTerminal.getErrorMsg();
        // Any stderr line recorded by the handler aborts the search with an exception.
        if (errorMsg != null && errorMsg.length() > 0) {
            cuFactory.error("Error while trying to get process list: " + errorMsg);
            throw new Exception("Error occured while trying to get the new process list: " + errorMsg);
        }

        // continue with the parsing of the processes and extracting needed information
        Vector newProcesses = cuFactory.getNewProcessesPID(initTerminal.getProcessPIDs());
        if (newProcesses == null || newProcesses.size() <= 0) {
            SystemAgentActivator.error("Empty processes list!");
            throw new Exception("Unable to get information of the new process list!");
        }

        // One slot for "cat" plus one stat path per new PID, so PIDs 812 and 815 give {"cat",
        // "/proc/812/stat", "/proc/815/stat"}.
        String[] cmd = new String[newProcesses.size() + 1];
        Enumeration proccesses = newProcesses.elements();
        String pid = null;
        int i = 0;
        cmd[i] = "cat";
        while (proccesses.hasMoreElements()) {
            pid = (String) proccesses.nextElement();
            cmd[++i] = "/proc/" + pid + "/stat";
        }

        cuFactory.debug("BackgroundProcessRunner: Reading new process details...");
        // initiate the processes data gathering
        TerminalProcessHandler procTerminal = new TerminalProcessHandler(ProcessCUFactory.PAGE_SHIFT);
        TerminalMonitoredProcess parsingMonitor = new TerminalMonitoredProcess(cmd, EXECUTION_TIMEOUT, 
                                                                               true, procTerminal);

        // wait for the execution to complete
        while (parsingMonitor.isRunning()) {
            Thread.sleep(EXECUTION_TIMEOUT);
        }
        cuFactory.debug("BackgroundProcessRunner: Reading done! ");

        // check for errors
        errorMsg = procTerminal.getErrorMsg();
        // Only a warning here: if cat cannot read one PID's stat file it prints an error line, but
        // the stat lines of the other PIDs are still parsed and used.
        if (errorMsg != null && errorMsg.length() > 0) {
            cuFactory.warning("Error when trying to parse processes info: " + errorMsg);
        }

        Enumeration processes = procTerminal.getProcesses().elements();
        ProcessInfo procInfo = null;
        String procName = null;
        String procPID = null;
        String newCUID = null;
        // Hashtable enumeration order is unspecified, so when several new processes qualify, the
        // one that gets the control unit is not fixed; the first non-null ID from addNewCU ends
        // the loop.
        while (processes.hasMoreElements()) {
            procInfo = (ProcessInfo) processes.nextElement();
            procName = procInfo.getName();
            procPID = procInfo.getPID()+"";

            //create new native process CU
            newCUID = cuFactory.addNewCU(shortProcessName, procName, procPID, procInfo);
            if (newCUID != null) {
                cuFactory.debug("New process CU created for: " + newCUID);
                return newCUID;
            }
        }
        cuFactory.debug("No process CU created! Probably the process has already exited!");
        // runProcess passes this null on to its caller.
        return null;
    }

} //BackgroundProcessRunner
