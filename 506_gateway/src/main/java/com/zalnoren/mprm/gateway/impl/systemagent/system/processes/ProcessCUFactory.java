/*
 * Keeps a registry of the host's running processes as control units keyed by PID string, filled
 * from the output of external commands, and starts or kills processes on request. A refresh runs
 * 'ls /proc' to collect PIDs, then one 'cat' over every /proc/<pid>/stat, and turns each parsed
 * ProcessInfo that has a name into a ProcessControlUnit. listControlUnits swaps the old registry
 * for a rebuilt one and reports vanished IDs through the admin callback. createControlUnit hands
 * the launch to a background or terminal ProcessRunner, which calls back into getNewProcessesPID
 * and addNewCU to register the started process, and destroyControlUnit runs 'kill -9' and drops
 * the entry. The processCUs table is shared by all of these, and compound accesses lock on it;
 * events are sent only once setControlUnitCallback has supplied a callback.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.processes;

import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalProcessHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalProcessesPIDHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.system.SystemAgentActivator;
import com.zalnoren.mprm.gateway.systemagent.system.processes.ProcessRunner;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.File;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.osgi.framework.BundleContext;

/**
 * Terminal based implementation of the ControlUnitFactory interface.<br><br>
 * Make sure the process list command ('ls /proc') is available on local machine.
 * Any changes on that command response format must be reflected in the parsing logic.
 */
public class ProcessCUFactory implements ControlUnitFactory {

    /** version for component versioning */
    public static final String CU_VERSION = "2.0.4";
    /**
     * Type string passed with every appeared and removed event this factory sends.
     */
    public static final String CU_TYPE = "process";
    private static final String DEBUG_CATEGORY = "[Process CU] ";

    /** Timeout used when waiting for the native call to return some value */
    private static final int EXECUTION_TIMEOUT = 100;

    /** The page shift of kernel system call sysconf(_SC_PAGESIZE) */
    public static final int PAGE_SHIFT = Integer.getInteger("page.shift", 12);

    /**
     * Finder ID that makes findControlUnits filter the refreshed IDs by prefix instead of
     * returning all of them.
     */
    private static final String FINDER_ACTION_ID = "$find.startWith";

    /**
     * Stays null until setControlUnitCallback is called; every event site checks for null, so
     * events are silently skipped before then.
     */
    private CUAdminCallback callback = null;
    private ProcessManagerControlUnit parentCU = null;
    /**
     * Maps the PID as a decimal string, e.g. "1234", to its ProcessControlUnit; the same string is
     * the CU ID used by lookups, kill and events.
     */
    private Hashtable processCUs = null;
    private BundleContext bc = null;

    public ProcessCUFactory( ProcessManagerControlUnit parentCU, BundleContext bc ){
    	processCUs = new Hashtable( 50 );
        this.parentCU = parentCU;
        this.bc = bc;
    }

    public CUAdminCallback getAdminCallBack() {
        return callback;
    }

    /**
     * Returns the live table, not a copy, so callers that iterate it must lock on it as the
     * factory's own methods do.
     */
    public Hashtable getProcessCUInstances() {
        return processCUs;
    }

    public BundleContext getBC(){
        return bc;
    }

