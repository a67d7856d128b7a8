package com.hg.osgi.fwk.services.datetime.impl;

import com.hg.osgi.fwk.services.datetime.exception.SysUtilException;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.zalnoren.util.process.MonitoredProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers some utility capabilities to execute system command in order to extract system-specific properties.
 */
public class SysUtil {

    private static final String COMMAND = "Command";
    private static final String CAUSE = " - Cause : ";
    /**
     * Output accumulates across every simpleExec call on this instance and is never cleared, so
     * reuse one instance only when the combined output is wanted.
     */
    private final StringBuilder sysOut = new StringBuilder();
    private static final String EXCEPTION_MSG = " and msg : ";
    private static final String PB_EXECUTING_CMD = "Problem executing command : ";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Preconditions preconditions = Preconditions.getInstance();


    /**
     * Execute the command passed as argument using a dedicated process. Registers any return value
     * in order to check correct execution. Optionally allows to store the output stream of the process.
     * @param command   the command with possible parameters to be executed
     * @param storeOutStream    flag to indicate wether the output stream of the
     *                          execution must be stored or rejected.
     * @return  true if the command completed with a zero exit code.
     * @throws SysUtilException in case something prevented from correctly execute the command passed as
     * argument, or if the process ended with a non-zero exit code.
     */
    public boolean simpleExec(final String[] command, final boolean storeOutStream)
            throws SysUtilException {

        // A null or empty command array is rejected before any process is started.
        preconditions
                .checkNotNull(COMMAND, command)
                .checkMinLength(COMMAND,command,1);
        try {
            MonitoredProcess process = new MonitoredProcess(command, 100L, true, null);
            if (storeOutStream) {
                // The output is drained before waitFor, so a process that writes a lot cannot
                // block on a full pipe while this thread waits for it to exit.
                storeOutStream(process);
            }
            int returnValue = process.waitFor();
            // A non-zero exit is reported by throwing, so this method never returns false.
            if (returnValue != 0) {
                throw new SysUtilException("The process ended in error when executing the command "
                    + Arrays.toString(command));
            } else {
                return true;
            }
        } catch (IOException | InterruptedException e) {
            logger.error(PB_EXECUTING_CMD + Arrays.toString(command));
            // The original exception is kept as the cause of the thrown one; the interrupt status
            // of the thread is not restored here.
            throw new SysUtilException(PB_EXECUTING_CMD + Arrays.toString(command) + CAUSE + e.getCause()
                    + EXCEPTION_MSG + e.getMessage(), e);
        }
    }

    /**
     * Getter for the content of the output stream of the execution of native commands.
     * @return the content of the output stream of the local process.
     */
    public String getSysOut() {
        return sysOut.toString();
    }

    private void storeOutStream(final Process process) {
        // Reading continues until end of stream, which normally comes when the process closes its
        // output, so this call blocks until then.
        try (BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getInputStream()));){
            String line;
            while ((line = outStream.readLine()) != null) {
                sysOut.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            // A read failure is only logged, so the caller still waits for the exit code and
            // sysOut may hold partial output.
            logger.error("Unable to open output stream for command", e);
        }
    }
}
