/*
 * Reads a deployment package jar stream and hands its contents out as ResourceEntry objects in a
 * fixed order, checking that order against the parsed manifest. The constructor parses the
 * manifest and takes the missing local file, bundle and resource lists from
 * DeploymentManifestParser. getNextEntry first yields the missing local files, then the packed
 * entries, with missing bundles put in front of the first packed resource, and at the end any
 * remaining missing bundles and resources. Localization files are not returned; they are passed to
 * the manifest parser through a wrapper stream. getInputStream() returns that same wrapper, which
 * reads from the jar stream that getNextEntry moves forward.
 */
package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.jar.JarEntry;
import com.zalnoren.util.jar.JarInputStream;
import com.zalnoren.util.jar.JarManifest;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.osgi.service.deploymentadmin.DeploymentException;

/**
 * Stream wrapper. Simplifies jar input stream reading. Rearranges resources in
 * the jar to be in the manifest order.
 * 
 */
public class InputStreamParser implements DPConstants {
	/** <code>MANIFEST.MF</code> file parser **/
	private final DeploymentManifestParser mf;

	/** Jar file manifest **/
	private final JarManifest jarManifest;

	/**
	 * Holds an entry pushed back by ungetNextFileEntry; getNextFileEntry returns it before reading
	 * the stream again, then clears it.
	 */
	private JarEntry nextFileEntry;

	/** Stream containing data from jar file */
	JarInputStream inputStream;

	private final InputStream streamWrapper;

	/**
	 * Set once a packed resource has been returned; after that, a packed bundle or localization
	 * file is rejected with code 450.
	 */
	private boolean isResource;

	/**
	 * Set once a packed bundle has been returned; after that, a packed localization file is
	 * rejected.
	 */
	private boolean isBundle;

	/**
	 * Local files the manifest declares missing. Each of the three missing-entry enumerations is
	 * set to null as soon as it runs out, so null means nothing is left to hand out.
	 */
	private Enumeration missingLocalFilesEntries;

	private Enumeration missingBundleEntries;

	private Enumeration missingResourceEntries;

	public InputStreamParser(JarInputStream jarInputStream) throws IOException,
			DeploymentException {
		this.inputStream = jarInputStream;
		// The null check comes before any use of the stream.
		if (inputStream == null) {
			throw new IOException("Empty stream!");
		}
		isResource = false;
		isBundle = false;
		// Manifest must be first
		jarManifest = (JarManifest) (Object) inputStream.getManifest();
		// An empty manifest means the stream did not start with one. The probe tells two failures
		// apart. If reading an entry throws, or returns null so that getName() throws, the input
		// is not a jar (404). If an entry can be read, the input is a jar whose manifest is not
		// first (450).
		if (jarManifest.size() == 0) {
			try {
				ZipEntry entry = jarInputStream.getNextEntry();
				entry.getName();
			} catch (Exception ex) {
				throw new DeploymentException(404,
						"Provided artifact is not a jar file.");
			}
			throw new DeploymentException(
					450,
					"Manifest is not the first resource in the deployment package jar file.");
		}

		// The parser's missing-entry vectors are turned into enumerations only when they are
		// non-empty; an empty vector leaves the field null.
		mf = new DeploymentManifestParser(jarManifest);
		if ((mf.missingLocalFilesEntries != null)
				&& (mf.missingLocalFilesEntries.size() > 0)) {
			missingLocalFilesEntries = mf.missingLocalFilesEntries.elements();
			mf.missingLocalFilesEntries = null;
		}
		if ((mf.missingBundleEntries != null)
				&& (mf.missingBundleEntries.size() > 0)) {
			missingBundleEntries = mf.missingBundleEntries.elements();
			mf.missingBundleEntries = null;
		}
		if ((mf.missingResourceEntries != null)
				&& (mf.missingResourceEntries.size() > 0)) {
			missingResourceEntries = mf.missingResourceEntries.elements();
			mf.missingBundleEntries = null;
		}
		streamWrapper = new StreamWraper();
	}

	public DeploymentManifestParser getManifest() {
		return mf;
	}

	// ----------------------------------------------------
	public InputStream getInputStream() {
		return streamWrapper;
	}

