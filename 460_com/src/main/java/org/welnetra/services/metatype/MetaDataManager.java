package org.welnetra.services.metatype;

import com.zalnoren.util.io.Remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Metadata manager that aggregates all available metadata providers. */
public  interface MetaDataManager extends Remote {
	
	// ---------- Members ----------
	
	/** Type of metadata as registered as a service of MetaTypeProvider. */
	public static final int TYPE_OSGI = 0;

	/** Type of metadata registered via some Extender. */
	public static final int TYPE_ZALNOREN = 1;

	// ---------- Methods ----------

	/** Returns the bundle Id for a bundle that registers an MetaTypeProvider for given pid. */
    public long getProvidingBundle(String pid) throws IOException;

    /** Returns the loaded and aggregated metadata provider for pid. */
    public MetaTypeProviderExtern getAggregatedMetaTypeProvider(String pid) throws IOException, Exception;

    /** Returns the loaded metadata provider for pid. */
    public MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean includeAutoconf) throws IOException;

    /** 
     * Returns the InputStream that contains XML description of MetaTypeProvider for given ID.
     */
	public InputStream getMetaTypeProviderXML(String pid) throws IOException;
	
	/**
	 * Returns the URL that is the location of the given metadata.
	 */
	public URL getMetaTypeProviderResource(String metadata) throws IOException;
    
	/** 
	 * Returns pids for which MetaTypeProvider is available in given bundle. 
	 */
    public String[] getMetaTypeProvidedPids(long bundleID);
    
 	/** 
 	 * Returns factory pids for which MetaTypeProvider is available in given bundle.
 	 */
 	public String[] getMetaTypeProvidedFactoryPids(long bundleID);
 	
 	/** 
	 * Returns pids for which MetaTypeProvider is available in given bundle and locales.
	 */
 	public String[] getMetaTypeProvidedPids(long bundleID, String locales[]);
 	
 	/** 
 	 * Returns version for the MetaTypeProvider for the pid.
 	 */
 	public String getMetaTypeProviderVersion(String pid);
    
	/** Adds listener. */
	public void addMetaDataListener(MetaDataListener listener, String pids[]);
	
	/** Removes listener. */
	public void removeMetaDataListener(MetaDataListener listener);
	
}
