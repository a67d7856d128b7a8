package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeBackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Support for backup and restore of the driver database and the stick alias databases.
 * Backup and restore of the pan node is enabled in case there is only one stick and the return value
 * of the isEnableBackupRestore() method is true.
 */
public class EmberZigBeeBackupProvider extends ZigBeeBackupProvider {
	/**
	 * Keys under the "pan" node of an alias database; backup writes them only for a coordinator
	 * with backup/restore enabled.
	 */
	public static final String LINK_KEY_FRAME_COUNTER = "linkKeyFrameCounter";
	public static final String NWK_KEY_FRAME_COUNTER = "nwkKeyFrameCounter";
	public static final String TIMESTAMP_FRAME_COUNTER = "timestampFrameCounters";

	/**
	 * Guarded by synchronizing on the list itself; both the add/remove methods and the lookup by
	 * stick name lock on it.
	 */
	private List<EmberCoordinatorConnection> eccList = new ArrayList<EmberCoordinatorConnection>();

	/**
	 * Constructor.
	 * 
	 * @param bc is bundle context.
	 * @param log is reference to Log object. 
	 * @param driverActivator is the driver's bundle activator.
	 * @param driverName is driver name.
	 */
	public EmberZigBeeBackupProvider(BundleContext bc, Log log, BundleActivator driverActivator, String driverName) {
		super(bc, log, driverActivator, driverName);
	}

	public void addEmberCoordinatorConnection(EmberCoordinatorConnection emberCoordinatorConnection) {
		synchronized (eccList) {
			eccList.add(emberCoordinatorConnection);
		}
		
		try {
			// A failure to store pan parameters is logged and swallowed, so the connection stays
			// registered either way.
			storePanParameters(emberCoordinatorConnection.getConnectionProperties());
		} catch (Throwable t) {
			log.error("Error while storing pan properties to database.", t);
		}
	}

	public void removeEmberCoordinatorConnection(EmberCoordinatorConnection emberCoordinatorConnection) {
		synchronized (eccList) {
			eccList.remove(emberCoordinatorConnection);
		}
	}


