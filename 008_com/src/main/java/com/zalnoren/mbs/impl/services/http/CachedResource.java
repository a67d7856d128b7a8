/*
 * Records keys, each with a start offset and a length, in three parallel arrays that grow ten
 * slots at a time. The arrays serialize as a count followed by key, begin and length triples.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class CachedResource implements Externalizable {

	int len = 0;
	String[] keys;
	int[] begins;
	int[] lens;

	/**
	 * Arrays start with ten slots and grow by ten when full, so the eleventh key copies the ten
	 * existing entries into arrays of twenty.
	 */
	public void addKey(String key, int begin, int klen) {
		if (keys == null) {
			keys = new String[10];
			begins = new int[10];
			lens = new int[10];
		}
		if (len == keys.length) {
			String[] tmps = new String[len + 10];
			System.arraycopy(keys, 0, tmps, 0, len);
			keys = tmps;
			int[] tmpi1 = new int[len + 10];
			System.arraycopy(begins, 0, tmpi1, 0, len);
			begins = tmpi1;
			int[] tmpi2 = new int[len + 10];
			System.arraycopy(lens, 0, tmpi2, 0, len);
			lens = tmpi2;
		}

		keys[len] = key;
		begins[len] = begin;
		lens[len] = klen;
		len++;
	}

	/**
	 * Replaces any existing entries with arrays of exactly len slots, so the first addKey after a
	 * read grows them.
	 */
	public void readObject(InputStream iStream) throws Exception {
		len = PDataStream.readInt(iStream);
		keys = new String[len];
		begins = new int[len];
		lens = new int[len];
		for (int i = 0; i < len; i++) {
			keys[i] = PDataStream.readUTF(iStream);
			begins[i] = PDataStream.readInt(iStream);
			lens[i] = PDataStream.readInt(iStream);
		}
	}

	public void writeObject(OutputStream oStream) throws Exception {
		PDataStream.writeInt(len, oStream);
		for (int i = 0; i < len; i++) {
			PDataStream.writeUTF(keys[i], oStream);
			PDataStream.writeInt(begins[i], oStream);
			PDataStream.writeInt(lens[i], oStream);
		}
	}
}
