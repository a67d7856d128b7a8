package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.hg.osgi.fwk.cameras.transcoder.gstreamer.exception.RecordException;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcess;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcessCallback;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@code RecordWriterProcess} - controls the execution of gstreamer process to write a video stream.
 * 
 * 
 */
public class RecordWriterProcessImpl implements RecordWriterProcess, Runnable, MonitoredProcessCallback {
    
  /**
   * Service referance for logging. 
   */
    private static Log log;
    
    /**
     * Container format used.
     */
    private static final String RECORD_CONTAINER = "record.container";
    
    /**
     * Folder of the file that is being recorded.
     */
    private static final String RECORD_LOCATION = "record.location";
    
    /**
     * Name of the file.
     */
    private static final String RECORD_NAME = "record.name";
    
    /**
     * type of the stream source:
     * 'rtsp' or 'http'
     */
    private static final String URL_PROTOCOL = "url.protocol";
    
    /**
     * Username with which the authenticated access to the source should be initialized.
     */
    private static final String USER = "user";

    /**
     * Password with which the authenticated access to the source should be initialized.
     */
    private static final String PASSWORD = "password";
    
    /**
     * http constant
     */
    private static final String HTTP_PROTOCOL = "http";
    
    /**
     * rtsp constant
     */
    private static final String RTSP_PROTOCOL = "rtsp";
    
    /**
     * the SHELL command
     */
    private static final String SHELL = "/bin/sh";
    
    /**
     * The parameter of the shell
     */
    private static final String SHELL_PARAMETER = "-c";
    
    /**
     * mpeg4 container constant
     */
    private static final String MPEG4 = "mpeg4";

    /**
     * mp4 container constant
     */
    private static final String MP4 = "mp4";

    /**
     * mkv container constant
     */
    private static final String MKV = "mkv";

    /**
     * The credential separator
     */
    private static final String CREDENTIAL_SEPARATOR = "@";
    
    /**
     * the separator of the protocol
     */
    private static final String PROTOCOL_SEPARATOR = "://";
    
    /**
     * The character used as a separator
     */
    private static final int SPLITER_CHARACTER = ':';
    
    /**
     * local path of the gstreamer executable
     */
    private String executable;

    /**
     * the record source.
     */
    private String source;
    
    /**
     * the target of the recording.
     */
    private File target;
    
    /**
     * Properties of the record.
     */
    private Map<?, ?> props;
    
    private RecordWriterProcessCallback callback;

    /**
     * The record status.
     */
    private boolean running;

   /**
     * Output trancoder parameters.
     */
    private Map<String, String> processProps = null;
    
    private MonitoredProcess process;
    
    private Object lock = new Object();
   
    /**
     * GStreamer Command Line.
     */
    private String[] cmdLine = null;

    RecordWriterProcessImpl(final String pExecutable, final int pRecordType, Object pSource, final File pTarget,
            final Map<?, ?> pProps, final RecordWriterProcessCallback pCallback, Log log) {
        executable = pExecutable;
        // The source is kept as text; a null source makes run() return without starting anything.
        source = pSource == null ? null : pSource.toString(); //in order to avoid NPE
        target = pTarget;
        props = pProps;
        callback = pCallback;
        processProps = new Hashtable<String, String>();
        
        // The log is static, so every instance uses the log of the most recently created one.
        RecordWriterProcessImpl.log = log;
    }
    
