package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.HeaderMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;

/**
 * A bundle as the bundle handler keeps it: id, symbolic name, version and its parsable files.
 */
public class BundleInfoImpl<U> implements BundleInfo<U> {

	private final String symbolicName;
	private final Version version;
	/**
	 * Kept as given, not copied. Since hashCode leaves out the files, changing this set does not
	 * move the info within a hash set.
	 */
	private final Set<ParsableFile<U>> files;
	private final long bundleID;

	public BundleInfoImpl(String symbolicName, Version version, Set<ParsableFile<U>> files, long bundleID) {
		this.symbolicName = symbolicName;
		this.version = version;
		this.files = files;
		this.bundleID = bundleID;
	}

	/**
	 * The info of a bundle whose manifest header names the given files (one header entry a file:
	 * its path, version and further attributes); the files hold no UIDs yet.
	 */
	public static <U> BundleInfoImpl<U> create(Set<HeaderMetadata> headers, Bundle bundle) {
		// Two header entries with the same path, version and attributes are equal files and
		// collapse into one.
		Set<ParsableFile<U>> files = new HashSet<ParsableFile<U>>();
		for (HeaderMetadata header : headers) {
			files.add(new ParsableFileImpl<U>(header.getName(),
					new FileMetadataImpl(header.getVersion(), header.getExtraAttributes()), new HashSet<U>()));
		}
		return new BundleInfoImpl<U>(bundle.getSymbolicName(), bundle.getVersion(), files, bundle.getBundleId());
	}

	public long getBundleID() {
		return bundleID;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public Version getVersion() {
		return version;
	}

	public Set<ParsableFile<U>> getFiles() {
		return files;
	}

	/** Infos are equal when name, version and files are; the bundle id is not compared. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BundleInfo)) {
			return false;
		}
		BundleInfo<?> other = (BundleInfo<?>) o;
		// Compares the file sets, whose equality ignores UIDs. A different bundle id alone does
		// not make infos unequal.
		return symbolicName.equals(other.getSymbolicName()) && version.equals(other.getVersion())
				&& files.equals(other.getFiles());
	}

	@Override
	public int hashCode() {
		// Uses name and version only; equal infos always share both, so this agrees with equals.
		return symbolicName.hashCode() * 31 + version.hashCode();
	}
}
