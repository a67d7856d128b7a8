/*
 * Serves one length-prefixed block of bytes, read from a source stream, as an in-memory stream, so
 * a nested object is parsed from only its own bytes.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

@LogSource
public class InfoInputStream extends ByteArrayInputStream {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(InfoInputStream.class);

	private static final byte[] DEFAULT_BUFF = new byte[0];

	public InfoInputStream() {
		super(DEFAULT_BUFF);
	}

	/**
	 * Pairs with InfoOutputStream.writeTo and reads its int length prefix first.
	 */
	public void readFrom(InputStream source) throws IOException {
		int len = PDataStream.readInt(source);
		byte[] data = null;
		if(len > 0) {
			data = new byte[len];
			buf = data;
			source.read(data);
			pos = 0;
			count = data.length;
		}
	}
}
