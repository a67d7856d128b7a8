package com.zalnoren.mbs.services.metatype;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * Gives access to the metatype providers known in the framework and to the
 * metadata they supply.
 */
public interface MetaDataManager {
	/** 
	 * The OSGi metatype manifest 
	 */
	static final int TYPE_OSGI = 0;
	
	/**
	 * Extended ZalnoRen metatype manifest 1.0.
	 */
	static final int TYPE_ZALNOREN = 1;

	/**
	 * Return the id of the bundle providing metadata.
	 * 
	 * @param pid the object class definition pid for whom the metadata is requested
	 * @return the id of the bundle providing metadata
	 * @throws IOException if the metadata can not be read
	 */
	long getProvidingBundle(String pid)
		throws IOException;	
	
	/**
	 * Return an aggregation of all metadata providers for the supplied pid.
	 * 
	 * @param pid the pid that needs <code>MetaDataProvider</code>
	 * @return <code>MetaDataProvider</code> that represents the
	 * aggregation of all providers
	 * @throws Exception if the aggregated provider can not be obtained
	 * @see MetaDataManager#getMetaTypeProvider(String pid, boolean isFactory)
	 */
	MetaTypeProviderExtern getAggregatedMetaTypeProvider(String pid) throws Exception;
	
	/**
	 * Return the <code>MetaDataProvider</code> for the supplied pid.
	 * 
	 * @param pid the pid that needs <code>MetaDataProvider</code>
	 * @param isFactory defines if the requested pid is generic factory meta data
	 * @return <code>MetaDataProvider</code> for the pid
	 * @throws IOException if unable to read metatype metadata
	 */
	MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean isFactory) throws IOException;
	
	/**
	 * Return the meta type xml for the supplied pid.
	 * 
	 * @param pid the pid that needs <code>MetaDataProvider</code>
	 * @return metatype xml metadata as an InputStream
	 * @throws IOException if metadata is not available
	 */
	InputStream getMetaTypeProviderXML(String pid) throws IOException;	
	
	 /**
	 * Get the active metadata URL resource which was read to provide metatype information 
	 * for the specified pid.
	 * 
	 * @param pid - the pid which metadata provider needs to be found
	 * @return the URL of the metadata xml file
	 * @throws IOException if something went wrong with processing the resource request
	 */
	URL getMetaTypeProviderResource(final String pid) throws IOException;
	
	/**
     * Returns the pids provided from bundle with metatype metadata files
     * 
     * @param id bundle's identifier
     * @return pids array
     */
    public String[] getMetaTypeProvidedPids(long id);

    /**
     * Returns the factory pids provided from bundle with metatype metadata files
     * 
     * @param id -
     *            bundle's identifier
     * @return array containing the provided factory pids from a bundle with a
     *         specified bundle identifier
     */
    public String[] getMetaTypeProvidedFactoryPids(long id);
	
	/**
     * Returns the pids provided from bundle with metatype metadata files
     * 
     * @param id bundle's identifier
     * @param locales the locales of interest
     * @return pids array
     */
    public String[] getMetaTypeProvidedPids(long id, String[] locales);
	
	/**
     * Returns the version read from metadata file supplied with metatype metadata
     * for requested pid
     * 
     * @param pid metatype provider's identifier
     * @return version read from metadata file
     */
	public String getMetaTypeProviderVersion(String pid);
	
	/**
	 * MetaDataListeners are notified when there are changes in metadata providers.
	 * 
	 * @param listener the listener that wants to be notified for changes
	 * @param pids the pids the listener is interested in
	 */
	void addMetaDataListener(MetaDataListener listener, String[] pids);

	/**
	 * Remove the supplied listener
	 * 
	 * @param listener the listener to remove
	 */
	void removeMetaDataListener(MetaDataListener listener);
	
	/**
	 * Delete persistent meta data entries associated with given bundleids.
	 *  
     * @param bundleIds arrays of bundle raw ids
     * @throws IOException IO problem occurs
	 */
	void deleteBundleData(final long[] bundleIds) throws IOException;
	
	/**
	 * Load meta data for the given bundle.
	 * 
	 * @param bundle the bundle whose metatype documents are loaded
	 */
	void updateBundleData(final Bundle bundle);	
	
}
