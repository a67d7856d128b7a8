package com.hg.osgi.fwk.services.datetime.impl;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Dedicated visitor to get the list of existing timezones
 */
public class TimeZoneFileVisitor extends SimpleFileVisitor<Path> {

    /**
     * Filled across the whole walk, and the same list is handed out by getAllFiles, so later
     * visits also show up in a list already obtained.
     */
    private List<String> allFiles = new ArrayList<>();
    private Path basePath;

    /**
     * Constructor for the TimeZoneFileVisitor
     * @param path the base directory against which visited files are relativized
     */
    public TimeZoneFileVisitor(Path path) {
        this.basePath = path;
    }

    /**
     * Notification of the visit to a file.
     * @param file the file being visited
     * @param attrs the file attributes
     * @return the Result of the VisitFile Visit
     * @throws IOException in case something goes wrong
     */
    @Override
    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws
        IOException {
        // Directories, links not followed and other non-regular entries are skipped, so only plain
        // files become zone ids.
        if (attrs != null && attrs.isRegularFile()) {
            // Relativizing turns, for example, base/Europe/Paris into Europe/Paris; the separator
            // follows the platform.
            allFiles.add(basePath.relativize(file).toString());
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Gets the list of zone ids.
     * @return a list of all zone ids
     */
    public List<String> getAllFiles() {
        return allFiles;
    }
}
