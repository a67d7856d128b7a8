package com.zalnoren.mbs.impl.services.philipshue.database;

import com.zalnoren.mbs.impl.services.philipshue.HueBridgeImpl;
import com.zalnoren.mbs.services.db.DB;

import java.util.Map;

/**
 * Keeps the Hue bridges the driver has found (address, user and MAC address), keyed by MAC
 * address, across restarts.
 */
public interface HueDatabase {

	/**
	 * @return the stored bridges by MAC address
	 * @throws HueDatabaseException when they cannot be read
	 */
	Map<String, HueBridgeImpl> getBridges() throws HueDatabaseException;

	/**
	 * Stores the bridge, replacing the one with its MAC address.
	 *
	 * @param bridge the bridge
	 * @throws HueDatabaseException when it cannot be written
	 */
	void saveBridge(HueBridgeImpl bridge) throws HueDatabaseException;

	/**
	 * @param macAddress the MAC address of the bridge to forget
	 * @throws HueDatabaseException when it cannot be written
	 */
	void deleteBridge(String macAddress) throws HueDatabaseException;

	/**
	 * @param db the database to keep the bridges in, or null once it is released
	 */
	void setDB(DB db);
}