	// ----------------------------------------------------
	/**
	 * Get next resource entry
	 * 
	 * @return ResourceEntry of the next entry; null if there's no next entry
	 * @throws DeploymentException
	 */
	public ResourceEntry getNextEntry() throws IOException,
			DeploymentException {

		ResourceEntry resourceEntry;
		// Missing local files are handed out before anything is read from the stream.
		if (missingLocalFilesEntries != null) {
			// Not really from the stream
			resourceEntry = (ResourceEntry) missingLocalFilesEntries
					.nextElement();

			if (!missingLocalFilesEntries.hasMoreElements()) {
				missingLocalFilesEntries = null;
			}
			return resourceEntry;
		}
		JarEntry nextEntry = getNextFileEntry();

		if (nextEntry != null) {
			String resourceName = nextEntry.getName();

			// The checks run in this order: localization file, bundle, pending missing bundles,
			// resource. A name that matches none of them is rejected with code 463.
			if (mf.hasLocalizationFile(resourceName)) {
				resourceEntry = getNextLocalFileStreamEntry(resourceName);
			} else if (mf.hasBundle(resourceName)) {
				resourceEntry = getNextBundleStreamEntry(resourceName,
						nextEntry);
			} else if (missingBundleEntries != null) {
				// The packed entry is pushed back so that every missing bundle comes before it.
				// For example, with two missing bundles the next two calls return them, and the
				// third call returns the pushed-back entry.
				ungetNextFileEntry(nextEntry);
				resourceEntry = (ResourceEntry) missingBundleEntries
						.nextElement();
				if (!missingBundleEntries.hasMoreElements()) {
					missingBundleEntries = null;
				}
			} else if (mf.hasResource(resourceName)) {
				resourceEntry = getNextResourceStreamEntry(resourceName,
						nextEntry);
			} else {
				throw new DeploymentException(
						463, NLS.fmt(
								"The resource with name \"{0}\" is packed, but not mentioned in the manifest.",
								resourceName));
			}

		} else {
			if (missingBundleEntries != null) {
				resourceEntry = (ResourceEntry) missingBundleEntries
						.nextElement();
				if (!missingBundleEntries.hasMoreElements()) {
					missingBundleEntries = null;
				}
			} else if (missingResourceEntries != null) {
				resourceEntry = (ResourceEntry) missingResourceEntries
						.nextElement();
				if (!missingResourceEntries.hasMoreElements()) {
					missingResourceEntries = null;
				}
			} else {
				// Reached only once the stream and every missing list are used up, so localization
				// runs after all localization files have been added.
				mf.localize();
				resourceEntry = null;
			}
		}
		return resourceEntry;
	}

	/**
	 * Get next localization entry
	 * 
	 * @throws DeploymentException
	 */
	private ResourceEntry getNextLocalFileStreamEntry(String resourceName)
			throws DeploymentException, IOException {
		assertMissingOK(resourceName);
		// Localization files must all come before the first packed bundle or resource.
		if (isBundle || isResource) {
			throw new DeploymentException(
					450,
					"The localization file must precede the other files!");
		}
		// Check .locale entry
		Vector locales = mf.getLocaleVariants();
		if ((locales != null) && locales.contains(resourceName)) {
			// The parser reads the current entry's data through the wrapper. The entry is then
			// closed and the method recurses, so the caller gets the following entry instead.
			mf.addLocalization(resourceName, streamWrapper);
			inputStream.closeEntry();
			return getNextEntry();
		}
		// Expected to come
		if ((locales != null)
				&& resourceName.startsWith(getManifest().get(
						"Bundle-Localization"))) {
			// A file whose name starts with the Bundle-Localization manifest value, but which is
			// not a listed locale variant, is skipped and not returned.
			return getNextEntry();
		}
		throw new DeploymentException(450,
				"A resource is coming before a bundle!");
	}

	/**
	 * Get next bundle entry
	 * 
	 * @throws DeploymentException
	 */
	private BundleEntry getNextBundleStreamEntry(String resourceName,
			JarEntry nextEntry) throws DeploymentException {
		assertMissingOK(resourceName);
		// Bundles must all come before resources.
		if (isResource) {
			throw new DeploymentException(
					450,
					"A resource is coming before a bundle!");
		}
		isBundle = true;
		Dictionary attributes = mf.getResourceAttributes(resourceName);
		return new BundleEntry(nextEntry, attributes);
	}

