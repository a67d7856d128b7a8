/*
 * Buffers one serialized object in memory and writes it out as an int byte count followed by the
 * bytes, which is the framing InfoInputStream.readFrom expects.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@LogSource
public class InfoOutputStream extends ByteArrayOutputStream {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(InfoOutputStream.class);

	public InfoOutputStream() {
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		PDataStream.writeInt(count, os);
		super.writeTo(os);
		// Resetting lets the same instance frame the next object.
		reset();
	}
}
