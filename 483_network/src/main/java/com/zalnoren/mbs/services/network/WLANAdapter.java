package com.zalnoren.mbs.services.network;

/**
 * A WLAN network adapter. The methods of this interface handle the scan for wireless access points.
 * 
 */
public interface WLANAdapter extends NetworkAdapter {

	/**
	 * Performs a search for available wireless access points in the operation range of this adapter.
	 * 
	 * @return The result of the search is a list of wireless access point objects that are in the operation range of this
	 *         adapter.
	 * 
	 */
	public WLANAccessPoint[] scan();

	/**
	 * Enables/disables the automatic scanning of the network adapter.
	 * 
	 * @param auto
	 *            pass <code>true</code> to enable the automatic scan
	 */
	public void setAutomaticScanMode(boolean auto);

	/**
	 * Returns a value that indicates whether automatic scan is enabled or disabled.
	 * 
	 * @return True if automatic scan mode is enabled, otherwise False.
	 */
	public boolean isAutomaticScanMode();

}
