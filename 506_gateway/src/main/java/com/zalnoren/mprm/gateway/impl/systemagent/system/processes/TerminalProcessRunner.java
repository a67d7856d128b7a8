/*
 * Starts a process in the foreground through a monitored terminal command and then identifies it
 * in /proc so the factory can register it as a control unit. runProcess launches, waits briefly,
 * and fails on error output or a non-zero exit; after a further pause it lists /proc, asks the
 * factory which PIDs are new, reads their stat files, and registers the first new process whose
 * name matches the executable's file name. The returned CU ID is null when the process already
 * exited with status 0.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.processes;

import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalProcessHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalProcessesPIDHandler;
import com.zalnoren.mprm.gateway.systemagent.system.processes.ProcessRunner;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Terminal implementation of the ProcessRunner. The process is started through
 * a TerminalMonitoredProcess and, while still running, is registered as a new
 * process control unit once it is found in /proc.
 */
public class TerminalProcessRunner implements ProcessRunner {
    /**
     * Used both as the timeout of the listing commands and as their 100 ms poll interval.
     */
    private static final int EXECUTION_TIMEOUT = 100;
    /**
     * Timeout of the launched process's monitor and also the pause before searching /proc, giving
     * the new process time to appear there.
     */
    private static final int NEW_CREATED_TIMEOUT = 500;
    
    /** Contains the new process path */
    private String processPath = null;
    /** Contains the new process program arguments */
    private String processArgs = null;
    /** Contains the new process environment (if any) */
    private String[] processEnv = null;
    /** Contains the new process directory (if any) */
    private File fileDir = null;
    /** Process factory to be used for notification */
    private ProcessCUFactory cuFactory = null;

    /**
     * Instances serve a single launch; the factory builds a new one per request, including for the
     * fallback from background mode.
     */
    public TerminalProcessRunner( String processPath, String processArgs, String[] processEnv, File fileDir, ProcessCUFactory cuFactory ){
        this.processPath = processPath;
        this.processArgs = processArgs;
        this.processEnv = processEnv;
        this.fileDir = fileDir;
        this.cuFactory = cuFactory;
    }

    public String runProcess() throws Exception{
        // create process handler
        TerminalHandler execTerminal = new TerminalHandler();
        TerminalMonitoredProcess monitor = null;

        // split processArgs in tokens suitable to be passed to Runtime.exec( cmdArray )
        String[] cmdArray = null;
        // Arguments are split on spaces and tabs only, with no quote handling, e.g. path
        // "/opt/app/server" and args "-p 80" give {"/opt/app/server","-p","80"}, while "'a b'"
        // becomes two tokens.
        boolean noArguments = true;
        if( processArgs != null && processArgs.length() > 0 ){
            noArguments = false;
            Vector argsVector = new Vector( 5 );
            argsVector.addElement( processPath );
            StringTokenizer tokenizer = new StringTokenizer( processArgs, " \t" );
            if( tokenizer.countTokens() > 0 ) {
                while( tokenizer.hasMoreElements() ) {
                    String token = tokenizer.nextToken();
                    argsVector.addElement( token );
                }
            }
            else {
                // A non-empty string with no tokens, i.e. only spaces or tabs, is passed unchanged
                // as one argument.
                argsVector.addElement( processArgs );
            }

            cmdArray = new String[ argsVector.size() ];
            argsVector.copyInto( cmdArray );
        }

        cuFactory.debug( "TerminalProcessRunner: input arguments parsed. Executing..." );
        monitor = new TerminalMonitoredProcess( noArguments ? new String[]{ processPath } : cmdArray, 
            processEnv, fileDir, NEW_CREATED_TIMEOUT, true, execTerminal );
        
        // Waits at most 5 x 150 ms; a process still running after that is left running and treated
        // as started.
        for( int i = 0; monitor.isRunning() && i < 5; i++ ) {
            cuFactory.debug( "TerminalProcessRunner: waiting for response..." );
            Thread.sleep( 150L );
        }
        cuFactory.debug( "TerminalProcessRunner: done!" );
        
        String errorMsg = execTerminal.getErrorMsg();
        if( errorMsg != null && errorMsg.length() > 0 ){
        	cuFactory.error( "Error when trying to start the new process: " + errorMsg );
            // Error output fails the launch even if the process is still running.
            throw new Exception( "Unable to start the process! status = [" + monitor.exitValue() + "] error:" + errorMsg );
        }else if( ! monitor.isRunning() ){
            // process is terminated
            if( monitor.exitValue() != 0 ){
                throw new Exception( "Abnormal process termination! status = [" + monitor.exitValue() + "]" );
            }
        }

        // Name compared with the stat entries, e.g. "/opt/app/server" gives "server"; with no '/',
        // lastIndexOf returns -1 and the whole path is kept.
        String shortProcessName = processPath.substring( processPath.lastIndexOf( "/" ) + 1 );
        Thread.sleep( NEW_CREATED_TIMEOUT );
        // Running state is sampled after the pause, so a process that exits during it returns null
        // instead of a CU ID.
        return getNewCreatedProcess( shortProcessName, monitor.isRunning() );
    }

