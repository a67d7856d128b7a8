/*
 * Downloads every artifact of a software module into a per-module subdirectory of
 * downloadDirectory, checks each file against a provided checksum and returns that subdirectory's
 * path. cleanUpModule derives the same subdirectory name and deletes it. The call path is
 * downloadModule, then downloadModuleSecure, then downloadAndVerifyArtifact for each artifact: it
 * picks a URL, writes the file through a path-containment check and then verifies it. When a
 * security manager existed at class initialization, the work runs in a privileged block, and the
 * wrapped checked exception is unwrapped again.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareArtifactAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.Links;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileDownloadManager implements DownloadManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataFileDownloadManager.class);

    /**
     * Read once when the class initializes, so a security manager installed later is not seen by
     * this class.
     */
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    private final File downloadDirectory;

    public DataFileDownloadManager(File downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    @Override
    public String downloadModule(SoftwareModuleAction moduleAction) throws IOException {
        String result;

        if (SECURITY_MANAGER != null) {
            try {
                // The cast selects the exception-throwing doPrivileged overload, so the
                // IOException from the body can be carried out.
                result = AccessController.<String> doPrivileged((PrivilegedExceptionAction<String>) () -> {
                  return downloadModuleSecure(moduleAction);
                });
            } catch (PrivilegedActionException e) {
                // Only checked exceptions are wrapped, and the only one the body can throw is
                // IOException, so the cast holds.
                throw (IOException) e.getException();
            }
        } else {
            result = downloadModuleSecure(moduleAction);
        }
        return result;
    }

    private String downloadModuleSecure(SoftwareModuleAction moduleAction) throws IOException {
        SoftwareModuleId module = moduleAction.getSoftwareModule();
        LOGGER.debug("Downloading module {}, {} ...", module.getName(), module.getVersion());
        // Built the same way as in cleanUpModuleSecure, which is how cleanup finds the directory
        // written here.
        File moduleDirectory = new File(downloadDirectory, Util.getModuleDirectoryName(module));

        // Artifacts are handled in order. The first failure aborts the remaining ones, and files
        // already written stay on disk.
        for (SoftwareArtifactAction artifact : moduleAction.getArtifacts()) {
            downloadAndVerifyArtifact(moduleDirectory, artifact);
        }

        LOGGER.info("Downloaded module {}, {} completed.", module.getName(), module.getVersion());
        // Returned as a path string, the form that DataFileInstallationManager.installModule takes
        // as its source directory.
        return moduleDirectory.getPath();
    }

    private static void downloadAndVerifyArtifact(File targetDirectory, SoftwareArtifactAction artifact) throws IOException {
        LOGGER.debug("Downloading artifact {} ...", artifact.getFilename());
        URL url = getDownloadURL(artifact.getDownload());
        File artifactDestination = downloadContent(url, targetDirectory, artifact.getFilename());
        verifyContent(artifactDestination, artifact.getChecksums());
    }


    private static void verifyContent(File artifact, Map<String, String> checksums) throws IOException {
        LOGGER.debug("Verifying downloaded artifact {} ...", artifact.getName());

        // The preference order is MD5, then SHA1, then SHA256, and SHA256 is taken without a
        // validity check. Example: checksums holding only a valid SHA1 entry make the MD5 lookup
        // fail, so SHA1 is used.
        String algorithm = MD5;
        String checksum = checksums.get(algorithm);
        if (!Util.isChecksumValid(algorithm, checksum)) {
            algorithm = SHA1;
            checksum = checksums.get(algorithm);
            if (!Util.isChecksumValid(algorithm, checksum)) {
                algorithm = SHA256;
                checksum = checksums.get(algorithm);
            }
        }

        LOGGER.debug("Provided checksum {} ({}) for artifact {}.", checksum, algorithm, artifact.getName());

        byte[] providedChecksum = Util.fromHexString(checksum);
        
        byte[] downloadedChecksum = Util.getFileChecksum(artifact, algorithm);

        // A mismatch raises UnsupportedOperationException, as the interface documents, rather than
        // IOException.
        if (!Arrays.equals(providedChecksum, downloadedChecksum)) {
            throw new UnsupportedOperationException("Downloaded artifact content " + artifact.getName() + " not verified!");
        }

        LOGGER.info("Artifact {} downloaded and verified successfully!", artifact.getName());
    }

    private static File downloadContent(URL source, File targetDirectory, String fileName) throws IOException {
        LOGGER.info("Downloading software artifact {} from URL {} ...", fileName, source);
        // mkdir creates only the last directory level, so downloadDirectory itself must already
        // exist.
        if (!targetDirectory.exists()) {
            targetDirectory.mkdir();
        }
        File destination = resolveInDirectory(targetDirectory, fileName);
        FileUtils.copyURLToFile(source, destination);
        LOGGER.info("Downloaded software artifact {} from URL {} : {}", fileName, source, destination);
        return destination;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The target is rejected if
     * it lands outside the directory or is the directory itself. Example: "../x.jar" canonicalizes
     * to a sibling of the directory, which fails startsWith and throws; "." resolves to the
     * directory itself and also throws.
     */
    private static File resolveInDirectory(File directory, String fileName) throws IOException {
        File destination = new File(directory, fileName);
        Path base = directory.getCanonicalFile().toPath();
        Path path = destination.getCanonicalFile().toPath();
        if (!path.startsWith(base) || path.equals(base)) {
            throw new IOException("Artifact file name " + fileName + " resolves outside of " + directory);
        }
        return destination;
    }

    /**
     * Returns a valid HTTPS link first, then HTTP, then any other valid entry. It returns null
     * when no entry holds a valid URL.
     */
    static URL getDownloadURL(Map<String, Links> download) {
        Links links = download.get(HTTPS);
        URL url;
        if (links != null && (url = Util.getValidURL(links.getUrl())) != null) {
            return url;
        }
        links = download.get(HTTP);
        URL httpUrl;
        if (links != null && (httpUrl = Util.getValidURL(links.getUrl())) != null) {
            return httpUrl;
        }
        // download over another protocol
        for (Links l : download.values()) {
            URL otherUrl;
            if (l != null && (otherUrl = Util.getValidURL(l.getUrl())) != null) {
                return otherUrl;
            }
        }
        return null;
    }


    @Override
    public void cleanUpModule(SoftwareModuleId module) {
        // A plain PrivilegedAction is enough here, because cleanup throws no checked exception.
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
              cleanUpModuleSecure(module);
              return null;
            });
          } else {
            cleanUpModuleSecure(module);
          }
    }

    private void cleanUpModuleSecure(SoftwareModuleId module) {
        File moduleDirectory = new File(downloadDirectory, Util.getModuleDirectoryName(module));
        try {
            // Cleanup is best effort: a failed delete is logged and not propagated to the caller.
            FileUtils.deleteDirectory(moduleDirectory);
        } catch (IOException e) {
            LOGGER.warn("Cannot delete module download directory {}.", moduleDirectory, e);
        }
    }
}
