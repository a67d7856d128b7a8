package com.zalnoren.mbs.services.configtree;

@Deprecated
/** 
  * The <code>Configurable</code> interface represents
  * entity that can be managed with the help of Configuration Tree Service.
  * It's up to the service to decide how the <code>Configurable</code>
  * interface to be implemented. For example for a service that already has some
  * configuration in different form (e.g. 'Config files', 'Binary files', etc)
  * it is recommended the implementation to be based on some adapter. The
  * adapter will know how to translate the information in the device
  * internal form to the 'canonical' form used by <code>ConfigNode</code>.
  * 
  */

public interface Configurable{
 /**
     *	The key under which the Configurable may 
     * register its type. 
     */	
	
    String CONFIGURABLE_TYPE = "configurable_type";
 /**
     * The key under which the Configurable may 
     * register if it supports import
     */
    String IS_IMPORT_SUPPORTED = "import_supported";
 /**
     * The key under which the Configurable may 
     * register if it supports export
     */	
    String IS_EXPORT_SUPPORTED = "export_supported";
 /**
     * Returns the configurable type.
     * 
     * @return  Returns the configurable type. It is an identifier that is 
     * unique in the tree context.
     */
	
    String getType();
 /**
	 * Returns configuration data for this configurable.
	 * 
	 * @return configuration data for this configurable.
	 * If there is no configuration data available 
	 * <code>null</code> is returned.
    */
    ConfigNode getConfig();
 /**
	  * Gets the configuration data for the node at the specified path.
	  * 
	  * @param path
	  *            the <code>String[]</code> path to the requested node.
	  * @return the <code>ConfigNode</code> or null if it is missing
	  */
    ConfigNode getConfig(String[] path);
 /**
	 * Sets the configuration for the specified configurable node.
	 * 
	 * @return the operation status.
	 */
    Status setConfig(ConfigNode node);
}
