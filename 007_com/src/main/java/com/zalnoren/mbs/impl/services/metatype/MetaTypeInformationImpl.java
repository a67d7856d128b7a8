/*
 * Answers the OSGi MetaTypeInformation queries for one bundle by forwarding each of them to a
 * MetaDataManagerImpl, with the bundle id fixed at construction. Pid lists come from
 * getMetaTypeProvidedPids, with C_OSGI for plain pids and F_OSGI for factory pids. Object class
 * definitions come from the provider the manager returns for an id, and locales are the union over
 * the providers behind getPids. An IOException is logged through Activator.log and turns into a
 * null result.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Simple impl for MetaTypeInformation.
 */
public class MetaTypeInformationImpl implements MetaTypeInformation {

    /**
     * Written only by the constructor and passed to every manager call, so one instance always
     * answers for the same bundle.
     */
    private long bundleID;
    private MetaDataManagerImpl mdm;

    /**
     * Constructs instance with specified mdm.
     *
     * @param bID specifies the bundle id
     * @param mdm the metadata manager container
     */
    MetaTypeInformationImpl(MetaDataManagerImpl mdm, long bID) {
        this.mdm = mdm;
        this.bundleID = bID;
    }

    /**
     * @see org.osgi.service.metatype.MetaTypeInformation#getPids()
     */
    public String[] getPids() {
        // Same call as getFactoryPids except for the C_OSGI type constant; getLocales builds on
        // this list.
        return mdm.getMetaTypeProvidedPids(bundleID, MetaDataManagerImpl.C_OSGI, false, true);
    }

    /**
     * @see org.osgi.service.metatype.MetaTypeInformation#getFactoryPids()
     */
    public String[] getFactoryPids() {
        return mdm.getMetaTypeProvidedPids(bundleID, MetaDataManagerImpl.F_OSGI, false, true);
    }

    /**
     * @see org.osgi.service.metatype.MetaTypeInformation#getBundle()
     */
    public Bundle getBundle() {
        // Looked up through the static Activator.context on each call, so no Bundle object is held
        // here.
        return Activator.context.getBundle(bundleID);
    }

    /**
     * @see org.osgi.service.metatype.MetaTypeInformation#getObjectClassDefinition(java.lang.String,
     *      java.lang.String)
     */
    public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
        try {
            // Asks for the id as a C_OSGI pid limited to this bundle, passing the manager's own
            // security field.
            MetaTypeProviderExtern metaTypeProvider = mdm.getProvider(id, MetaDataManagerImpl.C_OSGI,
                    false, bundleID, mdm.security);
            // A missing provider becomes an IllegalArgumentException whose text is INVALID_OCD
            // filled with the id. Only IOException is caught below, so this exception reaches the
            // caller.
            if (metaTypeProvider == null) {
                throw new IllegalArgumentException(NLS.fmt(Messages.INVALID_OCD, id));
            }
            return metaTypeProvider.getObjectClassDefinition(id, locale);
        } catch (IOException e) {
            // An IOException from either call is logged, and the method then falls through to
            // return null.
            Activator.log.error(Messages.ERROR_GETTING_OBJECTCLASSDEFINITION, e);
        }
        return null;
    }

    /**
     * @see org.osgi.service.metatype.MetaTypeInformation#getLocales()
     */
    public String[] getLocales() {
        try {
            List<String> tmp = new ArrayList<>(3);
            // Providers already read, matched with equals, so several pids served by one provider
            // read its locales only once.
            List<MetaTypeProviderExtern> checked = new ArrayList<>(3);
            String[] localesCr = null;
            MetaTypeProviderExtern metaTypeProvider = null;
            String[] pids = getPids();
            if (pids != null)
            {
                // collect the distinct locales of each distinct provider
                for (int i = 0; i < pids.length; i++)
                {
                    // Example: pids a and b share provider P with locales [en, de], and pid c has
                    // Q with [de, fr]. P is read once, and the result is [en, de, fr] in order of
                    // first sight.
                    metaTypeProvider = mdm.getMetaTypeProvider(pids[i], false);
                    if (metaTypeProvider != null && !checked.contains(metaTypeProvider))
                    {
                        checked.add(metaTypeProvider);
                        localesCr = metaTypeProvider.getLocales();
                        if (localesCr != null)
                        {
                            for (int j = 0; j < localesCr.length; j++)
                            {
                                if (!tmp.contains(localesCr[j]))
                                {
                                    tmp.add(localesCr[j]);
                                }
                            }
                        }
                    }
                }
            }
            // Returns null, not an empty array, both when there are no pids and when no provider
            // lists a locale.
            if (tmp.size() == 0)
                return null;
            String[] locales = new String[tmp.size()];
            locales = tmp.toArray(locales);
            return locales;
        } catch (IOException e) {
            Activator.log.error(Messages.ERROR_GETTING_LOCALES, e);
        }

        return null;
    }
}