    /**
     * Unlike the factory's refresh, a failed listing here throws instead of only logging.
     */
    private String getNewCreatedProcess( String shortProcessName, boolean isRunning ) throws Exception{
        if( !isRunning ){
            return null;
        }

        cuFactory.debug( "TerminalProcessRunner: identifying new created process..." );
        // identify the new created process
        TerminalProcessesPIDHandler initTerminal = new TerminalProcessesPIDHandler();
        TerminalMonitoredProcess listMonitor = new TerminalMonitoredProcess( new String[] { "ls", "/proc" }, EXECUTION_TIMEOUT, true, initTerminal );
        while( listMonitor.isRunning() ) {
            Thread.sleep( EXECUTION_TIMEOUT );
        }

        String errorMsg = initTerminal.getErrorMsg();
        if( errorMsg != null && errorMsg.length() > 0 ){
            cuFactory.error( "Error while trying to get process list: " + errorMsg );
            throw new Exception( "Error occured while trying to get the new process list: " + errorMsg );
        }

        // Only PIDs missing from the registry are read, so processes already known are never
        // matched to this launch.
        Vector newProcesses = cuFactory.getNewProcessesPID( initTerminal.getProcessPIDs() );
        if( newProcesses != null && newProcesses.size() > 0 ){
            String[] cmd = new String[ newProcesses.size() + 1 ];
            Enumeration proccesses = newProcesses.elements();
            int i = 0;
            cmd[ i++ ] = "cat";
            while( proccesses.hasMoreElements() ) {
                String pid = (String) proccesses.nextElement();
                cmd[ i++ ] = "/proc/" + pid + "/stat";
            }

            cuFactory.debug( "TerminalProcessRunner: reading details of the new process..." );
            TerminalProcessHandler procTerminal = new TerminalProcessHandler( ProcessCUFactory.PAGE_SHIFT );
            // Uses the plain timeout, not the doubled one of the full refresh, since only the new
            // PIDs are read.
            TerminalMonitoredProcess parsingMonitor = new TerminalMonitoredProcess( cmd, EXECUTION_TIMEOUT, true, procTerminal );
            while( parsingMonitor.isRunning() ) {
                Thread.sleep( EXECUTION_TIMEOUT );
            }
            cuFactory.debug( "TerminalProcessRunner: reading done!" );

            errorMsg = procTerminal.getErrorMsg();
            if( errorMsg != null && errorMsg.length() > 0 ){
                cuFactory.warning( "Error when trying to parse processes info: " + errorMsg );
            }
            Enumeration processes = procTerminal.getProcesses().elements();
            // The first new process with the matching name wins, so another process of the same
            // name started at about the same time can be registered instead.
            while( processes.hasMoreElements() ){
                ProcessInfo procInfo = (ProcessInfo) processes.nextElement();
                String procName = procInfo.getName();
                String procPID = procInfo.getPID() + "";

                String newCUID = cuFactory.addNewCU( shortProcessName, procName, procPID, procInfo );
                if( newCUID != null ){
                    cuFactory.debug( "New process CU created for: " + newCUID );
                    return newCUID;
                }
            }
            // Reached when new PIDs exist but none has the executable's name or all were already
            // registered.
            throw new Exception( "Unable to get process info for the new created process!" + shortProcessName );
        }

        // Reached when the listing returned no PIDs the factory does not already hold.
        cuFactory.error( "Empty processes list!" );
        throw new Exception( "Unable to get information of the new process list!" );
    }
}
