/*
 * Writes a table of class name to Metadata as an entry count, then for each entry the name, the
 * reference count and each reference, and finally a fixed marker string. readObject() reads the
 * same layout back and builds new Metadata objects from it, using the bundle and oat fields, which
 * must be set before reading.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.Bundle;

public class MetadataWriter implements Externalizable {
	protected Hashtable metas;

	protected Bundle bundle;

	protected OAT oat;
 
	public void writeObject(OutputStream os) throws Exception {
		if (metas != null) {
			PDataStream.writeInt(metas.size(), os);
			if (metas.size() > 0) {
				Iterator en = metas.keySet().iterator();
				while (en.hasNext()) {
					String key = en.next().toString();
					Metadata meta = (Metadata) metas.get(key);
					PDataStream.writeUTF(key, os);
					PDataStream.writeInt(meta.fReferances.length, os);
					if (meta.fReferances.length > 0) {
						for (int i = 0; i < meta.fReferances.length; i++) {
							meta.fReferances[i].writeObject(os);
						}
					}
				}
			}
			PDataStream.writeUTF("writer was here", os);
		}
	}

	/**
	 * A count of zero leaves metas untouched, and a reference count of zero passes a null array,
	 * so the constructor falls back to its shared empty array. A marker mismatch at the end throws
	 * IllegalArgumentException.
	 */
	public void readObject(InputStream is) throws IOException {
		int size = PDataStream.readInt(is);
		if (size > 0) {
			metas = new Hashtable(size);
			for (int i = 0; i < size; i++) {
				String class_name = PDataStream.readUTF(is);
				int ref_count = PDataStream.readInt(is);
				AppServiceReferenceImpl[] refs = null;
				if (ref_count > 0) {
					refs = new AppServiceReferenceImpl[ref_count];
					for (int j = 0; j < ref_count; j++) {
						AppServiceReferenceImpl x = new AppServiceReferenceImpl();
						try {
							x.readObject(is);
						} catch (IOException e) {
							throw e;
						}
						refs[j] = x;
					}
				}
				Metadata meta = new Metadata(class_name, refs, bundle, oat);
				metas.put(class_name, meta);
			}
		}
		String x = PDataStream.readUTF(is);
		if (!"writer was here".equals(x))
			throw new IllegalArgumentException("Invalid Data");
	}

}
