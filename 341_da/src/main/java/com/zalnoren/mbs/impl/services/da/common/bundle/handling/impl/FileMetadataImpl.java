/*
 * Holds a file's version and extra attributes, with value equality over both.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.util.Collections;
import java.util.Map;

import org.osgi.framework.Version;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileMetadata;

/**
 * The metadata of a parsable file: its version and further attributes from the manifest header.
 */
public class FileMetadataImpl implements FileMetadata {

	private final Version fileVersion;
	private final Map<String, Object> additionalMetadata;

	/** Metadata with no version (0.0.0) and no further attributes. */
	public FileMetadataImpl() {
		this(Version.emptyVersion, Collections.<String, Object> emptyMap());
	}

	public FileMetadataImpl(Version fileVersion, Map<String, Object> additionalMetadata) {
		this.fileVersion = fileVersion;
		this.additionalMetadata = additionalMetadata;
	}

	public Version getFileVersion() {
		return fileVersion;
	}

	public Map<String, Object> getAdditionalMetadata() {
		return additionalMetadata;
	}

	@Override
	public boolean equals(Object o) {
		// Accepts any FileMetadata, so it matches other implementations with the same version and
		// attributes; map equality ignores attribute order.
		if (!(o instanceof FileMetadata)) {
			return false;
		}
		FileMetadata other = (FileMetadata) o;
		return fileVersion.equals(other.getFileVersion()) && additionalMetadata.equals(other.getAdditionalMetadata());
	}

	@Override
	public int hashCode() {
		// Hashes only the version, which keeps hashCode consistent with equals, since equal
		// metadata share a version; files with one version but different attributes share a hash.
		return fileVersion.hashCode();
	}
}
