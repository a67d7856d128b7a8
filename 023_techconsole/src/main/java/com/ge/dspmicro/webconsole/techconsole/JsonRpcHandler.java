package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;
import com.zalnoren.mbs.services.remote.json.RemoteService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tech Console JSON-RPC API
 */
public class JsonRpcHandler implements RemoteService {
    /**
     * Used to report rejected folder or file names during sanitizing.
     */
    static Logger _logger = LoggerFactory.getLogger(JsonRpcHandler.class);

    // Exported function for json rpc to invoke
    static public final String[] EXPORTED_METHODS = {
        "TECHCONSOLE/listFiles",
        "TECHCONSOLE/listFolders",
        "TECHCONSOLE/setWebconsoleDisabled",
        "TECHCONSOLE/getWebconsoleDisabled",
        "TECHCONSOLE/deleteFile",
        "TECHCONSOLE/restartContainer",
        "TECHCONSOLE/getMbsaStatus",
        "TECHCONSOLE/pushConfigFolders"
    };

    // service pid for jsonrpc to discover the class/function to invoke
    static final public String SERVICE_PID = "TECHCONSOLE";

    // for Json rpc service to lookup service pid
    static public final String[] EXPORTED_INTERFACES = { "*" };

    /**
     * Takes no state; every call looks up the config manager afresh from the tracker.
     */
    public JsonRpcHandler() {
    }

    /**
     * List all files in a folder
     *
     * @param folder
     * @return
     */
    public List<FileInfo> listFiles(String folder) {
        // The folder name is sanitized before it reaches the manager, so raw client input never
        // selects a path.
        return getTechConsoleConfigManager().listFiles(TechConsoleUtil.sanitizeFolderName(_logger, folder));
    }

    /**
     * List all config folders
     *
     * @return
     */
    public List<String> listFolders() {
        return getTechConsoleConfigManager().listFolders();
    }

    /**
     * Get the config manager service from the activator's tracker
     *
     * @return
     */
    private ITechConsoleConfigManager getTechConsoleConfigManager() {
        // The tracker may hold no service yet, in which case this returns null and the calling
        // method fails with a NullPointerException.
        return Activator.techConsoleConfigMgrTracker.getService();
    }

    /**
     * Set the webconsole disabled config
     *
     * @param flag
     * @return
     */
    public boolean setWebconsoleDisabled(boolean flag) {
        // Passes the flag straight through; the manager decides whether the change is stored.
        return getTechConsoleConfigManager().setWebconsoleDisabled(flag);
    }

    /**
     * Get the webconsole disabled config
     * 
     * @return
     */
    public boolean getWebconsoleDisabled() {
        return getTechConsoleConfigManager().getWebconsoleDisabled();
    }

    /**
     * Get if MBSA is running or not
     *
     * @return
     */
    public boolean getMbsaStatus() {
        return getTechConsoleConfigManager().getMbsaStatus();
    }

    /**
     * Restart the web console container
     *
     * @return
     */
    public boolean restartContainer() {
        // Returns whatever the manager reports about the restart request.
        return getTechConsoleConfigManager().restartContainer();
    }

    /**
     * Delete a file in a folder
     *
     * @param file
     * @param folder
     * @return
     *
     * @see com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#deleteFile(String, String)
     */
    public FileInfo deleteFile(String file, String folder) {
        // Note the order: the RPC takes file first, but the manager takes folder first; both names
        // are sanitized before the call.
        return getTechConsoleConfigManager().deleteFile(
                        TechConsoleUtil.sanitizeFolderName(_logger, folder), 
                        TechConsoleUtil.sanitizeFileName(_logger, file));
    }

    /**
     * Persist config folders and push to cloud
     *
     * @return
     *
     * @see com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#pushConfigFoldersToCloud()
     */
    public String pushConfigFolders() {
        // Exported as "pushConfigFolders", so the RPC name differs from the manager method it
        // calls.
        return getTechConsoleConfigManager().pushConfigFoldersToCloud();
    }

    /**
     * Serves a JSON-RPC call of one of the exported methods: the method of that name and number of parameters.
     */
    public Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception {
        if (Arrays.asList(EXPORTED_METHODS).contains(SERVICE_PID + "/" + method)) {
            for (Method m : JsonRpcHandler.class.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == params.length()) {
                    Object[] args = new Object[params.length()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = params.get(i);
                    }
                    try {
                        return m.invoke(this, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
