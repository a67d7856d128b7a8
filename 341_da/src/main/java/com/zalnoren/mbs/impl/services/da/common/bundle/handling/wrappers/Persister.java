/*
 * Persists per-bundle records keyed by identifier type U: loads all stored records, stores or
 * removes one record, and removes a single identifier that belongs to a given file of a record.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;

import java.util.Set;

public interface Persister<U> {

	Set<BundleInfo<U>> loadBundleInfos();

	void storeBundleInfo(BundleInfo<U> bundleInfo);

	void removeBundleInfo(BundleInfo<U> bundleInfo);

	void removeUID(BundleInfo<U> bundleInfo, ParsableFile<U> removed, U uid);
}
