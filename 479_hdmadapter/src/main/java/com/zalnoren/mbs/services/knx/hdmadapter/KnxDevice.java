package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.io.IOException;

/**
 * Allows the following operations on KNX side:<br/>
 * - write and read the remote datapoints<br/>
 * - get the Home Device Admin Service<br/>
 * - get the KNX address of the device<br/>
 */
public interface KnxDevice extends HomeDeviceSpi {

	/**
	 * Returns whether the write succeeded, reporting failure as HomeDeviceException. writeKnx
	 * below reports failure as IOException instead.
	 */
	public boolean writeToKnx(Datapoint datapoint) throws HomeDeviceException;

	public boolean writeKnx(Datapoint value) throws IOException;

	/**
	 * Same split as for writing: failure comes as HomeDeviceException here and as IOException from
	 * readKnx.
	 */
	public boolean readFromKnx(Datapoint datapoint) throws HomeDeviceException;

	public boolean readKnx(Datapoint value) throws IOException;

	public HomeDeviceAdminSpi getHomeDeviceAdminSpi();

	/**
	 * The KNX address as an int.
	 */
	public int getAddress();


}
