/*
 * Version-10 device data format. It extends the V9 store by writing version 10, appending the
 * device's secure inclusion status after the generic info and framing each command class's data as
 * a length-prefixed block. To store, the ClassInfoProvider writes into the reusable infoOs, which
 * then emits its byte count and bytes and resets. To restore, infoIs first takes one whole block
 * from the outer stream and the provider reads from it. An IOException from the provider is logged
 * and swallowed, and the outer stream is already past the block, so the next command class still
 * reads from the right place.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClassInfoProvider;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@LogSource
class DevDataStoreV10 extends DevDataStoreV9 implements Externalizable
{

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DevDataStoreV10.class);
    
	private static final int DATA_VERSION = 10;

	/**
	 * Both buffers are created once per store and reused for every command class.
	 */
	protected DevInfoInputStream infoIs;
	protected DevInfoOutputStream infoOs;

	DevDataStoreV10( ZWaveDev zWaveDev ) {
		
		super( zWaveDev );
		
		if ( logger.enabled ) logger.trace_debug_new("DevDataStoreV10.java", 46, 0, "Create DevDataStoreV10.");
		infoIs = new DevInfoInputStream();
		infoOs = new DevInfoOutputStream();
		
	}

	protected void storeDataVersion( OutputStream os ) throws IOException {
		
		PDataStream.writeInt( DATA_VERSION, os );
		
	}

	protected void storeGenericDeviceInfo( OutputStream os ) throws IOException {
		
		super.storeGenericDeviceInfo( os );
		// Written after all of V9's generic fields; restoreGenericDeviceInfo reads them back in
		// the same order.
		PDataStream.writeInt( zWaveDev.secureInclusionStatus, os );
		
	}

	protected void restoreGenericDeviceInfo( InputStream is ) throws IOException {
		
		super.restoreGenericDeviceInfo( is );
		zWaveDev.secureInclusionStatus = PDataStream.readInt( is );
		
	}

	protected void storeCommandClassInfo( ClassInfoProvider ci, OutputStream os ) throws IOException
	{
		if ( logger.enabled ) logger.trace_debug_new("DevDataStoreV10.java", 79, 3, "Storing ClassInfoProvider: %s", ci );
		// Discards any leftover bytes, so the block holds only this provider's output.
		infoOs.reset();
		ci.store( infoOs );
		if ( logger.enabled ) logger.trace_debug_new("DevDataStoreV10.java", 82, 3, "CIP stored in a temp stream");
		infoOs.writeTo( os );
		if ( logger.enabled ) logger.trace_debug_new("DevDataStoreV10.java", 84, 3, "Temp stream stored.");
	}

	protected void restoreCommandClassInfo( ClassInfoProvider ci, InputStream is ) throws IOException {
		
		infoIs.readFrom( is );
		
		try {
			
			ci.restore( infoIs );
			
		} catch (IOException ioe) {
			
			// Only logged, so restoring continues with the next command class.
			logger.trace_warning_new("DevDataStoreV10.java", 96, 1, ioe, "Unable to restore info for command class: %s of device: %s", ci, zWaveDev);
			
		}
		
	}

	public static class DevInfoInputStream extends ByteArrayInputStream
	{
		
		private static final byte[] DEFAULT_BUFF = {};

		public DevInfoInputStream() {
			// The empty default buffer makes reads before the first readFrom see end of stream.
			super( DEFAULT_BUFF );
		}

		// reads a length-prefixed block from the source into this stream's buffer
		public void readFrom( InputStream source ) throws IOException {
			
			int len = PDataStream.readInt( source );
			byte data[] = null;
			// When the length is 0 or less the previous buffer is kept, so restore would see stale
			// data. The block is read in full before it is used.
			if ( len > 0 ) {
				// For example, length 5 gives a fresh 5-byte buffer with pos 0 and count 5, which
				// replaces the previous block.
				data = new byte[ len ];
				this.buf = data;
				new DataInputStream( source ).readFully( data );
				this.pos = 0;
				this.count = data.length;
			}
		}
	}

	public static class DevInfoOutputStream extends ByteArrayOutputStream
	{
		// writes the length-prefixed content and resets the buffer
		public void writeTo( OutputStream os ) throws IOException {
			
			// count is the number of bytes the provider wrote; 12 bytes are framed as the int 12
			// followed by those 12 bytes.
			PDataStream.writeInt( count, os );
			super.writeTo( os );
			reset();
		}
	}
}