    /**
     * Stop the current recording.
     */
    @Override
    public void stop() {
        // By some reason the recording process is not started
        if (!running) {
            // Before the process starts, or after it ends, stop does nothing; the pipeline cannot
            // be cancelled during setup.
            return;
        }
        //kill all gstreamer commands launched
        final List<String> args = new ArrayList<String>();
        args.add(SHELL);
        args.add(SHELL_PARAMETER);
        // single quotes are escaped so that the command line stays inside the quoted grep pattern
        args.add(String.format(GStreamerUtils.KILL_SCRIPT,
                GStreamerRecordWriter.argsToString(cmdLine).replace("'", "'\\''")));
        
        String[] killer = new String[args.size()];
        args.toArray(killer);
        
        try {
            if (cmdLine != null) {
                // If run() had not built the command line, nothing is killed, yet the process is
                // still marked stopped.
                Process killProcess = Runtime.getRuntime().exec(killer); 
                killProcess.waitFor();
            }
        } catch (IOException | InterruptedException e) {
            log.debug("Failed to properly kill the gstreamer record process", e);
            if (process != null){
                // Only on a kill failure is the monitored process destroyed, waiting up to 1000
                // ms.
                process.destroy(1000);
            }
        } 
        running = false;
    }
    
    @Override
    public void run() {
        
        if (source == null) {
            log.info("Source not defined");
            return;
        }

        final List<String> args = new ArrayList<String>();
        GStreamerUtils.setExecutable(args, executable);
        
        String user = (String) props.get(USER);
        String password = (String) props.get(PASSWORD);

        if (source.contains(CREDENTIAL_SEPARATOR)) {
            final int protocolSize = source.indexOf(PROTOCOL_SEPARATOR);
            final int credentialSize = source.indexOf(CREDENTIAL_SEPARATOR) - (protocolSize + PROTOCOL_SEPARATOR.length());
            final String credentials = source.substring(protocolSize + PROTOCOL_SEPARATOR.length(), protocolSize + PROTOCOL_SEPARATOR.length() + credentialSize);

            if (credentials.indexOf(SPLITER_CHARACTER) >= 0) {
                user = credentials.substring(0, credentials.indexOf(SPLITER_CHARACTER));

                password = credentials.substring(credentials.indexOf(SPLITER_CHARACTER) + 1, credentials.length());
            }
        }

        // "record.video.url" replaces the URL given to the source element, but protocol detection
        // and the credentials still come from source.
        final String url = props.get("record.video.url") != null ? (String) props.get("record.video.url") : source;
        
        processSourceProtocol(args, user, password, url);
        processContainer(args);

        cmdLine = new String[args.size()];
        args.toArray(cmdLine);
        
        try {
            
            process = runGStreamerProcess(cmdLine);
            // Running becomes true only after the process starts.
            running = true;
            if (callback != null) {
                callback.recordStarted(processProps);
            }
            log.info("gstreamer process started: " + process);
            
            // Blocks this recording thread until gstreamer exits, normally after the kill in
            // stop().
            int pCode = process.waitFor();
            log.debug("gstreamer process.waitFor() code: " + pCode, null);
        } catch (RecordException | InterruptedException e) {
            log.debug("Failed to run the gstreamer record process", e);
            if (running || e instanceof RecordException) {
                if (callback != null) {
                    callback.recordFailed(e);
                } 
            }          
        } finally {
            if (callback != null) {
                // recordFinished always runs here, and onClose may also call it, so callbacks can
                // get it twice.
                callback.recordFinished();
            }        
            running = false;
        }
    }

    /**
     * Argument to process the output container of the recording.
     * 
     * @param args the list of gstreamer arguments.
     */
    private void processContainer(final List<String> args) {
        final String container = (String) props.get(RECORD_CONTAINER);
        final String location = (String) props.get(RECORD_LOCATION);
        final String name = (String) props.get(RECORD_NAME);


        String destination = null;
        // Location with name takes priority over target; for location "/rec" and name "cam" with
        // mkv, the file is "/rec/cam.mkv".
        final boolean isPathAvailable = (location != null && name != null) ||
                                       (target != null && !target.getPath().isEmpty());
        final boolean isContainerCompliant = checkContainerCompliance(container);
        
        
        if (isPathAvailable && isContainerCompliant) { 
            // file location
            if (location != null && name != null) {
                // Both "mpeg4" and "mp4" produce the .mp4 extension and the MP4 muxer.
                destination = String.format("%s/%s.%s",location,name, container.equalsIgnoreCase(MKV) ? MKV : MP4);
            } else {
                destination = target.getPath();
            }
            // container
            if (container.equalsIgnoreCase(MKV)) {
                GStreamerUtils.setMkvTarget(args, destination);
            } else {
                GStreamerUtils.setMp4Target(args, destination);
            }
        } else {
            // Without a target the pipeline has no sink, but run() still starts it.
            log.info("Unknown video output container or not enough output information");
        }
    }
    