	/**
	 * Get next resource entry
	 * 
	 * @throws DeploymentException
	 */
	private ResourceEntry getNextResourceStreamEntry(String resourceName,
			JarEntry nextEntry) throws DeploymentException {
		assertMissingOK(resourceName);

		isResource = true;
		Dictionary attributes = mf.getResourceAttributes(resourceName);

		return new ResourceEntry(attributes, nextEntry);
	}

	// ----------------------------------------------------
	/**
	 * Check resourceName if not declared as missing in the manifest
	 * 
	 * @param resourceName
	 * @throws DeploymentException
	 */
	private void assertMissingOK(String resourceName)
			throws DeploymentException {
		// Every packed entry must be named in the manifest.
		if (!mf.exists(resourceName)) {
			throw new DeploymentException(
					463, NLS.fmt(
							"The resource with name \"{0}\" is packed, but not mentioned in the manifest.",
							resourceName));
		}
		String state = mf.get(resourceName, "DeploymentPackage-Missing");
		if (state != null) {
			// Boolean.valueOf gives true only for "true" in any letter case, so a value such as
			// "yes" counts as not missing.
			boolean isMissing = Boolean.valueOf(state).booleanValue();
			if (isMissing) {
				throw new DeploymentException(450,
						NLS.fmt(
								"The resource with name '{0}' is packed, but is declared as missing.",
								resourceName));
			}
		}
	}

	// ----------------------------------------------------
	/**
	 * Get next entry in the jar; the entry can be resource or bundle
	 */
	private JarEntry getNextFileEntry() throws IOException, DeploymentException {
		if (nextFileEntry != null) {
			JarEntry nextEntry = nextFileEntry;
			nextFileEntry = null;
			return nextEntry;

		}
		ZipEntry tmpEntry = null;
		try {
			tmpEntry = inputStream.getNextEntry();
		} catch (ZipException ze) {
			throw new DeploymentException(404,
					"Bad jar file.");
		}

		if (tmpEntry == null) {
			return null;
		}
		JarEntry nextEntry = jarManifest.getJarEntry(tmpEntry);
		// Skip directories and signer entries
		while ((tmpEntry.isDirectory()) || (tmpEntry.getName().endsWith(".RSA"))
				|| (tmpEntry.getName().endsWith(".SF"))
				|| (tmpEntry.getName().endsWith(".DSA"))) {
			inputStream.closeEntry();
			tmpEntry = inputStream.getNextEntry();
			if (tmpEntry == null) {
				return null;
			}
			nextEntry = jarManifest.getJarEntry(tmpEntry);
		}
		return nextEntry;
	}

	/**
	 * Undo the last getNextFileEntry() call
	 * 
	 * @param nextFileEntry
	 */
	private void ungetNextFileEntry(JarEntry nextFileEntry) {
		// Only one entry can be held; a second call before the next read replaces the first.
		this.nextFileEntry = nextFileEntry;
	}

	/**
	 * Close current jar entry; calls should be only to release resources
	 * 
	 * @throws IOException
	 */
	public void closeEntry() throws IOException {
		inputStream.closeEntry();

	}

	/**
	 * Stream wrapper reading from the jar stream; closing it leaves the jar
	 * stream open
	 */
	private class StreamWraper extends InputStream {
		/**
		 * Single-byte buffer reused by read() so that one-byte reads go through the three-argument
		 * read.
		 */
		byte[] buff = new byte[1];

		public int read() throws IOException {
			int bytesRead = inputStream.read(buff, 0, 1);
			if (bytesRead == -1) {
				return -1;
			}
			// The mask maps the signed byte to 0..255, so a data byte 0xFF returns 255 and is not
			// mistaken for end of stream (-1).
			return (0xFF & buff[0]);
		}

		public int read(byte[] b, int off, int len) throws IOException {

			return inputStream.read(b, off, len);
		}

		public void close() throws IOException {

		}
	}
}
