/*
 * Copies each standard-output line of a monitored terminal process into a file, creating the
 * writer on the first line and flushing after every write so the file keeps up with the output.
 * onClose and onCloseHang both close the writer. A failure to open or write is stored in the
 * inherited errorMessage and not thrown, so a later stderr line can replace it.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.handlers;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the native executable output to a file
 *
 */
public abstract class TerminalFileHandler extends TerminalHandler {
    private static final String NEW_LINE = System.getProperty("line.separator");
    private String filePath = null;
    private FileWriter fileWriter = null;
    public TerminalFileHandler(String filePath) {
        this.filePath = filePath;
    }

    public void onOutLine(String line, TerminalMonitoredProcess monitoredProc) {
        try {
            if (fileWriter == null) {
                // FileWriter(String) truncates an existing file, so the file is replaced only once
                // output arrives; a process that prints nothing leaves it as it was.
                fileWriter = new FileWriter(filePath);
            }
            fileWriter.write(line + NEW_LINE);
        }
        catch (Exception ex) {
            errorMessage = "Unable to create file: " + filePath + " Exception" + ex.getMessage();
        }
        finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                }
                catch (IOException iex) {
                    iex.printStackTrace();
                }
            }
        }
    }

    public void onClose(MonitoredProcess monitoredProc) {
        close();
    }

    public void onCloseHang(MonitoredProcess monitoredProc) {
        close();
    }

    private void close() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            }
            catch (IOException ex) {
            }
        }
    }
} //TerminalFileHandler
