package com.hg.osgi.fwk.services.usb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file stored on a mass storage device.
 */
@SuppressWarnings("WeakerAccess")
public class MassStorageFile {
    
    /** Logger for this class. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /** Path to the file. */
    private Path filePath;

    /**
     * @param filePath Path to the file as <code>String</code>.
     */
    public MassStorageFile(final String filePath) {
        // Paths.get resolves against the default file system and throws InvalidPathException on a
        // malformed string, before the other constructor runs.
        this(Paths.get(filePath));
    }

    /**
     * @param filePath Path to the file as <code>Path</code>.
     */
    public MassStorageFile(final Path filePath) {
        this.filePath = filePath;
    }

    /**
     * @return File name without path information.
     */
    public String getFileName() {
        // Throws NullPointerException for a path with no name elements, such as a root like "/",
        // because getFileName returns null there.
        return this.filePath.getFileName().toString();
    }

    /**
     * @return Returns lower-case file extension.
     */
    public String getFileExtension() {
        // The extension is whatever follows the last dot, so "report.TAR.GZ" gives "gz", and a
        // name with no dot gives an empty string.
        return FilenameUtils.getExtension(this.filePath.getFileName().toString()).toLowerCase();
    }

    /**
     * @return Date of last file modification or <code>null</code> if the operation failed.
     */
    public DateTime getLastModifiedDate() {
        try {
            FileTime fileCreatedTime = Files.getLastModifiedTime(this.filePath);
            // The file time is turned into epoch milliseconds and shown in the default time zone,
            // so finer precision than a millisecond is lost.
            return new DateTime(fileCreatedTime.toMillis());
        } catch (IOException e) {
            this.logger.error("MassStorageFile: An error occured while getting last modified date: " + this.filePath, e);
        }
        // Only an IOException is caught and logged; callers must handle the null return.
        return null;
    }
    
    /**
     * @return The path to the mass storage file.
     */
    public Path getPath() {
        return this.filePath;
    }
}
