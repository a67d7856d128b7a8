package com.zalnoren.util.jar;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * The manifest of a jar read by {@link JarInputStream}: the table itself holds the main section's
 * headers (header name to String value), {@link #getEntries()} the per-entry sections.
 */
public class JarManifest extends Hashtable {

	private static final long serialVersionUID = 1L;

	/** The entry sections, in the order of the manifest. */
	private final Vector entries = new Vector();

	/** The entry sections by their Name header. */
	private final Hashtable sections = new Hashtable();

	/**
	 * @param initialCapacity the expected number of main headers
	 */
	public JarManifest(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @return the per-entry sections as {@link Attributes}, each with its Name header
	 */
	public Vector getEntries() {
		return entries;
	}

	/**
	 * @param entry an entry read from the {@link JarInputStream} this manifest belongs to
	 * @return the entry with its manifest section and, once its data is read, its signers
	 */
	public JarEntry getJarEntry(ZipEntry entry) {
		// Sections are looked up by entry name. An entry with no section gets null attributes.
		return new JarEntry(entry, (Attributes) sections.get(entry.getName()));
	}

	/** Takes over the headers of the manifest read by the stream. */
	void fill(Manifest manifest) {
		// Main headers go straight into this table.
		copy(manifest.getMainAttributes(), this);
		for (Iterator it = manifest.getEntries().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			java.util.jar.Attributes section = (java.util.jar.Attributes) entry.getValue();
			// One extra slot holds the Name header added below.
			Attributes attributes = new Attributes(section.size() + 1);
			attributes.put("Name", name);
			copy(section, attributes);
			entries.addElement(attributes);
			sections.put(name, attributes);
		}
	}

	private static void copy(java.util.jar.Attributes from, Hashtable to) {
		for (Iterator it = from.entrySet().iterator(); it.hasNext();) {
			Map.Entry header = (Map.Entry) it.next();
			// Attributes.Name keys match regardless of case; as strings they do not, so lookups
			// must use the manifest's own spelling.
			to.put(header.getKey().toString(), header.getValue());
		}
	}
}
