package com.zalnoren.mbs.impl.services.media.players.aix;

import com.zalnoren.mbs.services.media.EventPlugin;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.control.AdvancedCommandsControl;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Common behavior of the bjeclient/bjeserver players
 */
public abstract class CommonPlayer implements AixPlayer, com.zalnoren.mbs.services.media.EventPlugin {

  /**
   * Time to wait for Aix player initialization in ms.
   */
  protected final int WAIT_TIME_INIT = Integer.getInteger("mmedia.aix.initTimeout", 1000).intValue();
  /**
   * Time to wait for Aix player command response.
   */
  protected final int WAIT_TIME = Integer.getInteger("mmedia.aix.cmdTimeout", 3000).intValue();
  /**
   * Delay for Aix player status commands execution.
   */
  protected final int CMD_DELAY = Integer.getInteger("mmedia.aix.cmdDelay", 250).intValue();  
  
  protected final int READ_DELAY = Integer.getInteger("mmedia.aix.readDelay", 10).intValue();
    
  /**
   * Maximum number of consecutive error from Process before it is destroyed.
   */
  protected final int MAX_ERROR_COUNT = Integer.getInteger("mmedia.aix.maxErrors", -1).intValue();

  private final static boolean DEBUG_IO = Boolean.getBoolean("mmedia.aix.io.verbose");

  /** counter of error after aixClient status question */
  protected int errorCount = -1;

  protected String processPath;

  protected TerminalMonitoredProcess mProcess;
    
  protected int state;

  /**
   * Locator part of the init URI, without the protocol
   */
  protected String locator;

  protected com.zalnoren.util.ref.Log log;

  EventSender eventSender;

  //-------[ polling support ]--------------
  /**
   * Lock for sync the command/response IO
   */
  protected final Object ioSync = new Object();

  protected String lastLine;

  /**
   * Max wait response in ms. if <0 fire&forget-mode.
   */
  protected long waitResponse = -1;

  protected boolean cmdOn;

  protected String initCommand;
  
  // Common prefix for all logging operations
  private final String logHeader; 
  
  private Object customSynch = new Object();

  /**
   * Common initialization for the NativePlayer
   * @param logHeader : String -
   * @param processPath : String -
   * @param log : com.zalnoren.util.ref.Log - 
   * @param initCommand : String - 
   */
  public CommonPlayer(String logHeader, String processPath,
      com.zalnoren.util.ref.Log log, String initCommand) {
    // Starts in state 0, the only state from which init() is accepted.
    state = 0;
    this.logHeader = logHeader;
    if (processPath == null) {
      throw new NullPointerException("Path to Aix executable is null");
    }
    if (log == null) {
      throw new NullPointerException("Log is null");
    }
    this.log = log;

    this.processPath = processPath;
    this.initCommand = initCommand;
  }

  public synchronized void init(String uri) throws IOException{
    if (state != 0) {
          throw new IllegalStateException("The player is not in STATE_INITIAL");
      }
    // Only the text after the first "://" is kept as the locator; a URI without it is rejected and
    // the state stays 0.
    int proto_ind = uri.indexOf("://");
      if (proto_ind == -1) {
          throw new IOException("Missing player protocol! - " + uri);
      }
    
      locator = uri.substring(proto_ind + 3);        
      // State 1 marks a parsed locator; isRunning() and pause() only act on states 3 and 4.
      state = 1;
  }
  
  /**
   * Running means started or paused with a live process handle; any other state reports false.
   */
  public synchronized boolean isRunning() {
    switch (state) {
      case 3:
      case 4:
        return mProcess != null;
      default:
        return false;
    }
  }

  public int getState() {
    return state;
  }

  public synchronized boolean isPaused() {
    return state == 4;
  }

  /**
   * Toggle pause/start
   */
  public synchronized void pause() {
    // States 3 and 4 toggle into each other; any other state throws without a change.
    switch (state) {
      case 3:
        state = 4;
        break;
      case 4:
        state = 3;
        break;
      default:
        throw new IllegalStateException("The player is not started or already closed (" + state +")");
    }
  }

