package com.zalnoren.mprm.gateway.impl.systemagent.handlers;

import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.util.Vector;

/**
 * Monitor the processes directory for tracking new processes.
 *
 */
public class TerminalProcessesPIDHandler extends TerminalHandler {
    private Vector processPIDs = new Vector(20);

    public Vector getProcessPIDs() {
        return processPIDs;
    }

    /**
     * Listing /proc also prints non-numeric entries such as "self" or "cpuinfo"; only lines that
     * parse as integers are kept as PIDs.
     */
    public void onOutLine(String line, TerminalMonitoredProcess monitoredProc) {
        // check if the line is a number
        String trimedLine = line.trim();
        try {
            // The parse is only a check; the trimmed text is what gets stored.
            Integer.parseInt(trimedLine);
            // PID - store it in the vector
            processPIDs.addElement(trimedLine);
        }
        catch (NumberFormatException ex) {
            // supposedly not a pid
        }
    }
} //TerminalProcessesPIDHandler
