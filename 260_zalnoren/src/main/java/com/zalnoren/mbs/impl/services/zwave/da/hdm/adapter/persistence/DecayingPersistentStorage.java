package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DBServiceAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;

/**
 * This storage is used as a decaying persistent storage for resources. If a resource is not
 * {@link #claim(String) claimed} for over {@link Value#decayIndex a few times} after its creation it
 * won't be persisted the next time the map is saved.
 */
@LogSource
public class DecayingPersistentStorage {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DecayingPersistentStorage.class);

	public static final String DP_CUSTOM_DB_NAME = "zwave.hdm.adapter";

	private final DBServiceAccess dbServiceAccess;
	final HashMap<String, Value> values = new HashMap<>();
	private final String[] keyName;
	private final Storage storage;

	public DecayingPersistentStorage(String[] keyName, DBServiceAccess dbServiceAccess) {
		this.dbServiceAccess = dbServiceAccess;
		this.keyName = keyName;
		// The storage is created before reading because it fills this instance's map; writing
		// right after read re-saves only values whose decay index is still non-negative, so stale
		// entries drop out at startup.
		storage = new Storage(this);
		read();
		write();
	}

	/**
	 * Claims a value by key. If there is no such value, a new one is created and the map is saved.
	 * Claiming an existing value resets its {@link Value#decayIndex}.
	 * 
	 * @return The claimed value.
	 */
	public Value claim(String key) {
		if(logger.enabled) {
            logger.trace_debug_new("DecayingPersistentStorage.java", 49, 1, "Claimed key: %s", key);
        }
		Value v = values.get(key);
		if(v != null) {
			// Resetting to 5 gives the key five more load cycles before it stops being saved.
			v.decayIndex = 5;
		} else {
			// A new value starts with Integer.MIN_VALUE as its integer, so callers can tell it was
			// never set.
			v = new Value(key, Integer.MIN_VALUE, this);
			values.put(key, v);
			if(logger.enabled) {
                logger.trace_debug_new("DecayingPersistentStorage.java", 60, 1, "new value with key: %s created.", key);
            }

			try {
				// Only a new key triggers a save; a failure is logged and the new value is still
				// returned.
				write();
			} catch(Exception e) {
			    logger.trace_error_new("DecayingPersistentStorage.java", 64, 1, e, "Error while storing map");
			}
		}

		return v;
	}

	/**
	 * Synchronized so concurrent saves do not interleave on the shared storage streams.
	 */
	public synchronized void write() {
		dbServiceAccess.setValue(keyName, storage);
	}

	private void read() {
		dbServiceAccess.getValue(keyName, storage);
	}
}
