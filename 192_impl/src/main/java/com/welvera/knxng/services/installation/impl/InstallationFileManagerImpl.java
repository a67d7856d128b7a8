/*
 * Scans the upload folder shared with FileUploaderImpl and returns one InstallationArchive for
 * each regular file whose name ends with an archive extension. Each archive carries the file name,
 * full path, last-modified time and the matched extension. A missing folder yields an empty list
 * rather than an error, and an I/O failure while listing becomes an InstallationException. The
 * order of the result follows the directory stream, which guarantees none.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

/**
 * Lists the installation archives (.zip, .txa, .txh files) kept in the folder where the file
 * uploader writes the uploaded installation files.
 */
@Component
@Service(InstallationFileManager.class)
public class InstallationFileManagerImpl implements InstallationFileManager {

    /**
     * extension() checks these in this order and takes the first suffix that matches.
     */
    private static final String[] EXTENSIONS = { InstallationArchive.ZIP_EXTENSION, InstallationArchive.TXA_EXTENSION,
            InstallationArchive.TXH_EXTENSION };

    @Override
    public List<InstallationArchive> getAvailableInstallationArchives() throws InstallationException {
        final List<InstallationArchive> archives = new ArrayList<InstallationArchive>();
        final Path folder = Paths.get(FileUploaderImpl.TMP_FOLDER);
        // When the folder is absent or not a directory, nothing has been uploaded, so an empty
        // list is returned.
        if (!Files.isDirectory(folder)) {
            return archives;
        }
        // try-with-resources closes the stream even when reading a file's modification time
        // throws.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (final Path file : files) {
                final String extension = extension(file);
                // Both checks are needed: a directory named like an archive passes the extension
                // test but is skipped here.
                if (extension != null && Files.isRegularFile(file)) {
                    archives.add(new InstallationArchive(file.getFileName().toString(), file.toString(),
                            new DateTime(Files.getLastModifiedTime(file).toMillis()), extension));
                }
            }
        } catch (final IOException e) {
            throw new InstallationException("Could not list the installation archives of " + folder, e);
        }
        return archives;
    }

    /** The archive extension the file name ends with, or null when it is not an archive. */
    private static String extension(final Path file) {
        // The name is lowercased first, so a file named ARCHIVE.ZIP is compared as archive.zip
        // against each extension.
        final String name = file.getFileName().toString().toLowerCase();
        for (final String extension : EXTENSIONS) {
            if (name.endsWith(extension)) {
                return extension;
            }
        }
        return null;
    }
}
