package com.zalnoren.mbs.services.metatype;

import com.zalnoren.util.io.Externalizable;

import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Metadata provider. It includes the standard
 * org.osgi.service.metatype interface extended with Externalizable.
 */
public interface MetaTypeProviderExtern extends MetaTypeProvider, Externalizable {  
	/**
	 * Contains the version metadata read from metadata file.
	 */
	public static final String METADATA_VERSION = "metadata.version";
    
	/**
	 * Contains the type of metadata file.
	 * <p>
	 * The type is either {@link MetaDataManager#TYPE_OSGI}
	 * or {@link MetaDataManager#TYPE_ZALNOREN}.
	 */
	public static final String METADATA_TYPE = "metadata.type";
    /**
     * Returns <i>ALL</i> ObjectClassDefinition registered for this pid.
     * 
     * @param pid the pid of interest
     * @return ObjectClassDefinition array
     */
    public ObjectClassDefinition[] getConfigurationObjects(String pid);

    /**
     * Returns the configuration objects registered for this pid that belong to the given bundle.
     */
    public ObjectClassDefinition[] getConfigurationObjectsFor(String pid, long bundleId);

    /**
     * Returns the ids of the bundles that have configuration objects for this pid.
     */
    public long[] getBundlesWithConfigurationObjects(String pid);

    /**
     * Tells whether the object class definition of this pid comes from the given bundle.
     */
    public boolean hasMetadata(String pid, long bundleId);
}
