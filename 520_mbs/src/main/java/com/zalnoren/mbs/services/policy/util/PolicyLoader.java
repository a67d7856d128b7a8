package com.zalnoren.mbs.services.policy.util;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Service that loads functions, identities and policies from an archive laid out as a bundle's
 * OSGI-INF/policy/ folder (functions/, groups/, ids/ and policy.properties).
 */
public interface PolicyLoader {

	/**
	 * @param zip the archive
	 * @throws IOException when the archive cannot be read
	 */
	void load(ZipInputStream zip) throws IOException;
}
