package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.hg.osgi.fwk.cameras.transcoder.gstreamer.exception.ExecutableNotFoundException;
import com.zalnoren.util.process.MonitoredProcess;

/**
 * Used to check if the executable can be used by the transcoder or not.<br>
 * <BR>
 */
final class ProcessCheck {

    /**
     * Version argument.
     */
    private static final String VERSION = "-version";

    /**
     * The monitored process instance.
     */
    MonitoredProcess process = null;

    /**
     * The content of the result of the process instance.
     */
    StringBuilder sb = new StringBuilder();

    /**
     * The boolean used to know the status of the process.
     */
    boolean ok = false;

    /**
     * The constructor used to check the executable.
     * 
     * @param path
     *            local path of the executable.
     * @throws ExecutableNotFoundException
     *             Exception thrown when the executable path is wrong.
     */
    ProcessCheck(final String path) throws ExecutableNotFoundException {

        check(path);
    }

    /**
     * Check the executable and monitor the process.
     * 
     * @param path
     *            the local path of the executable.
     * @throws ExecutableNotFoundException
     *             Exception thrown when the executable path is wrong.
     */
    private void check(final String path) throws ExecutableNotFoundException {

        String[] args = new String[] { path, VERSION };
        try {

            // The -version run has a 200 ms monitor interval, and its output is collected in sb.
            process = new GStreamerProcessCheckerMonitor(args, 200L, true, null, sb);
            // Waits at most 3 s, then destroys the process in case it is still running.
            process.waitFor(3000L);
            process.destroy();

        } catch (Exception e) {

            /*
             * No GStreamer version information!
             */
            ok = false;
            throw new ExecutableNotFoundException(e.getMessage(), e);
        }

        // Success only means the process could be started; its exit code and output are not
        // checked.
        ok = true;
    }

    /**
     * Get the content of the result of the process.
     * 
     * @return the result of the process
     */
    String getContent() {
        return sb.toString();
    }

    /**
     * Get the status of the process.
     * 
     * @return the status of the process
     */
    boolean processOK() {
        return ok;
    }

}
