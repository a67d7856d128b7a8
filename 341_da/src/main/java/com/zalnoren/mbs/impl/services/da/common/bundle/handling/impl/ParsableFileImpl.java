package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;

/**
 * A file of a bundle that the bundle handler parses, with the UIDs of the items parsed from it.
 */
public class ParsableFileImpl<U> implements ParsableFile<U> {

	private final String path;
	private final FileMetadata metadata;
	private final Set<U> uids;

	public ParsableFileImpl(String path, FileMetadata metadata, Set<U> uids) {
		this.path = path;
		this.metadata = metadata;
		// Copied, so later addUIDs and removeUID never touch the caller's set.
		this.uids = new HashSet<U>(uids);
	}

	public String getPath() {
		return path;
	}

	public Set<U> getUIDs() {
		// The live set, not a copy.
		return uids;
	}

	public void addUIDs(Collection<U> added) {
		uids.addAll(added);
	}

	public boolean removeUID(U uid) {
		return uids.remove(uid);
	}

	public FileMetadata getMetadata() {
		return metadata;
	}

	/** Files are equal when path and metadata are; the UIDs are not compared. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParsableFile)) {
			return false;
		}
		ParsableFile<?> other = (ParsableFile<?>) o;
		// UIDs are left out so a file stays equal while items are parsed into it. The hash uses
		// the path only, which equal files always share.
		return path.equals(other.getPath()) && metadata.equals(other.getMetadata());
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
