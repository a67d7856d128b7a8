package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;

/**
 * Look-ups over the bundle handler's bundle infos and their files.
 */
final class BundleHandlerUtility {

	private BundleHandlerUtility() {
	}

	/**
	 * Linear scan; the first match wins, null when none matches.
	 */
	static <U> BundleInfo<U> getBundleInfoWithSymbolicName(String name, Collection<BundleInfo<U>> infos) {
		for (BundleInfo<U> info : infos) {
			if (info.getSymbolicName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	static <U> BundleInfo<U> getBundleInfoWithId(long id, Collection<BundleInfo<U>> infos) {
		for (BundleInfo<U> info : infos) {
			if (info.getBundleID() == id) {
				return info;
			}
		}
		return null;
	}

	/**
	 * A UID found in files of several bundles yields the first bundle in iteration order.
	 */
	static <U> BundleInfo<U> getBundleInfoContainingUID(U uid, Collection<BundleInfo<U>> infos) {
		for (BundleInfo<U> info : infos) {
			if (getFileContainingUID(uid, info.getFiles()) != null) {
				return info;
			}
		}
		return null;
	}

	static <U> ParsableFile<U> getFileContainingUID(U uid, Collection<ParsableFile<U>> files) {
		for (ParsableFile<U> file : files) {
			if (file.getUIDs().contains(uid)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * A List, so files of different bundles that are equal are all kept.
	 */
	static <U> List<ParsableFile<U>> getAllFilesFromBundles(Collection<BundleInfo<U>> infos) {
		List<ParsableFile<U>> files = new ArrayList<ParsableFile<U>>();
		for (BundleInfo<U> info : infos) {
			files.addAll(info.getFiles());
		}
		return files;
	}

	/**
	 * Merged into a set, so a UID in several files counts once.
	 */
	static <U> Set<U> getAllUIDsFromBundle(BundleInfo<U> info) {
		Set<U> uids = new HashSet<U>();
		for (ParsableFile<U> file : info.getFiles()) {
			uids.addAll(file.getUIDs());
		}
		return uids;
	}

	/** Removes the info equal to the given one and returns the one that was in the set, or null. */
	static <U> BundleInfo<U> removeBundleInfoFromSet(BundleInfo<U> info, Set<BundleInfo<U>> infos) {
		// Scans instead of calling infos.remove(info) so the stored instance comes back; equals
		// ignores the bundle id, so it can differ from the argument.
		for (Iterator<BundleInfo<U>> it = infos.iterator(); it.hasNext();) {
			BundleInfo<U> next = it.next();
			if (next.equals(info)) {
				it.remove();
				return next;
			}
		}
		return null;
	}

	/** The element of the set equal to the given one, or null. */
	static <E> E findElementInSet(E element, Set<E> set) {
		// Returns the stored instance, which may differ from the argument in what equals leaves
		// out, such as a bundle id or UIDs.
		for (E next : set) {
			if (next.equals(element)) {
				return next;
			}
		}
		return null;
	}

	/** Removes the file with that path and returns it, or null. */
	static <U> ParsableFile<U> removeFileWithName(String path, Collection<ParsableFile<U>> files) {
		// Matches on path alone, unlike ParsableFileImpl.equals, which also compares metadata.
		for (Iterator<ParsableFile<U>> it = files.iterator(); it.hasNext();) {
			ParsableFile<U> next = it.next();
			if (next.getPath().equals(path)) {
				it.remove();
				return next;
			}
		}
		return null;
	}
}