    /**
     * Check if the container used is compliant with gstreamer.
     * 
     * @param container the output container
     * 
     * @return true if it is compliant, false else.
     */
    private boolean checkContainerCompliance(final String container) {
        return container != null &&
               (container.equalsIgnoreCase(MKV) ||
                container.equalsIgnoreCase(MPEG4) ||
                container.equalsIgnoreCase(MP4));
    }
    
    /**
     * Process the input source protocol.
     * 
     * @param args the list of gstreamer arguments.
     * @param user the user used to access in case of authentication.
     * @param password the password used to access in case of authentication.
     * @param url the source Url.
     */
    private void processSourceProtocol(final List<String> args, final String user,
            final String password, final String url) {
        final String urlProtocol = (String) props.get(URL_PROTOCOL);

        // The explicit url.protocol is checked first; otherwise the source prefix decides. "https"
        // also matches the http branch.
        if ((urlProtocol != null &&
               urlProtocol.equalsIgnoreCase(HTTP_PROTOCOL)) || 
               source.toLowerCase().startsWith(HTTP_PROTOCOL)) {
            GStreamerUtils.setHttpMjpegSource(args, url, user, password);
            // HTTP MJPEG is re-encoded at bitrate 4096; the RTSP stream is already H.264 and is
            // only depayloaded.
            GStreamerUtils.setH264Encoder(args, 4096);
        } else if ((urlProtocol != null && 
                      urlProtocol.equalsIgnoreCase(RTSP_PROTOCOL)) || 
                      source.toLowerCase().startsWith(RTSP_PROTOCOL)) {
            GStreamerUtils.setRtspH264Source(args, url, user, password, false);
        } else {
            log.info("Unknown video url protocol");
        }
    }
    
    @Override
    public void onClose(MonitoredProcess process){
        log.debug("gstreamer process onClose()", null);
        // Wakes any thread waiting on the lock.
        synchronized (lock) { 
            lock.notifyAll();
        }
        if (callback != null) {
            callback.recordFinished();
        }
    }
    
    @Override
    public void onCloseHang(MonitoredProcess process){
        log.warning("gstreamer process onCloseHang()", null);
    }
    
    /**
     * Run gstreamer in separate process. Returns
     * with RecordException in case of problems.
     * 
     * @param cmdLine the command line
     * 
     * @throws RecordException if problems occur within the recording process 
     */
    private MonitoredProcess runGStreamerProcess(final String[] cmdLine)
            throws RecordException {
      log.info("run gstreamer process with params: "
          + hideCredentials(cmdLine));
      try {
        // The monitor interval is 1000 ms, and this object receives the close callbacks.
        return new RecordWriterProcessMonitor(cmdLine, 1000L, false, this, log);
      } catch (final IOException e) {
        throw new RecordException(e.getMessage(), e);
      }
    }

    /**
     * Build a printable command line where passwords are masked.
     * 
     * @param cmdLine the command line
     * 
     * @return the command line without the credentials.
     */
    private static String hideCredentials(final String[] cmdLine) {
      String[] masked = new String[cmdLine.length];
      for (int i = 0; i < cmdLine.length; i++) {
        masked[i] = cmdLine[i].startsWith("user-pw=") ? "user-pw=***"
            : cmdLine[i].replaceAll("://[^/@\\s]*@", "://***@");
      }
      return GStreamerRecordWriter.argsToString(masked);
    }
}
