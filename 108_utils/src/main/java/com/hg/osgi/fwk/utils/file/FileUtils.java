/*
 * An OSGi component offering file helpers: it writes and reads text with the platform default
 * charset, copies a stream to a path, renames a file in its folder, adds a file into an existing
 * zip archive through a zip file system, sanitizes names, and deletes directories or files by
 * suffix. The methods share only the logger, so they can be called in any order. Each one opens
 * and closes its own writer, reader, stream or file system in try-with-resources. Most failures
 * surface as IOException, but deletion by suffix reports failure by returning false.
 */
package com.hg.osgi.fwk.utils.file;

import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for operation on files.
 */
@Component(service = FileUtils.class)
public class FileUtils
{

    /**
     * The logger.
     */
    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * With no open options, Files.newBufferedWriter creates the file or truncates an existing one,
     * so the value replaces any old content. The parent directory must already exist.
     */
    public void writeFile(String dirPath, String file, String value) throws IOException {

        final Path path = Paths.get(dirPath, file);
        final Charset charset = Charset.defaultCharset();
        try (final BufferedWriter writer = Files.newBufferedWriter(path, charset)) {
            writer.write(value);
        }

    }

    public String getFirstLine(String directory, String file) throws IOException {
        final Path sourcePath = Paths.get(directory, file);
        return getFirstLine(sourcePath);
    }

    private String getFirstLine(Path sourcePath) throws IOException {

        final Charset charset = Charset.defaultCharset();
        try (final BufferedReader reader = Files.newBufferedReader(sourcePath, charset)) {
            // Only the first line is read, without its line terminator. An empty file yields null.
            return reader.readLine();
        }
    }

    public void saveFile(InputStream inputStream, Path location) throws IOException {
        try (final OutputStream outpuStream = Files.newOutputStream(location)) {
            int read = 0;
            final byte[] bytes = new byte[1024];

            // The loop stops when read returns -1 at end of stream. The caller's input stream is
            // not closed here; only the output, which was created or truncated, is closed.
            while ((read = inputStream.read(bytes)) > 0) {
                outpuStream.write(bytes, 0, read);
            }

            outpuStream.flush();
        }
    }

    /**
     * Change name of the file located at the given path and keep it on the same folder.
     *
     * @param filePath
     *            the path to the file
     * @param newFileName
     * @return the updated path
     * @throws IOException
     */
    public String renameFile(final Path filePath, final String newFileName) throws IOException {
        // The target is the absolute parent, then the separator, then the new name; for example,
        // /data/a.txt with "b.txt" gives "/data/b.txt". Because that string is absolute,
        // resolveSibling returns it unchanged. The path must have a parent. With no options,
        // Files.move fails if the target already exists.
        final String newFilePath = filePath.getParent().toAbsolutePath().toString() + File.separator + newFileName;
        Files.move(filePath, filePath.resolveSibling(newFilePath));

        return newFilePath;
    }

    public void addFileToZipFile(File fileToAdd, Path filePath) throws IOException {

        // Opening the archive as a zip file system lets Files.copy write into it. Changes are
        // written back to the archive when the file system closes at the end of the try block.
        try (final FileSystem zipfs = FileSystems.newFileSystem(filePath, null)) {

            final Path externalTxtFile = Paths.get(fileToAdd.getAbsolutePath());
            // The entry sits at the archive root under the file's simple name. REPLACE_EXISTING
            // overwrites an entry with the same name.
            final Path pathInZipfile = zipfs.getPath("/" + fileToAdd.getName());
            Files.copy(externalTxtFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            logger.error("Could not add the file {} to the existing zip file {}, due to {}",
                    fileToAdd.getAbsolutePath(), filePath.toAbsolutePath().toString(), Arrays.toString(e.getStackTrace()),  e);
            // The same exception is rethrown after logging, so callers still see the failure.
            throw e;
        }
    }

    /**
     * Replaces path separators and other characters not allowed in file names by {@code _}.
     *
     * Keeping {@code .} is authorize for file name as long as it's not starting the file name.
     *
     * @param fileName
     *            file name to sanitize.
     * @return the sanitized file.
     */
    public String sanitizeFileName(final String fileName) {

        // Null and empty are rejected first, so the startsWith check below never runs on null.
        if (fileName == null || fileName.isEmpty()) {
            throw new ValidationException("File name", "The file name must not be null or empty.");
        }
        else if (fileName.startsWith(".")) {
            throw new ValidationException("File name", "The file name must not start with a dot.");
        }

        // Each of \ / : * ? " < > | % becomes an underscore, so "a/b:c.txt" gives "a_b_c.txt".
        // Dots after the first character are kept.
        return fileName.replaceAll("[\\\\/:*?\"<>|%]", "_");
    }

    /**
     * Deletes the specified directory.
     *
     * @param folder
     *            the directory to delete
     * @throws IOException
     *             as thrown/reported by the commons-io.FileUtils.deleteDirectory()
     *             method.
     */
    public void deleteDirectory(final File folder) throws IOException {

        org.apache.commons.io.FileUtils.deleteDirectory(folder);
    }

    /**
     * Utility method to check if a file exists.
     *
     * @param path
     *            the file path
     * @return true if the path exists
     */
    public boolean exists(Path path) {
        return Files.exists(path);
    }


    /**
     * Utility method to check if a file exists.
     *
     * @param installationPath
     *            the file path
     * @return true if the path exists
     */
    public boolean fileExist(String installationPath) {
        File file = new File(installationPath);
        return file.exists();
    }

    /**
     * Method that uses apache commons file utils to set an inputString to
     * a file.
     *
     * @param destinationFile
     *            the destination file
     * @param actualFileContent
     *            the actual file content
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void writeStringToFile(File destinationFile, String actualFileContent) throws IOException {
        // This two-argument commons-io overload encodes with the platform default charset.
        org.apache.commons.io.FileUtils.writeStringToFile(destinationFile, actualFileContent);
    }

    /**
     * Deletes all of the specified type in the given directory path.
     *
     * @param dirPath
     *            the directory path.
     * @param fileExt
     *            the file extension.
     * @return true if all files in the directory were deleted, otherwise false.
     */
    public boolean deleteFilesInDirectory(final String dirPath, final String fileExt) {
        // Do null checks
        if (dirPath == null || fileExt == null) {
            return false;
        }
        // If the directory doesnt exist, return false
        if (!exists(dirPath)) {
            return false;
        }

        // Stays true when nothing matches, so a directory with no matching files reports success.
        boolean deletionState = true;

        File dir = new File(dirPath);
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] fList = dir.listFiles();
        // Not a directory or not readable
        if (fList == null) {
            return false;
        }

        for (int i = 0; i < fList.length; i++) {
            File file = fList[i];
            // This is a plain suffix test: "txt" matches both "a.txt" and "atxt". Subdirectories
            // whose names match are tried too, but a non-empty one cannot be deleted.
            if (file.getName().endsWith(fileExt)) {
                if (!file.delete()) {
                    // The loop goes on after a failure, so the other matching files are still
                    // deleted.
                    deletionState = false;
                }
            }
        }
        return deletionState;
    }

    /**
     * Utility method to check if a file exists.
     *
     * @param path
     *            the file path
     * @return true if the path exists
     */
    private boolean exists(String path) {
        // Paths.get throws InvalidPathException for a string the file system cannot parse.
        return Files.exists(Paths.get(path));
    }

}
