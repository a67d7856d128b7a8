package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * An instance of this interface, referred to as <i>file resolver</i>, is used to decide between two files containing
 * items with the same UID.
 */
public interface FileResolver {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Compares the metadata of two files containing resources, to determine which file is <i>better</i>. The
	 * invocation of this method refers to the two files as <i>old</i> and <i>new</i> which do not indicate locations,
	 * versions or whatever, but just the appearance of the two files from the caller perspective.
	 *
	 * @param oldFileMeta Metadata of the file which most probably has been added previously.
	 * @param newFileMeta Metadata of the file which most probably has been added then.
	 * @return <code>NEWLY_ADDED</code> if the new file is <i>better</i> than the old one, or <code>CACHED</code> when
	 *         the old file is <i>better</i> than the new one. When both files are of equal <i>quality</i>,
	 *         <code>CACHED</code> shall be returned.
	 * @see ResolutionStatus
	 */
	public ResolutionStatus resolve (FileMetadata oldFileMeta, FileMetadata newFileMeta);
}
