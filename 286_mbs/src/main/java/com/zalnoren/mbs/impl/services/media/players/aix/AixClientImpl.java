/*
 * Launches an external player process for a locator and drives it through the AixPlayer states,
 * feeding its output lines back through the TerminalMonitoredProcessCallback methods. start builds
 * the command line from processPath, the locator, a window id and an optional sound-monitor
 * interval. It then moves the state from STATE_INITIALIZED to STATE_LAUNCHED to STATE_RUNNING.
 * pause toggles between RUNNING and PAUSED by sending vo_hide commands. The process callbacks
 * route stdout to handleIO, watch stderr for a fatal marker, and clean up or force-kill when the
 * process closes or hangs.
 */
package com.zalnoren.mbs.impl.services.media.players.aix;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class AixClientImpl extends CommonPlayer
    implements AixPlayer, TerminalMonitoredProcessCallback {


    /**
     * Shell command used by onCloseHang to kill a hung player; the system property overrides the
     * default.
     */
    static final String KILL_CMD = System.getProperty("mmedia.aixplayer.killcmd", "killall -9 bjeclient");
    private static final String MONITOR_LEVEL_PROP
        = "mmedia.aixplayer.sndmonitor";
    /**
     * Level of playback's volume. Set to -1 when playback level is not yet
     * obtained or when the monitoring is disabled
     */
    public int playbackLevel = -1;

    /**
     * Re-read from the system property on each start; a value above zero enables -sndmon and
     * changes how many startup lines are skipped.
     */
    private int monitor_timeout;

    public AixClientImpl(String processPath, Log log, String initCommand) {
        super("[Aix] ", processPath, log, initCommand);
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
        if(getDebug()) debug("createProcess(wid="+Integer.toHexString(windowId)+", uri='"+this.locator+"')", null);

        Vector argList = new Vector(7);

        // processPath and locator are joined and then split together on spaces and commas. For
        // example, "/bin/p -fs" plus "a.mpg,-loop 0" gives [/bin/p, -fs, a.mpg, -loop, 0].
        String cmdline = processPath+' '+this.locator;

        // Split string in array of tokens
        StringTokenizer tok = new StringTokenizer(cmdline, " ,");
        while(tok.hasMoreElements()) {
            String arg = tok.nextToken().trim(); 
            argList.addElement(arg);
        }
        
        // -wid is appended only if no token already equals it, so a locator carrying its own -wid
        // overrides windowId. The id goes out in decimal (0x2a becomes "42") even though the debug
        // line prints hex.
        if(!argList.contains("-wid")) {
            argList.addElement("-wid");
            argList.addElement(""+windowId);
        }
        // Yields 0 when the property is absent or not an integer, which leaves sound monitoring
        // off.
        monitor_timeout = Integer.getInteger(MONITOR_LEVEL_PROP, 0).intValue();
        if(monitor_timeout > 0) {
            if(!argList.contains("-sndmon")) {
                argList.addElement("-sndmon");
                argList.addElement(Integer.toString(monitor_timeout));
            }
        }
        String args[] = new String[argList.size()];
        argList.copyInto(args);

        if(getDebug()) debug("Launching: "+argList, null);
        mProcess = new TerminalMonitoredProcess(args,
              null, READ_DELAY,
              Boolean.getBoolean("mmedia.process.runGC"),
              this);
        state = STATE_LAUNCHED;
        if(getDebug()) debug("launched!", null);

        if(this.initCommand != null) {
            if(getDebug()) debug("TX: "+this.initCommand, null);
            // The init command is terminated with a carriage return before being written to the
            // process.
            mProcess.write(this.initCommand+"\r");
        }
        // Blocks until startup output has been consumed: 50 lines when sound monitoring is on,
        // otherwise WAIT_TIME_INIT. The state only becomes RUNNING afterwards.
        mProcess.skipLines(monitor_timeout>0?50:WAIT_TIME_INIT);
        state = STATE_RUNNING;
        if(getDebug()) debug("Started!", null);
    }

    public int getPlaybackLevel() {
        return playbackLevel;
    }

    /**
     * Toggles rather than only pausing. The state is switched before the command is sent, and any
     * state other than RUNNING or PAUSED throws.
     */
    public synchronized void pause() {
        switch(this.state) {
            case STATE_RUNNING: {
                state = STATE_PAUSED;
                cmd("vo_hide 1", "vo_hide ");
                break;
            }
            case STATE_PAUSED: {
                state = STATE_RUNNING;
                cmd("vo_hide 0", "vo_hide ");
                break;
            }
            default: {
                throw new IllegalStateException("The player is not started or already closed ("+this.state+")");
            }
        }
    }

    // ********************* TerminalMonitoredProcessCallback *********************
    /**
     * Called when the player resources have been deallocated
     */
    public final void onClose(MonitoredProcess process) {
        if(getDebug()) debug("Process closed.", null);
        // Closing the process releases player resources through cleanup.
        cleanup();        
    }

    /**
     * Out handler has not been terminated. We try to Kill the process.
     */
    public final void onCloseHang(MonitoredProcess process) {
        log.error("Process hanged up, terminate failed!", null);
        // Used when the output handler did not terminate; falls back to running the external kill
        // command.
        killHungProcess(KILL_CMD);
    }

    /**
     * Process error line has been read
     * @param line
     */
    public final void onErrLine(String line, TerminalMonitoredProcess process) {
      if(getDebug()) debug("RE: "+line, null);
      // An error line containing "[tbd]" is treated as fatal and the process is destroyed with a
      // 1000 argument.
      if(line.indexOf("[tbd]") != -1) {
          log.error("Detected fatal error, exitting", null);
          ((MonitoredProcess)process).destroy(1000);
      }
    }

    public final void onOutLine(String line, TerminalMonitoredProcess process) {
      if(getDebug()) debug("RX: "+line, null);
      // Every stdout line is passed to handleIO.
      handleIO(line);
    }
}
