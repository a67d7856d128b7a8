/*
 * Adapts a plain Resource to the BundleRevision interface, and offers a static helper that builds
 * a Resource from a JAR stream's manifest. Capabilities and requirements delegate to the wrapped
 * resource. Bundle, symbolic name, version, declared capabilities, declared requirements and
 * wiring all return null. getTypes derives the fragment flag from the wrapped requirements and
 * caches it.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

// non-public
class MockBundleRev implements BundleRevision {
  // the manifest entry location in the JAR file
  private static final String MF_LOC = "META-INF/MANIFEST.MF";

  private final Resource resource;
  private int types = -1;

  public MockBundleRev(Resource resource) {
    this.resource = resource;
  }

  /**
   * Scans the zip entries for META-INF/MANIFEST.MF, reads that entry fully and returns
   * ManifestParser's Resource without wrapping it in this class. A parse failure becomes
   * IllegalArgumentException with the parser's message, as does a stream with no manifest entry.
   */
  public static Resource getContent(InputStream content) throws IOException {
    ZipInputStream zis = new ZipInputStream(content);
    // find the manifest entry
    ZipEntry entry = null;
    while ((entry = zis.getNextEntry()) != null) {
      if (MF_LOC.equals(entry.getName())) {
        byte[] data = getMfBytes(zis);
        try {
          return ManifestParser.getManifestInfo(new ByteArrayInputStream(data), false);
        } catch (InvalidManifestException exc) {
          throw new IllegalArgumentException(exc.getMessage());
        }
      }
    }
    throw new IllegalArgumentException("No manifest entry found!");
  }

  private static byte[] getMfBytes(ZipInputStream zis)
      throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int rd;
    // read returns -1 at the end of the current zip entry, so only the manifest's bytes are
    // copied.
    while ((rd = zis.read(buffer)) != -1) {
      if (rd > 0) {
        baos.write(buffer, 0, rd);
      }
    }
    return baos.toByteArray();
  }

  public Bundle getBundle() {
    return null;
  }

  public String getSymbolicName() {
    return null;
  }

  public Version getVersion() {
    return null;
  }

  public List<BundleCapability> getDeclaredCapabilities(String namespace) {
    return null;
  }

  public List<BundleRequirement> getDeclaredRequirements(String namespace) {
    return null;
  }

  /**
   * Computed once, with -1 meaning not yet known: the result is 0 for an ordinary resource and
   * TYPE_FRAGMENT when any requirement is in the osgi.wiring.host namespace, so a resource
   * requiring a host reports TYPE_FRAGMENT.
   */
  public int getTypes() {
    if (this.types == -1) {
      this.types = 0;
      for (Requirement r : this.resource.getRequirements(null)) {
        if (org.osgi.framework.namespace.HostNamespace.HOST_NAMESPACE.equals(r.getNamespace())) {
          // FRAGMENT type
          this.types = BundleRevision.TYPE_FRAGMENT;
          break;
        }
      }
    }

    return this.types;
  }

  public BundleWiring getWiring() {
    return null;
  }

  public List<Capability> getCapabilities(String namespace) {
    return this.resource.getCapabilities(namespace);
  }

  public List<Requirement> getRequirements(String namespace) {
    return this.resource.getRequirements(namespace);
  }

  public String toString() {
    return this.resource.toString();
  }
} // end-of-class MockBundleRev
