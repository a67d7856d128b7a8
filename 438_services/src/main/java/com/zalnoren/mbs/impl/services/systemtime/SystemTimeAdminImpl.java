package com.zalnoren.mbs.impl.services.systemtime;

import com.zalnoren.mbs.services.systemtime.SystemTimeAdmin;
import com.zalnoren.mbs.services.systemtime.SystemTimeEvent;
import com.zalnoren.mbs.services.systemtime.SystemTimeException;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * <p>Implementation of the System Time Admin Service. Executes <code>date</code>
 * and <code>hwclock</code> (on Linux) and <code>date</code> and <code>time</code>
 * (on Windows).</p>
 */
class SystemTimeAdminImpl implements SystemTimeAdmin {
  
  private static final String[] WINDOWS_DATE = new String[] {
    "cmd", "/C", "date", "%MM-dd-yy"
  };
  private static final String[] WINDOWS_TIME = new String[] {
    "cmd", "/C", "time", "%HH:mm:ss"
  };

  /**
   * Windows is detected by the backslash file separator; every other system takes the configured
   * date command path.
   */
  private final boolean isWindows = File.separatorChar == '\\';

  private final TimeConfiguration config;
  
  private ServiceTracker<EventAdmin,EventAdmin> eventAdminTracker;
  private Long oldTime;

  SystemTimeAdminImpl(TimeConfiguration pConfig, ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker, Long oldTime) {
    config = pConfig;
    this.eventAdminTracker = eventAdminTracker;
    this.oldTime = oldTime;
  }

  /**
   * Posts the event only after the command succeeds, since exec throws on failure; its old time is
   * the time read just before the change.
   */
  public void setCurrentTimeMillis(long millis) throws SystemTimeException {
    oldTime = new Long(System.currentTimeMillis());
    if (isWindows) {
      // on Windows the 'time' command is called first and then 'date'
      exec(WINDOWS_TIME, millis);
      exec(WINDOWS_DATE, millis);
      EventAdmin eventAdmin = eventAdminTracker.getService();
      if (null != eventAdmin) {
        eventAdmin.postEvent(new  SystemTimeEvent(millis, oldTime));
      }
      return;
    }
    // on other systems the configured 'date' command is called
    exec(config.linuxDateSyntax(), millis);
    EventAdmin eventAdmin = eventAdminTracker.getService();
    if (null != eventAdmin) {
      eventAdmin.postEvent(new SystemTimeEvent(millis, oldTime));
    }
  }

  public void syncHardwareClock() throws SystemTimeException {
    // Does nothing on Windows and throws no error.
    if (isWindows) return;
    exec(config.linuxHwclockSyntax(), System.currentTimeMillis());
  }

  /**
   * Elements beginning with '%' are replaced by the time 'now' formatted with the rest of the
   * element as a SimpleDateFormat pattern, e.g. "%HH:mm:ss" becomes "14:05:09".
   */
  private void exec(String[] command, long now) throws SystemTimeException {
    // work on a copy so the '%' templates stay intact for later calls
    if (command != null) {
      command = command.clone();
    }
    for (int i = 0; command != null && i < command.length; i++) {
      String cmd = command[i];
      // An empty element would throw StringIndexOutOfBoundsException here.
      if (cmd.charAt(0) == '%') {
        cmd = cmd.substring(1);
        SimpleDateFormat format = new SimpleDateFormat(cmd);
        command[i] = format.format(new Date(now));
      }
    }

    TerminalMonitoredProcess process = null;
    try {
      process = new TerminalMonitoredProcess(command, null, null, 1000, false, null);
      // A nonzero exit value is raised as an exception so callers never post an event for a failed
      // change.
      int exitValue = process.waitFor(3000);
      if (exitValue != 0) {
        throw new SystemTimeException("System time exec failed with code:" 
                                      + exitValue);
      }
    } catch (IOException e) {
      throw new SystemTimeException(e);
    } catch (InterruptedException e) {
      throw new SystemTimeException(e);
    } finally {
      if (null != process) {
        // Runs on every path, including timeouts and failures, so no child process is left
        // running.
        process.destroy();
      }
    }
  }
}
