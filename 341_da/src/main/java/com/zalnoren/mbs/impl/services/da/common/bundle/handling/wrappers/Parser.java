/*
 * Parses one named file stream from a bundle, given that bundle's version, into a value of type T;
 * also declares stop.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers;

import java.io.InputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public interface Parser<T> {

	public T parse(Bundle bundle, InputStream stream, String fileName, Version bundleVersion) throws Exception;
	
	public void stop();
}
