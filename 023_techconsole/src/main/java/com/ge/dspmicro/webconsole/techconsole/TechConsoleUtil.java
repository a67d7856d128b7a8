package com.ge.dspmicro.webconsole.techconsole;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;

public class TechConsoleUtil {
	private static TechConsoleResources _resources = TechConsoleResources.getInstance();
	
    /**
     * Create a TechConsoleException instance, additionally log it via the specified logger.
     * 
     * @param logger - Logger used to record the error.
     * @param msgKey - Resource key for the error message.
     * @param cause - Underlying error [optional].
     * @param args - Arguments associated with the message key retrieved from resources [optional].
     * @return TechConsoleException
     */
    public static TechConsoleException createException(Logger logger, String msgKey, Throwable cause, Object... args)
    {
    	// The message is resolved and logged here, so callers only need to throw the returned
    	// exception.
    	String errMsg = _resources.getString(msgKey, args);
    	
        if (cause != null)
            logger.error(errMsg, cause);
        else
            logger.error(errMsg);
        
        return new TechConsoleException(errMsg, cause);
	}
    
    /**
     * Create a FileConfigException instance, additionally log it via the specified logger.
     * 
     * @param logger - Logger used to record the error.
     * @param fileName - Name of the file the error relates to.
     * @param msgKey - Resource key for the error message.
     * @param cause - Underlying error [optional].
     * @param args - Arguments associated with the message key retrieved from resources [optional].
     * @return FileConfigException
     */
    public static FileConfigException createFileConfigException(Logger logger, String fileName, String msgKey, Throwable cause, Object... args)
    {
        // Same as createException, but also carries the file name so the upload reply can report
        // which file failed.
        String errMsg = _resources.getString(msgKey, args);
        
        if (cause != null)
            logger.error(errMsg, cause);
        else
            logger.error(errMsg);
        
        return new FileConfigException(fileName, errMsg, cause);
    }
    
    private static String sanitizeInput(String name, Pattern pattern, Logger logger, String errorMsgKey)
    {
        // Null is always rejected; a null pattern accepts any non-null name.
        if (name != null)
        {
            if ( pattern == null || pattern.matcher(name).matches() ) {
                return name;
            }
        }
        // The name is HTML-escaped for the message argument because the message is returned to the
        // browser, while the raw name is kept as the exception's file name.
        throw TechConsoleUtil.createFileConfigException(logger, name, errorMsgKey, null, StringEscapeUtils.escapeHtml(name));
    }
    
    public static String sanitizeFileName(Logger logger, String fileName) throws FileConfigException
    {
        return sanitizeInput(fileName, TechConsoleConfigManager.UPLOAD_FILE_NAME_PATTERN, logger, "TechConsole.config.invalid.name.error");
    }
    
    public static String sanitizeFolderName(Logger logger, String nodeName) throws FileConfigException
    {
        return sanitizeInput(nodeName, TechConsoleConfigManager.UPLOAD_FOLDER_NAME_PATTERN, logger, "TechConsole.config.invalid.name.error");
    }
    
    /**
     * Zips the config folders and returns the zip file
     * 
     * @param osgiRoot the osgi root folder
     * @param configFolders the list of folders to be zipped 
     * @param zipFileName the name of the zip file to create
     * 
     * @return the zip file
     * 
     * @throws IOException any error thrown while reading the file/folders
     */
    public static Path zipConfigs(String osgiRoot, List<String> configFolders, String zipFileName) throws IOException {

        // Use this while reading the zip bytes
        byte[] writeBuffer = new byte[1024];

        // Get original root
        Path osgiRootFolder = Paths.get(osgiRoot);

        // make the parent folder
        Path parentPath = osgiRootFolder.resolve("appdata/temp");
        // mkdirs failures are not checked; a missing folder shows up as an IOException when the
        // zip stream is opened.
        if (!Files.exists(parentPath)) {
            parentPath.toFile().mkdirs();
        }

        // remove the zip file if it exists
        Path zipFile = parentPath.resolve(zipFileName);
        // Deleting first makes each call produce a fresh archive instead of reusing a stale file.
        if (Files.exists(zipFile)) {
            Files.delete(zipFile);
        }

        // Generate the zip stream
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.toFile())));
        try {
            
            // The temp folder is skipped because it holds the zip being written; this matches only
            // the exact string "appdata/temp".
            for (String folder : configFolders) {
            	// skip the temp folder holding the zip itself
            	if (!"appdata/temp".equals(folder))
            	{
	                Path path = osgiRootFolder.resolve(folder);
	
	                // Only regular files directly inside each folder are added; subfolders are not
	                // walked.
	                zipFolder(osgiRootFolder, path, zipStream, writeBuffer);
            	}
            }

        } finally {

            // Close the zip stream
            zipStream.close();
        }

        return zipFile;
    }
    
    /**
     * zip files under the folder into one file
     * 
     * @param osgiRootFolder the osgi root folder
     * @param folderPath the folder to be zipped
     * @param zipStream the zip stream to write the file to
     * @throws IOException any error thrown while reading the file/folders
     */
    private static void zipFolder(Path osgiRootFolder, Path folderPath, ZipOutputStream zipStream, byte[] writeBuffer) throws IOException {

        // Missing folders are skipped without error.
        DirectoryStream<Path> stream = null;
        try {
            if (folderPath != null && Files.exists(folderPath)) {

                // loop through the folder
                stream = Files.newDirectoryStream(folderPath, "*");
                for (Path path : stream) {
                    // skip hidden entries and anything that is not a regular file
                    if ( !Files.isHidden(path) && path.toFile().isFile() ) {
                        zipFile(osgiRootFolder, path, zipStream, writeBuffer);
                    }
                }
            }

        } finally {

            // A failure closing the directory stream is ignored so it does not hide an exception
            // from the zip writing.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore exception since it cannot be handled here
                }
            }
        }
    }

    /**
     * Zip one file under an entry name relative to the osgi root folder
     * 
     * @param osgiRootFolder the osgi root folder
     * @param filePath the file path to be zipped
     * 
     * @param zipStream the zip stream used to zip the file
     * @param writeBuffer the buffer preallocated for reading file contents
     * 
     * @throws IOException any error thrown while reading the file/folders
     */
    private static void zipFile(Path osgiRootFolder, Path filePath, ZipOutputStream zipStream, byte[] writeBuffer) throws IOException {

        // Make the zip entry
        Path relativePath = filePath.subpath(osgiRootFolder.getNameCount(), filePath.getNameCount());
        ZipEntry zipEntry = new ZipEntry(relativePath.toString());
        zipStream.putNextEntry(zipEntry);

        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
        try {

            // read the file contents and write the file data to zip stream
            int length = 0;
            // read returns -1 at end of file; with a non-empty buffer it never returns 0, so "> 0"
            // ends the loop only at end of file.
            while ((length = inputStream.read(writeBuffer)) > 0) {
                zipStream.write(writeBuffer, 0, length);
            }

        } finally {

            // Close streams
            inputStream.close();
            // closeEntry runs even if reading fails, so the stream is ready for the next entry or
            // for closing.
            zipStream.closeEntry();
        }
    }
}
