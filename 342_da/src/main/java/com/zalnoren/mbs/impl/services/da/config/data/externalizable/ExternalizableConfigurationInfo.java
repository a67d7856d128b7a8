/*
 * Encodes a configuration identity, a UID and a version, to a stream and back, then turns it into
 * a ConfigurationInfoImpl. The UID always follows the mask byte, while the version is written only
 * when it differs from the OSGi empty version.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.model.ConfigurationInfoImpl;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Version;

public class ExternalizableConfigurationInfo implements ConvertableExternalizable<ConfigurationInfo> {
	private static final byte MASK_EMPTY = (byte) 0x00;
	private static final byte MASK_VERSION = (byte) 0x01;
	
	private String uid;
	private ExternalizableVersion version;

	/**
	 * Prepares a blank version so that readObject can fill it in place and convert still has a
	 * version to convert when the stream carried none.
	 */
	public ExternalizableConfigurationInfo() {
		version = new ExternalizableVersion();
	}	
	
    public ExternalizableConfigurationInfo(ConfigurationInfo configId) {
		this.uid = configId.getUID();
		this.version = new ExternalizableVersion(configId.getVersion());
	}

	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		PDataStream.writeUTF(uid, oStream);
		
		if ((mask & MASK_VERSION) == MASK_VERSION) {
			version.writeObject(oStream);
		}
	}

	@Override
	public void readObject(InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		// Interning lets repeated UIDs loaded from storage share one string instance.
		uid = PDataStream.readUTF(iStream).intern();
		
		if ((mask & MASK_VERSION) == MASK_VERSION) {
			version.readObject(iStream);
		}
	}

	@Override
	public ConfigurationInfo convert() {
		return new ConfigurationInfoImpl(uid, version.convert());
	}
	
	private byte getMask() {
		byte retval = MASK_EMPTY;
		// A version equal to Version.emptyVersion is left out of the stream.
		if (version != null && !version.hasSameValues(Version.emptyVersion)) {
			retval |= MASK_VERSION;
		}
		return retval;
	}
}