    /**
     * Collect the running processes, parse the response and creates the control units.
     */
    private boolean initCUs() {
        // Fills processCUs without clearing it; listControlUnits clears it first. Returns false on
        // an empty PID list or any exception, so the caller can restore the previous entries.
        try {
            // first, get the processes from /proc
            TerminalProcessesPIDHandler terminal = new TerminalProcessesPIDHandler();
            // EXECUTION_TIMEOUT is passed as the monitor's timeout and then reused as the 100 ms
            // poll interval of the busy-wait below.
            TerminalMonitoredProcess monitor = new TerminalMonitoredProcess( new String[] { "ls", "/proc" }, EXECUTION_TIMEOUT, true, terminal );
            while( monitor.isRunning() ) {
                Thread.sleep( EXECUTION_TIMEOUT );
            }
            // An error from the listing is only logged; whatever PIDs the handler did collect are
            // still processed.
            String errorMsg = terminal.getErrorMsg();
            if( errorMsg != null && errorMsg.length() > 0 ) {
                error( "Error while trying to get process list" + errorMsg );
            }
            Vector processPIDs = terminal.getProcessPIDs();
            if( processPIDs != null && processPIDs.size() > 0 ) {
                // Builds a single cat over all stat files, e.g. PIDs ["1","42"] give
                // {"cat","/proc/1/stat","/proc/42/stat"}, so one child process reads every entry
                // instead of one per PID.
                String[] cmd = new String[ processPIDs.size() + 1 ];
                Enumeration proccesses = processPIDs.elements();
                int i = 0;
                cmd[ i++ ] = "cat";
                while( proccesses.hasMoreElements() ) {
                    String pid = (String) proccesses.nextElement();
                    cmd[ i++ ] = "/proc/" + pid + "/stat";
                }
                TerminalProcessHandler procTerminal = new TerminalProcessHandler( PAGE_SHIFT );
                // Twice the listing timeout, since this command reads one file per process.
                TerminalMonitoredProcess parsingMonitor = new TerminalMonitoredProcess( cmd, 2 * EXECUTION_TIMEOUT, true, procTerminal );
                while( parsingMonitor.isRunning() ) {
                    Thread.sleep( EXECUTION_TIMEOUT );
                }
                
                errorMsg = procTerminal.getErrorMsg();
                if( errorMsg != null && errorMsg.length() > 0 ) {
                    warning( "Error while trying to parse processes: " + errorMsg );
                }
                debug( "Parsing processes info returned from OS..." );
                Enumeration processes = procTerminal.getProcesses().elements();
                while( processes.hasMoreElements() ) {
                    ProcessInfo procInfo = (ProcessInfo) processes.nextElement();
                    // Entries the handler could not name, e.g. a process that exited between the
                    // listing and the cat, are not registered.
                    if( procInfo.getName() != null && procInfo.getName().length() > 0 ) {
                        ProcessControlUnit processCU = new ProcessControlUnit( procInfo.getPID() + "", procInfo.getPID(), procInfo.getName(), 
                            procInfo.getUsedMem(), procInfo.getStatus(), procInfo.getPriority() );
                        synchronized ( processCUs ){
                        	processCUs.put( procInfo.getPID() + "", processCU );
                        }
                    }
                }
            }
            else {
                error( "Empty processes list!" );
                return false;
            }
        }
        catch( Exception ex ) {
            error( "Exception occured while extracting processes info:", ex);
            return false;
        }
        return true;
    }

    public void setControlUnitCallback( CUAdminCallback cuAdminCallback ) {
        callback = cuAdminCallback;
    }

    public ControlUnit getControlUnit( String cuID ) {
        synchronized ( processCUs ){
            return (ControlUnit) processCUs.get( cuID );
        }
    }

    public String[] getControlUnits( String parentId, String identifier ) {
        return listControlUnits();
    }
    
    /**
     * Refreshes the registry on every call, so each listing costs two external commands. It
     * snapshots the old keys, rebuilds, then sends a removed event for each old ID that is no
     * longer present. New PIDs found by the rebuild are added without an appeared event here.
     */
    public String[] listControlUnits() {
        debug( "List all process CUs..." );
        // Holding the lock across the whole rebuild means other lookups wait until the /proc scan
        // ends and never see the table while it is empty.
        synchronized ( processCUs ){
        	// first clear the registry of the factory
       		Enumeration cuIDs = processCUs.keys();
    		Vector cuIDVector = new Vector( 10 );
    		while( cuIDs.hasMoreElements() ) {
    			cuIDVector.addElement( cuIDs.nextElement() );
    		}

    		// The clone keeps the old entries so a failed rebuild leaves the registry as it was,
    		// and then no removed events follow, since every old key is back.
    		Hashtable previous = (Hashtable) processCUs.clone();
    		processCUs.clear();

    		// rebuild the registry
            if( !initCUs() ) {
                // keep the previously known processes when the listing did not complete
                processCUs.putAll( previous );
            }
            // Example: old keys {"10","20"}, rebuilt keys {"10","30"} gives one removed event for
            // "20"; "30" appears in the result silently.
            int size = cuIDVector.size();
            for( int i = 0; i < size; i++ ){
            	String cuID = (String) cuIDVector.elementAt( i );
            	if( ! processCUs.containsKey( cuID ) ){
            		debug( "Removing process with CU ID: " + cuID );
            		processCUs.remove( cuID );
            		// 2 = control unit removed
            		if( callback != null ) callback.controlUnitEvent( 2, CU_TYPE, cuID );
            	}
            }

            // populate the ids array
            String[] ids = new String[ processCUs.size() ];
            // Key order follows the Hashtable's iteration order, not PID order.
            Enumeration keys = processCUs.keys();
            int i = 0;
            while( keys.hasMoreElements() ) {
                ids[ i++ ] = (String) keys.nextElement();
            }
            debug( "End of process CUs!" );
            return ids;
        }
    }

    /**
     * Lookup happens under the lock, the call itself outside it; an unknown cuID yields null here
     * and the call is then made on that null.
     */
    public Object invokeAction( String cuID, String actionID, Object args ) throws Exception {
    	ProcessControlUnit processCU = null;
        synchronized ( processCUs ){
            processCU = (ProcessControlUnit) processCUs.get( cuID );
        }
        return processCU.invokeAction( actionID, args );
    }

