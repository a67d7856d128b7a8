/*
 * Base callback for TerminalMonitoredProcess that ignores output and close events but remembers
 * the latest stderr line, which callers read through getErrorMsg after the process ends to decide
 * whether it failed.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.handlers;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

/**
 * Base terminal callback; keeps the last error line of the process.
 *
 */
public class TerminalHandler implements TerminalMonitoredProcessCallback {
    protected String errorMessage = null;

    public String getErrorMsg() {
        return errorMessage;
    }

    /**
     * Final, so the line is recorded before the subclass hook runs; getErrorMsg stays null while
     * no stderr output has been seen.
     */
    public final void onErrLine(String line, TerminalMonitoredProcess monitoredProc) {
        errorMessage = line;
        onErrorLine(line, monitoredProc);
    }

    public void onErrorLine(String line, TerminalMonitoredProcess monitoredProc) {

    }

    public void onOutLine(String line, TerminalMonitoredProcess monitoredProc) {

    }

    public void onClose(MonitoredProcess monitoredProc) {

    }

    public void onCloseHang(MonitoredProcess monitoredProc) {

    }
} //TerminalHandler
