/*
 * Saves and restores the owning DecayingPersistentStorage's value map, reading and filling its
 * values field directly. The format is a version int, then a true marker and a length-prefixed
 * block for each kept value, then a false marker. Each value passes through the infoOs or infoIs
 * buffer, so a bad value costs only its own block.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

@LogSource
public class Storage implements Externalizable {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Storage.class);

	private static final int DATA_VERSION = 1;

	private final InfoInputStream infoIs;
	private final InfoOutputStream infoOs;
	private final DecayingPersistentStorage dpStorage;

	public Storage(DecayingPersistentStorage dpStorage) {
		infoIs = new InfoInputStream();
		infoOs = new InfoOutputStream();
		this.dpStorage = dpStorage;
	}

	@Override
	public void readObject(InputStream is) throws Exception {
		int ver = PDataStream.readInt(is);
		if(logger.enabled) {
            logger.trace_debug_new("Storage.java", 48, 1, "reading PersistentMap version: %d", ver);
        }

		// On any other version nothing more is read, and the map keeps its current entries.
		if(ver == DATA_VERSION) {
			boolean hasUnread = PDataStream.readBoolean(is);
			while(hasUnread) {
				// The whole block is loaded before it is parsed, so if Value.readObject throws,
				// the loop still resumes at the next marker.
				infoIs.readFrom(is);
				Value v = new Value(dpStorage);
				try {
					v.readObject(infoIs);
					if(logger.enabled) {
                        logger.trace_debug_new("Storage.java", 56, 1, "restored value: %s", v);
                    }

					// A later record with the same key replaces the earlier one.
					dpStorage.values.put(v.key, v);
				} catch(Exception e) {
				    logger.trace_error_new("Storage.java", 60, 1, e, "Error while reading value");
				}
				hasUnread = PDataStream.readBoolean(is);
			}
		} else if(logger.enabled) {
            logger.trace_debug_new("Storage.java", 64, 1, "Invalid version detected: %d expected: %d",
                    ver, DATA_VERSION);
        }
	}

	@Override
	public void writeObject(OutputStream os) throws Exception {
		if(logger.enabled) {
            logger.trace_debug_new("Storage.java", 71, 2, "storing value");
        }

		PDataStream.writeInt(DATA_VERSION, os);
		Collection<Value> values = dpStorage.values.values();
		for(Value v : values) {
			if(logger.enabled) {
                logger.trace_debug_new("Storage.java", 77, 2, "Will store value: %s", v);
            }

			// only values that have not decayed below zero are persisted
			if(v.decayIndex >= 0) {
				// Each read decrements decayIndex and claim resets it to 5. A value written with 5
				// and never claimed is read back as 4, 3, 2, 1, 0 and then -1, and it is dropped
				// at the next write.
				PDataStream.writeBoolean(true, os);
				infoOs.reset();
				v.writeObject(infoOs);
				infoOs.writeTo(os);
				if(logger.enabled) {
                    logger.trace_debug_new("Storage.java", 84, 2, "stored", new Object[0]);
                }
			} else if(logger.enabled) {
                logger.trace_debug_new("Storage.java", 86, 2,
                        "Value: %s has decayed too much and won't be stored", v);
            }
		}

		// This false marker ends the loop in readObject.
		PDataStream.writeBoolean(false, os);
	}
}
