/*
 * Holds one keyed entry of the decaying storage: int, boolean and string fields, an optional
 * nested Externalizable and a decay counter. It writes itself in a versioned format that
 * readObject reads back, and store saves the whole owning map rather than this entry alone.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

@LogSource
public class Value implements Externalizable {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Value.class);
    private static final int DATA_VERSION = 2;
    private static final int DATA_VERSION_1 = 1;

	public int intValue;
	public boolean boolValue;
	public String stringValue;
	public Externalizable externValue;
	public String key;
	/** Decremented each time the value is read; the value is no longer stored once it drops below zero. */
	public int decayIndex = 5;

	private final DecayingPersistentStorage dpStorage;

	public Value(String key, int value, DecayingPersistentStorage dpStorage) {
		this.key = key;
		intValue = value;
		this.dpStorage = dpStorage;
	}

	/**
	 * Creates an empty value. 
	 */
	public Value(DecayingPersistentStorage dpStorage) {
		this.dpStorage = dpStorage;
	}

	/**
	 * Stores this value to the persistent storage.
	 */
	public void store() {
		dpStorage.write();
	}

	@Override
	public void readObject(InputStream is) throws Exception {
		int ver = PDataStream.readInt(is);
		// A record with a version above 2 is skipped and leaves the fields unchanged. Version 1
		// records have no boolean, so boolValue stays false.
		if(ver <= DATA_VERSION) {
			key = PDataStream.readString(is);
			intValue = PDataStream.readInt(is);
			if(ver > DATA_VERSION_1) {
				boolValue = PDataStream.readBoolean(is);
			}
			if(PDataStream.readBoolean(is)) {
				stringValue = PDataStream.readUTF(is);
			}
			if(PDataStream.readBoolean(is)) {
				String type = PDataStream.readString(is); // class of the stored externalizable value
				// The class must be loadable here and have a public no-argument constructor;
				// otherwise the exception reaches Storage, which skips this value.
				Class cl = Class.forName(type);
				Constructor cr = cl.getConstructor();
				Externalizable ex = (Externalizable)cr.newInstance();
				InfoInputStream iis = new InfoInputStream();
				// The nested object's bytes are framed by InfoOutputStream.writeTo, so this reads
				// only its own block.
				iis.readFrom(is);
				ex.readObject(iis);
				externValue = ex;
			}
			decayIndex = PDataStream.readInt(is);
			// Each load counts as one decay step, and claim sets the counter back to 5.
			decayIndex--;
		}
	}

	@Override
	public void writeObject(OutputStream os) throws Exception {
		PDataStream.writeInt(DATA_VERSION, os);
		PDataStream.writeString(key, os);
		PDataStream.writeInt(intValue, os);
		PDataStream.writeBoolean(boolValue, os); // added in version 2.
		boolean has = stringValue != null;
		PDataStream.writeBoolean(has, os);
		if(has) {
			PDataStream.writeUTF(stringValue, os);
		}
		has = externValue != null;
		PDataStream.writeBoolean(has, os);
		if(has) {
			PDataStream.writeUTF(externValue.getClass().getName(), os);
			InfoOutputStream ios = new InfoOutputStream();
			externValue.writeObject(ios);
			ios.writeTo(os);
		}
		PDataStream.writeInt(decayIndex, os);
	}
}
