package com.zalnoren.mbs.impl.services.philipshue.database;

import com.zalnoren.mbs.impl.services.philipshue.HueBridgeImpl;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The bridges kept in a database of the database service: one node a bridge under "bridges",
 * named by its MAC address, holding the bridge in its own written form.
 */
public class HueDatabaseImpl implements HueDatabase {

	private static final String[] BRIDGES = { "bridges" };

	private volatile DB db;

	/**
	 * @param db the database
	 * @throws HueDatabaseException when the database cannot be read
	 */
	public HueDatabaseImpl(final DB db) throws HueDatabaseException {
		this.db = db;
		try {
			// Reads once so that an unreadable database fails here rather than on first use.
			db.isPresent(BRIDGES);
		} catch (final IOException e) {
			throw new HueDatabaseException("Cannot read the Philips Hue database", e);
		}
	}

	private static String[] path(final String macAddress) {
		return new String[] { BRIDGES[0], macAddress };
	}

	@Override
	public Map<String, HueBridgeImpl> getBridges() throws HueDatabaseException {
		final Map<String, HueBridgeImpl> bridges = new HashMap<String, HueBridgeImpl>();
		try {
			// Mode 1 lists children with a nonzero type; bridges are stored with type 20.
			for (final String mac : db.list(BRIDGES, (byte) 1)) {
				final HueBridgeImpl bridge = new HueBridgeImpl();
				db.getValue(path(mac), bridge);
				// Keyed by the bridge's own MAC address, not by the node name. A value that is not
				// bytes leaves the bridge unfilled.
				bridges.put(bridge.getMacAddress(), bridge);
			}
		} catch (final IOException e) {
			throw new HueDatabaseException("Cannot read the Philips Hue bridges", e);
		}
		return bridges;
	}

	@Override
	public void saveBridge(final HueBridgeImpl bridge) throws HueDatabaseException {
		try {
			db.setValue(path(bridge.getMacAddress()), bridge, (byte) 20);
			// A database that is not critical writes its file only on save or on last release, so
			// each change is saved here.
			db.save();
		} catch (final IOException e) {
			throw new HueDatabaseException("Cannot store the Philips Hue bridge " + bridge.getMacAddress(), e);
		}
	}

	@Override
	public void deleteBridge(final String macAddress) throws HueDatabaseException {
		try {
			// Deleting an unknown MAC address is no error.
			db.delete(path(macAddress));
			db.save();
		} catch (final IOException e) {
			throw new HueDatabaseException("Cannot delete the Philips Hue bridge " + macAddress, e);
		}
	}

	@Override
	public void setDB(final DB db) {
		this.db = db;
	}
}
