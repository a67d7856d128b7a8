package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.hg.osgi.fwk.cameras.transcoder.commands.GStreamerRecordCommands;
import com.hg.osgi.fwk.cameras.transcoder.gstreamer.exception.ExecutableNotFoundException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.mbs.services.cameras.transcoder.Transcoder;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Class to out management the <code>Transcoder</code> service. Manage the service according to the properties.
 * 
 * @see Transcoder
 */
@Component(immediate = true, metatype = true, configurationPid = "com.hg.osgi.fwk.cameras.transcoder.gstreamer.GStreamerProcessService")
@Properties({
 // The default executable path is used whenever the configuration gives no value for this key.
 @Property(name = GStreamerUtils.CONFIG_PATH_NAME, value = GStreamerUtils.CONFIG_PATH_DEFAULT_VALUE) })
public class GStreamerProcessService {

    /**
     * The osgi logger.
     */
    private Log log;

    /**
     * The path of the gstreamer executable.
     */
    private String path = "";

    /**
     * The bundle context.
     */
    private BundleContext context;

    /**
     * The transcoder services registration.
     */
    private ServiceRegistration<Transcoder> transcoderReg;

    /**
     * The transcoder implementation.
     */
    private TranscoderImpl transcoder = null;

    /**
     * The record writer implementation.
     */
    private GStreamerRecordWriter recordWriter = null;

    /**
     * The command used to test.
     */
    private GStreamerRecordCommands gstreamerRecordCommands = null;

    /**
     * Allow to know if activate the record command or not thanks to a system property.
     */
    private final String areCommandsActive = System.getProperty("gstreamerRecordCommandsIsEnabled",
                    Boolean.FALSE.toString());

    /**
     * Key of the path property in the <code>MAP</code> properties.
     */
    private static final String PATH = "path";

    /**
     * Constant name of the property key which will be use to register the service.
     */
    private static final String TRANSCODER = "transcoder";

    /**
     * Activation callback.
     * 
     * @param context
     *            the current bundle context.
     * @param properties
     *            the properties that used to init the service.
     */
    @Activate
    protected void activate(final BundleContext context, final Map<String, Object> properties) {
        this.context = context;

        log = new Log(context);
        readProperties(properties, true);

        // Commands are registered only when the system property equals "true", ignoring case; any
        // other value leaves them off.
        if (areCommandsActive.equalsIgnoreCase(Boolean.TRUE.toString())) {
            // The writer is captured now, so a later init() that replaces it leaves the commands
            // holding the closed one, or null if the executable check failed.
            gstreamerRecordCommands = new GStreamerRecordCommands(context, this.recordWriter);
            gstreamerRecordCommands.register();
        }
    }

    /**
     * Deactivation callback.
     */
    @Deactivate
    protected void deactivate() {
        // The commands are closed before close(), which releases the writer they use.
        if (gstreamerRecordCommands != null) {
            gstreamerRecordCommands.close();
        }

        close();
    }

    // Unregisters in reverse order of creation and nulls every field, so calling it twice does
    // nothing the second time.
    private void close() {
        // if the service has been registered, ungerister it
        if (null != transcoderReg) {
            transcoderReg.unregister();
            transcoderReg = null;
        }

        if (recordWriter != null) {
            recordWriter.close();
            recordWriter = null;
        }

        transcoder = null;
        if (log != null) {
            log.close();
            log = null;
        }
    }

    /**
     * Called when the configuration is modified.
     * 
     * @param properties
     *            the <code>Map</code> of properties which has been modified.
     */
    @Modified
    protected void modified(final Map<String, Object> properties) {
        // The log is set only by activate(), so this relies on activation having happened first.
        log.info("GStreamerProcessService service is modfied.");
        readProperties(properties, false);
    }

    /**
     * Read the properties to initialize the service
     * 
     * @param map
     *            the Map of properties.
     * @param activation
     *            true if the callback is an activation call, false else.
     */
    private void readProperties(final Map<String, Object> map, final boolean activation) {
        // The configured executable path is read here and used below when no separate "path" key
        // is given.
        final String configuredPath = CollectionUtils.getValue(map, GStreamerUtils.CONFIG_PATH_NAME,
                        GStreamerUtils.CONFIG_PATH_DEFAULT_VALUE);

        String pathParam = null;
        if (null != map) {
            pathParam = (String) map.get(PATH);
        }

        // With no "path" entry the configured executable path is used.
        if (null == pathParam) {
            pathParam = configuredPath;
        }

        // Activation always initialises; a modification re-initialises only when the path differs
        // from the stored one.
        if (activation) {
            init(pathParam);
        } else if (!pathParam.equals(this.path)) {
            init(pathParam);
        }

        // Set the transcoder's properties.
        if (transcoder != null) {
            Dictionary<String, Object> dico = null;
            dico = convertMapToDictionary(map);

            // The whole configuration map is forwarded, including keys unrelated to transcoding.
            if (dico != null) {
                transcoder.setConfigurationProperties(dico);
            }
        }
    }

    /**
     * Initialize and register the service according to the <code>path</code> location of GStreamer.
     * 
     * @param newPath
     *            the parameter which is used to init.
     */
    private final synchronized void init(final String newPath) {
        // Services are torn down before the executable check so that a failed check leaves nothing
        // registered with the old path.
        this.path = newPath;

        if (this.transcoderReg != null) {
            this.transcoderReg.unregister();
            this.transcoderReg = null;
            this.transcoder = null;
        }

        if (this.recordWriter != null) {
            this.recordWriter.close();
            this.recordWriter = null;
        }

        if (checkExecutable(newPath)) {
            Dictionary<String, String> props = new Hashtable<String, String>();
            // The registration property carries the default path constant, whatever path is
            // actually in use.
            props.put(TRANSCODER, GStreamerUtils.CONFIG_PATH_DEFAULT_VALUE);

            transcoder = new TranscoderImpl(path, log);
            this.transcoderReg = this.context.registerService(Transcoder.class, transcoder, props);
            // The writer is created after the transcoder registration; both exist only when the
            // executable check passes.
            this.recordWriter = new GStreamerRecordWriter(context, path);
            this.recordWriter.open();
        }
    }

    /**
     * Check if the path is usable.
     * 
     * @param path
     *            the local path of the executable.
     * 
     * @return {@code true} if the executable is usable {@code false} else.
     */
    private boolean checkExecutable(final String path) {
        try {

            ProcessCheck process = new ProcessCheck(path);
            boolean ok = process.processOK();
            // The check output is logged so the reported version can be seen when the check
            // succeeds.
            log.info("GStreamer process '" + path + "' is " + ok + ". Output:\r\n" + process.getContent());
            return ok;
        } catch (ExecutableNotFoundException e) {
            // A missing or unstartable executable is reported as false instead of propagating, so
            // activation still completes.
            log.error("Failed to start GStreamer process '" + path + "'", e);
            return false;
        }
    }

    /**
     * Convert a {@code MAP} to dictionary.
     * 
     * @param map
     *            the input {@code MAP}
     * 
     * @return the corresponding dictionary.
     */
    private Dictionary<String, Object> convertMapToDictionary(final Map<String, Object> map) {
        Dictionary<String, Object> result = new Hashtable<String, Object>();

        // A null map gives an empty dictionary and never null, so callers may skip a null check.
        if (map == null) {
            return result;
        }

        // Get all keys
        Set<String> keys = map.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = map.get(key);
            result.put(key, value);
        }
        return result;
    }

}
