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
}