    /**
     * Only constructor IDs starting with "$create." start a process; any other ID, including null,
     * falls through to return null without touching args.
     */
    public String createControlUnit( String constructorID, Object args ) throws Exception {
        if( constructorID != null && constructorID.startsWith( "$create." ) ) {
            debug( "Creating CU control unit for process: " + constructorID );

            Object[] procArgs = null;
            String processPath = null;
            String processArgs = null;
            String[] processEnv = null;
            String processDir = null;

            // args must be an Object[] of at least four slots: [0] executable path (required), [1]
            // argument string, [2] working directory, [3] Dictionary of environment variables.
            procArgs = (Object[]) args;
            processPath = ((String) procArgs[ 0 ]).trim();
            // Blank argument and directory strings are normalised to null so the runners treat
            // them as absent.
            if( procArgs[ 1 ] != null ) {
            	String temp = ((String) procArgs[ 1 ]).trim();
            	processArgs = temp.length() > 0 ? temp : null;
            }
            if( procArgs[ 2 ] != null ) {
            	String temp = ((String) procArgs[ 2 ]).trim();
            	processDir = temp.length() > 0 ? temp : null;
            }

            if( procArgs[ 3 ] != null ) {
                Dictionary envs = (Dictionary) procArgs[ 3 ];
                Enumeration keys = envs.keys();
                Vector envsVector = new Vector( 5 );
                while( keys.hasMoreElements() ) {
                    String key = (String) keys.nextElement();
                    String value = (String) envs.get( key );
                    // Each entry becomes "KEY=value" with both sides trimmed, e.g. key " PATH "
                    // and value "/bin " give "PATH=/bin".
                    envsVector.addElement( key.trim() + "=" + value.trim() );
                    debug( "Adding environment variable=> [" + key + "=" + value + "]" );
                }

                // An empty Dictionary leaves processEnv null rather than an empty array.
                if( envsVector.size() > 0 ) {
                    processEnv = new String[ envsVector.size() ];
                    envsVector.copyInto( processEnv );
                }
            }

            // starting the new process
            File fileDir = null;
            if( processDir != null && processDir.length() > 0 ) {
                fileDir = new File( processDir );
            }
            try {
                // Background mode is the default; Boolean's string constructor is true only for
                // "true" ignoring case, so any other property value selects the terminal runner.
                boolean execInBackground = ( new Boolean( System.getProperty( "mbs.linuxsystemagent.process.background", "true" ) ) ).booleanValue();
                ProcessRunner processRunner;
                if( execInBackground ) {
                    processRunner = new BackgroundProcessRunner( processPath, processArgs, processEnv, fileDir, this );
                }
                else {
                    processRunner = new TerminalProcessRunner( processPath, processArgs, processEnv, fileDir, this );
                }
                debug( "Starting... " + processPath + " args [" + processArgs + "] background [" + execInBackground + "]" );
                try{
                    return processRunner.runProcess();
                }catch( IllegalStateException e ){
                    // Identity comparison: only the exact RUN_IN_TERMINAL instance triggers the
                    // fallback, an IllegalStateException with the same message does not.
                    if( e == BackgroundProcessRunner.RUN_IN_TERMINAL ){
                        debug( "Backgrounf faild. Starting in terminal... " + processPath + " args [" + processArgs + "] background [" + execInBackground + "]" );
                        return new TerminalProcessRunner( processPath, processArgs, processEnv, fileDir, this ).runProcess();
                    }
                    throw e;
                }
            }catch( Throwable ex ){
                error( "Exception while trying to start the new process: ", ex );
                throw new Exception( "Exception while trying to start the process: " + ex.getMessage() );
            }
        }
        // Returned for constructor IDs not starting with "$create.".
        return null;
    }

    public void destroyControlUnit( String cuID ) throws Exception {
        // Only a non-empty string of ASCII digits reaches kill, so values such as "-1" or "12 34"
        // are rejected before any command runs.
        if( !isProcessID( cuID ) ) {
            String message = "Unable to kill process[" + cuID + "] reason: invalid process ID";
            SystemAgentActivator.warning( message );
            throw new Exception( message );
        }
        // A fresh handler per call collects the error output of this one kill.
        TerminalHandler killHandler = new TerminalHandler();
        debug( "Killing... " + cuID + "..." );
        TerminalMonitoredProcess monitor = new TerminalMonitoredProcess( 
            new String[] { "kill", "-9", cuID }, EXECUTION_TIMEOUT, true, killHandler );
        // Blocks the caller in 100 ms steps until kill exits, logging on each step.
        while( monitor.isRunning() ) {
            debug( "Waiting for native call to return... " );
            Thread.sleep( EXECUTION_TIMEOUT );
        }
        
        String errorMsg = killHandler.getErrorMsg();
        // Unlike the checks elsewhere, only a null message counts as success here; an empty
        // message takes the failure branch.
        if( errorMsg == null ) {
            synchronized( processCUs ){
                processCUs.remove( cuID );
            }
            if( callback != null ) {
                // 2 = control unit removed
                callback.controlUnitEvent( 2, CU_TYPE, cuID );
            }
            debug( "Process [" + cuID + "] killed and removed from CU registry!" );
        }else{
            String message = "Unable to kill process[" + cuID + "] reason:" + errorMsg;
            SystemAgentActivator.warning( message );
            throw new Exception( message );
        }
    }

