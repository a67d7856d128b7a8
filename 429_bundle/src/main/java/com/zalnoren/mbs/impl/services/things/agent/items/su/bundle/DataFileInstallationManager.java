/*
 * Installs the artifacts of a downloaded module as OSGi bundles and removes installed bundles by
 * symbolic name and version. For each artifact file, it reads the jar manifest's symbolic name. It
 * updates the first installed bundle with that name, or else installs the file and starts it
 * unless it is a fragment. A bundle that fails to start is uninstalled again. When a security
 * manager existed at class initialization, each public operation runs privileged, and the wrapped
 * BundleException is unwrapped.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareArtifactAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileInstallationManager implements InstallationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataFileInstallationManager.class);

    /**
     * Read once when the class initializes, so a security manager installed later is not seen by
     * this class.
     */
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    private final BundleContext bundleContext;
    private final FrameworkAccess frameworkAccess;

    public DataFileInstallationManager(FrameworkAccess frameworkAccess, BundleContext bundleContext) {
        this.frameworkAccess = frameworkAccess;
        this.bundleContext = bundleContext;
    }

    @Override
    public void installModule(String sourceDirectory, SoftwareModuleAction module) throws BundleException {
        if (SECURITY_MANAGER != null) {
            try {
                AccessController.<Void>doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                  installModuleSecure(sourceDirectory, module);
                  return null;
                });
              } catch (PrivilegedActionException e) {
                // The bodies declare only BundleException as a checked exception, so the unwrapped
                // cause can be cast to it.
                throw (BundleException) e.getException();
              }
        } else {
            installModuleSecure(sourceDirectory, module);
        }
    }

    private void installModuleSecure(String sourceDirectory, SoftwareModuleAction module) throws BundleException {
        // Artifacts are installed in order. An exception stops the rest, and bundles already
        // installed or updated remain.
        for (SoftwareArtifactAction artifact : module.getArtifacts()) {
            File source = getArtifactFile(sourceDirectory, artifact.getFilename());
            installArtifact(source);
        }
    }

    /**
     * Applies the same canonical-path containment rule as the download side. A failure to
     * canonicalize is turned into a BundleException, so callers see a single exception type.
     */
    private static File getArtifactFile(String sourceDirectory, String fileName) throws BundleException {
        File source = new File(sourceDirectory, fileName);
        try {
            Path base = new File(sourceDirectory).getCanonicalFile().toPath();
            Path path = source.getCanonicalFile().toPath();
            // Example: "a.jar" resolves under the base and is returned; "../a.jar" or "." fails
            // this test and falls through to the exception below.
            if (path.startsWith(base) && !path.equals(base)) {
                return source;
            }
        } catch (IOException e) {
            throw new BundleException("Cannot resolve artifact file " + fileName, e);
        }
        throw new BundleException("Artifact file " + fileName + " resolves outside of " + sourceDirectory);
    }

    @Override
    public void removeSoftware(DependencyDescription description) throws BundleException {
        if (SECURITY_MANAGER != null) {
            try {
                AccessController.<Void>doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                  removeSoftwareSecure(description);
                  return null;
                });
              } catch (PrivilegedActionException e) {
                throw (BundleException) e.getException();
              }
        } else {
            removeSoftwareSecure(description);
        }
        
    }

    private void removeSoftwareSecure(DependencyDescription description) throws BundleException {
        // Matches by exact version string only; see getBundleBySymbolicNameAndVersion.
        Bundle bundle = getBundleBySymbolicNameAndVersion(description.getName(), description.getVersion());
        if (bundle == null) {
            // A missing bundle is reported as IllegalArgumentException rather than
            // BundleException.
            throw new IllegalArgumentException("Software not found: " + description.getName() + "-" + description.getVersion());
        }

        // Bundles that frameworkAccess reports as system bundles are refused before any uninstall
        // is attempted.
        if (frameworkAccess.isSystem(bundle)) {
            throw new UnsupportedOperationException("Cannot remove system software: " + description.getName() + "-" + description.getVersion());
        }

        // Bundle.uninstall throws IllegalStateException for a bundle that is already uninstalled.
        // It is converted so removeSoftware keeps BundleException as its failure type.
        try {
            bundle.uninstall();
        } catch (IllegalStateException e) {
            throw new BundleException(e.getMessage(), e);
        }
    }


    private void installArtifact(File source) throws BundleException {
        Manifest manifest = loadBundleManifest(source);
        String symbolicName = getBundleSymbolicNameFromManifest(manifest);
        LOGGER.debug("New artifact {} has bundle symbolic name {}.", source.getName(), symbolicName);
        // A manifest without a usable symbolic name yields null here, which always leads to a
        // fresh install.
        Bundle bundle = getBundleBySymbolicName(symbolicName);
        if (bundle != null) {
            LOGGER.debug("Found existing bundle {} with name {}, updating...", bundle, symbolicName);
            updateBundle(bundle, source);
        } else {
            LOGGER.debug("No existing bundle with name {}, installing...", symbolicName);
            installAndStartBundle(source);
        }
    }

    private static Manifest loadBundleManifest(File file) throws BundleException {
        try (JarFile jarFile = new JarFile(file)) {
            return jarFile.getManifest();
        } catch (IOException e) {
            throw new BundleException("Failed loading manifest file from downloaded file " + file.getName(), e);
        }
    }

    /**
     * Keeps only the name before any directive. Example: " my.bundle; singleton:=true " becomes
     * "my.bundle". A header that is blank after trimming gives null.
     */
    private static String getBundleSymbolicNameFromManifest(Manifest manifest) {
        Attributes attributes = manifest.getMainAttributes();
        String result = attributes.getValue(org.osgi.framework.Constants.BUNDLE_SYMBOLICNAME);
        if (result != null) {
            result = result.trim();
            int semicolon = result.indexOf(';');
            if (semicolon != -1) {
                result = result.substring(0, semicolon).trim();
            }
            result = result.isEmpty() ? null : result;
        }

        return result;
    }

    private Bundle installAndStartBundle(File source) throws BundleException {
        Bundle bundle = installBundle(source);

        // Fragments cannot be started in OSGi, so only bundles without a Fragment-Host header are
        // started.
        boolean isFragment = bundle.getHeaders().get(org.osgi.framework.Constants.FRAGMENT_HOST) != null;
        if (!isFragment) {
            try {
                bundle.start();
            } catch (BundleException ex) {
                // A bundle that fails to start is uninstalled so it does not stay installed but
                // inactive. The original start exception is rethrown even if the uninstall also
                // fails.
                LOGGER.error("Unable to start bundle {}. Bundle will be uninstalled.", bundle, ex);
                try {
                    bundle.uninstall();
                } catch (Exception e) {
                    LOGGER.error("Failed to uninstall bundle {}.", bundle, e);
                }
                throw ex;
            }
        }

        return bundle;
    }

    private Bundle installBundle(File source) throws BundleException {
        // The file path serves as the bundle location. The bundle content is read from the stream,
        // not from the location.
        String location = source.getPath();
        try (FileInputStream fis = new FileInputStream(source)) {
            return bundleContext.installBundle(location, fis);
        } catch (IOException ex) {
            LOGGER.error("Failed installing artifact from downloaded location {}.", location, ex);
            throw new BundleException("Failed installing artifact from downloaded location " + location, ex);
        } catch (BundleException ex) {
            LOGGER.error("Failed installing artifact from downloaded location {}.", location, ex);
            throw ex;
        }
    }

    private void updateBundle(Bundle bundle, final File source) throws BundleException {
        String location = source.getPath();
        try (FileInputStream fis = new FileInputStream(source)) {
            // Replaces the content of the existing bundle in place instead of installing a second
            // bundle with the same name.
            bundle.update(fis);
        } catch (IOException ex) {
            LOGGER.error("Failed updating bundle {} from downloaded location {}.", bundle.getSymbolicName(), location, ex);
            throw new BundleException("Failed updating bundle from downloaded location " + location, ex);
        } catch (BundleException ex) {
            LOGGER.error("Failed updating bundle {} from downloaded location {}.", bundle.getSymbolicName(), location, ex);
            throw ex;
        }
    }

    /**
     * Returns the first match in getBundles order. Further matches are collected only for the
     * warning and do not change the result.
     */
    private Bundle getBundleBySymbolicName(String symbolicName) {
        if (symbolicName == null) {
            return null;
        }
        Bundle result = null;
        List<Bundle> multiple = null;
        for (Bundle bundle : bundleContext.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                if (result == null) {
                    result = bundle;
                } else {
                    if (multiple == null) {
                        // Created only when a second match appears. The first match is added so
                        // the warning lists every bundle with that name.
                        multiple = new ArrayList<>(2);
                        multiple.add(result);
                    }
                    multiple.add(bundle);
                }
            }
        }

        if (multiple != null) {
            LOGGER.warn("Multiple bundles with the same symbolic name {}: {}. Updating the first one...", symbolicName, multiple);
        }

        return result;
    }

    private Bundle getBundleBySymbolicNameAndVersion(String symbolicName, String version) {
        Bundle[] bundles = bundleContext.getBundles();

        for (Bundle bundle : bundles) {
            // Compares against Version.toString, so a requested "1.0" does not match an installed
            // version "1.0.0".
            if (symbolicName.equals(bundle.getSymbolicName()) && bundle.getVersion().toString().equals(version)) {
                return bundle;
            }
        }

        return null;
    }
}
