/*
 * Reads the generated LogMeta class bytes from the parent loader's resources and defines the class
 * in this loader, so each bundle's metadata is read from its own copy of the class.
 */
package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A class loader capable of loading meta class.
 */
public class MetaClassLoader extends ClassLoader {
	private final ClassLoader parent;

	protected MetaClassLoader(ClassLoader parent) {
		super(parent);
		this.parent = parent;
	}

	public Class<?> loadMetaClass() {
		Class<?> result = null;
		InputStream is = parent.getResourceAsStream("com/zalnoren/util/generated/impl/managedlog/LogMeta.class");
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			try {
				// Copies the stream in 1 KB chunks until read returns -1; any failure, including a
				// define error, is printed and yields null.
				for (int r = is.read(buff); r > 0; r = is.read(buff)) {
					baos.write(buff, 0, r);
				}
				byte[] cla = baos.toByteArray();
				result = defineClass("com.zalnoren.util.generated.impl.managedlog.LogMeta", cla, 0, cla.length);
			} catch (Throwable ioe) {
				ioe.printStackTrace();
			}
		}
		return result;
	}
}
