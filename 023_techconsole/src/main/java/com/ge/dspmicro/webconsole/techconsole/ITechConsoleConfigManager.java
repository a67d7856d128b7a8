package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * Tech Console interface for managing edge device configurations
 */
public interface ITechConsoleConfigManager {

    /**
     * Temp directory where zipped config folder is located
     */
    final static String TEMP_FOLDER = "appdata/temp";

    /**
     * Name of the zipped config folder
     */
    final static String CONFIGS_ZIP_FILE_NAME = "configs.zip";

    /**
     * Folder names separated by |
     */
    final static String FOLDER_NAMES_PATTERN = "\\s*\\|\\s*";

    /**
     * Returns the config folder names the console can browse.
     */
    List<String> listFolders();

    /**
     * Lists the files in one config folder; callers pass an already sanitized folder name.
     */
    List<FileInfo> listFiles(String folder);

    boolean setWebconsoleDisabled(boolean flag);

    boolean getWebconsoleDisabled();

    /**
     * Stores an uploaded item in the folder and returns its resulting file info.
     */
    FileInfo uploadFile(String folder, String fileItemName, FileItem fileItem);

    FileInfo deleteFile(String folder, String fileItemName);

    boolean restartContainer();

    boolean getMbsaStatus();

    /**
     * Returns a status string for the push rather than throwing to the caller.
     */
    String pushConfigFoldersToCloud();

    boolean isConfigReadyCallbackSet();

    String getPredixCloudServiceUrl();

    String getExtraUploadServiceUrl();
}
