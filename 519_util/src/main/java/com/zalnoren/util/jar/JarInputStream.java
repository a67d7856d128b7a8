package com.zalnoren.util.jar;

import com.zalnoren.mbs.framework.certmanager.CertificateManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Reads a jar from a stream, entry by entry, with {@link java.util.jar.JarInputStream}. The
 * manifest, if it is the first entry, is read at construction into the given {@link JarManifest};
 * when a certificate manager is given, entry signatures are verified while the entries are read.
 * {@link #read} reads the data of the current entry.
 */
public class JarInputStream extends FilterInputStream {

	private final java.util.jar.JarInputStream jar;
	private final JarManifest manifest;

	/**
	 * @param in the jar data
	 * @param manifest receives the jar's manifest headers; stays empty if the jar has no manifest
	 *        as its first entry
	 * @param certManager if not null, signatures are verified
	 * @throws IOException if the stream cannot be read
	 */
	public JarInputStream(InputStream in, JarManifest manifest, CertificateManager certManager)
			throws IOException {
		// The manager itself is not used here. Only its presence switches on verification in the
		// JDK stream.
		this(new java.util.jar.JarInputStream(in, certManager != null), manifest);
	}

	private JarInputStream(java.util.jar.JarInputStream jar, JarManifest manifest) {
		// The superclass reads from the same JDK stream, so read and close act on the current
		// entry's data.
		super(jar);
		this.jar = jar;
		this.manifest = manifest;
		// The JDK stream finds the manifest only when it is first, optionally after the META-INF/
		// directory entry.
		Manifest mf = jar.getManifest();
		if (mf != null) {
			manifest.fill(mf);
		}
	}

	/**
	 * @return the manifest given to the constructor, filled with the jar's headers
	 */
	public JarManifest getManifest() {
		return manifest;
	}

	/**
	 * @return the next entry (after the manifest), positioned at its data; null at the end
	 * @throws java.util.zip.ZipException if the data is not a valid jar
	 * @throws SecurityException if a signed entry does not match its signature
	 */
	public ZipEntry getNextEntry() throws IOException {
		// The JDK stream has already skipped the manifest. Pass the entry to
		// JarManifest.getJarEntry to get its section and signers.
		return jar.getNextEntry();
	}

	/** Skips the rest of the current entry. */
	public void closeEntry() throws IOException {
		jar.closeEntry();
	}
}
