/*
 * Launches an external capture/server process and keeps its video broadcast in step with a privacy
 * switch read from a sysfs file. Arguments come from processPath, then v4l_* system properties,
 * then locator tokens, then -wid and -vo_output. -vo_output is derived from the switch state at
 * launch. When SWITCH_CHECK_TIMEOUT exceeds 10 ms, start spawns a daemon thread running run().
 * That thread polls the switch and sends vo_output commands when it changes. cleanup stops the
 * thread before delegating to the inherited cleanup, and snapshot and setVideoBroadcast use
 * blocking sendCommand calls.
 */
package com.zalnoren.mbs.impl.services.media.players.aix;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class AixServerImpl extends CommonPlayer
    implements AixServer, TerminalMonitoredProcessCallback, Runnable {

    private static final String MMEDIA_PROP_BASE = "mmedia.aixserver";
    /* General properties */
    private static final String KILL_CMD = System.getProperty(
      MMEDIA_PROP_BASE+".killcmd", "killall -2 bjeserver");
    /**
     * Poll interval in milliseconds for the switch monitor. The default of -1, or any value up to
     * 10, means no monitor thread is started.
     */
    private static final int SWITCH_CHECK_TIMEOUT = Integer.getInteger(
      MMEDIA_PROP_BASE+".switch.timeout", -1);

    /* Switch usage related properties*/
    private static final String SWITCH_OPEN_ARG = System.getProperty(
      MMEDIA_PROP_BASE+".switch.open");
    /**
     * Only a one-character property value is honoured; anything else falls back to '1'. The value
     * is compared with the first byte of the switch file.
     */
    private static char SWITCH_OPEN_VALUE = (SWITCH_OPEN_ARG!=null && SWITCH_OPEN_ARG.length() == 1)?
        SWITCH_OPEN_ARG.charAt(0):'1';
    
    /**
     * Used only for the existence check; getShuterFlag opens the file by its path.
     */
    private File switchFile = new File(SHUTTER_SWITCH);
    private Thread switchMonitorThread;
    
    public AixServerImpl(String processPath, Log log, String initCommand) {
        super("[AixSrv] ", processPath, log, initCommand);
        if(getDebug()) debug("Using value '"+SWITCH_OPEN_VALUE+"' for privacy Not enforced.");
    }

    /**
     * Builds the base argument list: processPath tokens first, then a flag/value pair for each v4l
     * property that is set. userArgs is matched by substring, and start passes "", so every set
     * property is appended.
     */
    private final Vector initArgs(String userArgs) {
        Vector argList = new Vector(7);

        String cmdline = this.processPath;

        // Split string in array of tokens
        StringTokenizer tok = new StringTokenizer(cmdline, " ,");
        while(tok.hasMoreElements()) {
            String arg = tok.nextToken().trim();
            argList.addElement(arg);
        }
        /* Load */
        String v4l_gain = System.getProperty(MMEDIA_PROP_BASE+".v4l.gain");
        String v4l_r    = System.getProperty(MMEDIA_PROP_BASE+".v4l.r");
        String v4l_g    = System.getProperty(MMEDIA_PROP_BASE+".v4l.g");
        String v4l_b    = System.getProperty(MMEDIA_PROP_BASE+".v4l.b");
        String v4l_black= System.getProperty(MMEDIA_PROP_BASE+".v4l.black");
        String v4l_vflip= System.getProperty(MMEDIA_PROP_BASE+".v4l.flip");
        String v4l_exp  = System.getProperty(MMEDIA_PROP_BASE+".v4l.exp");

        /* Append optional args */
        if(v4l_gain != null && userArgs.indexOf("-v4l_gain") == -1) {
            argList.addElement("-v4l_gain");
            argList.addElement(v4l_gain);
        }
        if(v4l_r != null && userArgs.indexOf("-v4l_r") == -1) {
            argList.addElement("-v4l_r");
            argList.addElement(v4l_r);
        }
        if(v4l_g != null && userArgs.indexOf("-v4l_g") == -1) {
            argList.addElement("-v4l_g");
            argList.addElement(v4l_g);
        }
        if(v4l_b != null && userArgs.indexOf("-v4l_b") == -1) {
            argList.addElement("-v4l_b");
            argList.addElement(v4l_b);
        }
        if(v4l_black != null && userArgs.indexOf("-v4l_black") == -1) {
            argList.addElement("-v4l_black");
            argList.addElement(v4l_black);
        }
        if(v4l_vflip != null && userArgs.indexOf("-v4l_vflip") == -1) {
            argList.addElement("-v4l_vflip");
            argList.addElement(v4l_vflip);
        }
        if(v4l_exp != null && userArgs.indexOf("-v4l_exp") == -1) {
            argList.addElement("-v4l_exp");
            argList.addElement(v4l_exp);
        }
        return argList;
    }

    /**
     * Initialize the player; -v4l_* arguments are rejected since they must be
     * set by System properties
     * @param locator
     * @throws java.io.IOException
     */
    public synchronized void init(String locator) throws IOException {
        // Any occurrence of "-v4l_" in the locator is rejected, so these options can only come
        // from system properties via initArgs.
        if(locator.indexOf("-v4l_") != -1) {
            throw new IllegalArgumentException(
              "-v4l_* cmdline arguments must be set by System properties '"+MMEDIA_PROP_BASE+".v4l.*' - "+
                locator);
        }
        super.init(locator);
    }

    /**
     * Start player process
     * @param windowId window id passed to the player process
     * @throws IOException
     * @throws IllegalStateException
     */
    public synchronized void start(int windowId) throws IOException {
        if(this.state != STATE_INITIALIZED) {
            throw new IllegalStateException("The player is not in STATE_INITIALIZED");
        }
        if(getDebug())
          debug("[start] wid="+windowId+", uri='"+locator+"')");
        // Property-derived options precede the locator tokens in the final command line.
        Vector argList = initArgs("");
        StringTokenizer tok = new StringTokenizer(this.locator, " ,");
        while(tok.hasMoreElements()) {
            String arg = tok.nextToken().trim();
            argList.addElement(arg);
        }
        
        if(!argList.contains("-wid")) {
            argList.addElement("-wid");
            argList.addElement(""+windowId);
        }
        // The switch is read once here and used both for the launch argument and for the initial
        // videoBroadcasting value.
        boolean shutter = getShuterFlag();
        if(!argList.contains("-vo_output")) {
            argList.addElement("-vo_output");
            // An open switch launches with output "1"; a closed or missing switch launches with
            // "0".
            argList.addElement(!shutter?"0":"1");
        }
        String args[] = new String[argList.size()];
        argList.copyInto(args);

        if(getDebug()) debug("[start] Launching TerminalMonitoredProces "+argList+"");
        mProcess = new TerminalMonitoredProcess(args,
              null, READ_DELAY,
              Boolean.getBoolean("mmedia.process.runGC"),
              this);
        state = STATE_LAUNCHED;
        if(getDebug()) debug("launched!", null);

        if(this.initCommand != null) {
            if(getDebug()) debug("TX: "+this.initCommand);
            mProcess.write(this.initCommand+"\r");
        }
        // Records the launch state so the monitor only sends a command when the switch differs
        // from what the process was started with.
        videoBroadcasting = shutter;
        mProcess.skipLines(WAIT_TIME_INIT);
        
        // A non-null reference means a previous monitor has not yet cleared it in run's finally
        // block or in cleanup.
        if(switchMonitorThread != null) {
            throw new IllegalStateException("SwitchMonitor thread is still running!");
        }
        state = STATE_RUNNING;
        // The monitor is a minimum-priority daemon thread, so it never keeps the JVM alive.
        if(SWITCH_CHECK_TIMEOUT > 10) {
            switchMonitorThread = new Thread(this, "[AixServer Switch Monitor]");
            switchMonitorThread.setPriority(Thread.MIN_PRIORITY);
            switchMonitorThread.setDaemon(true);
            switchMonitorThread.start();
            if(getDebug()) debug("Started "+switchMonitorThread.getName()+
                  " thread with timeout "+SWITCH_CHECK_TIMEOUT, null);
        }
        if(getDebug()) debug("Started!", null);
    }
    /**
     * Per instance, so each server's monitor compares against its own process's output.
     */
    private boolean videoBroadcasting = true;

    /**
     * Loops until cleanup clears monitorRunning or mProcess becomes null. On each change, it calls
     * setVideoBroadcast and records the new value whatever the response. An interrupt during sleep
     * ends the thread immediately.
     */
    public void run() {
        if(getDebug()) debug("[switchMonitor] Thread running");
        try {
            monitorRunning = true;
            while(monitorRunning && mProcess != null) {
                boolean shutter = getShuterFlag();
                if(videoBroadcasting != shutter) {
                    setVideoBroadcast(shutter);
                    videoBroadcasting = shutter;
                }
                try {
                    Thread.sleep(SWITCH_CHECK_TIMEOUT);
                } catch(InterruptedException e) {
                    //ok
                    return;
                }
            }
        } finally {
            if(getDebug()) debug("[switchMonitor] Thread finished!");                
            // Clearing the reference lets a later start create a new monitor.
            switchMonitorThread = null;
        }
    }
    /**
     * Per instance, so each server's monitor has its own flag.
     */
    private volatile boolean monitorRunning;

    protected void cleanup() {
        // Clearing the flag stops the loop at its next check, and the interrupt wakes it from
        // sleep. The field is copied first because run's finally may null it concurrently.
        monitorRunning = false;
        Thread monitor = switchMonitorThread;
        if(monitor != null) {
            monitor.interrupt();
            try {
                // Waits at most one second for the monitor to finish before the inherited cleanup
                // runs.
                monitor.join(1000);
            } catch(InterruptedException e) {}
            switchMonitorThread = null;
        }
        super.cleanup();
    }

    // ********************* TerminalMonitoredProcessCallback *********************
    /**
     * Called when the player resources have been deallocated
     */
    public final void onClose(MonitoredProcess process) {
        if(getDebug()) debug("Process closed.", null);
        // Closing the process runs this class's cleanup, which stops the monitor thread first.
        cleanup();
    }

    /**
     * Out handler has not been terminated. We try to Kill the process.
     */
    public final void onCloseHang(MonitoredProcess process) {
        error("Process hanged up, terminate failed!", null);
        // Used when the output handler did not terminate; runs the external kill command.
        killHungProcess(KILL_CMD);
    }

    /**
     * Process error line has been read
     * @param line
     */
    public final void onErrLine(String line, TerminalMonitoredProcess process) {
      // Error lines are only logged here; no line triggers a shutdown.
      if(getDebug()) debug("RE: "+line, null);
    }

    public final void onOutLine(String line, TerminalMonitoredProcess process) {
      if(getDebug()) debug("RX: "+line, null);
      handleIO(line);
    }

    public boolean snapshot(String filename) {
        String cmd = "snapshot "+filename;
        String res = sendCommand(cmd, "snapshot ", true);
        // Succeeds only when the echoed response is exactly "snapshot 1".
        return "snapshot 1".equals(res);
    }

    public boolean setVideoBroadcast(boolean b) {
        String cmd = b?"vo_output 1":"vo_output 0";
        String res = sendCommand(cmd, "vo_output ", true);
        // Any non-null response counts as success, whatever its content.
        return (res != null);
    }

    public boolean getShuterFlag() {
        // A missing file reads as closed, so video output is launched as "0".
        if(!switchFile.exists()) return false;

        FileInputStream is = null;
        try {
            is = new FileInputStream(SHUTTER_SWITCH);
            int res = is.read();
            // Only the first byte is examined. An empty file gives -1, which never matches, so it
            // reads as closed.
            return res == SWITCH_OPEN_VALUE;
        } catch(IOException ex) {
            if(getDebug()) debug("Error accessing "+SHUTTER_SWITCH);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ex1) {
                }
            }
        }
        // Reached only after an IOException, which also reads as closed.
        return false;
    }
    public int getPlaybackLevel() {
        // Playback level monitoring is not available for the server, so -1 is always returned.
        return -1;
    }
}
