package org.welnetra.services.metatype;

/** Listener for metadata changes. */
public interface MetaDataListener {
	
	// ---------- Members ----------

	/** Kind of changes in metadata. */
	public static final int ADDED = 0;
	/**
	 * Values for the kind argument of metaDataChanged. ADDED is 0, so these cannot be tested as
	 * bit flags.
	 */
	public static final int REMOVED = 2;
    public static final int UPDATED = 4;

	/** Source of an incoming metadata event. */
	public static final int SOURCE_XML = 0;
	public static final int SOURCE_SERVICE = 2;
	
	// ---------- Methods ----------

	/** Metadata has been modified. */
	public void metaDataChanged(int kind, long bundleID, String source, String pid, String factoryPid, int type);
    
}