	/**
	 * Backup the driver database and the stick alias databases. The pan node of an alias database is
	 * filled with the frame counters and the network key only if the coordinator of the stick
	 * has isEnableBackupRestore returning true.
	 * 
	 * @param out the OutputStream.
	 * @throws Exception
	 * 
 	 * @see com.zalnoren.mbs.services.zigbee.driver.ZigBeeBackupProvider#backup(java.io.OutputStream)
	 */
	public void backup(OutputStream out) throws Exception {
		DBManager dbMan = null;
		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef != null) {
			dbMan = (DBManager) bc.getService(dbManRef);
			if (dbMan != null) {
				try {
					// get the driver's custom db
					DB sticks = dbMan.getCustomDB(driverName);
					try {
						// list all alias names
						String[] stickNames = sticks.list(new String[] {}, (byte) 2);
						if (stickNames != null && stickNames.length > 0) {
							
							// Nothing is written to the stream when the driver database lists no
							// aliases, not even an empty zip.
							ZipOutputStream zout = new ZipOutputStream(out);
							DB db = null;
							ZipEntry entry = null;
							
							for (int i = 0; i < stickNames.length; i++) {
								db = getDB(stickNames[i], dbMan);
								// search for backup enabled coordinator
								EmberCoordinatorConnection ecc = findConnectionByStickName(stickNames[i]);
								boolean keyStored = false;
								try {
									
									if (ecc != null && ecc.isEnableBackupRestore()) {
										byte[] keyData = new byte[16];
										// The key buffer is filled only by the second call; the
										// first passes null and only its counter is kept.
										int linkKeyFrameCounter = ecc.getOutgoingFrameCounter(1, null);
										int nwkKeyFrameCounter = ecc.getOutgoingFrameCounter(3, keyData);
											
										// create node pan if it doesn't exist
										DBNode pan = db.getNode(new String[]{"pan"});
										if (pan == null || !pan.isValid()) {
											db.setValue(new String[] {"pan"}, null, (byte) 0);
										}
										
										updatePanNodeValue(db, LINK_KEY_FRAME_COUNTER, new Integer(linkKeyFrameCounter), (byte) 4);
										updatePanNodeValue(db, NWK_KEY_FRAME_COUNTER, new Integer(nwkKeyFrameCounter), (byte) 4);
										// The timestamp records when the counters were read, so a
										// restore can tell how old they are.
										updatePanNodeValue(db, TIMESTAMP_FRAME_COUNTER, new Long(System.currentTimeMillis()), (byte) 8);
										// The network key is written here only so it lands in the
										// backup; it is deleted again right after the entry is
										// written.
										updatePanNodeValue(db, "networkKey", ZigBeeDriverUtils.bytesToString(keyData), (byte) 2);
										keyStored = true;
									}
									
									// mark the database as backed up
									db.setValue(new String[] {"backup"}, Boolean.TRUE, (byte) 10);
									// Each alias database becomes its own zip entry named after
									// the alias, which restore reads back by name.
									entry = new ZipEntry(stickNames[i]);
									zout.putNextEntry(entry);
									db.backup(zout);
									zout.closeEntry();
									
								} finally {
									try {
										// The key is removed only where it was added above, even
										// when writing the entry fails.
										if (keyStored) {
											// remove the network key from the pan node
											db.delete(new String[] {"pan", "networkKey"});
										}
									} finally {
										// Released even when writing the entry fails, so each alias
										// database is always returned to the manager.
										dbMan.ungetCustomDB(db);
									}
								}
							}
							
							// store the driver db
							entry = new ZipEntry(driverName);
							zout.putNextEntry(entry);
							sticks.backup(zout);
							zout.closeEntry();
							zout.flush();
							// finish() completes the zip without closing the caller's stream.
							zout.finish();
						}
					} finally {
						dbMan.ungetCustomDB(sticks);
					}
				} finally {
					bc.ungetService(dbManRef);
				}
			}
		}
	}

	/**
	 * Restore the driver database and the stick alias databases.
	 * If only one stick is present, its coordinator has isEnableBackupRestore returning true and
	 * a single alias database with a different name is restored, the restored database is marked
	 * to restore its pan and the old alias database is deleted.
	 * 
	 * @param in the InputStream.
	 * @param dataVerString string contains data version.
 	 * @return true if version is supported.
	 * @throws Exception
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.driver.ZigBeeBackupProvider#restore(java.io.InputStream, java.lang.String)
	 */
	public boolean restore(InputStream in, String dataVerString) throws Exception {
		// A non-numeric version throws NumberFormatException; any version above 1 is refused
		// before anything is touched.
		int ver = Integer.parseInt(dataVerString);
		if (ver > 1) {
			return false;
		}
		
		DBManager dbMan = null;
		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef != null) {
			dbMan = (DBManager) bc.getService(dbManRef);
			if (dbMan != null) {
				try {
					DB sticks = dbMan.getCustomDB(driverName);
					String[] oldStickNames = null;
					try {
						// check number of available sticks
						oldStickNames = sticks.list(new String[] {}, (byte) 2);
					} finally {
						dbMan.ungetCustomDB(sticks);
					}
					
					// check if the restore pan is enabled
					// search to find if the stick is specified to restore the pan
					boolean enableBackupRestore = false;
					EmberCoordinatorConnection ecc;
					// Pan restore is only considered when exactly one stick existed and its
					// connection is still registered.
					if (oldStickNames != null && oldStickNames.length == 1
							&& (ecc = findConnectionByStickName(oldStickNames[0])) != null ) {
						enableBackupRestore = ecc.isEnableBackupRestore();
					}
					
					// stop zigbee ember driver
					if (stopDriver) {
						try {
							driverActivator.stop(bc);
						} catch (Exception exc) {
							log.error("Error while stopping ZigBee driver " + driverName + " during system restore!", exc);
						}
						// mark the driver to be started as soon as possible
						startDriver = true;
					}
					// Each entry is restored into the custom database of the same name, creating
					// it through getDB if needed.
					ZipInputStream zin = new ZipInputStream(in);
					ZipEntry entry = null;
					int restoreStickCount = 0;
					String restoreStickName = null;
					String restoreDriverName = null;
					DB db = null;
					
					while ((entry = zin.getNextEntry()) != null) {
						String name = entry.getName();
						// Entries named with the "alias:" prefix are counted as stick databases;
						// any other name is taken as the driver database.
						if (name.startsWith("alias:")) {
							// alias database of a stick
							restoreStickName = name;
							restoreStickCount ++;
						} else {
							// backup file for the driver db
							restoreDriverName = name;
						}
						db = getDB(name, dbMan);
						try {
							db.restore(zin);
						} finally {
							dbMan.ungetCustomDB(db);
						}
					}
					
					// The old alias database is replaced only when exactly one stick was restored,
					// it has a new name, and the driver database was restored under this driver's
					// name.
					if (enableBackupRestore && restoreStickCount == 1 
							&& !restoreStickName.equals(oldStickNames[0]) && driverName.equals(restoreDriverName)) {
						// mark the restored alias database to restore its pan
						// and delete the old alias database
						DB restoredDB = null;
						DB oldDB = null;
						try {
							restoredDB = getDB(restoreStickName, dbMan);
							oldDB = getDB(oldStickNames[0], dbMan);
							// This flag is what tells the restarted driver to restore the pan from
							// the restored database.
							restoredDB.setValue(new String[] {"restorePan"}, Boolean.TRUE, (byte) 10);
						} finally {
							dbMan.ungetCustomDB(restoredDB);
							dbMan.ungetCustomDB(oldDB);
							// delete the alias database as is old
							dbMan.deleteCustomDB(oldDB);
						}
					}
				} finally {
					if (startDriver) {
						try {
							// start the driver
							driverActivator.start(bc);
						} catch (Exception exc) {
							log.error("Error while starting ZigBee driver " + driverName + " during system restore!", exc);
						}
						startDriver = false;
					}
					bc.ungetService(dbManRef);
				}
			}
		}
		// True means the version was accepted, even if DBManager was unavailable and nothing was
		// restored.
		return true;
	}

	/**
	 * Find EmberCoordinatorConnection by stick name.
	 * 
	 * @param stickName the name of the stick to search for.
	 * @return EmberCoordinatorConnection if found or null.
	 */
	private EmberCoordinatorConnection findConnectionByStickName(
			String stickName) {
		if (!eccList.isEmpty()) {
			// The controller id is the text after "zigbee" in the stick name; e.g.
			// "alias:zigbee42" gives "42". With no "zigbee" in the name, indexOf returns -1 and
			// the cut starts at index 5.
			int index = stickName.indexOf("zigbee") + "zigbee".length();
			String controllerId = stickName.substring(index);
			EmberCoordinatorConnection ecc;
			synchronized (eccList) { 
				for (Iterator iterator = eccList.iterator(); iterator.hasNext();) {
					ecc = (EmberCoordinatorConnection) iterator.next();
					if (controllerId.equals(ecc.getConnectionProperties().get("controller.id"))) {
						return ecc;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Store pan parameters to database.
	 * 
	 * @param properties dictionary object with pan parameters.
	 * @throws IOException
	 */
	public void storePanParameters(Dictionary properties) throws IOException {
		String extPanId = (String) properties.get("extPanId");
		String panId= (String) properties.get("panId");
		Integer channel = (Integer) properties.get("currentChannel");
		
		String controllerId = (String) properties.get("controller.id");
		
		if (controllerId != null) {
			// Same "zigbee" + controller id naming that findConnectionByStickName parses back.
			String controllerDBName = "zigbee" + controllerId;
			DBManager dbMan = null;
			ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
			if (dbManRef != null) {
				try {
					dbMan = (DBManager) bc.getService(dbManRef);
					if (dbMan != null) {
						// get the driver's custom db
						DB sticks = dbMan.getCustomDB(driverName);
						try {
							// list all alias names
							String[] stickNames = sticks.list(new String[] {}, (byte) 2);
							if (stickNames != null && stickNames.length > 0) {
								for (int i = 0; i < stickNames.length; i++) {
									// A plain substring match, so the first alias containing the
									// id wins; only one database is updated.
									if (stickNames[i].indexOf(controllerId) != -1) {
										DB stick = dbMan.getCustomDB(controllerDBName);
										try {
											DBNode pan = stick.getNode(new String[]{"pan"});
											if (pan == null || !pan.isValid()) {
												stick.setValue(new String[] {"pan"}, null, (byte) 0);
											}
											
											updatePanNodeValue(stick, "extPanId", extPanId, (byte) 2);
											updatePanNodeValue(stick, "panId", panId, (byte) 2);
											updatePanNodeValue(stick, "currentChannel", channel, (byte) 4);
											
										} finally {
											dbMan.ungetCustomDB(stick);
										}
										break;
									}
								}
							}
						} finally {
							dbMan.ungetCustomDB(sticks);
						}
					}
				} finally {
					bc.ungetService(dbManRef);
				}
			}
		}
	}

	private void updatePanNodeValue(DB stick, String property,
			Object value, byte dbType) throws IOException {
		// Null values are skipped, so a missing property leaves the stored value as it was.
		if (value != null) {
			DBNode node = stick.getNode(new String[]{"pan", property});
			if (node != null && node.isValid()) {
				Object oldValue = node.getValue();
				// Unchanged values are not rewritten, which avoids needless database writes on
				// every reconnect.
				if (oldValue != null && oldValue.equals(value)) {
					return;
				}
			}
			stick.setValue(new String[]{"pan", property}, value, dbType);
		}
	}
}
