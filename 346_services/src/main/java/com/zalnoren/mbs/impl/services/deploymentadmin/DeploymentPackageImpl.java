package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.deploymentadmin.util.BundleEntry;
import com.zalnoren.mbs.deploymentadmin.util.DPConstants;
import com.zalnoren.mbs.deploymentadmin.util.DeploymentManifestParser;
import com.zalnoren.mbs.deploymentadmin.util.ResourceEntry;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.jar.JarManifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.deploymentadmin.BundleInfo;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.deploymentadmin.spi.ResourceProcessor;

/**
 * A deployment package as the Deployment Admin keeps it: the main headers of its manifest, its
 * bundle entries (with the ids of the installed bundles) and resource entries in manifest order,
 * the signer chains of its entries and its stored icon. It is kept in the Deployment Admin's DB in
 * its written form ({@link #writeObject(OutputStream)}). A package made without a manifest is
 * empty: name "", version 0.0.0, no entries.
 */
public class DeploymentPackageImpl implements DeploymentPackage, Externalizable, Cloneable {

	/**
	 * Written first by writeObject; readObject rejects any other value, so a change in the written
	 * layout needs a new number here.
	 */
	private static final int FORM_VERSION = 1;

	private final BundleContext bc;
	private final DeploymentAdminImpl dai;

	/** The parsed manifest, null for an empty package. */
	private DeploymentManifestParser mf;
	private Vector bundleEntries = new Vector();
	private Vector resourceEntries = new Vector();
	private Vector signers = new Vector();
	private String icon;
	private boolean stale;
	private boolean bundlesStarted;

	/**
	 * An empty package, filled by {@link #readObject(InputStream)} or used as the missing side of
	 * an install or uninstall session.
	 *
	 * @param dpManager the manager that keeps the package (not needed by the package itself)
	 */
	public DeploymentPackageImpl(BundleContext bc, DeploymentPackageManager dpManager, DeploymentAdminImpl dai) {
		this.bc = bc;
		this.dai = dai;
	}

	/**
	 * The package a manifest describes: its bundles, then its resources and localization files.
	 *
	 * @param context the access control context of the installer (not kept)
	 */
	public DeploymentPackageImpl(BundleContext bc, DeploymentManifestParser mf, Object context,
			DeploymentPackageManager dpManager, DeploymentAdminImpl dai) throws DeploymentException {
		this(bc, dpManager, dai);
		this.mf = mf;
		// Entries keep manifest order: bundles in their own list, then resources followed by the
		// localization files in the other.
		for (Enumeration e = mf.getBundlesHashtables(); e.hasMoreElements();) {
			bundleEntries.addElement(new BundleEntry((Dictionary) e.nextElement()));
		}
		for (Enumeration e = mf.getResourcesHashtables(); e.hasMoreElements();) {
			resourceEntries.addElement(new ResourceEntry((Dictionary) e.nextElement()));
		}
		for (Enumeration e = mf.getLocalizationFiles().elements(); e.hasMoreElements();) {
			resourceEntries.addElement(new ResourceEntry((Dictionary) e.nextElement()));
		}
	}

	// ---- DeploymentPackage

	public boolean isStale() {
		return stale;
	}

	public String getName() {
		String name = header(DPConstants.DP_NAME);
		// Never null, so equals, hashCode, toString and the icon folder also work on an empty
		// package.
		return name == null ? "" : name;
	}

	public String getDisplayName() {
		return header(DPConstants.DP_DISPLAY_NAME);
	}

	public Version getVersion() {
		// A missing header parses to the empty version 0.0.0.
		return Version.parseVersion(header(DPConstants.DP_VERSION));
	}

	public BundleInfo[] getBundleInfos() {
		BundleInfo[] infos = new BundleInfo[bundleEntries.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new BundleInfoImpl((BundleEntry) bundleEntries.elementAt(i));
		}
		return infos;
	}