    /**
     * Example: "123" returns true, "12a" and "" return false; no length limit is applied.
     */
    private static boolean isProcessID( String cuID ) {
        if( cuID == null || cuID.length() == 0 ) {
            return false;
        }
        for( int i = 0; i < cuID.length(); i++ ) {
            char c = cuID.charAt( i );
            if( c < '0' || c > '9' ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every process CU reports the same single parent, the manager CU given to the constructor,
     * whatever the arguments.
     */
    public String[] getParents( String childControlUnitID, String parentControlUnitType ) {
    	String[] parents = new String[ 1 ];
        parents[ 0 ] = parentCU.getId();
        return parents;
    }

    public Object queryStateVariable( String cuID, String stateVarID ) {
        ProcessControlUnit processCU = null;
    	// Lookup and query both run under the lock; the state variable is read from the snapshot
    	// taken at the last refresh, not from /proc.
    	synchronized ( processCUs ){
    		processCU = (ProcessControlUnit) processCUs.get( cuID );
    		return processCU.queryStateVariable( stateVarID );
    	}
    }

    public String[] findControlUnits( String finderID, Object args) throws Exception {
        synchronized ( processCUs ){
        	String[] ids = new String[ processCUs.size() ];
        	// Both branches refresh the registry via listControlUnits; a non-String or null args,
        	// or another finder ID, returns every ID unfiltered.
        	if( finderID != null && finderID.equals( FINDER_ACTION_ID ) && args != null && args instanceof String ){
        		ids = listControlUnits();
        		Vector result = new Vector();
        		for( int i=0; i < ids.length; i++ ){
        			// Prefix match on the PID string, e.g. args "12" keeps "12" and "1234" but not
        			// "312".
        			if( ids[ i ].startsWith( (String) args ) ){
        				result.addElement( ids[ i ] );
        			}
        		}
        		
        		String[] temp = new String[ result.size() ];
            	result.copyInto( temp );
            	return temp;
        	}

        	return listControlUnits();
        }
    }

    /**
     * Returns, in input order, the PIDs from the given listing that are not yet registered;
     * TerminalProcessRunner uses it to find a process it just started.
     */
    Vector getNewProcessesPID( Vector processPIDs ){
        Vector newProcesses = new Vector( 5 );
        synchronized ( processCUs ){
            for( int i = 0; i < processPIDs.size(); i++ ) {
                String tryPID = (String) processPIDs.elementAt( i );
                if( !processCUs.containsKey( tryPID ) ) {
                    debug( "New process appeared: " + tryPID );
                    newProcesses.addElement( tryPID );
                }
            }
        }
        return newProcesses;
    }

    /**
     * Registers the process only if its name equals shortProcessName and its PID is unknown, and
     * returns the new CU ID, otherwise null. Check and insert share one lock, so two concurrent
     * callers cannot both register the same PID.
     */
    String addNewCU( String shortProcessName, String procName, String procPID, ProcessInfo procInfo ){
        synchronized ( processCUs ){
            if( procName != null && procName.length() > 0 && procName.equals( shortProcessName ) && ! processCUs.containsKey( procPID ) ){
                ProcessControlUnit processCU = new ProcessControlUnit( procInfo.getPID() + "", procInfo.getPID(), procInfo.getName(), 
                    procInfo.getUsedMem(), procInfo.getStatus(), procInfo.getPriority() );
                processCUs.put( procInfo.getPID() + "", processCU );
                
                if( callback != null ) {
                    // 1 = control unit appeared
                    callback.controlUnitEvent( 1, CU_TYPE, processCU.getId() );
                }
                
                return processCU.getId();
            }
        }
        return null;
    }

    /**
     * All logging helpers prefix DEBUG_CATEGORY so factory and runner messages share one tag.
     */
    void debug( String message ){
        SystemAgentActivator.debug( DEBUG_CATEGORY + message );
    }

    void warning( String warning ){
        SystemAgentActivator.warning( DEBUG_CATEGORY + warning );
    }

    void warning( String message, Throwable ex ){
        SystemAgentActivator.warning( DEBUG_CATEGORY + message, ex );
    }

    void error( String message, Throwable ex ){
        SystemAgentActivator.error( DEBUG_CATEGORY + message, ex );
    }

    void error( String message ){
        SystemAgentActivator.error( DEBUG_CATEGORY + message );
    }
}
