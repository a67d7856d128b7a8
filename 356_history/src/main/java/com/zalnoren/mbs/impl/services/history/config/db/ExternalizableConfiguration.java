/*
 * Wraps a HistoryConfiguration so it can be written to and read from a stream with PDataStream.
 * The fields are written in a fixed order: id, group, namespace pattern, token patterns, then
 * properties. readObject must read them back in that same order. The no-argument constructor
 * leaves the configuration null until readObject fills it. Access to the wrapped configuration is
 * synchronized on the instance.
 */
package com.zalnoren.mbs.impl.services.history.config.db;

import com.zalnoren.mbs.impl.services.history.config.HistoryConfigurationImpl;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Externalizable configuration.
 * 
 * 
 *
 */
public class ExternalizableConfiguration implements Externalizable {

	private HistoryConfiguration config;

	public ExternalizableConfiguration() {
		// do nothing
	}
	
	public ExternalizableConfiguration(HistoryConfiguration config) {
		this.config = config;
	}

	public synchronized void setConfig(HistoryConfiguration config) {
		this.config = config;
	}
	
	public synchronized HistoryConfiguration getConfig() {
		return this.config;
	}
	
	/**
	 * The id and group must be non-null or an IOException is thrown. A null namespace pattern is
	 * accepted as it is read.
	 */
	public synchronized void readObject(InputStream is) throws Exception {
		String id = PDataStream.readString(is);
		if (id == null) {
			throw new IOException ("null id loaded");
		}
		String group = PDataStream.readString(is);
		if (group == null) {
			throw new IOException ("null group loaded");
		}
		
		String namespacePattern = PDataStream.readString(is);
		Map<String, String> tokenPatterns = readMap(is);
		Map<String, String> properties = readMap(is);
		
		this.config = new HistoryConfigurationImpl(id, group, namespacePattern, tokenPatterns, properties);
	}

	public synchronized void writeObject(OutputStream os) throws Exception {
		PDataStream.writeString(this.config.getId(), os);
		PDataStream.writeString(this.config.getGroup(), os);
		
		PDataStream.writeString(this.config.getNamespacePattern(), os);
		writeMap(this.config.getTokenPatterns(), os);
		writeMap(this.config.getProperties(), os);
	}

	/**
	 * Reads maps encoded as a boolean presence flag, an int count, and then count key/value string
	 * pairs. For example, {a=1} is stored as true, 1, "a", "1". A count of 0 comes back as an
	 * immutable empty map, and a false flag comes back as null.
	 */
	private static Map<String, String> readMap(InputStream is) throws IOException {
		if (!PDataStream.readBoolean(is)) { // null map flag
			return null;
		}
		
		int size = PDataStream.readInt(is);
		if (size == 0) {
			return Collections.emptyMap();
		} 
		
		// Sized to the entry count with load factor 1, so all size entries fit without a rehash.
		Map<String, String> map = new HashMap<String, String>(size, 1);
		for (int i = 0; i < size; i++) {
			map.put(PDataStream.readString(is), PDataStream.readString(is));
		}
		
		return map;
	}
	
	private static void writeMap(Map<String, String> map, OutputStream os) throws IOException {
		if (map == null) {
			PDataStream.writeBoolean(false, os); // null map flag
		} else {
			PDataStream.writeBoolean(true, os); // null map flag
			
			int size = map.size();
			PDataStream.writeInt(size, os);
			
			for (Map.Entry<String, String> me : map.entrySet()) {
				PDataStream.writeString(me.getKey(), os);
				PDataStream.writeString(me.getValue(), os);
			}
		}
	}
}
