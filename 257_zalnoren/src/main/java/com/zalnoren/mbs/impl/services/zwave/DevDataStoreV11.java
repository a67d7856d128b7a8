/*
 * Version-11 device data format: it writes version 11 and appends the device's
 * createdByDataVersion after the V10 generic info, which ends with the secure inclusion status.
 * The framing of command-class data is inherited unchanged from V10.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@LogSource
class DevDataStoreV11
    extends DevDataStoreV10
    implements Externalizable
{
	
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DevDataStoreV11.class);

	private static final int DATA_VERSION = 11;

	private DevInfoInputStream infoIs;
	private DevInfoOutputStream infoOs;

	DevDataStoreV11( ZWaveDev zWaveDev ) {
		super( zWaveDev );
	}


    @Override
    protected void storeDataVersion( OutputStream os ) throws IOException
    {
    	PDataStream.writeInt( DATA_VERSION, os );
    }


    @Override
    protected void storeGenericDeviceInfo( OutputStream os ) throws IOException
    {
    	super.storeGenericDeviceInfo( os );
    	
        // Comes after V10's secure inclusion status; restoreGenericDeviceInfo reads the fields
        // back in this same order after super.
        PDataStream.writeInt( zWaveDev.createdByDataVersion, os );
    }


    @Override
    protected void restoreGenericDeviceInfo( InputStream is ) throws IOException
    {
        super.restoreGenericDeviceInfo( is );
        zWaveDev.createdByDataVersion = PDataStream.readInt( is );
    }

}
