/*
 * Supplies the file section of AbstractExtBundleInfo for configuration bundles by writing and
 * reading each ParsableFile through ExternalizableParsableFile. The section is an int count
 * followed by that many encoded files, so an empty set is stored as a bare count of zero.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractExtBundleInfo;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class ExternalizableBundleInfo extends AbstractExtBundleInfo<ConfigurationInfo> {

	public ExternalizableBundleInfo() {
		super();
	}
	
	public ExternalizableBundleInfo(BundleInfo<ConfigurationInfo> info) {
		super(info);
	}

	@Override
	protected void writeFiles(Set<ParsableFile<ConfigurationInfo>> parsableFiles, OutputStream oStream) throws Exception {
		PDataStream.writeInt(parsableFiles.size(), oStream);
		
		for (ParsableFile<ConfigurationInfo> file : parsableFiles) {
			ExternalizableParsableFile extFile = new ExternalizableParsableFile(file);
			extFile.writeObject(oStream);
		}
	}

	@Override
	protected Set<ParsableFile<ConfigurationInfo>> readFiles(InputStream iStream) throws Exception {
		// Files are collected in a HashSet, so the order in which they were written is not kept.
		Set<ParsableFile<ConfigurationInfo>> retval = new HashSet<ParsableFile<ConfigurationInfo>>();
		
		// The count written by writeFiles drives the loop; a count of 0 yields an empty set.
		int size = PDataStream.readInt(iStream);
		for (int i = 0; i < size; i++) {
			ExternalizableParsableFile extFile = new ExternalizableParsableFile();
			extFile.readObject(iStream);
			retval.add(extFile.convert());
		}

		return retval;
	}
}