	/**
	 * The stored icon as a file URL, null when the package has none.
	 */
	public URL getIcon() {
		if (icon == null) {
			return null;
		}
		try {
			// storeIcon keeps an absolute path, so the URL does not depend on the working
			// directory.
			return new File(icon).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @throws IllegalStateException if the package is stale
	 */
	public Bundle getBundle(String symbolicName) {
		if (stale) {
			throw new IllegalStateException("Deployment package " + getName() + " is stale");
		}
		return getBundle0(symbolicName, true, null);
	}

	/** The names of the package's entries: its bundles, then its resources. */
	public String[] getResources() {
		String[] names = new String[bundleEntries.size() + resourceEntries.size()];
		int i = 0;
		for (Enumeration e = getBundleEntriesEnumeration(); e.hasMoreElements();) {
			// Bundle entries are read as ResourceEntry here and in getResourceHeader, so a
			// BundleEntry has to be one.
			names[i++] = ((ResourceEntry) e.nextElement()).getName();
		}
		for (Enumeration e = getResourceEntriesEnumeration(); e.hasMoreElements();) {
			names[i++] = ((ResourceEntry) e.nextElement()).getName();
		}
		return names;
	}

	/**
	 * The resource processor service named by the resource's Resource-Processor header, null for
	 * bundles, resources without one, or a processor that is not registered.
	 *
	 * @throws IllegalStateException if the package is stale
	 */
	public ServiceReference getResourceProcessor(String resource) {
		if (stale) {
			throw new IllegalStateException("Deployment package " + getName() + " is stale");
		}
		ResourceEntry entry = getResourceEntry(resource);
		if (entry == null || entry.getPid() == null) {
			return null;
		}
		try {
			// When several processors share the PID, the first reference returned is taken, and
			// the framework sets no order.
			ServiceReference[] refs = bc.getServiceReferences(ResourceProcessor.class.getName(),
					"(service.pid=" + entry.getPid() + ")");
			return refs == null ? null : refs[0];
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}

	/** A main header of the manifest; header names are not case sensitive. */
	public String getHeader(String header) {
		if (mf == null || header == null) {
			return null;
		}
		// Case-insensitive linear scan of the original headers; the first key that matches wins.
		for (Iterator it = mf.getOriginalManifest().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (header.equalsIgnoreCase(e.getKey().toString())) {
				return (String) e.getValue();
			}
		}
		return null;
	}

	/** A header of the manifest section of one entry (bundle or resource). */
	public String getResourceHeader(String resource, String header) {
		// Resources are searched before bundles; among bundle entries the loop does not stop, so
		// the last name that matches wins.
		ResourceEntry entry = getResourceEntry(resource);
		if (entry == null) {
			for (Enumeration e = getBundleEntriesEnumeration(); e.hasMoreElements();) {
				ResourceEntry be = (ResourceEntry) e.nextElement();
				if (be.getName() != null && be.getName().equalsIgnoreCase(resource)) {
					entry = be;
				}
			}
		}
		return entry == null ? null : entry.getHeader(header);
	}

	/**
	 * @throws IllegalStateException if the package is stale
	 */
	public void uninstall() throws DeploymentException {
		// The permission is checked before staleness, so a caller without it fails the same way on
		// a stale package.
		Utility.checkDeploymentAdminPermission(getName(), "uninstall", null);
		if (stale) {
			throw new IllegalStateException("Deployment package " + getName() + " is stale");
		}
		dai.uninstall(this);
	}

	/**
	 * @throws IllegalStateException if the package is stale
	 */
	public boolean uninstallForced() throws DeploymentException {
		Utility.checkDeploymentAdminPermission(getName(), "uninstall_forced", null);
		if (stale) {
			throw new IllegalStateException("Deployment package " + getName() + " is stale");
		}
		return dai.uninstallForced(this);
	}

	/** Two packages are equal when their names and versions are. */
	public boolean equals(Object other) {
		if (!(other instanceof DeploymentPackage)) {
			return false;
		}
		DeploymentPackage dp = (DeploymentPackage) other;
		// Only name and version count, so a clone or an updated copy equals the package it came
		// from.
		return getName().equals(dp.getName()) && getVersion().equals(dp.getVersion());
	}

	public int hashCode() {
		return getName().hashCode() ^ getVersion().hashCode();
	}

	/** A copy with its own entry lists. */
	public Object clone() {
		try {
			// super.clone is shallow: the manifest parser, the entries and the signer arrays stay
			// shared; only the lists are new, so adding to or removing from the copy leaves this
			// package's lists alone.
			DeploymentPackageImpl copy = (DeploymentPackageImpl) super.clone();
			copy.bundleEntries = new Vector(bundleEntries);
			copy.resourceEntries = new Vector(resourceEntries);
			copy.signers = new Vector(signers);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return getName() + ' ' + getVersion();
	}

	// ---- for the Deployment Admin

	DeploymentManifestParser getManifestParser() {
		return mf;
	}

	boolean isFixPack() {
		return mf != null && mf.isFixPack();
	}

	/** The version range of the fix-pack's target, e.g. "[1.0,2.0)". */
	String getFixPack() {
		return header(DPConstants.DP_FIXPACK);
	}

	void setStale(boolean stale) {
		this.stale = stale;
	}

	void setStale0(boolean stale) {
		this.stale = stale;
	}

	void setBundlesSuccessfullyStarted(boolean started) {
		bundlesStarted = started;
	}

	Vector getBundleEntries() {
		return bundleEntries;
	}

	Enumeration getBundleEntriesEnumeration() {
		return bundleEntries.elements();
	}

	Vector getResourceEntries() {
		return resourceEntries;
	}

	Enumeration getResourceEntriesEnumeration() {
		return resourceEntries.elements();
	}

	/** The bundle entry with that symbolic name, or null. */
	BundleEntry getBundleEntry(String symbolicName) {
		for (Enumeration e = getBundleEntriesEnumeration(); e.hasMoreElements();) {
			BundleEntry be = (BundleEntry) e.nextElement();
			// Case-insensitive; every entry needs a symbolic name, and the first match wins.
			if (be.getSymbName().equalsIgnoreCase(symbolicName)) {
				return be;
			}
		}
		return null;
	}

	/** The bundle entry with that symbolic name and version, or null. */
	BundleEntry getBundleEntry(String symbolicName, Version version) {
		BundleEntry be = getBundleEntry(symbolicName);
		// The version must be equal, not just in range.
		return be != null && be.getVersion().equals(version) ? be : null;
	}

	/** The resource entry of that name, or null. */
	ResourceEntry getResourceEntry(String name) {
		for (Enumeration e = getResourceEntriesEnumeration(); e.hasMoreElements();) {
			ResourceEntry re = (ResourceEntry) e.nextElement();
			if (re.getName() != null && re.getName().equalsIgnoreCase(name)) {
				return re;
			}
		}
		return null;
	}

	boolean containsResource(String name) {
		return getResourceEntry(name) != null;
	}

	/** Whether a bundle entry has that name (or that symbolic name). */
	boolean containsBundle(String name) {
		for (Enumeration e = getBundleEntriesEnumeration(); e.hasMoreElements();) {
			BundleEntry be = (BundleEntry) e.nextElement();
			// name must not be null, since the match is called on it.
			if (name.equalsIgnoreCase(be.getName()) || name.equalsIgnoreCase(be.getSymbName())) {
				return true;
			}
		}
		return false;
	}

	void add(BundleEntry be) {
		bundleEntries.addElement(be);
	}

	/** Removes the bundle entry with the symbolic name of be. */
	void remove(BundleEntry be) {
		if (be == null) {
			return;
		}
		// Removal goes by symbolic name, not identity, so an entry taken from another package or a
		// clone still removes the matching entry here.
		BundleEntry own = getBundleEntry(be.getSymbName());
		if (own != null) {
			bundleEntries.removeElement(own);
		}
	}

	void add(ResourceEntry re) {
		resourceEntries.addElement(re);
	}

	/** Removes the resource entry with the name of re. */
	void remove(ResourceEntry re) {
		if (re == null) {
			return;
		}
		ResourceEntry own = getResourceEntry(re.getName());
		if (own != null) {
			resourceEntries.removeElement(own);
		}
	}

	/**
	 * The bundle of the entry with that symbolic name, null when there is none or it is not
	 * installed.
	 *
	 * @param checkPermission whether the caller needs the "metadata" deployment admin permission
	 * @param context the access control context to check it in, null for the current one
	 */
	Bundle getBundle0(String symbolicName, boolean checkPermission, Object context) {
		if (checkPermission) {
			Utility.checkDeploymentAdminPermission(getName(), "metadata", context);
		}
		BundleEntry be = getBundleEntry(symbolicName);
		// A negative id marks an entry whose bundle is not installed.
		if (be == null || be.getId() < 0) {
			return null;
		}
		Bundle b = bc.getBundle(be.getId());
		// A bundle the framework no longer knows, or one already uninstalled, counts as not
		// installed.
		return b == null || b.getState() == Bundle.UNINSTALLED ? null : b;
	}

	/** The signer chains (DNs of each chain, signer first) of the package's entries. */
	String[][] getSigners() {
		// The outer array is new, but the chains in it are the stored arrays themselves.
		return (String[][]) signers.toArray(new String[signers.size()][]);
	}

	/** Adds the chains not known yet; null adds nothing. */
	void addSigners(String[][] chains) {
		if (chains == null) {
			return;
		}
		for (int i = 0; i < chains.length; i++) {
			boolean known = false;
			// Chains compare by content, so adding ["CN=A", "CN=B"] twice keeps one copy;
			// first-added order is kept.
			for (int j = 0; j < signers.size() && !known; j++) {
				known = Arrays.equals((String[]) signers.elementAt(j), chains[i]);
			}
			if (!known) {
				signers.addElement(chains[i]);
			}
		}
	}

	void setIcon(String iconFile) {
		icon = iconFile;
	}

	/**
	 * Takes over the content of the package that updated this one.
	 */
	void update(DeploymentPackageImpl source) {
		mf = source.mf;
		// The lists are copied so later changes to the source do not reach this package; the icon
		// is kept when the source has none, and the package is no longer stale.
		bundleEntries = new Vector(source.bundleEntries);
		resourceEntries = new Vector(source.resourceEntries);
		signers = new Vector(source.signers);
		if (source.icon != null) {
			icon = source.icon;
		}
		bundlesStarted = source.bundlesStarted;
		stale = false;
	}

	/**
	 * Stores a package's icon in the icon cache (a folder per package in the Deployment Admin's
	 * data area) and returns the stored file's path.
	 */
	static String storeIcon(String name, DeploymentPackageImpl dp, InputStream in) throws IOException {
		File dir = iconFolder(dp);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// Only the last path element is kept, so "res/icon.png" is stored as "icon.png" inside the
		// package's folder.
		File file = new File(dir, new File(name).getName());
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			// The loop ends at -1 or on a zero-length read; the caller keeps the input stream and
			// closes it.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/** Deletes the package's stored icons. */
	static void clearCache(DeploymentPackageImpl dp) {
		File dir = iconFolder(dp);
		// listFiles gives null when the folder does not exist; only files directly inside are
		// removed, and failed deletes are ignored.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		dir.delete();
	}

	private static File iconFolder(DeploymentPackageImpl dp) {
		// Without an activator context, or when the framework has no file system support, the
		// folder is taken relative to the working directory.
		File root = DeploymentActivator.bc == null ? null : DeploymentActivator.bc.getDataFile(DPConstants.ICON_STORAGE_ROOT);
		if (root == null) {
			root = new File(DPConstants.ICON_STORAGE_ROOT);
		}
		return new File(root, dp.getName());
	}

	private String header(String name) {
		return mf == null ? null : mf.get(name);
	}

	// ---- written form

	/**
	 * Writes the main headers, the bundle and resource entries, the signer chains, the icon and the
	 * started flag.
	 */
	public void writeObject(OutputStream os) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(os);
		// The order of these writes is the order readObject reads them; change both together.
		out.writeInt(FORM_VERSION);
		Hashtable headers = new Hashtable();
		if (mf != null) {
			// A plain Hashtable of the main headers is written; an empty table stands for a
			// package without a manifest.
			headers.putAll(mf.getOriginalManifest());
		}
		out.writeObject(headers);
		out.writeInt(bundleEntries.size());
		for (Enumeration e = getBundleEntriesEnumeration(); e.hasMoreElements();) {
			((BundleEntry) e.nextElement()).writeObject(out);
		}
		out.writeInt(resourceEntries.size());
		for (Enumeration e = getResourceEntriesEnumeration(); e.hasMoreElements();) {
			((ResourceEntry) e.nextElement()).writeObject(out);
		}
		out.writeObject(getSigners());
		ResourceEntry.writeString(out, icon);
		out.writeBoolean(bundlesStarted);
		out.flush();
	}

	/**
	 * Reads what {@link #writeObject(OutputStream)} wrote.
	 */
	public void readObject(InputStream is) throws Exception {
		// The wrapping streams are not closed; the caller owns the stream.
		ObjectInputStream in = new ObjectInputStream(is);
		int form = in.readInt();
		if (form != FORM_VERSION) {
			throw new IOException("Unknown deployment package form " + form);
		}
		Hashtable headers = (Hashtable) in.readObject();
		// An empty table reads back as the empty package, so a manifest with no main headers does
		// too.
		if (headers.isEmpty()) {
			mf = null;
		} else {
			JarManifest manifest = new JarManifest(headers.size());
			manifest.putAll(headers);
			mf = new DeploymentManifestParser(manifest);
		}
		bundleEntries = new Vector();
		// Each list is read as a count followed by that many entries; a count of zero or less
		// reads none.
		for (int i = in.readInt(); i > 0; i--) {
			BundleEntry be = new BundleEntry();
			be.readObject(in);
			bundleEntries.addElement(be);
		}
		resourceEntries = new Vector();
		for (int i = in.readInt(); i > 0; i--) {
			ResourceEntry re = new ResourceEntry();
			re.readObject(in);
			resourceEntries.addElement(re);
		}
		signers = new Vector();
		// Goes through addSigners, so duplicate chains in the stored form are dropped.
		addSigners((String[][]) in.readObject());
		icon = ResourceEntry.readString(in);
		bundlesStarted = in.readBoolean();
		// Staleness is not stored; a package read back is never stale.
		stale = false;
	}
}
