package com.zalnoren.mbs.impl.services.util.systemtime;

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
 * 
 * @see SystemTimeAdmin
 */
class SystemTimeAdminImpl implements SystemTimeAdmin {
    /**
     * On windows we need to handle date and time separately.
     */
    private static final String[] WINDOWS_DATE = new String[] { "cmd", "/C", "date",
        "%MM-dd-yy" };
    /**
     * A leading '%' marks a SimpleDateFormat pattern that exec() replaces with the formatted
     * target time.
     */
    private static final String[] WINDOWS_TIME = new String[] { "cmd", "/C", "time",
        "%HH:mm:ss" };
    
    /**
     * The platform is detected from the path separator, not the OS name.
     */
    private final boolean isWindows = File.separatorChar == '\\';
    private final TimeConfiguration config;
    private ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker;
    /**
     * The event's previous time: the time read just before the last change.
     */
    private Long oldTime;

    SystemTimeAdminImpl(TimeConfiguration pConfig, ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker, Long oldTime) {
        config = pConfig;
        this.eventAdminTracker = eventAdminTracker;
        this.oldTime = oldTime;
    }

    public void setCurrentTimeMillis(final long millis) throws SystemTimeException {
        this.oldTime = new Long(System.currentTimeMillis());
        if (isWindows) {
            // Time is set before date; both commands run on one instant, so a set time near
            // midnight relies on that order.
            exec(WINDOWS_TIME, millis);
            exec(WINDOWS_DATE, millis);
            EventAdmin eventAdmin = eventAdminTracker.getService();
            if (null != eventAdmin) {
                eventAdmin.postEvent(new SystemTimeEvent(millis, oldTime.longValue()));
            }
            return;
        }
        // A null or empty configured array is not rejected here; exec loops over nothing.
        exec(config.linuxDateSyntax(), millis);
        EventAdmin eventAdmin = eventAdminTracker.getService();
        if (null != eventAdmin) {
            eventAdmin.postEvent(new SystemTimeEvent(millis, oldTime.longValue()));
        }
    }

    /**
     * A no-op on Windows, where there is no hwclock command.
     */
    public void syncHardwareClock() throws SystemTimeException {
        if (isWindows) {
            return;
        }
        exec(config.linuxHwclockSyntax(), System.currentTimeMillis());
    }

    private void exec(String[] command, long now) throws SystemTimeException {
        // Work on a copy so the '%' templates stay intact for later calls:
        if (command != null) {
            // Without the copy, the first call would overwrite the '%' patterns in the static
            // array or configuration array. A single element is a whole command line whose
            // arguments are joined by '|', as the defaults are.
            command = command.length == 1 ? command[0].split("\\|") : command.clone();
        }
        for (int i = 0; command != null && i < command.length; i++) {
            String cmd = command[i];
            // Throws on an empty element because charAt(0) is called unchecked.
            if (cmd.charAt(0) == '%') {
                cmd = cmd.substring(1);
                SimpleDateFormat format = new SimpleDateFormat(cmd);
                command[i] = format.format(new Date(now));
            }
        }

        TerminalMonitoredProcess process = null;
        try {
            process = new TerminalMonitoredProcess(command, 1000, false, null);
            // A non-zero exit becomes a SystemTimeException; destroy() in finally always ends the
            // process.
            int exitValue = process.waitFor(3000);
            if (exitValue != 0) {
                throw new SystemTimeException("System time exec failed with code:" + exitValue);
            }
        } catch (IOException e) {
            throw new SystemTimeException(e);
        } catch (InterruptedException e) {
            throw new SystemTimeException(e);
        } finally {
            if (null != process) {
                process.destroy();
            }
        }
    }


}