  public void quit() {
    // The handle is captured first because cmd() may destroy the process on failure, and
    // onCloseHang must still get the original process.
    MonitoredProcess myProcess = mProcess;
    try {
      // Sent without waiting for a reply, so cmd() only blocks for CMD_DELAY; a failure here is
      // logged and shutdown continues.
      cmd("quit", false);
    } catch (Throwable t) {
      if (getDebug()) {
        debug("quit error", t);
      }
    }

    try {
      if (mProcess != null) {
        // Integer.MIN_VALUE from destroy is treated as a failed destroy; onCloseHang still runs
        // through the finally block.
        if (Integer.MIN_VALUE == mProcess.destroy(1000)) {
          throw new RuntimeException("Process destroy failed!");
        }
      }
    } finally {
      if (getDebug()) {
        debug("[quit] executing: onCloseHang ...");
      }
      onCloseHang(myProcess);
    }
  }

  /** @param mp MonitoredProcess */
  abstract void onCloseHang(MonitoredProcess mp);

  protected void cleanup() {
    if (getDebug()) {
    	debug("cleanup() set STATE_CLOSED / old="+state);
    }
    // State 5 is set before the process is torn down and before "closed" is sent, so listeners
    // already see the closed state.
    state = 5;
    if (mProcess != null) {
      if (mProcess.isRunning()) {
        mProcess.destroy(1000);
      }
      mProcess = null;
    }

    if (eventSender != null) {      
      if (getDebug()) {
        debug("cleanup() eventSender.sendEvent(CLOSED) "+state);
      }
      // The owner clears eventSender before quit() during deallocation, so cleanup does not send
      // "closed" back into a deallocation that is already running.
      eventSender.sendEvent("closed", null);
    } else {
      if (getDebug()) {
        debug("cleanup() eventSender is NULL!");
      }    
    }
  }

