/*
 * Adapts a com.zalnoren MetaDataManager, forwarding most calls directly. Provider results are
 * wrapped in MTEWrapper, and listeners are wrapped in MDLWrapper. A static map pairs each listener
 * with its wrapper, so removal can give the manager the same wrapper object that was added.
 * close() empties that map.
 */
package org.welnetra.impl.services.metatype;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.welnetra.services.metatype.MetaDataListener;
import org.welnetra.services.metatype.MetaDataManager;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;

/**
 * Presents the com.zalnoren manager as the org.welnetra manager and as the OSGi MetaTypeService.
 */
public class MetaDataManagerCompatImpl implements MetaDataManager, MetaTypeService {
    private com.zalnoren.mbs.services.metatype.MetaDataManager mdm;

    public MetaDataManagerCompatImpl(com.zalnoren.mbs.services.metatype.MetaDataManager mdm) {
        this.mdm = mdm;
    }

    /**
     * The cache is static, so closing any one instance clears the entries of all instances;
     * wrappers already registered with the manager stay registered.
     */
    public void close(){
        synchronized (cache) {
            cache.clear();
        }
    }
    /**
     * Only the org.welnetra MetaDataManager interface is listed, not MetaTypeService.
     */
    public Class<?>[] remoteInterfaces() {
        return new Class<?>[]{ org.welnetra.services.metatype.MetaDataManager.class };
    }

    public long getProvidingBundle(String pid) throws IOException {
        return mdm.getProvidingBundle(pid);
    }

    /**
     * A non-null result is cast to the com.zalnoren provider type; another type throws
     * ClassCastException.
     */
    public MetaTypeProviderExtern getAggregatedMetaTypeProvider(String pid) throws IOException, Exception {
        Object obj = mdm.getAggregatedMetaTypeProvider(pid);
        // A null from the manager stays null instead of being wrapped.
        return obj != null ?
                new MTEWrapper((com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern) obj) : null;
    }

    public MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean original) throws IOException {
        // The original flag is passed through unchanged; the result is cast and wrapped as in
        // getAggregatedMetaTypeProvider.
        Object obj = mdm.getMetaTypeProvider(pid, original);
        return obj != null ?
                new MTEWrapper((com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern) obj) : null;
    }

    public InputStream getMetaTypeProviderXML(String pid) throws IOException {
        return mdm.getMetaTypeProviderXML(pid);
    }

    public URL getMetaTypeProviderResource(String pid) throws IOException {
        return mdm.getMetaTypeProviderResource(pid);
    }

    public String[] getMetaTypeProvidedPids(long id) {
        return mdm.getMetaTypeProvidedPids(id);
    }

    public String[] getMetaTypeProvidedFactoryPids(long id) {
        return mdm.getMetaTypeProvidedFactoryPids(id);
    }

    public String[] getMetaTypeProvidedPids(long id, String[] pids) {
        return mdm.getMetaTypeProvidedPids(id, pids);
    }

    public String getMetaTypeProviderVersion(String pid) {
        return mdm.getMetaTypeProviderVersion(pid);
    }

    /**
     * Static, so it is shared by all instances. It maps each org.welnetra listener to its wrapper so
     * the same wrapper can be removed later.
     */
    private static HashMap<MetaDataListener, MDLWrapper> cache = new HashMap<MetaDataListener, MDLWrapper>(20);

    public void addMetaDataListener(MetaDataListener listener, String[] pids) {
        // Each call makes a new wrapper, so adding the same listener twice replaces its map entry
        // with the newer wrapper.
        MDLWrapper w = new MDLWrapper(listener);
        synchronized (cache) {
            cache.put(listener, w);
        }
        // The pair is stored before registration, so the matching wrapper can be found by a
        // removal that follows.
        mdm.addMetaDataListener(w, pids);
    }

    public void removeMetaDataListener(MetaDataListener listener) {
        MDLWrapper o;
        synchronized (cache) {
            o = cache.remove(listener);
        }
        // When no pair is found (never added, already removed, or cleared by close()), a fresh
        // wrapper for the listener is passed instead.
        mdm.removeMetaDataListener(o != null ? o : new MDLWrapper(listener));
    }

    public MetaTypeInformation getMetaTypeInformation(Bundle bundle) {
        // This requires the wrapped manager to also implement MetaTypeService; otherwise the cast
        // throws ClassCastException.
        return ((MetaTypeService)mdm).getMetaTypeInformation(bundle);
    }
}
