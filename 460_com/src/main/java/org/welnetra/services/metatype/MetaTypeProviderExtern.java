package org.welnetra.services.metatype;

import com.zalnoren.util.io.Externalizable;

import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Represents localized MetaTypeProvider with the possibility of delegate
 * services.
 */
public interface MetaTypeProviderExtern extends MetaTypeProvider, Externalizable {

    /** Service property key for the type of OCD to be created in PIDManager. */
    public static final String METADATA_TYPE = "metadata.type";

    /**
     * Service property key naming the metadata version, a companion to METADATA_TYPE.
     */
    public static final String METADATA_VERSION = "metadata.version";

    /**
     * Returns the object class definitions of a Meta Type Interface for
     * management manager and localized.
     *
     * @param locale
     *            Locale id. If it is <code>null</code>, the default locale
     *            id must be used.
     * @throws IllegalArgumentException
     *             It is thrown if locale is an empty string or is not
     *             supported.
     * @return The object class definitions
     */
    public ObjectClassDefinition[] getConfigurationObjects(String locale);

}