  /**
   * @param killCmd String
   */
  protected void killHungProcess(String killCmd) {
    if (killCmd != null) {
      // The command is split on single spaces only, so arguments that contain spaces cannot be
      // passed.
      Thread.yield();
      error("Process hang! Forcing termination using " + killCmd, null);
      try {
        java.util.StringTokenizer st = new java.util.StringTokenizer(killCmd, " ");
        String[] cmd = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
          cmd[i++] = st.nextToken();
        }
        new MonitoredProcess(cmd, 1000L, false,null);
      } catch (Throwable e) {
        error("Failed to kill AixPlayer mProcess", e);
      }
    } else {
      error("Process hang but no external KILL command was set", null);
    }
  }

  /**
   * @param eventSender receiver of the player events
   */
  public void setEventSender(EventSender eventSender) {
    this.eventSender = eventSender;
  }

  abstract public int getPlaybackLevel();

  
  /**
   * Sends Aix native process command and returns the response String.
   *
   * @param cmd
   *          String
   * @param wait
   *          boolean
   * @return String value, NULL if no response/error ocured
   */
  protected String cmd(String cmd, boolean wait) {
    if (mProcess == null) {
      throw new RuntimeException("No Player");
    }
    String ret = null;
    if (getDebug()) {
      debug("TX: " + cmd);      
    }
    try {
      synchronized (ioSync) {
        cmdOn = true;
        lastLine = null;
        mProcess.write(cmd + "\r", -1);
        // The wait happens only after the write, so a reply is caught only because handleIO needs
        // ioSync, which wait() releases. With wait=false the call still pauses CMD_DELAY (250 ms
        // by default) unless that is zero or below.
        waitResponse = wait ? WAIT_TIME : CMD_DELAY;
        if (waitResponse > 0) {
          swait(ioSync, waitResponse);         
          ret = lastLine;
          // Wakes handleIO, which waits on ioSync after handing over a line, so the reader thread
          // continues.
          ioSync.notifyAll();
        }
      }
    } catch (Throwable t) {
      if (getDebug()) {
        debug("TX: " + cmd + "failed!", t);
      }
      if (mProcess != null) { 
        // Any write or wait failure destroys the process, and the caller gets null.
        mProcess.destroy(1000);
      }
    }
    return ret;
  }

  protected final String cmd(String cmd, String expectedPrefix) {
    String result = cmd(cmd, true);
    if (result == null) {
      // errorCount starts at -1, so the first missing reply only lifts it to 0 and returns
      // RESULT_EROR. Later consecutive misses throw. With the default MAX_ERROR_COUNT of -1 the
      // process is never destroyed here.
      errorCount++;      
      if (errorCount > 0) {
    	if (MAX_ERROR_COUNT > 0 && errorCount >= MAX_ERROR_COUNT)  {
          log.warning("[AixPlayer] Process hanged. Trying to kill the process", null);
          if (mProcess != null) { 
            mProcess.destroy(1000);
          }
    	}	    
        throw new IllegalArgumentException("Cannot get '" + cmd + "' response for reasonable time, error #"+errorCount);
      }
      return AdvancedCommandsControl.RESULT_EROR;
    } else {
      // Any reply resets the miss count, so the first miss after a reply throws straight away.
      errorCount = 0;
    }
    if (result.startsWith(expectedPrefix)) {
      result = result.substring(expectedPrefix.length());
      // Returns the text after the prefix with single quotes stripped at both ends. For example
      // "ping 'ok'" with prefix "ping " gives "ok", and "''" gives "".
      if (result.length() == 0 || result.equals("''")) {
        return "";
      }
      int ch = result.charAt(0);
      while (ch == '\'') {
        result = result.substring(1);
        if (result.length() > 0) {
          ch = result.charAt(0);
        }
      }
      ch = result.charAt(result.length() - 1);
      while (ch == '\'') {
        result = result.substring(0, result.length() - 1);
        ch = result.charAt(result.length() - 1);
      }
      return result;
    } else {
      throw new IllegalArgumentException("Error, expecting prefix '"
                                         + expectedPrefix + "' got '" + result + "'");
    }
  }
  
  /**
   * Returns false if interrupted. A timeout and a notify both return true, so callers tell them
   * apart only through lastLine.
   */
  private final static boolean swait(Object sync, long time) {
	synchronized (sync) {
	  try {
        sync.wait(time);
        return true;
      } catch (InterruptedException e) {
          return false;
      }
	}
   }

  /**
   * @param line
   */
  void handleIO(String line) {
    // Lines of one character, lines starting with '[', and lines outside a pending command are
    // ignored. Only the first reply per command is kept, because cmdOn is cleared.
    if (line.length() > 1 && cmdOn && line.charAt(0) != '[') {
      synchronized (ioSync) {
        lastLine = line;
        if (DEBUG_IO) {
          if (getDebug()) {
            debug("[handleIO] Setting lastLine='" +line+"'");
          }
        }
        ioSync.notifyAll();
        cmdOn = false;       
        if (waitResponse > 0) {    
          // Holds the reader thread until cmd() collects the line and notifies, or until
          // waitResponse expires.
          swait(ioSync, waitResponse);
        }
      }
    } else {
      if (DEBUG_IO) {
        if (getDebug()) {
          debug("[handleIO] SKIPPED Line='" +line+"' cmdOn="+cmdOn);
        }
      }
    }
  }

  /**
   * Sends an Advanced Command. <br>
   * Note, the AdvancedCommandsControl.asyncCommand may not return a result.
   * @param command String command name
   * @param wait if true blocks until the command result is sent by bjeclient
   * @return String representing result of the command or
   * "Error" in case of no respons
   */
  public String sendCommand(String command, String expectedPrefix, boolean wait) {
  	// customSynch lets only one advanced command, ping or video command have a request and reply
  	// exchange at a time.
  	synchronized (customSynch) {
  		if(expectedPrefix != null) {
  			String res = cmd(command, expectedPrefix);
  			return res;
  		} else {
  			return cmd(command, wait);
  		}
  	}
  }
	
  /**
   * Sends ping command to the bjeclient. 
   * @return String the pong of the bjeclient or null if the player is not running
   */
  public String ping() {
    synchronized (customSynch) {
      if(!isRunning()) {
        return null;
      }
      // The reply must start with "ping "; any other reply throws IllegalArgumentException.
      String reply = cmd("ping", "ping ");
      return reply;
    }
  }
 
  /**
   * Sends the vo_hide command to the bjeclient; the enabled flag is not used.
   * @param enabled boolean
   * @return false if the player is not running, otherwise whether a reply was received
   */
  public boolean setVideoOutout(boolean enabled) {
  	synchronized (customSynch) {
  		if(!isRunning()) {
  			return false;
  		}
  		String reply = cmd("vo_hide ", "vo_hide ");
  		return reply != null;
  	}
  }  

  public boolean getDebug() {
  	return log.getDebug();
  }

  public void debug(String msg) {
  	log.debug(this.logHeader + msg, null);
  }
  
  public void debug(String msg, Throwable t) {
  	log.debug(this.logHeader + msg, t);
  }
  
  void error(String msg, Throwable t) {
   log.error(this.logHeader + msg, t);
  }
}
